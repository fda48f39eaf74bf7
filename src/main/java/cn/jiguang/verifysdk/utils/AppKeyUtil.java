/*
 * Text helpers: a blank check and the MD5 hex digest that CtAuthHelper uses for request signs and
 * its response key.
 */
package cn.jiguang.verifysdk.utils;

import java.security.MessageDigest;

public class AppKeyUtil {

    /**
     * Stricter than TextUtils.isEmpty: whitespace-only text such as " " also counts as empty.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    /**
     * Lowercase hex MD5 of the UTF-8 text, 32 characters; "" if it cannot be computed.
     */
    public static String digest(String text) {
        try {
            byte[] bytes = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Masking with 0xff and "%02x" gives two digits per byte, e.g. -1 gives "ff" and
                // 10 gives "0a"; 16 bytes give 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
