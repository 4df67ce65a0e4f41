/*
 * Static bindings into the native library yas_gmssl_jni for SM3 hashing and SM4-CBC encryption
 * with padding. The class cannot be instantiated; loading it loads the library and calls initEnv
 * once in the static initializer. The SM3 calls share a long context handle returned by sm3CtxNew.
 */
package com.velvano.protocol.jni;

import com.velvano.exception.YasState;
import com.velvano.jdbc.exception.SQLError;

import java.util.concurrent.atomic.AtomicBoolean;

public class GmEncryptDll {
    public static final AtomicBoolean hasAddHook = new AtomicBoolean(false);
    static {
        System.loadLibrary("yas_gmssl_jni");
        int ret = GmEncryptDll.initEnv();
        if(ret < 0) {
            SQLError.createSQLException("GmEncryptDll initEnv error", YasState.UNKNOWN_STATE);
        }
    }

    private GmEncryptDll () {
        // 无法实例化
    }

    public native static int initEnv();
    public native static int releaseEnv();

    public native static long sm3CtxNew();
    public native static void sm3CtxFree(long ctx);
    public native static int sm3Init(long ctx);
    /**
     * dataOffset and dataLen select the slice of data to hash, so callers can feed part of a
     * larger buffer.
     */
    public native static int sm3Update(long ctx, byte[] data, int dataOffset, int dataLen);
    public native static int sm3Finish(long ctx, byte[] out);
    public native static byte[] sm4CbcEncryptPadding(byte[]key, byte[] iv, byte[] data);
}
