package com.galdarix.library.common.util.permissions;

/**
 * The outcome of PermissionRequester.requestPermissions.
 */
public class PermissionResult {
    public boolean isGranted;
    /** Denied by the user, asked again. */
    public String[] notGrantedPermissions;
    /** Denied with "don't ask again". */
    public String[] failedGrantedPermissions;
}
