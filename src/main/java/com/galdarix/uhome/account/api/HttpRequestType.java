/*
 * Request methods for CustomReqInfo; POST, the only constant, is its default.
 */
package com.galdarix.uhome.account.api;

public enum HttpRequestType {
    POST
}
