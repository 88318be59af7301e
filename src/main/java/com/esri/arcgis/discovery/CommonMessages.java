package com.esri.arcgis.discovery;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Message keys are the constant names; each must exist in the messages bundle, or getString throws
 * MissingResourceException.
 */
public enum  CommonMessages {
    WRITE_LOCK_WAIT_TIME_EXPIRED,
    READ_LOCK_WAIT_TIME_EXPIRED,
    
    ZIP_HELPER_CANNOT_PROCEED_COPY_SOURCE_FOLDER,
    ZIP_HELPER_COPY_SOURCE_FOLDER_FAILED,
    ZIP_HELPER_CANNOT_PROCEED_TO_ZIP,
    ZIP_HELPER_CANNOT_ZIP_AGAIN,
    ZIP_HELPER_FAILED_TO_ZIP,
    ZIP_HELPER_CANNOT_PROCEED_COPY_ZIP,
    ZIP_HELPER_FAILED_COPY_ZIP_TO_DESTINATION,
    ZIP_HELPER_CANNOT_GET_ZIP_AS_STREAM,
    ZIP_HELPER_FAILED_GET_ZIP_AS_STREAM,
    ZIP_HELPER_CREATE_DESTINATION_ZIP_PATH_FAILED,
    
    UNZIP_HELPER_CREATE_WORKSPACE_FAILED,
    UNZIP_HELPER_CANNOT_PROCEED_COPY_SOURCE_ZIP,
    UNZIP_HELPER_COPY_SOURCE_ZIP_FAILED,
    UNZIP_HELPER_CANNOT_GET_SOURCE_ZIP_AS_STREAM,
    UNZIP_HELPER_GET_SOURCE_ZIP_AS_STREAM_FAILED,
    UNZIP_HELPER_CANNOT_PROCEED_TO_UNZIP,
    UNZIP_HELPER_CANNOT_UNZIP_AGAIN,
    UNZIP_HELPER_FAILED_TO_UNZIP,
    UNZIP_HELPER_CANNOT_PROCEED_COPY_FOLDER,
    UNZIP_HELPER_FAILED_COPY_UNZIPPED_FOLDER_TO_DESTINATION
    ;

    private static ResourceBundle resourceBundle;
    static {
        resourceBundle = ResourceBundle.getBundle("com.esri.arcgis.discovery.messages");
    }

    public String message() {
        return resourceBundle.getString(this.toString());
    }
    
    /**
     * With no arguments the raw pattern is returned untouched; otherwise placeholders are filled,
     * e.g. "wait {0}" with 5 gives "wait 5".
     */
    public String getMessage(Object... args) {
    	String pattern = resourceBundle.getString(this.toString());
    	return (args.length == 0 ? pattern : MessageFormat.format(pattern, args));
    }
}
