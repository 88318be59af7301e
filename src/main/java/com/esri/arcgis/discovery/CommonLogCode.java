package com.esri.arcgis.discovery;

import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.impl.LogCodeImpl;

import java.util.ResourceBundle;

/**
 * Each constant carries a numeric code, 7501 to 7538 in declaration order, and passes its constant
 * name to LogCodeImpl; a new constant needs an unused code.
 */
public enum CommonLogCode implements LogCode
{
    LOG_SVC_CONNXN_FAIL(7501),
    SO_TYPE_CFG_MISSING(7502),
    NAME_ATTR_MISSING(7503),
    FOLDER_IN_USE(7504),
    EXP_TIME_POS_MSG(7505),
    PATH_EXISTS_MSG(7506),
    PATH_NOT_FOUND_ERR(7507),
    FILE_EXISTS_MSG(7508),
    SRC_PATH_NOT_EXIST(7509),
    DEST_PATH_EXISTS(7510),
    DEST_DIR_CREATE_FAIL(7511),
    TEMP_DIR_CREATE_FAIL(7512),
    TEMP_FILE_DEL_FAIL(7513),
    STORE_IN_USE_ERR(7514),
    AGS_DIR_NOT_FOUND(7515),
    RMI_START_FAIL(7516),
    RMI_STOP_FAIL(7517),
    DECRYPT_FAIL(7518),
    ILLEGAL_FQSN(7519),
    INVALID_SVC_NAME(7520),
    INVALID_FOLDER_NAME(7521),
    EMPTY_NAME(7522),
    ILLEGAL_CHAR_IN_NAME(7523),
    FILE_NOT_FOUND_ERR(7524),
    URL_INVALID(7525),
    JMX_CONNECTION_FAILED(7526),
    LOCK_CONFLICT_INFO(7527),
    LOCK_WAIT_TIME_EXPIRED(7528),
    SERVICE_NOT_FOUND(7529),
    SERVICE_JNDI_NOT_FOUND(7530),
    RANGE_INVAILD(7531),
	RENAME_PATH_ERR(7532),
	OBJECTSTORE_NOT_FOUND(7533),
	CONNECTIONSTRING_INVALID_URI(7534),
	CLOUDSTORE_INSUFFICIENT_PERMISSION(7535),
	CLOUDSTORE_OBJECT_DOES_NOT_EXIST(7536),
	MISSING_PARAMETER(7537),
	INVALID_CLOUDSTORE_AUTHENTICATION(7538);
	
	private LogCodeImpl logCode;
	/**
	 * Loaded once when the enum initialises; if the bundle is missing, class initialisation fails
	 * and no code can be used.
	 */
	private static final ResourceBundle	resourceBundle;

	static {
		resourceBundle = ResourceBundle.getBundle("com.esri.arcgis.discovery.messages");
	}
	
	private CommonLogCode(int value) {
		logCode = new LogCodeImpl(value, this.toString());
	}
	
	@Override 
    public int value() {
        return logCode.value();
    }
	
	@Override 
	public String message() {
		return logCode.message(resourceBundle);
	}
	
	/**
	 * Parameters are held on the single enum instance until the next call; returning this lets
	 * message() be chained.
	 */
	public LogCode params(Object... params) {
		logCode.params(params);
		return this;
	}
}
