package com.galdarix.uhome.base.api;

import android.content.Context;

import com.galdarix.library.common.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device profiles (what each device type's attributes and operations are): where they are
 * kept and fetched from.
 */
public class ProfileManager {
    private volatile String profilePath;

    public static ProfileManager getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final ProfileManager instance = new ProfileManager();
    }

    /** The profile service, as the app set it (ServerConfig). */
    public String getProfileUrl() {
        return ServerConfig.getInstance().getProfileServiceUrl();
    }

    /**
     * Takes {"profile_path": .., "profile_url": ..}; the id of RET_USDK_OK, or of
     * ERR_USDK_INVALID_PARAM without a path.
     */
    public int init(Context context, String params) {
        try {
            profilePath = new JSONObject(params).getString("profile_path");
            return ErrorConst.RET_USDK_OK.getErrorId();
        } catch (JSONException e) {
            Logger.error("profile init with <%s>: %s", params, e.getMessage());
            return ErrorConst.ERR_USDK_INVALID_PARAM.getErrorId();
        }
    }
}
