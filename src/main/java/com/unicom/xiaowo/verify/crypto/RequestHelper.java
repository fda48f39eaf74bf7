/*
 * Builds signed request headers and sends GET requests. buildAuthHeaders gathers app identity plus
 * a JSON snapshot of device and SIM data, AES-CBC encrypts that JSON into the Authorization header
 * through CryptoHelper, and adds an MD5 sign over the header values. requestGet then sends a GET
 * with such headers, optionally over a chosen Android Network, and returns the body only for
 * status 200. encryptRsa separately encrypts a string with the RSA public key held in static
 * state. Errors are logged and become null, empty strings or a partial header map, never
 * exceptions.
 */
package com.unicom.xiaowo.verify.crypto;

import android.content.Context;
import android.net.Network;
import android.os.Build;
import android.text.TextUtils;

import com.unicom.xiaowo.verify.netutil.Config;
import com.unicom.xiaowo.verify.netutil.DeviceInfo;
import com.unicom.xiaowo.verify.netutil.Logger;
import com.unicom.xiaowo.verify.sms.DualSimPlatform;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Iterator;

import javax.crypto.Cipher;

import org.json.JSONObject;

public class RequestHelper {

    /**
     * X.509 public key in Base64, decoded again on every encryptRsa call, so a value from
     * setPublicKey takes effect on the next call.
     */
    private static String publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCbRkBR4leALApkWRp2ng8zJ2WgI7YEqtMwW9Q1tmRzDLPNhH0ugACfbiStBG4ybdYNHzRlxvOwQ7R0MeN56qEPsv6qieg/HiRXBnQ2hQ2hypo9JHqHx8BX54ESZ+BIf0imjGTcxtHvbzYA04ckmH5Enl2Pkd+R/RZuMK589C7KwQIDAQAB";

    /**
     * Replaces the precheck server's RSA public key (X.509, Base64), for a server of one's own.
     */
    public static void setPublicKey(String key) {
        // One static, unsynchronized key serves the whole process; a malformed key only shows up
        // later as an empty encryptRsa result.
        publicKey = key;
    }

    /**
     * 公钥加密
     */
    public static String encryptRsa(String content) {
        // Stays "" when the key cannot be parsed or the content is too long for one RSA block.
        // PKCS#1 v1.5 leaves the modulus size minus 11 bytes, and the whole input goes through a
        // single doFinal.
        String encrypt = "";
        try {
            X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(Base64Helper.decode(publicKey));
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey pubKey = keyFactory.generatePublic(pubKeySpec);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");//java,android采用转换名"RSA/ECB/PKCS1Padding"
            cipher.init(Cipher.ENCRYPT_MODE, pubKey);
            // Base64 output can contain '+', '/' and '=', so it is URL-encoded to pass as a
            // request value. The content bytes use the platform default charset.
            encrypt = URLEncoder.encode(Base64Helper.encode(cipher.doFinal(content.getBytes())), "UTF-8");
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        return encrypt;
    }

    private static String streamToString(InputStream inputStream) {
        String out = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int count = 0;
            // read returns -1 only at end of stream, and each chunk is copied with its actual
            // count, which may be under 1024.
            while ((count = inputStream.read(buf)) != -1) {
                baos.write(buf, 0, count);
            }
            baos.close();
            inputStream.close();
            byte[] bytes = baos.toByteArray();
            // Decoded with the platform default charset; null is returned if reading fails.
            out = new String(bytes);
        } catch (Exception ex) {
            Logger.error("streamToString:" + ex.getMessage());
        }
        return out;
    }

