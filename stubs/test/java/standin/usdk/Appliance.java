/*
 * Part of the native-core stand-in (see NativeCore): the simulated appliance, kept in memory.
 */
package standin.usdk;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An appliance: its device id, type id, attributes, and whether it has joined the home network.
 */
public final class Appliance {
    public final String id;
    public final String typeId;
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();
    private volatile boolean onNetwork;

    Appliance(String id, String typeId) {
        this.id = id;
        this.typeId = typeId;
        attributes.put("onOffStatus", "false");
    }

    public synchronized Map<String, String> getAttributes() {
        return new LinkedHashMap<String, String>(attributes);
    }

    public synchronized void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public boolean isOnNetwork() {
        return onNetwork;
    }

    public void setOnNetwork(boolean onNetwork) {
        this.onNetwork = onNetwork;
    }
}
