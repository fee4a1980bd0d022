/*
 * Describes one searched device and tells registered listeners when its address, security version,
 * busy flag, type id or protocol changes. Each of those setters compares the old and new values
 * and calls Notifier.notifyChange only on a real change, so setting the same value again is
 * silent. Listeners are kept per ChangeType in the device's own Notifier, and the type information
 * arrives separately through setTypeInfo, which is what getDeviceType reads.
 */
package com.galdarix.uhome.base.api;

import com.galdarix.uhome.base.parser.DeviceTypeParser;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * A device that the search found: its identity, address, protocol and state. Setting a field to a
 * new value tells the listeners of that change.
 */
public class DeviceInfo {

    /**
     * One constant per notifying setter; the session id, type info and protocol version have none.
     */
    public enum ChangeType {
        IP, PORT, SECURITY_VER, BUSY, UPLUS_ID, DEV_PROTOCOL_TYPE
    }

    public interface ChangeListener {
        void onChange(ChangeType type);
    }

    /** The listeners of one device's changes. */
    public static class Notifier {
        /**
         * One list per change type, guarded by the Notifier's lock.
         */
        private final Map<ChangeType, List<ChangeListener>> listeners = new EnumMap<ChangeType, List<ChangeListener>>(ChangeType.class);

        public synchronized void addListener(ChangeType type, ChangeListener listener) {
            List<ChangeListener> list = listeners.get(type);
            if (list == null) {
                list = new ArrayList<ChangeListener>();
                listeners.put(type, list);
            }
            // A listener is kept once per type, so adding it twice still gives one call per
            // change, though it may be registered under several types.
            if (!list.contains(listener)) {
                list.add(listener);
            }
        }

        public synchronized void removeListener(ChangeType type, ChangeListener listener) {
            List<ChangeListener> list = listeners.get(type);
            if (list != null) {
                list.remove(listener);
            }
        }

        /**
         * Package-private, so only the DeviceInfo setters and other classes of this package can
         * fire changes.
         */
        void notifyChange(ChangeType type) {
            List<ChangeListener> copy;
            synchronized (this) {
                List<ChangeListener> list = listeners.get(type);
                // The listeners are copied under the lock and called after it is released, so a
                // listener may add or remove listeners during its call without disturbing the
                // loop, and no listener code runs while the lock is held.
                copy = list == null ? new ArrayList<ChangeListener>() : new ArrayList<ChangeListener>(list);
            }
            for (ChangeListener l : copy) {
                l.onChange(type);
            }
        }
    }

    private final Notifier notifier = new Notifier();
    private String deviceId;
    private String uplusId;
    private String ip;
    private int port;
    private int sessionId;
    private int securityVersion;
    private boolean busy;
    /**
     * Starts as DEV_PROT_STD, so setting DEV_PROT_STD on a new device sends no change.
     */
    private DeviceProtocolType protocolType = DeviceProtocolType.DEV_PROT_STD;
    private String smartLinkSoftwareVersion;
    private String smartLinkHardwareVersion;
    private String smartLinkDevfileVersion;
    private String eProtocolVer;
    /**
     * Null until setTypeInfo is called; setUplusId does not refresh it.
     */
    private DeviceTypeParser.TypeInfo typeInfo;

    public DeviceInfo(String deviceId, String uplusId) {
        this.deviceId = deviceId;
        this.uplusId = uplusId;
    }

    public Notifier getNotifier() {
        return notifier;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getUplusId() {
        return uplusId;
    }

    /** The type id whose type info the search looks up. */
    public String getTypeId() {
        return uplusId;
    }

    public void setUplusId(String uplusId) {
        if (!equal(this.uplusId, uplusId)) {
            this.uplusId = uplusId;
            // Assigned before notifying, so a listener reading getUplusId sees the new value.
            notifier.notifyChange(ChangeType.UPLUS_ID);
        }
    }

    public void setTypeInfo(DeviceTypeParser.TypeInfo typeInfo) {
        this.typeInfo = typeInfo;
    }

    public DeviceType getDeviceType() {
        // Null, not UNKNOWN, while no type info has been set.
        return typeInfo == null ? null : typeInfo.deviceType;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        if (!equal(this.ip, ip)) {
            this.ip = ip;
            notifier.notifyChange(ChangeType.IP);
        }
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        if (this.port != port) {
            this.port = port;
            notifier.notifyChange(ChangeType.PORT);
        }
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        // Changing the session id sends no notification.
        this.sessionId = sessionId;
    }

    public int getSecurityVersion() {
        return securityVersion;
    }

    public void setSecurityVersion(int securityVersion) {
        if (this.securityVersion != securityVersion) {
            this.securityVersion = securityVersion;
            notifier.notifyChange(ChangeType.SECURITY_VER);
        }
    }

    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        if (this.busy != busy) {
            this.busy = busy;
            notifier.notifyChange(ChangeType.BUSY);
        }
    }

    public DeviceProtocolType getProtocolType() {
        return protocolType;
    }

    public DeviceProtocolType getDevProtocolType() {
        return getProtocolType();
    }

    public void setProtocolType(DeviceProtocolType protocolType) {
        if (this.protocolType != protocolType) {
            this.protocolType = protocolType;
            notifier.notifyChange(ChangeType.DEV_PROTOCOL_TYPE);
        }
    }

    public String getSmartLinkSoftwareVersion() {
        return smartLinkSoftwareVersion;
    }

    public String getSmartLinkHardwareVersion() {
        return smartLinkHardwareVersion;
    }

    public String getSmartLinkDevfileVersion() {
        return smartLinkDevfileVersion;
    }

    public String getEProtocolVer() {
        return eProtocolVer;
    }

    public void setEProtocolVer(String eProtocolVer) {
        this.eProtocolVer = eProtocolVer;
    }

    /**
     * Null-aware comparison: two nulls are equal and a null against a value differs, so
     * setIp(null) on a device with an address notifies IP.
     */
    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public String toString() {
        return "DeviceInfo{deviceId=" + deviceId + ", uplusId=" + uplusId + ", ip=" + ip + ", port=" + port
                + ", busy=" + busy + "}";
    }
}