    public String requestGet(String url, HashMap headers, Network network) {
        String result = null;
        HttpURLConnection httpURLConnection = null;
        try {
            Logger.info(url);
            URL urlObj = new URL(url);
            // A given Network binds the connection to that network, for example mobile data while
            // Wi-Fi is the default; null uses the default route.
            if (network == null) {
                httpURLConnection = (HttpURLConnection) urlObj
                        .openConnection();
            } else {
                httpURLConnection = (HttpURLConnection) network.openConnection(urlObj);
            }
            httpURLConnection.setConnectTimeout(10 * 1000);
            httpURLConnection.setReadTimeout(30 * 1000);
            httpURLConnection.setUseCaches(true);
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setRequestProperty("Content-Type", "application/json");
            // Keys and values must be Strings. Any other type throws ClassCastException, which the
            // catch turns into a null result. Caller headers can override the Content-Type set
            // above.
            if (headers != null) {
                Iterator iterator = headers.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    String value = (String) headers.get(key);
                    httpURLConnection.setRequestProperty(key, value);
                }
            }
            // Added after the caller's headers with addRequestProperty, so it is appended rather
            // than replacing a caller value.
            httpURLConnection.addRequestProperty("Connection", "close");
            httpURLConnection.connect();

            // Any status other than 200 leaves result null, exactly like a network failure, so
            // callers cannot tell the two apart.
            if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                result = streamToString(httpURLConnection.getInputStream());
            }
        } catch (Exception ex) {
            Logger.error("requestGet:" + ex.getMessage());
        } finally {
            // Runs on success and failure alike, releasing the connection either way.
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
        return result;
    }

    /**
     * If a step throws, the exception is swallowed and the map holds only what was put before it.
     * For example, a JSON failure leaves the plain identity headers with no Authorization or sign.
     */
    public static HashMap buildAuthHeaders(Context context) {
        HashMap headers = new HashMap();
        try {
            String packname = context.getPackageName();
            String packsign = DeviceInfo.buildAesSign(context, context.getPackageName());
            headers.put("client_id", Config.getAppId());
            headers.put("client_type", "30100");
            headers.put("version", "2.0.0AM00B0813");
            headers.put("packname", packname != null ? packname : "");
            headers.put("packsign", packsign != null ? packsign : "");
            headers.put("encrypt", "AES");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("brand", Build.BRAND);
            jsonObject.put("model", Build.MODEL);
            jsonObject.put("system", Build.VERSION.RELEASE);
            jsonObject.put("networktype", DeviceInfo.getNetworkType(context));
            jsonObject.put("onlinetype", DeviceInfo.getDataSwitchMode(context));
            jsonObject.put("timeStamp", System.currentTimeMillis() + "");
            String imsi0 = DualSimPlatform.getInstance().getIMSI(0);
            String imsi1 = DualSimPlatform.getInstance().getIMSI(1);
            // Both valid IMSIs are joined as "a,b". With only one valid, that one is used, and
            // with neither, the empty string.
            String strimsis = DeviceInfo.isValidImsi(imsi0) && DeviceInfo.isValidImsi(imsi1) ? (imsi0 + "," + imsi1) : (DeviceInfo.isValidImsi(imsi0) ? imsi0 : (DeviceInfo.isValidImsi(imsi1) ? imsi1 : ""));
            jsonObject.put("operatorType", strimsis);
            jsonObject.put("pIp", DeviceInfo.getLocalIpAddress(context));
            String imei0 = DualSimPlatform.getInstance().getIMEI(0);
            String imei1 = DualSimPlatform.getInstance().getIMEI(1);
            // Both IMEIs are joined when both are non-empty. Otherwise the first that passes
            // DeviceInfo.isValidImsi is used, or the empty string.
            String strImeis = (!TextUtils.isEmpty(imei0) && !TextUtils.isEmpty(imei1)) ? (imei0 + "," + imei1) : (DeviceInfo.isValidImsi(imei0) ? imei0 : (DeviceInfo.isValidImsi(imei1) ? imei1 : ""));
            jsonObject.put("imei", strImeis);
            jsonObject.put("mac", DeviceInfo.getWifiMacAddress(context));
            Logger.info("authroize:" + jsonObject.toString());
            // The AES plaintext is the URL-encoded JSON, not the raw JSON. If encryption fails the
            // header value is null, which getMapValue reads as empty.
            String authorization = CryptoHelper.encryptAesCbc(URLEncoder.encode(jsonObject.toString(), "UTF-8"), Config.getAesKey());
            headers.put("Authorization", authorization);
            // The values are concatenated without separators, so changing the order or any value
            // changes the MD5. sign is added afterwards and is not part of its own input.
            String sign = getMapValue(headers, "Authorization") + getMapValue(headers, "client_id")
                    + getMapValue(headers, "client_type") + getMapValue(headers, "encrypt")
                    + getMapValue(headers, "packname") + getMapValue(headers, "packsign") + getMapValue(headers, "version");
            Logger.info("sign:" + sign);
            headers.put("sign", DeviceInfo.md5String(sign));
        } catch (Exception ex) {
        }
        Logger.info("precheckH:" + headers.toString());
        return headers;
    }

    /**
     * Gives "" for a missing key, a null value or a non-String value (the cast failure is caught),
     * so the sign input never contains "null".
     */
    private static String getMapValue(HashMap headers, String key) {
        String value = "";
        try {
            value = (String) headers.get(key);
            if (value == null) {
                value = "";
            }
        } catch (Exception ex) {

        }
        return value;
    }

}
