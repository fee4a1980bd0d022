/*
 * Resolves host names with the system resolver and keeps each host's latest successful answer in a
 * static map shared by every instance; a later failed lookup returns that kept answer only while
 * SafeDns is enabled, and otherwise rethrows.
 */
package com.galdarix.library.net.dns;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Dns;

/**
 * The HTTP client's resolver: the system's, keeping each host's last good addresses for the time
 * SafeDns is on.
 */
public class HttpDns implements Dns {
    private static final ConcurrentHashMap<String, List<InetAddress>> lastGood = new ConcurrentHashMap<>();

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        try {
            List<InetAddress> addresses = Arrays.asList(InetAddress.getAllByName(hostname));
            // Stored even while SafeDns is off, so turning it on can fall back on addresses
            // learned earlier.
            lastGood.put(hostname, addresses);
            return addresses;
        } catch (UnknownHostException e) {
            List<InetAddress> kept = lastGood.get(hostname);
            if (SafeDns.isEnabled() && kept != null) {
                return kept;
            }
            throw e;
        }
    }
}
