/*
 * Gets a permission answer; isGrant is true only when both arrays are empty.
 */
package com.galdarix.library.common.util.permissions;

public interface PermissionCallback {
    void onResult(boolean isGrant, String[] notGranted, String[] failedGranted);
}
