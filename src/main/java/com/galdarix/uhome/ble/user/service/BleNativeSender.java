/*
 * Bridges request objects to the native BLE library. Construction initialises the native side and
 * registers the response dispatcher as the receiver of native packets. sendReq is the
 * RequestSender entry point: it recognises only BleConfigReq, unpacks its fields into a native
 * startConfig tagged with the request's serial number, and returns -1 for any other request. The
 * search, stop and bind methods log around thin native calls and pass native return codes back
 * unchanged.
 */
package com.galdarix.uhome.ble.user.service;

import com.galdarix.library.common.log.Logger;
import com.galdarix.uhome.base.json.BasicReq;
import com.galdarix.uhome.base.request.RequestSender;
import com.galdarix.uhome.base.request.ResponseDispatcher;
import com.galdarix.uhome.ble.user.config.request.BleConfigReq;

public class BleNativeSender implements RequestSender {
    /**
     * One native binding per process, created with the singleton and initialised in the
     * constructor before any other call.
     */
    private BleUserNative nativeApi = new BleUserNative();

    private static class InstanceHolder {
        private static BleNativeSender instance = new BleNativeSender();
    }

    public static BleNativeSender getInstance() {
        return InstanceHolder.instance;
    }

    private BleNativeSender() {
        nativeApi.init();
        // From here on, packets coming back from the native library are handed to
        // ResponseDispatcher.
        nativeApi.setUserPackageReceive(ResponseDispatcher.getInstance());
    }

    public int startSearch() {

        Logger.debug("BLE", "USER", "startSearch");

        int ret = nativeApi.startSearch();

        Logger.debug("BLE", "USER", "startSearch ret = %d", ret);

        return ret;
    }

    public int stopSearch() {

        Logger.debug("BLE", "USER", "startSearch");

        int ret = nativeApi.stopSearch();

        Logger.debug("BLE", "USER", "stopSearch ret = %d", ret);

        return ret;
    }

    /**
     * The request's sn is passed to native code along with the other fields; the native start code
     * is returned as is.
     */
    public int startConfig(int sn, String bleMac, String ssid, String bssid, String password, String token, String traceId) {

        Logger.debug("BLE", "USER", "startConfig sn %d,%s-%s", sn, bleMac, ssid);

        int ret = nativeApi.startConfig(sn, bleMac, ssid, bssid, password, token, traceId);

        Logger.debug("BLE", "USER", "startConfig sn %d,%s-%s ret = %d", sn, bleMac, ssid, ret);

        return ret;
    }

    public void stopAllConfig() {
        nativeApi.stopAllConfig();
    }

    public void setBindResult(String bleMac, int result) {
        Logger.debug("BLE", "USER", "setBindResult bleMac %s result %d", bleMac, result);
        nativeApi.setBindResult(bleMac, result);
    }

    @Override
    public int sendReq(BasicReq request) {

        Logger.debug("BLE", "USER", "sendReq %s", request);

        int sn = request.getSn();
        // Stays -1 for any request other than BleConfigReq, which is then not sent to native code.
        int ret = -1;

        if (request instanceof BleConfigReq) {
            BleConfigReq bleConfigReq = (BleConfigReq) request;

            String bleMac = bleConfigReq.getBleMac();
            String ssid = bleConfigReq.getSsid();
            String bssid = bleConfigReq.getBssid();
            String password = bleConfigReq.getPassword();

            String token = bleConfigReq.getToken();
            String traceId = bleConfigReq.getTraceId();

            // token and traceId fill the native parameters declared as wakeupId and ext.
            ret = startConfig(sn, bleMac, ssid, bssid, password, token, traceId);
        }

        return ret;
    }
}
