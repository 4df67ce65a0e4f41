/*
 * Static bindings into the native library yas_gmssl_jni for USB key devices: enumerate, connect,
 * read device info, open an application, verify a PIN, open a container, sign and disconnect.
 * Loading the class loads the library and calls initEnv once. UKeyInfo uses hasAddHook to register
 * a single releaseEnv shutdown hook per JVM.
 */
package com.velvano.protocol.jni;

import com.velvano.exception.YasState;
import com.velvano.jdbc.exception.SQLError;

import java.util.concurrent.atomic.AtomicBoolean;

public class YasUKeyDll {
    public static final AtomicBoolean hasAddHook = new AtomicBoolean(false);
    static {
        System.loadLibrary("yas_gmssl_jni");
        int ret = YasUKeyDll.initEnv();
        if(ret < 0) {
            SQLError.createSQLException("YasUKeyDll initEnv error", YasState.UNKNOWN_STATE);
        }
    }

    private YasUKeyDll () {
        // 无法实例化
    }

    public native static int initEnv();
    public native static int releaseEnv();

    /**
     * Returns the device names as one zero-separated byte array, which UKeyInfo splits into names.
     */
    public native static byte[] enumDevs();
    public native static long connectDev(String ukPath);
    public native static String getDevInfo(long hDev);
    public native static long openApplication(long hDev);
    public native static int verifyPIN(long hApp, String pin);
    public native static long openContainer(long hApp);
    public native static byte[] uKeyECCExternalSign(long hDev, long hCon, byte[] data);
    public native static int disConnectDev(long hDev, long hApp, long hCon);
}
