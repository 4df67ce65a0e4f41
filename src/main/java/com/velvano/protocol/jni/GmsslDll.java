/*
 * Static bindings into the native library yas_gmssl_jni for TLCP secure channels. Loading the
 * class loads the library and calls initEnv once. Every TLCP call takes the long context handle
 * returned by initTlcpCtx, and the socket is passed as an int descriptor. Certificates are
 * configured on that context through setCaCertFile and setCerAndKey.
 */
package com.velvano.protocol.jni;

import com.velvano.exception.YasState;
import com.velvano.jdbc.exception.SQLError;

import java.util.concurrent.atomic.AtomicBoolean;

public class GmsslDll {
    public static final AtomicBoolean hasAddHook = new AtomicBoolean(false);
    static {
        System.loadLibrary("yas_gmssl_jni");
        int ret = GmsslDll.initEnv();
        if(ret < 0) {
            SQLError.createSQLException("GmsslDll initEnv error", YasState.UNKNOWN_STATE);
        }
    }

    private GmsslDll () {
        // 无法实例化
    }

    public native static int initEnv();
    public native static int releaseEnv();

    public native static long initTlcpCtx();
    public native static int setCaCertFile(long tlcpCtx, String caCertFile);
    public native static int setCerAndKey(long tlcpCtx, String cer, String key, String password);

    public native static long tlcpInit(long tlcpCtx);
    public native static long tlcpSetSocket(long tlcpCtx, int socket);
    public native static long tlcpHandShake(long tlcpCtx, int socket);
    /**
     * Send and receive use an offset and length into the caller's buffer, so one buffer can hold
     * several frames.
     */
    public native static int tlcpSend(long tlcpCtx, byte[] buf, int offset, int len);
    public native static int tlcpRecv(long tlcpCtx, byte[] buf, int offset, int len);
    public native static long shutdown(long tlcpCtx);
}
