/*
 * Static helpers that gather device and network facts: hex MD5 digests, the wlan0 MAC address, the
 * active network type and IP address, checks on IMSI strings, a host taken from a URL, and an
 * AES-encrypted digest of the app's signing certificate. The methods share no state apart from the
 * HEX_DIGITS table, and each one reads system services or network interfaces fresh on every call.
 * Most methods catch failures and return a fallback such as an empty string, 0, -1 or false
 * instead of throwing, so callers must test for those values. buildAesSign chains getSignature,
 * md5Hex and the session key from Config. getLocalIpAddress and getDataSwitchMode both rely on
 * hasPermission followed by isMobileDataEnabled.
 */
package com.unicom.xiaowo.verify.netutil;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.unicom.xiaowo.verify.crypto.CryptoHelper;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;

public final class DeviceInfo {

	/**
	 * Lookup table for md5Hex, indexed by a 4-bit value from 0 to 15; it is lowercase, so its
	 * output has the same form as md5String's.
	 */
	private final static char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e',
        'f' };


	/**
	 * Returns the lowercase 32-character hex MD5 of the string's bytes in the platform default
	 * charset, or an empty string if MD5 is unavailable; string must not be null, since getBytes
	 * is called on it.
	 */
	public static String md5String(String string) {
		try {
			MessageDigest messagedigest = MessageDigest.getInstance("MD5"); // 返回指定摘要算法的MessageDigest对象
			messagedigest.update(string.getBytes());
			byte[] bt = messagedigest.digest(); // 返回长度为16的byte数组，即计算出128位的MD5摘要值
			StringBuffer stringBuffer = new StringBuffer("");
			for (int i = 0; i < bt.length; i++) {
				// Bytes are signed, so adding 256 maps -128..-1 onto 128..255; for example -1
				// becomes 255, written as ff.
				int data = bt[i];
				if (data < 0) {
					data += 256;
				}
				// Values below 16 give a single hex digit, so a leading zero keeps every byte at
				// two characters: 10 becomes 0a.
				if (data < 16) {
					stringBuffer.append("0"); // 补齐为两位十六进制
				}
				stringBuffer.append(Integer.toHexString(data));
			}
			return stringBuffer.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Tries the wlan0 interface first and falls back to WifiManager's connection info only when
	 * that gives an empty result; never returns null, giving an empty string when both fail.
	 */
	public static String getWifiMacAddress(Context context) {
		String result =  getWlanMacAddress();
		if (TextUtils.isEmpty(result)) {
			try {
				WifiManager wifiManager = (WifiManager) context
						.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				result = wifiInfo.getMacAddress();
			} catch(Exception e) {
			    Logger.error("Can not get mac address!!!");
			}
		}
		if (result == null) {
			result = "";
		}
		return result;
	}
	
	
	/**
	 * Scans the network interfaces for one named exactly wlan0 and formats its hardware address as
	 * uppercase colon-separated hex, so bytes 0x0A,0x1B give 0A:1B; returns an empty string when
	 * the interface is absent, has no address, or enumeration fails.
	 */
	private static String getWlanMacAddress() {
		//只能获取WIFI(wlan0)的mac地址
		
		String ret = "";
        Enumeration networkInterfaces;
        try {
            networkInterfaces = NetworkInterface.getNetworkInterfaces();
        } catch (Exception e) {
            return "";
        }
        if (networkInterfaces == null) {
            return ret;
        }
        while (networkInterfaces.hasMoreElements()) {
            try {
                NetworkInterface networkInterface = (NetworkInterface) networkInterfaces.nextElement();
                if (networkInterface == null) continue;
                String name = networkInterface.getName();
                if (!"wlan0".equals(name)) {
                    continue;
                }
                byte[] hardwareAddress = networkInterface.getHardwareAddress();
                String mac = null;
                if (null != hardwareAddress && hardwareAddress.length != 0) {
                    StringBuilder sb = new StringBuilder();
                    for (byte hard : hardwareAddress) {
                        // Each byte gets a trailing colon, and the last one is removed below.
                        sb.append(String.format("%02X:", hard));
                    }
                    if (sb.length() > 0) {
                        sb.deleteCharAt(sb.length() - 1);
                    }
                    mac = sb.toString();
                }
                // Stops at the first wlan0 even when its address was missing and mac is still
                // null; that null is turned into an empty string after the loop.
                ret = mac;
                break;
            } catch (Exception e) {
                // A failure on one interface resets the result and moves on to the next element.
                ret = "";
            }
        }

        if (ret == null) {
            ret = "";
        }
        return ret;
	}

	/**
	 * True if any known network reports CONNECTED, not only the active one.
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] info = connectivity.getAllNetworkInfo();
		if (info != null) {
			for (int i = 0; i < info.length; i++) {
				if (info[i].getState() == NetworkInfo.State.CONNECTED) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Maps the active network to a label: NONET when none is active, WIFI, a name for each listed
	 * mobile subtype with both EVDO subtypes sharing one label, and the string unknow for any
	 * other mobile subtype or network type.
	 */
	public static String getNetworkType(Context c) {
		ConnectivityManager cm = (ConnectivityManager) c
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		String networktype = "NONET";
		if (info != null) {
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				networktype = "WIFI";
			} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
				switch (info.getSubtype()) {
				case TelephonyManager.NETWORK_TYPE_CDMA:
					networktype = "CDMA";
					break;
				case TelephonyManager.NETWORK_TYPE_GPRS:
					networktype = "GPRS";
					break;
				case TelephonyManager.NETWORK_TYPE_EDGE:
					networktype = "EDGE";
					break;
				case TelephonyManager.NETWORK_TYPE_UMTS:
					networktype = "UMTS";
					break;
				case TelephonyManager.NETWORK_TYPE_HSDPA:
					networktype = "HSDPA";
					break;
				case TelephonyManager.NETWORK_TYPE_HSPA:
					networktype = "HSPA";
					break;
				case TelephonyManager.NETWORK_TYPE_HSUPA:
					networktype = "HSUPA";
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
					networktype = "EVDO";
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
					networktype = "EVDO";
					break;
				case TelephonyManager.NETWORK_TYPE_1xRTT:
					networktype = "1xRTT";
					break;
				case TelephonyManager.NETWORK_TYPE_IDEN:
					networktype = "IDEN";
					break;
				case TelephonyManager.NETWORK_TYPE_UNKNOWN:
					networktype = "unknow";
					break;
				default:
					networktype = "unknow";
					break;
				}
			} else {
				networktype = "unknow";
			}
		}
		return networktype;
	}

	/**
	 * Accepts only 15-character strings that begin with 460 or 204 and are not all zeros; null or
	 * empty input gives false.
	 */
	public static boolean isValidImsi(String imsi) {
		if (TextUtils.isEmpty(imsi)) {
			return false;
		}

		if (imsi.length() != 15) {
			return false;
		}

		if (!imsi.startsWith("460") && !imsi.startsWith("204")) {
			return false;
		}

		if (imsi.equalsIgnoreCase("000000000000000")) {
			return false;
		}

		return true;
	}
	
	/**
	 * True only when the string starts with one of the three listed five-digit prefixes; length is
	 * not checked here, so pair it with isValidImsi.
	 */
	public static boolean isUnicomImsi(String imsi) {
		if (TextUtils.isEmpty(imsi)) {
			return false;
		}
	
		if (imsi.startsWith("46001") || imsi.startsWith("46006") || imsi.startsWith("46009"))
			return true;
		else
			return false;
	}

	/**
	 * Replaces the first six characters of imsi with the fixed prefix, so a 15-character input
	 * gives 6 + 9 = 15 characters. Null or empty input yields an empty string, and so does input
	 * shorter than six through the caught substring exception.
	 */
	public static String buildPrefixedId(String imsi) {
		String prefix = "010005";
		String result = "";

		try {
			if(!TextUtils.isEmpty(imsi)) {
				String suffix = imsi.substring(6);
				result = prefix + suffix;
			}
		} catch (Exception e) {
			result = "";
		}

		return result;
	}
	
	/**
	 * Checks whether the calling app's own package holds the given permission.
	 */
	public static boolean hasPermission(Context context, String permission) {
		boolean ret = false;
		PackageManager pm = context.getPackageManager();
		int rc = pm.checkPermission(permission, context.getPackageName());
		if (PackageManager.PERMISSION_GRANTED == rc) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Reads ConnectivityManager's hidden getMobileDataEnabled method by reflection; any lookup or
	 * invocation failure is logged and reported as false.
	 */
	private static boolean isMobileDataEnabled(ConnectivityManager cm){ 
	     boolean enabled;
	      try { 
	    	  Method method = ConnectivityManager.class.getDeclaredMethod("getMobileDataEnabled");
	    	  method.setAccessible(true);
	    	  enabled = (Boolean) method.invoke(cm);
	    	  Logger.info("data is on ---------" + enabled);
	      } catch (Exception e) { 
	    	  Logger.info("data is on ----reflect error-----");
	    	  e.printStackTrace();
	    	  enabled = false;
	      }
	      return enabled;
	}
	
	// 0: 无网络, 1: 流量, 2: WIFI, 3: 流量与WIFI同开
	public static int getDataSwitchMode(Context context) {
		int ret = 0;
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(
					Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null && info.isAvailable()) {
				if (info.getType() == ConnectivityManager.TYPE_WIFI) {
					boolean flag = DeviceInfo.hasPermission(context,
							"android.permission.CHANGE_NETWORK_STATE");
					Logger.info("CHANGE_NETWORK_STATE=" + flag);

					// The permission is checked first, so the reflective read happens only when it
					// is granted.
					if (flag && isMobileDataEnabled(cm)) {
						Logger.info("流量数据 WIFI 同开");
						ret = 3;
					} else {
						Logger.info("WIFI开启");
						ret = 2;
					}
				} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
					Logger.info("流量开启");
					ret = 1;
				}
			}
		} catch(Exception e) {
			ret = 0;
		}
		return ret;
	}

	public static String extractHost(String url) {
		int index = -1;
		String result = url;
		index = url.indexOf("://");
		// Requiring index > 0 means a string that begins with :// is not treated as having a
		// scheme.
		if (index > 0) {
			result = url.substring(index + 3);
		}

		index = result.indexOf(':');
		if (index >= 0) {
			result = result.substring(0, index);
		}

		index = result.indexOf('/');
		if (index >= 0) {
			result = result.substring(0, index);
		}

		index = result.indexOf('?');
		if (index >= 0) {
			result = result.substring(0, index);
		}

		return result;
	}
	
	public static int ipToInt(String ipAddress) {
		int ip = -1;
		try {
			byte[] addr = InetAddress.getByName(ipAddress).getAddress(); // 这句可能抛出UnknownHostException
			ip = (addr[3] & 0xFF) << 24 | (addr[2] & 0xFF) << 16
					| (addr[1] & 0xFF) << 8 | addr[0] & 0xFF;
		} catch (UnknownHostException uhe) {
			// 无法解析时返回-1
		}
		return ip;
	}

	/**
	 * Returns the first non-loopback IPv4 address found on any interface whose lowercased name
	 * does not contain wlan; returns an empty string when there is none or when enumeration fails.
	 */
	private static String getMobileIpAddress() {
		Logger.info("get mobile ip");
		String ip = "";
        try {
            Enumeration networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                Enumeration inetAddresses = null;
                NetworkInterface nif = (NetworkInterface) networkInterfaces.nextElement();
                String nifName = nif.getName().toLowerCase();
                if (nifName.contains("wlan")) {
                    continue;
                }
                inetAddresses = nif.getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress ia = (InetAddress) inetAddresses.nextElement();
                    if (!ia.isLoopbackAddress() && ia instanceof Inet4Address) {
                        return ia.getHostAddress();
                    }
                }


            }
        } catch (Exception e) {
            ip = "";
        }

        return ip;
	}
	
	/**
	 * Reports an address only from non-wlan interfaces, and only when mobile is active, or when
	 * Wi-Fi is active, the permission is held and mobile data is on. Wi-Fi alone, no connection,
	 * or any exception yields an empty string.
	 */
	public static String getLocalIpAddress(Context context) {
		String ip = "";
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
				if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
					ip = getMobileIpAddress();
				} else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
					boolean flag = DeviceInfo.hasPermission(context,
							"android.permission.CHANGE_NETWORK_STATE");
					if (flag && isMobileDataEnabled(cm)) {
						ip = getMobileIpAddress();
					}  else {
						ip = "";
					}
				}
			}
		} catch (Exception e) {
			ip = "";
		}

		return ip;
	}
	
    /**
     * Loads signing info for the calling app's own package and returns the bytes of its first
     * signature only when that package name equals packageName; a lookup failure or a different
     * name gives null.
     */
    private static byte[] getSignature(Context context, String packageName) {
    	PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo = null;
		try {
			packageInfo = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNATURES);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		// 获取应用程序签名
		String appPackageName = packageInfo.packageName;
		if(appPackageName.equals(packageName)) {
			return packageInfo.signatures[0].toByteArray();
		}
		return null;
    }

    /**
     * Lowercase hex MD5 of the array via HEX_DIGITS, two characters per digest byte; any exception
     * gives an empty string.
     */
    private static String md5Hex(byte[] data) {
        String ret = "";
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] digest = md5.digest(data);
            int digestLen = digest.length;
            char str[] = new char[digestLen * 2];
            for (int i = 0; i < digestLen; ++i) {
                byte value = digest[i];
                // The shift sign-extends, so the mask is needed: for byte -1 (0xFF), -1 >> 4 is
                // -1, and & 0xf gives 15, written as f.
                str[2 * i] = HEX_DIGITS[value >> 4 & 0xf];
                str[2 * i + 1] = HEX_DIGITS[value & 0xf];
            }
            ret = new String(str);
        } catch (Exception e) {
            ret = "";
            e.printStackTrace();
        }
        return ret;
    }
	
	/**
	 * Encrypts the hex digest of the signature with CryptoHelper, using the first 16 characters of
	 * the session key from Config as the key. Any failure inside the try is printed and leaves the
	 * result empty.
	 */
	public static String buildAesSign(Context context, String packageName) {
		String result = "";
		try {
		    String sign = md5Hex(getSignature(context, packageName));
		    Logger.info("md5sign:" + sign);
		    // substring(0, 16) throws when the key is shorter than 16 characters, which ends in
		    // the empty result.
		    String pwd = Config.getSessionKey().substring(0, 16);
	        result = CryptoHelper.encryptAes(sign, pwd);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Logger.info("aesSign:" + result);
		return result;
	}
}
