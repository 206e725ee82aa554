package com.rallatec.comm;

/**
 * The BillKey class store the key words of Billing Such as AppId, PayCode and so on.
 */
public class BillKey {

	// Application ID
	public static final String APPID = "YOUR_APP_ID";		
	// Application Key
	public static final String APPKEY = "YOUR_APP_KEY";	
	// Paycode
	public static final String paycode = "YOUR_PAYCODE";	
	// price
	public static final float mPrice = (float) 2.2; 
	// Original Price
	public static final float srcPrice = (float) 24.80;	
	// Index items from this number on require payment
	public static final int mPayItem = 8;	
	// The Apk name
	public static final String apkName = "acebook20140102105319763";
}
