/*
 * Symmetric encryption helpers that encode strings, encrypt them with AES in CBC mode with PKCS5
 * padding, and return Base64 text. decryptAesCbc reverses encryptAesCbc. encryptAes uses this
 * class's own Base64 encoder and builds its IV as a new block-sized array, while the other two
 * methods go through Base64Helper and share the IV field. generateRandomKey yields a 16-character
 * string usable as an AES-128 key. Failures are printed and turned into null, or into an empty
 * key, rather than thrown.
 */
package com.unicom.xiaowo.verify.crypto;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoHelper {

    /**
     * Base64编码字符表
     */
    private static final char[] BASE64_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
            .toCharArray();

    /**
     * AES加密算法
     */
    public static String encryptAes(String input, String keyValue) {
        // Stays null if any step throws, for example when the key's default-charset bytes are not
        // 16, 24 or 32 long.
        String safetyCode = null;
        try {

            SecretKeySpec key = new SecretKeySpec(keyValue.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The IV is never sent with the output, so whoever decrypts must rebuild the same
            // block-sized array.
            IvParameterSpec spec = new IvParameterSpec(new byte[cipher.getBlockSize()]);
            cipher.init(Cipher.ENCRYPT_MODE, key, spec);
            byte[] aesData = cipher.doFinal(input.getBytes("UTF-8"));
            safetyCode = encodeBase64(aesData);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return safetyCode;
    }

    /**
     * Turns each 3 bytes into 4 characters and pads a 1- or 2-byte tail with '='. For example, 12
     * bytes give exactly 16 characters and 13 bytes give 16 characters plus 4 more ending in "==".
     */
    private static String encodeBase64(byte[] data) {
        int len = data.length;
        // Only an initial capacity; the output is about 4/3 of the input plus spaces, and the
        // buffer grows as needed.
        StringBuffer ret = new StringBuffer((len * 3) / 2);

        int i = 0;

        int n = 0;
        while (i <= len - 3) {
            // Masking with 0xFF stops sign extension, so byte -1 contributes 255 instead of
            // setting all the high bits.
            int group = ((data[i] & 0xFF) << 16) | ((data[i+1] & 0xFF) << 8) | (data[i+2] & 0xFF);

            ret.append(BASE64_CHARS[(group >> 18) & 0x3F]);
            ret.append(BASE64_CHARS[(group >> 12) & 0x3F]);
            ret.append(BASE64_CHARS[(group >> 6) & 0x3F]);
            ret.append(BASE64_CHARS[group & 0x3F]);
            i += 3;
            // n counts groups since the last space and is tested before it is incremented. A space
            // therefore follows every 15th full group (every 60 characters), including the final
            // group when the count lands on 15.
            if (n++ >= 14) {
                n = 0;
                ret.append(" ");
            }
        }

        // At most two bytes remain after the loop. Two bytes fill 16 of the 24 bits and give three
        // characters plus '='. One byte gives two characters plus "==". Zero bytes add nothing.
        if (i == len - 2) {
            int group = ((data[i] & 0xFF) << 16) | ((data[i + 1] & 0xFF) << 8);

            ret.append(BASE64_CHARS[(group >> 18) & 0x3F]);
            ret.append(BASE64_CHARS[(group >> 12) & 0x3F]);
            ret.append(BASE64_CHARS[(group >> 6) & 0x3F]);
            ret.append("=");
        } else if (i == len - 1) {
            int group = (data[i] & 0xFF) << 16;

            ret.append(BASE64_CHARS[(group >> 18) & 0x3F]);
            ret.append(BASE64_CHARS[(group >> 12) & 0x3F]);
            ret.append("==");
        }

        return ret.toString();
    }

    /**
     * 动态生成AES key值
     */
    public static String generateRandomKey() {
        // Returned empty if random generation or encoding throws.
        String key = "";
        try {
            // 12个随机字节经base64正好16位
            byte[] random = new byte[12];
            new SecureRandom().nextBytes(random);
            // Four full groups never reach the space rule and need no padding. The key is exactly
            // 16 ASCII characters, so its bytes make a 16-byte key in the encrypt methods.
            key = encodeBase64(random);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return key;
    }

    /**
     * Shared by encryptAesCbc and decryptAesCbc; decryption restores the plaintext only with this
     * same IV and the same key.
     */
    private static byte[] IV = "0000000000000000".getBytes();

    /**
     * AES-CBC 加密
     * @param content 待加密内容
     * @param aesKey aes密钥
     * @return 加密并base64后的字符串
     */
    public static String encryptAesCbc(String content, String aesKey) {
        // null is returned for the checked exceptions caught below; unchecked ones, such as a null
        // content or key, propagate to the caller.
        String out = null;

        try {
            IvParameterSpec iv = new IvParameterSpec(IV);
            SecretKeySpec skeySpec = new SecretKeySpec(aesKey.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            byte[] encrypted = content.getBytes("utf-8");

            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
            byte[] bytes = cipher.doFinal(encrypted);

            out = Base64Helper.encode(bytes);
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }

        return out;
    }

    /**
     * AES-CBC 解密
     * @param ciphertext 待解密字符串
     * @param aesKey 密钥
     * @return 解密后的字符串
     */
    public static String decryptAesCbc(String ciphertext, String aesKey) {
        String out = null;

        try {
            IvParameterSpec iv = new IvParameterSpec(IV);
            SecretKeySpec skeySpec = new SecretKeySpec(aesKey.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

            // A wrong key or altered ciphertext usually fails the padding check here, and the
            // method then returns null.
            byte[] decrypted = cipher.doFinal(Base64Helper.decode(ciphertext));
            // Bytes become text with the platform default charset, while encryptAesCbc used UTF-8;
            // on Android the default is UTF-8, so the two match.
            out = new String(decrypted);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        return out;
    }
}
