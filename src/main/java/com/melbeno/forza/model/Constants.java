/*
 * Shared result codes and key strings for passing data between components. Each string key is the
 * package name plus a suffix, so RECEIVER is "com.melbeno.forza.RECEIVER".
 */
package com.melbeno.forza.model;

/*
 * Constants for multiple classes, and all for inter-component communications.
 */

public final class Constants {

    public static final int SUCCESS_RESULT = 0;

    public static final int FAILURE_RESULT = 1;

    public static final String PACKAGE_NAME = "com.melbeno.forza";

    public static final String RECEIVER = PACKAGE_NAME + ".RECEIVER";

    public static final String RESULT_DATA_KEY = PACKAGE_NAME + ".RESULT_DATA_KEY";

    public static final String LOCATION_DATA_EXTRA = PACKAGE_NAME + ".LOCATION_DATA_EXTRA";

}
