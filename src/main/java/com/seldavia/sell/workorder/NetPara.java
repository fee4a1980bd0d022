/*
 * Holds the latest Wi-Fi check result so NetCheckActivity can pass it to NetResultActivity.
 */
package com.seldavia.sell.workorder;

import cn.com.prirarix.mohoosdklite.common.WifiCheckResult;

public class NetPara {

    public static WifiCheckResult wifiCheckResult;
}
