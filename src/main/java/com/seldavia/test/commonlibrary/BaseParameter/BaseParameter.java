package com.seldavia.test.commonlibrary.BaseParameter;

/**
 * Values shared by the screens: the router host and the state that the location and bind steps
 * hand on to later requests.
 */
public class BaseParameter {
    /** The after-sales router; the operation goes in the "method" header. */
    public static String NewBaseHost = "https://www.service.example/router";
    /** Current location city, with its last character (市) dropped where it is shown. */
    public static String city = "";
    public static double Longitudey;
    public static double Latitude;
    public static String bindLoc = "";
    public static String yy_access_token;
    /** The bind that the Wi-Fi check reports on, and why it failed. */
    public static int bindId;
    public static String failReason;
}
