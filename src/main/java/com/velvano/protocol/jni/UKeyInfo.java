/*
 * Opens one USB key device, chosen by matching its device-info string, verifies the PIN and opens
 * a container, so that sign can produce ECC signatures with it. The constructor enumerates devices
 * through YasUKeyDll, connects to each one, keeps the single match and disconnects the others.
 * Exactly one device must match. The device, application and container handles live until close
 * disconnects them. A shutdown hook that releases the native environment is registered at most
 * once per JVM through the shared flag on YasUKeyDll.
 */
package com.velvano.protocol.jni;

import com.velvano.exception.YasState;
import com.velvano.jdbc.exception.SQLError;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class UKeyInfo {
    private long hDev;
    private long hApp;
    private long hCon;

    private boolean closed = false;

    public UKeyInfo(String ukeyName, String pin) throws SQLException {
        long hTmpDev;
        byte[] pbDevList = YasUKeyDll.enumDevs();

        // The hook is registered before any device is connected, so the native environment is
        // still released if the constructor later throws.
        ensureShutdownHook();
        List<String> ukList = parseDeviceNames(pbDevList);

        for (String ukPath: ukList) {
            hTmpDev = YasUKeyDll.connectDev(ukPath);
            String devInfo = YasUKeyDll.getDevInfo(hTmpDev);
            if (devInfo.equals(ukeyName)) {
                // A second match disconnects both matching devices and throws.
                if (this.hDev != 0) {
                    YasUKeyDll.disConnectDev(hTmpDev, 0, 0);
                    YasUKeyDll.disConnectDev(this.hDev, 0, 0);
                    throw SQLError.createSQLException("UKEY_TOO_MANY_DEVICES", YasState.UNKNOWN_STATE);
                }
                this.hDev = hTmpDev;
            } else {
                YasUKeyDll.disConnectDev(hTmpDev, 0, 0);
            }
        }

        // hDev starts at 0, so a 0 here means no enumerated device reported ukeyName.
        if (this.hDev == 0) {
            throw SQLError.createSQLException("UKEY_NO_DEVICE", YasState.UNKNOWN_STATE);
        }
        this.hApp = YasUKeyDll.openApplication(this.hDev);
        int ret = YasUKeyDll.verifyPIN(this.hApp, pin);
        if (ret != 0) {
            // No container exists yet, so 0 is passed for it while the device and application are
            // disconnected.
            YasUKeyDll.disConnectDev(this.hDev, this.hApp, 0);
            throw SQLError.createSQLException("ukey VerifyPIN failed," + "ukeyName:" + ukeyName, YasState.UNKNOWN_STATE);
        }
        this.hCon = YasUKeyDll.openContainer(this.hApp);
    }

    private void ensureShutdownHook() {
        if (YasUKeyDll.hasAddHook.get()) {
            return;
        }

        // Double-checked locking: the flag is checked once without the lock for speed, then again
        // under the lock, so two threads racing here add only one hook.
        synchronized (YasUKeyDll.hasAddHook) {
            if (!YasUKeyDll.hasAddHook.get()) {
                Runtime.getRuntime().addShutdownHook(new Thread(){
                    @Override
                    public void run(){
                        YasUKeyDll.releaseEnv();
                    }
                });
                YasUKeyDll.hasAddHook.set(true);
            }
        }
    }

    public byte[] sign(byte[] data) throws SQLException {
        if (closed) {
            throw SQLError.createSQLException("ukey has closed", YasState.UNKNOWN_STATE);
        }
        byte[] signData =  YasUKeyDll.uKeyECCExternalSign(hDev, hCon, data);
        // An empty array from the native sign call signals failure.
        if (signData.length == 0) {
            throw SQLError.createSQLException("ukey sign error", YasState.UNKNOWN_STATE);
        }
        return signData;
    }

    public void close() throws SQLException {
        if (closed) {
            return;
        }
        // All three handles are released in one call.
        int ret = YasUKeyDll.disConnectDev(hDev, hApp, hCon);
        if (ret != 0) {
            throw SQLError.createSQLException("ukey close error", YasState.UNKNOWN_STATE);
        }
        // The flag is set only after a successful disconnect, so a failed close can be retried.
        closed = true;
    }

    private List parseDeviceNames(byte[] pbDevList) {
        // 0分割的字符数组，拆开放到list里面
        List result = new LinkedList();
        int tmpStartPoint = 0;
        // The scan stops before the last byte, which is treated as the list's final terminator:
        // bytes a,0,b,0,0 yield "a" at i=1 and "b" at i=3. Bytes are turned into Strings with the
        // platform default charset.
        for (int i = 0; i < pbDevList.length - 1; i++) {
            if (pbDevList[i] == 0) {
                result.add(new String(Arrays.copyOfRange(pbDevList, tmpStartPoint, i)));
                tmpStartPoint = i + 1;
            }
        }
        return result;
    }
}
