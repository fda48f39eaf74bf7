/*
 * Implements ISim through reflection on TelephonyManagerEx, the SIMInfo class and the hidden ISms
 * service. The constructor runs init once, which records whether those classes are reachable and
 * maps each inserted SIM's slot to its sim id in _simMap. getSubId reads that map, and every other
 * method first calls checkInited. Each call fetches the TelephonyManagerEx instance afresh and
 * passes the slot on, and any failure, including a failed init, reaches the caller as
 * UnsupportedException, so callers should test isReady before use.
 */
package com.unicom.xiaowo.verify.sms;

import android.app.PendingIntent;
import android.content.Context;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import com.unicom.xiaowo.verify.netutil.Logger;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;

public class MTK44Sim implements ISim {
	private Context _context = null;
	private boolean _isInited = false;
	/**
	 * Maps an Integer slot to a LocalSimInfo; only init fills it, so SIMs inserted later are not
	 * seen, and a repeated slot keeps the last entry.
	 */
	private HashMap _simMap = new HashMap();

	public MTK44Sim(Context context) {
		_context = context;
		_isInited = init();
	}

	/**
	 * Calls getTelephonyManagerEx only to confirm that the class and its getDefault are reachable.
	 * Any Throwable along the way leaves result false and the map possibly partly filled.
	 */
	private boolean init() {
		boolean result = false;
		try {
			getTelephonyManagerEx();
			Class simInfoClass = Class.forName("android.provider.Telephony$SIMInfo");
			List list = (List) ReflectHelper.callStaticMethod(simInfoClass, "getInsertedSIMList", new Class[]{Context.class}, new Object[]{_context});
			for (Object obj : list) {
				LocalSimInfo info = new LocalSimInfo();
				info.mSimId = (Long) ReflectHelper.getFieldValue(obj, "mSimId", Long.valueOf(-1));
				info.mSlot = (Integer) ReflectHelper.getFieldValue(obj, "mSlot", Integer.valueOf(-1));
				Logger.info("[MTK44.SIM] " + info.toString());
				_simMap.put(info.mSlot, info);
			}
			Logger.info(getName() + " init OK");
			result = true;
		} catch (Throwable e) {
			Logger.info(getName() + " init Fail");
		}
		return result;
	}

	/**
	 * Throws when init failed; public methods call it inside their try, so the caller receives it
	 * wrapped as UnsupportedException.
	 */
	private void checkInited() {
		if (!_isInited) {
			throw new RuntimeException("MTK44Sim init failed");
		}
	}

