/*
 * Contract for per-slot SIM and telephony access, where each method takes a slot index such as
 * SIM_CARD_1 or SIM_CARD_2 and an implementation supplies the device-specific calls. isReady tells
 * whether the implementation could set itself up, and getName identifies it.
 */
package com.unicom.xiaowo.verify.sms;

import android.app.PendingIntent;

public interface ISim {
	public static final int SIM_CARD_1 = 0;// 卡1
	public static final int SIM_CARD_2 = 1;// 卡2
	/**
	 * Value that getSubId returns when no subscription is known for a slot.
	 */
	public static final long INVALID_SUBID = -1000L;

	public String getNetworkOperator(int slot);

	public String getSimOperator(int slot);
	
	public String getSimSerialNumber(int slot);
	
	public String getIMSI(int slot);
	
	public String getIMEI(int slot);

	public int getSimState(int slot);
	
	public boolean isDataConnectEnabled(int slot);
	
	public boolean isNetworkRoaming(int slot);

    public boolean sendTextMessage(int slot, String destAddress, String scAddress, String text,
                PendingIntent sentIntent, PendingIntent deliveryIntent);

	public boolean sendDataMessage(int slot,String destAddress, String scAddress, String text,
                PendingIntent sentIntent, PendingIntent deliveryIntent);
	
	public long getSubId(int slot);
	
	public boolean isReady();
	
	public String getName();

	
	/**
	 * Unchecked exception that implementations throw to wrap any failure of an underlying call.
	 */
	public class UnsupportedException extends RuntimeException {
		private static final long serialVersionUID = 1L;
        public UnsupportedException() {}
        public UnsupportedException(String detailMessage) {
            super(detailMessage);
        }
    }
}
