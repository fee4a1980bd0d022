/*
 * Maps the SDK's internal ErrorConst results onto the app's constants by name: getErrorConst finds
 * the constant whose name matches, stamps the error's ids onto it and returns it. Each constant
 * has a fixed id and text, plus an errorId and a secondErrorId that start as the id and zero and
 * are rewritten by getErrorConst. These two fields live on the shared enum constant, so every
 * holder of that constant sees the ids of the most recent mapping.
 */
package com.galdarix.uhome.usdk.api;

import com.galdarix.uhome.base.api.ErrorConst;

/**
 * The SDK's results as the app sees them: ErrorConst's codes under the same names and ids, and
 * those of the app-level calls. ERR_INTERNAL carries the id of an error that no name holds.
 */
public enum uSDKErrorConst {
    /**
     * RET_USDK_OK, with id 0, is the one success; every other id is negative.
     */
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
    ERR_USDK_BLE_OPERATION_NOT_SUPPORT(-10042, "BLE operation not supported"),
    ERR_USDK_NOT_CALL_INIT(-20001, "init not called"),
    ERR_USDK_CLOUD_COMMON_ERROR(-20002, "cloud error"),
    ERR_USDK_GATEWAY_IS_CONNECTED(-20003, "gateway already connected"),
    ERR_USDK_REMOTE_DEVICE_DUPLICATE(-20004, "remote device listed twice"),
    ERR_USDK_DEVICE_IS_BUSY(-20005, "device busy"),
    ERR_USDK_DEVICE_REMOTE_STATE_NOT_READY(-20006, "remote device not ready"),
    ERR_USDK_DEVICE_UNSUPPORTED_AUTHORIZE(-20007, "device does not support authorization"),
    ERR_USDK_DEVICE_UPLUSID_NOT_MATCH(-20008, "device type id does not match"),
    ERR_USDK_CURRENT_SSID_IS_NOT_IOT(-20009, "phone not on the device AP"),
    ERR_USDK_CONFIG_BE_CANCELED(-20010, "configuration canceled"),
    ERR_USDK_CONFIG_OK_BUT_NETWORK_NOT_SWITCH_TO_CONFIG_SSID(-20011, "configured, but the phone is not back on the router"),
    ERR_USDK_CONFIG_OK_BUT_NOT_FIND_DEVICE(-20012, "configured, but the device was not found"),
    ERR_USDK_NOT_RECV_SOFTAP_ACK_AND_NOT_FIND_DEVICE(-20013, "no SoftAP ack and the device was not found"),
    ERR_USDK_NOT_RECV_SOFTAP_ACK_AND_NOT_SWITCH_TO_CONFIGED_SSID(-20014, "no SoftAP ack and the phone is not on the router"),
    ERR_USDK_TIMEOUT_WITHOUT_GETCONFIGINFO_ACK(-20015, "timeout without a config-info ack"),
    ERR_USDK_TIMEOUT_WITHOUT_SOFTAPCONFIG_ACK(-20016, "timeout without a SoftAP-config ack"),
    ERR_USDK_DEVICE_IS_IN_BINDING(-20017, "device being bound"),
    ERR_USDK_DEVICE_IS_NOT_IN_BINDING(-20018, "device not being bound"),
    ERR_USDK_BIND_DEVICE_IS_CANCELED(-20019, "bind canceled"),
    ERR_USDK_BIND_DEVICE_TIMEOUT(-20020, "bind timeout"),
    ERR_USDK_GET_BINDINFO_TIMEOUT(-20021, "bind-info timeout"),
    ERR_USDK_PING_IS_IN_WORKING(-20022, "ping running"),
    ERR_USDK_PING_IS_STOPED(-20023, "ping stopped");

    private final int id;
    private final String value;
    /**
     * Equal to id, except on ERR_INTERNAL after a mapping, where it holds the mapped error's id.
     */
    private int errorId;
    /**
     * Zero until getErrorConst sets it.
     */
    private int secondErrorId;

    /**
     * errorId starts as id, so getErrorId gives a value before any mapping.
     */
    uSDKErrorConst(int id, String value) {
        this.id = id;
        this.value = value;
        this.errorId = id;
    }

    /**
     * E.g. -10005 for ERR_USDK_TIMEOUT; for ERR_INTERNAL, whatever id the last mapping left.
     */
    public int getErrorId() {
        return errorId;
    }

    public String getValue() {
        return value;
    }

    /**
     * The detail code that came with the error, e.g. the device's SmartLink error number.
     */
    public int getSecondErrorId() {
        return secondErrorId;
    }

    /**
     * The constant of the same name; ERR_INTERNAL, carrying the error's id, for the others.
     */
    public static uSDKErrorConst getErrorConst(ErrorConst error) {
        // A null error returns ERR_INTERNAL at once, leaving its errorId and secondErrorId as the
        // last mapping set them.
        if (error == null) {
            return ERR_INTERNAL;
        }
        uSDKErrorConst result = ERR_INTERNAL;
        // Names are unique, so at most one constant matches; with no match, result stays
        // ERR_INTERNAL.
        for (uSDKErrorConst e : values()) {
            if (e.name().equals(error.name())) {
                result = e;
            }
        }
        // For the ErrorConst ERR_USDK_TIMEOUT the result is ERR_USDK_TIMEOUT with errorId -10005.
        // For an ErrorConst whose name no constant has, say one with id -30000, the result is
        // ERR_INTERNAL with errorId -30000.
        result.errorId = result == ERR_INTERNAL ? error.getErrorId() : result.id;
        // The detail code is copied whichever constant is chosen.
        result.secondErrorId = error.getSecondErrorId();
        return result;
    }

    @Override
    public String toString() {
        // E.g. "ERR_USDK_TIMEOUT(-10005, timeout)"; ERR_INTERNAL shows its current errorId, which
        // may not be -10001.
        return name() + "(" + errorId + ", " + value + ")";
    }
}