	private Object getTelephonyManagerEx() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		Class telephonyManagerExClass = Class.forName("com.mediatek.telephony.TelephonyManagerEx");
		return ReflectHelper.callStaticMethod(telephonyManagerExClass, "getDefault", null, null);
	}

	@Override
	public boolean isReady() {
		return _isInited;
	}

	@Override
	public String getNetworkOperator(int slot) {
		try {
			checkInited();
			return (String) ReflectHelper.callMethod(getTelephonyManagerEx(), "getNetworkOperator", new Class[]{int.class}, new Object[]{slot});
		} catch (Exception e) {
			throw new UnsupportedException("Exception: " + e);
		}

	}

	@Override
	public String getSimOperator(int slot) {
		try {
			checkInited();
			return (String) ReflectHelper.callMethod(getTelephonyManagerEx(), "getSimOperator", new Class[]{int.class}, new Object[]{slot});
		} catch (Exception e) {
			throw new UnsupportedException("Exception: " + e);
		}
	}

	@Override
	public String getSimSerialNumber(int slot) {
		try {
			checkInited();
			return (String) ReflectHelper.callMethod(getTelephonyManagerEx(), "getSimSerialNumber", new Class[]{int.class}, new Object[]{slot});
		} catch (Throwable e) {
			throw new UnsupportedException("Exception: " + e);
		}
	}

	@Override
	public String getIMSI(int slot) {
		try {
			checkInited();
			return (String) ReflectHelper.callMethod(getTelephonyManagerEx(), "getSubscriberId", new Class[]{int.class}, new Object[]{slot});
		} catch (Exception e) {
			throw new UnsupportedException("Exception: " + e);
		}
	}
	
	@Override
	public String getIMEI(int slot) {
		try {
			checkInited();
			return (String) ReflectHelper.callMethod(getTelephonyManagerEx(), "getDeviceId", new Class[]{int.class}, new Object[]{slot});
		} catch (Throwable e) {
			throw new UnsupportedException("Exception: " + e);
		}
	}

	@Override
	public int getSimState(int slot) {
		try {
			checkInited();
			return (Integer) ReflectHelper.callMethod(getTelephonyManagerEx(), "getSimState", new Class[]{int.class},
					new Object[]{slot});
		} catch(Throwable e) {
			throw new UnsupportedException("Exception: " + e);
		}
	}
	
	/**
	 * Returns false unless getSimState gives 5; it then looks up the sub id for the slot and
	 * returns true only when getDataState, called with that long, gives 2. A slot missing from
	 * _simMap still passes -1000 to getDataState.
	 */
	@Override
	public boolean isDataConnectEnabled(int slot) {
		try {
			checkInited();

            if(getSimState(slot) != TelephonyManager.SIM_STATE_READY) {
                return false;
            }

			long subId = getSubId(slot);
			int dataState = (Integer) ReflectHelper.callMethod(getTelephonyManagerEx(), "getDataState", new Class[]{long.class}, new Object[]{subId});
			if (dataState == TelephonyManager.DATA_CONNECTED) {
				return true;
			}
            return false;
		} catch (Exception e) {
			throw new UnsupportedException("Exception: " + e);
		}
	}

	@Override
	public boolean isNetworkRoaming(int slot) {
		try {
			checkInited();
			return (Boolean) ReflectHelper.callMethod(getTelephonyManagerEx(), "isNetworkRoaming", new Class[]{int.class},
					new Object[]{slot});
		} catch (Exception e) {
			throw new UnsupportedException("Exception: " + e);
		}
	}

	/**
	 * Returns false for a negative slot and true once a sendText call returns; delivery results
	 * arrive only through the PendingIntents.
	 */
	@Override
	public boolean sendTextMessage(int slot, String destAddress, String scAddress, String text, PendingIntent sentIntent,
			PendingIntent deliveryIntent) {
		try {
			checkInited();
			if (slot < 0) {
				return false;
			}
			// Slot 0 uses the service name isms, and any higher slot appends slot + 1, so slot 1
			// uses isms2.
			String serviceName = "isms";
            if (slot > 0) {
                serviceName = String.format("isms%s", new Object[]{Integer.valueOf(slot + 1)});
            }
            Class serviceManagerClass = Class.forName("android.os.ServiceManager");
            Object sms = ReflectHelper.callStaticMethod(serviceManagerClass, "getService", new Class[]{String.class}, new Object[]{serviceName});

            Class smsStubClass = Class.forName("com.android.internal.telephony.ISms$Stub");
            sms = ReflectHelper.callStaticMethod(smsStubClass, "asInterface", new Class[]{IBinder.class}, new Object[]{sms});
            // Tries the sendText signature that takes the caller's package name first, and falls
            // back to the one without it on any Throwable; if that fails too, the error reaches
            // the outer catch.
            try {
                ReflectHelper.callMethod(sms, "sendText",
                        new Class[] { String.class, String.class, String.class, String.class,
                                PendingIntent.class, PendingIntent.class },
                        new Object[] { this._context.getPackageName(), destAddress, scAddress,
                                text, sentIntent, deliveryIntent });
            } catch (Throwable e) {
                // 旧版接口没有包名参数
                ReflectHelper.callMethod(sms, "sendText", new Class[] { String.class,
                        String.class, String.class, PendingIntent.class, PendingIntent.class },
                        new Object[] { destAddress, scAddress, text, sentIntent,
                                deliveryIntent });
            }
		} catch(Throwable e) {
			throw new UnsupportedException("Exception: " + e);
		}
		return true;
	}

	/**
	 * Uses the same service lookup and fallback as sendTextMessage, but sends the text's
	 * default-charset bytes through sendData with the fixed int argument 1.
	 */
	@Override
	public boolean sendDataMessage(int slot, String destAddress, String scAddress, String text, PendingIntent sentIntent,
			PendingIntent deliveryIntent) {
		try {
			checkInited();
			if (slot < 0) {
				return false;
			}
			String serviceName = "isms";
            if (slot > 0) {
                serviceName = String.format("isms%s", new Object[]{Integer.valueOf(slot + 1)});
            }
            Class serviceManagerClass = Class.forName("android.os.ServiceManager");
            Object sms = ReflectHelper.callStaticMethod(serviceManagerClass, "getService", new Class[]{String.class}, new Object[]{serviceName});

            Class smsStubClass = Class.forName("com.android.internal.telephony.ISms$Stub");
            sms = ReflectHelper.callStaticMethod(smsStubClass, "asInterface", new Class[]{IBinder.class}, new Object[]{sms});
            try {
                ReflectHelper.callMethod(sms, "sendData", new Class[] { String.class, String.class,
                        String.class, int.class, byte[].class, PendingIntent.class, PendingIntent.class },
                        new Object[] { this._context.getPackageName(), destAddress, scAddress, Integer.valueOf(1), text.getBytes(), sentIntent, deliveryIntent });
            } catch (Throwable e) {
                // 旧版接口没有包名参数
                ReflectHelper.callMethod(sms, "sendData", new Class[] { String.class,
                        String.class, int.class, byte[].class, PendingIntent.class, PendingIntent.class },
                        new Object[] { destAddress, scAddress, Integer.valueOf(1), text.getBytes(), sentIntent, deliveryIntent });
            }
		} catch(Throwable e) {
			throw new UnsupportedException("Exception: " + e);
		}
		return true;
	}

	/**
	 * Returns the sim id that init recorded for the slot, or -1000, the INVALID_SUBID value, when
	 * the slot was not found.
	 */
	@Override
	public long getSubId(int slot) {
		try {
			checkInited();
			LocalSimInfo info = (LocalSimInfo) _simMap.get(Integer.valueOf(slot));
			if (info == null) {
				return INVALID_SUBID;
			} else {
				return info.mSimId;
			}
		} catch (Throwable e) {
			throw new UnsupportedException("Exception: " + e);
		}
	}
	
	@Override
	public String getName() {
		return "MTK44Sim";
	}

	/**
	 * Per-SIM record built in init; both fields hold -1000 until set from the reflected object's
	 * mSimId and mSlot.
	 */
	static class LocalSimInfo {
		public long mSimId = INVALID_SUBID;
		public int mSlot = -1000;

		@Override
		public String toString() {
			return (new StringBuilder()).append("mSimId:").append(this.mSimId).append(" mSlot:").append(this.mSlot).toString();
		}
	}
}
