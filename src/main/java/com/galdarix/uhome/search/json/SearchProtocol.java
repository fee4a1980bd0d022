package com.galdarix.uhome.search.json;

/**
 * The search module's native packages. The device reports of the search are not handled yet, so
 * none is registered.
 */
public class SearchProtocol {

    public static void register() {
    }
}
