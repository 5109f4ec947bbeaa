/*
 * Shared string keys for intent extras, result codes kept as strings, payment method ids, activity
 * request codes and account type values for the purchase flow.
 */
package com.cytavex.android.worklib;

public class Constants {
	
	/**
	 * Key under which BuyingCenter puts the BUY_TYPE on every purchase intent.
	 */
	public static final String BUYING_MODE = "buying mode";
	public static final String CALL_FROM_BOOKSBAG = "call_from_books_bag";
	public static final String BUY_ORDERBASKET_LINE_SMALL = "buy_orderbasket_line_small";
	public static final String BUYIN_BASKET = "buing_basket";
	
	/**
	 * Result codes are strings, so compare them with equals rather than as numbers.
	 */
	public static final String SERVER_ERROR = "-2";
	public static final String CONNECTION_EXCEPTION="9";
	public static final String PAYPAL_APP_ID = "YOUR_PAYPAL_APP_ID";
	public static final String DEFAULT_PAYPAL_APP_ID = "YOUR_DEFAULT_PAYPAL_APP_ID";
	/**
	 * Format names as file suffixes, including two-part ones such as fb2.zip.
	 */
	public static final String[] AVAILABEL_FORMATS = new String[] { "epub", "fb2", "fb2.zip", "html.zip" };
	
	
	public static final String IS_FROM_MAIN = "fromMain";
	public static final String SWITCH = "switch";
	public static final String CABINET_START_GROUP = "cabinet_start_group" ;
	public static final String CABINET_START_CHILD = "cabinet_start_child" ;
	public static final String START_POSITION_FOR_OUTREG = "start_position_for_out_reg";
	public static final String USER_DEVICE_ID = "user_device_id";
	public static final String SIMPLE_AUTH = "simple authorization";
	public static final String AUTH_FOR_BUYING = "auth_for_buying";

	public static final String CHOISE_PAYMENT_FROM = "choise_payment_from";
	//Auth token type string.
    public static final String AUTHTOKEN_TYPE = "com.cytavex.ereader";
    
    
    /**
     * Payment method ids, kept as strings.
     */
    public static final String MYBALANCE_ID = "21021";
	public static final String PAYPAL_PAYMENTID = "21008";
	
	/**
	 * Request codes; their values differ so results can be told apart in onActivityResult.
	 */
	public static final int REQ_CODE_BUING = 703;

	public static final int START_CODE_BOOK_BUYING = 707; 
	public static final int START_CODE_CARD_BUYING = 708;
	
	
	//Account type string.
    public static final String ACCOUNT_TYPE = "com.cytavex.ereader";
    
	//account
	public final static int CODE_ADD_ACCOUNT = 105;
}
