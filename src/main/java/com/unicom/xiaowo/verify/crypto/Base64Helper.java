/*
 * Null-passing wrapper over android.util.Base64 using NO_WRAP, so encoded text has no line breaks.
 */
package com.unicom.xiaowo.verify.crypto;

import android.util.Base64;

/**
 * 标准Base64编解码，不换行
 */
public final class Base64Helper {

    public static String encode(byte[] data) {
        if (data == null) {
            return null;
        }
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * 解码标准Base64，忽略其中的空白
     */
    public static byte[] decode(String text) {
        if (text == null) {
            return null;
        }
        // Malformed input makes Base64.decode throw IllegalArgumentException rather than return
        // null.
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
