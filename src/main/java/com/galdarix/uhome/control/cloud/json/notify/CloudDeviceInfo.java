package com.galdarix.uhome.control.cloud.json.notify;

import com.galdarix.library.json.annotation.JsonField;

/**
 * A device of the user's cloud list: id, type id, and whether it is online ("1").
 */
public class CloudDeviceInfo {
    @JsonField(name = "id")
    private String id;
    @JsonField(name = "upid")
    private String upid;
    @JsonField(name = "ol")
    private String ol;

    public String getId() {
        return id;
    }

    public String getUpid() {
        return upid;
    }

    public String getOl() {
        return ol;
    }
}
