package com.galdarix.uhome.usdk.api.interfaces;

/**
 * Decides whether local devices stay connected while the app is in the background.
 */
public interface ILocalManager {
    void setKeepLocalOnline(boolean keep);
}
