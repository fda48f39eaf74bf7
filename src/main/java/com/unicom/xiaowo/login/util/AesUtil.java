/*
 * AES/CBC/PKCS5Padding helpers. encrypt returns Base64 text, generateKey returns a Base64 key
 * string, and decrypt takes hexadecimal ciphertext. Encoding and decoding are done by private
 * helpers in this class, not by a library.
 */
package com.unicom.xiaowo.login.util;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * aes工具类
 */
public final class AesUtil {

    /**
     * base64码表
     */
    private final static char[] BASE64_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();


    /**
     * base64编码，每15组之后插入一个空格
     *
     * @param buf 待编码的字节
     * @return 编码结果
     */
    private static String base64Encode(byte[] buf) {
        // Encodes each full 3-byte group as 4 characters and appends a space after every 15th
        // group. A remainder of 1 or 2 bytes becomes 2 or 3 characters followed by '=' padding.
        // For example, 16 bytes give 5 full groups plus 1 leftover byte, which produces 22
        // characters and "==", 24 in total.
        int size = buf.length;
        StringBuffer sb = new StringBuffer(buf.length * 3 / 2);
        int end = size - 3;
        int i = 0;
        int count = 0;
        while (i <= end) {
            int group = (buf[i] & 0xFF) << 16 | (buf[i + 1] & 0xFF) << 8 | buf[i + 2] & 0xFF;
            sb.append(BASE64_CHARS[group >> 18 & 0x3F]);
            sb.append(BASE64_CHARS[group >> 12 & 0x3F]);
            sb.append(BASE64_CHARS[group >> 6 & 0x3F]);
            sb.append(BASE64_CHARS[group & 0x3F]);
            i += 3;
            // The check runs after the increment, so a space follows groups 15, 30 and so on. This
            // includes the last group when the input is exactly 45 bytes.
            if (count++ >= 14) {
                count = 0;
                sb.append(" ");
            }
        }
        if (i == size - 2) {
            int group = (buf[i] & 0xFF) << 16 | (buf[i + 1] & 0xFF) << 8;
            sb.append(BASE64_CHARS[group >> 18 & 0x3F]);
            sb.append(BASE64_CHARS[group >> 12 & 0x3F]);
            sb.append(BASE64_CHARS[group >> 6 & 0x3F]);
            sb.append("=");
        } else if (i == size - 1) {
            int group = (buf[i] & 0xFF) << 16;
            sb.append(BASE64_CHARS[group >> 18 & 0x3F]);
            sb.append(BASE64_CHARS[group >> 12 & 0x3F]);
            sb.append("==");
        }
        return sb.toString();
    }

    /**
     * aes加密向量
     */
    private static byte[] IV = "0000000000000000".getBytes();
    private static final char[] HEX_CHARS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * aes加密
     *
     * @param content 明文
     * @param key     aes密钥
     * @return String
     */
    public static String encrypt(String content, String key) {
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The IV is a new byte array of the cipher's block size.
            IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[cipher.getBlockSize()]);
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParameterSpec);

            // On any failure, such as a null content or key, or a key length AES rejects, this
            // returns null after printing the stack trace.
            byte[] encrypted = cipher.doFinal(content.getBytes("UTF-8"));
            return base64Encode(encrypted);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 生成aes的key
     *
     * @return 16位key
     */
    public static String generateKey() {
        // If random generation fails, the empty string is returned.
        String key = "";
        try {
            // 12个随机字节经base64正好16位
            byte[] random = new byte[12];
            new SecureRandom().nextBytes(random);
            key = base64Encode(random);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return key;
    }

    /**
     * aes解密
     *
     * @param hexData   十六进制密文
     * @param strKey    aes密钥
     * @return 明文，失败时为null
     */
    public static String decrypt(String hexData, String strKey) {
        try {
            // Decryption uses the IV field's bytes.
            IvParameterSpec zeroIv = new IvParameterSpec(IV);
            SecretKeySpec key = new SecretKeySpec(strKey.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, zeroIv);
            // Any error returns null, including bad hex, a wrong key, or failed padding.
            byte[] result = cipher.doFinal(hexToBytes(hexData));
            return new String(result);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 十六进制字符串转byte数组
     * @param toBeDecoded 十六进制字符串
     * @return byte数组
     */
    private static byte[] hexToBytes(String toBeDecoded) {
        if (toBeDecoded == null) {
            return null;
        }
        char[] chars = toBeDecoded.toCharArray();
        // For odd-length input, the last character is ignored.
        byte[] ret = new byte[chars.length / 2];
        for (int i = 0; i < ret.length; i++) {
            int l = Character.digit(chars[i * 2], 16) << 4;
            int r = Character.digit(chars[i * 2 + 1], 16);

            l = l | r;
            // Maps 128–255 to the signed byte range. For example, "FF" gives 240 | 15 = 255, which
            // becomes -1.
            l = (l > 127) ? l - 256 : l;
            ret[i] = (byte) l;
        }
        return ret;
    }
}
