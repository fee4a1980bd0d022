/*
 * Carries only a success flag, read through isSuccess.
 */
package com.seldavia.test.commonlibrary.Beans;

public class UpdateBindStatusModel {
    private boolean success;

    public boolean isSuccess() {
        return success;
    }
}
