/*
 * Immutable description of one GATT operation on a device, identified by MAC, service and
 * characteristic, built only through the static factories; each factory fixes the RequestType, and
 * only createWrite carries a payload.
 */
package com.galdarix.uhome.ble.hal.gatt;

import com.galdarix.library.common.log.Logger;

public class Request {

    /**
     * Operation kind chosen by the factory; the enum is visible only inside this package.
     */
    enum RequestType {
        WRITE,
        READ,
        ENABLE_NOTIFICATION,
        ENABLE_INDICATION,
        DISABLE_NOTIFICATION,
    }

    private final RequestType type;
    private final String mac;
    private final String service;
    private final String characteristic;
    /**
     * Payload for WRITE requests and null for every other type; the array is stored and returned
     * as passed, without a copy.
     */
    private final byte[] data;

    /**
     * Used by READ, the two enable factories and the disable factory, so data stays null for them.
     */
    private Request(RequestType type, String mac, String service, String characteristic) {
        this(type, mac, service, characteristic, null);
    }

    private Request(RequestType type, String mac, String service, String characteristic, byte[] data) {
        // Logs the four identifying fields; the payload is not logged.
        Logger.debug("Request init(%s,%s,%s,%s)", type, mac, service, characteristic);
        this.type = type;
        this.mac = mac;
        this.service = service;
        this.characteristic = characteristic;
        this.data = data;
    }

    public static Request createRead(String mac, String service, String characteristic) {
        return new Request(RequestType.READ, mac, service, characteristic);
    }

    public static Request createWrite(String mac, String service, String characteristic, byte[] data) {
        return new Request(RequestType.WRITE, mac, service, characteristic, data);
    }

    public static Request createEnableNotification(String mac, String service, String characteristic) {
        return new Request(RequestType.ENABLE_NOTIFICATION, mac, service, characteristic);
    }

    public static Request createEnableIndication(String mac, String service, String characteristic) {
        return new Request(RequestType.ENABLE_INDICATION, mac, service, characteristic);
    }

    public static Request createDisableNotification(String mac, String service, String characteristic) {
        return new Request(RequestType.DISABLE_NOTIFICATION, mac, service, characteristic);
    }

    public RequestType getType() {
        return type;
    }

    public String getMac() {
        return mac;
    }

    public String getService() {
        return service;
    }

    public String getCharacteristic() {
        return characteristic;
    }

    /**
     * Returns the same array the factory received, so changes the caller makes to it after
     * createWrite show up here.
     */
    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        // Only type and MAC appear here; service, characteristic and payload are left out.
        return "Request{"
                + "type="
                + type
                + ", mac="
                + mac
                + '}';
    }
}
