package com.galdarix.uhome.control.local.notifier;

/**
 * A listener of the local pipe, kept by NotifierCenter.
 */
public interface LocalNotifier {
}
