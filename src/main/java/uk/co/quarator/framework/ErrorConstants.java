package uk.co.quarator.framework;

/**
 * <B>Class Description</B>:<br>
 * This is a constants class that is used to map with the error.properties file
 */
public final class ErrorConstants {

	/**
	 * Location And Name of the Error Properties File
	 */
	public static final String PROP_FILE = "error";

	/**
	 * Variable Holding No Error
	 */
	public static final int NOT_DEFINED = 0;

	/**
	 * Variable Holding Error of Type Null
	 */
	public static final int INPUT_NULL = 10;

	/**
	 * Variable Holding Error for Implementation
	 */
	public static final int IMPL_ERROR = 11;

	/**
	 * Variable Holding Error for Conversion
	 */
	public static final int CONVERSION_ERROR = 12;

	/**
	 * Variables Holding Internal Error Codes
	 */
	public static final int INTERNAL_ERROR = 5000;
	public static final int SERVICE_LOCATOR_ERR = 5001;

	/**
	 * Variables Holding Message Service Error Codes
	 */
	public static final int MSG_GENERAL_ERR = 6000;
	public static final int MSG_SEND_ERR = 6001;

	/**
	 * Variables Holding Property Service Error Codes
	 */
	public static final int PROPERTY_READ_ERR = 7000;
	public static final int PROPERTY_LOAD = 7001;

	/**
	 * Variables Holding Connection Service Error Codes
	 */
	public static final int CONN_ERROR = 8000;
	/**
	 * CONN_ERROR, COMMIT_ERROR and ROLLBACK_ERROR share the values 8000 to 8002 with their DB_
	 * counterparts, so a received code in that range cannot tell the two groups apart.
	 */
	public static final int COMMIT_ERROR = 8001;
	public static final int ROLLBACK_ERROR = 8002;

	/**
	 * Variables Holding Database Error Codes
	 */
	public static final int DB_CONN_ERROR = 8000;
	public static final int DB_COMMIT_ERROR = 8001;
	public static final int DB_ROLLBACK_ERROR = 8002;
	/**
	 * Codes 8003 to 8009 exist only in the database group.
	 */
	public static final int DB_REGISTER_ERROR = 8003;
	public static final int DB_NAMING_ERROR = 8004;
	public static final int UNKNOWN_DB_ERROR = 8005;
	/**
	 * Same value as UNKNOWN_DB_ERROR; the two names compare equal.
	 */
	public static final int DB_UNKNOWN_ERROR = 8005;
	public static final int DB_INSERT_ERROR = 8006;
	public static final int DB_SELECT_ERROR = 8007;
	public static final int DB_UPDATE_ERROR = 8008;
	public static final int DB_RECORD_EXISTS = 8009;

	/**
	 * Variables Holding Security Error Codes
	 */
	public static final int SECURITY_ERR = 9000;

	/**
	 * Variables Holding Page Not Found Error Codes
	 */
	public static final int PAGE_NOT_FOUND = 9900;
}
