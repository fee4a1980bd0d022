package com.galdarix.uhome.usdk.api;

/**
 * The local manager while the phone may act as a smart device; it keeps the same choice.
 */
public class SmartLocalManager extends DefaultLocalManager {
}
