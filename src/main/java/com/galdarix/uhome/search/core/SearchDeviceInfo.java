package com.galdarix.uhome.search.core;

/**
 * A device that the BLE or router discovery found: id, name, address, category code, port, whether
 * it is connected, its signal, and whether it answered itself.
 */
public class SearchDeviceInfo {
    private final String id;
    private final String name;
    private final String address;
    private final int typeCode;
    private final int port;
    private final boolean connected;
    private final int signal;
    private final boolean fromDevice;

    public SearchDeviceInfo(String id, String name, String address, int typeCode, int port, boolean connected,
                            int signal, boolean fromDevice) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.typeCode = typeCode;
        this.port = port;
        this.connected = connected;
        this.signal = signal;
        this.fromDevice = fromDevice;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public int getTypeCode() {
        return typeCode;
    }

    public int getPort() {
        return port;
    }

    public boolean isConnected() {
        return connected;
    }

    public int getSignal() {
        return signal;
    }

    public boolean isFromDevice() {
        return fromDevice;
    }
}
