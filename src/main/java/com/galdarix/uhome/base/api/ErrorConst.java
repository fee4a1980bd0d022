/*
 * Maps the native core's numeric error ids to constants with descriptions. Besides its fixed id,
 * each constant carries a mutable errorId and secondErrorId; since each enum constant is a single
 * shared object, those values are seen by every holder of the constant and are updated by the
 * lookups below.
 */
package com.galdarix.uhome.base.api;

/**
 * The SDK's error codes, with the numeric ids that the native core uses. An id that no constant
 * holds is carried by ERR_INTERNAL, which then reports that id.
 */
public enum ErrorConst {
    RET_USDK_OK(0, "ok"),
    ERR_INTERNAL(-10001, "internal error"),
    ERR_MODULE_UNSTARTED(-10002, "module not started"),
    ERR_MODULE_STOPPED(-10003, "module stopped"),
    ERR_USDK_INVALID_PARAM(-10004, "invalid parameter"),
    ERR_USDK_TIMEOUT(-10005, "timeout"),
    ERR_USDK_UNSTARTED(-10007, "SDK not started"),
    ERR_USDK_STARTING(-10008, "SDK starting"),
    ERR_USDK_NOT_SUPPORT(-10009, "not supported"),
    ERR_USDK_RUN_TIME_CONSUMING_OPERATION_ON_MAIN_THREAD(-10010, "time-consuming call on the main thread"),
    ERR_USDK_APPID_APPKEY_NULL(-10011, "APP_ID or APP_KEY missing"),
    ERR_USDK_TRACE_IS_NOT_STARTED(-10012, "trace not started"),
    ERR_USDK_INVALID_COMMAND(-10013, "invalid command"),
    ERR_USDK_DEVICE_NOT_FOUND(-10020, "device not found"),
    ERR_USDK_DEVICE_NOT_CONNECTED(-10021, "device not connected"),
    ERR_USDK_DEVICE_NOT_LOCAL(-10022, "device not on the local network"),
    ERR_USDK_SUBDEVICE_DO_NOT_NEED_CONNECT(-10023, "sub-device needs no connection"),
    ERR_USDK_DEVICE_AUTHORIZE_ERROR(-10024, "device authorization failed"),
    ERR_USDK_CALL_CONNECT_TO_GATEWAY_INTERFACE_FIRST(-10025, "connect to the gateway first"),
    ERR_USDK_UGW_DEVICE_ADDING(-10026, "gateway device being added"),
    ERR_USDK_UGW_DEVICE_ALREADY_ADD(-10027, "gateway device already added"),
    ERR_USDK_DEVICE_SCANNING(-10030, "scan in progress"),
    ERR_USDK_DEVICE_CONFIG_IN_PROGRESS(-10031, "configuration in progress"),
    ERR_USDK_SSID_NOT_MATCHING(-10032, "SSID does not match"),
    ERR_USDK_PASSWORD_LENGTH_INVALID(-10033, "password length invalid"),
    ERR_USDK_BLE_NOT_OPEN(-10040, "Bluetooth off"),
    ERR_USDK_BLE_CHARACTERISTICS_NOT_FOUND(-10041, "BLE characteristic not found"),
    ERR_USDK_BLE_OPERATION_NOT_SUPPORT(-10042, "BLE operation not supported");

    private final int id;
    private final String description;
    /**
     * Starts equal to id; getErrorConstById and getCustomInternalErrorConst overwrite it, and
     * getErrorId and toString report it.
     */
    private int errorId;
    private int secondErrorId;

    ErrorConst(int id, String description) {
        this.id = id;
        this.description = description;
        this.errorId = id;
    }

    public int getErrorId() {
        return errorId;
    }

    public String getValue() {
        return description;
    }

    public int getSecondErrorId() {
        return secondErrorId;
    }

    /**
     * A detail code (from the device or the native core) that goes with this error.
     */
    public void setSecondErrorId(int secondErrorId) {
        // Set on the shared constant, so the value stays until the next call sets it.
        this.secondErrorId = secondErrorId;
    }

    /**
     * The constant of the id; an unknown id gives ERR_INTERNAL carrying it.
     */
    public static ErrorConst getErrorConstById(int id) {
        // Linear search over all constants by their fixed id; for example, -10005 yields
        // ERR_USDK_TIMEOUT with errorId -10005.
        for (ErrorConst e : values()) {
            if (e.id == id) {
                e.errorId = id;
                return e;
            }
        }
        // An id such as -12345 matches no constant and yields ERR_INTERNAL, whose getErrorId is
        // then -12345.
        return getCustomInternalErrorConst(id);
    }

    /**
     * ERR_INTERNAL carrying the given id.
     */
    public static ErrorConst getCustomInternalErrorConst(int id) {
        // Writes to the one shared ERR_INTERNAL, so its errorId is that of the latest such call.
        ERR_INTERNAL.errorId = id;
        return ERR_INTERNAL;
    }

    @Override
    public String toString() {
        // For the case above this gives "ERR_INTERNAL(-12345, internal error)".
        return name() + "(" + errorId + ", " + description + ")";
    }
}
