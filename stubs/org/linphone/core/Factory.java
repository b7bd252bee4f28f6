/*
 * Stand-in for the Linphone SDK, which no registry here serves: a plain in-memory SIP core with
 * only the members this project calls. No SIP network or audio exists behind it; FarEnd plays the
 * remote side. Factory creates cores, addresses and authentication records.
 */
package org.linphone.core;

import android.content.Context;

public final class Factory {
    private static final Factory INSTANCE = new Factory();

    public static Factory instance() { return INSTANCE; }

    public Core createCore(String configPath, String factoryConfigPath, Context context) { return new Core(); }

    /** Parses "sip:user@host[:port]" with an optional display name and angle brackets; null when malformed. */
    public Address createAddress(String text) { return Address.parse(text); }

    public AuthInfo createAuthInfo(String username, String userid, String password, String ha1,
                                   String realm, String domain) {
        return new AuthInfo(username, password, domain);
    }
}
