/* Linphone stand-in (see Factory): a SIP address, "Name" <sip:user@domain:port>. */
package org.linphone.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Address {
    /**
     * Accepts only a host of letters, digits, dots and hyphens, so a bracketed IPv6 host fails
     * here, and drops URI parameters such as ;transport after the port, which Linphone keeps.
     */
    private static final Pattern FORM = Pattern.compile(
            "\\s*(?:\"?([^\"<]*?)\"?\\s*<)?(sips?):(?:([^@:;>\\s]+)@)?([A-Za-z0-9.\\-]+)(?::([0-9]{1,5}))?[^>]*>?\\s*");
    private String displayName, username;
    private final String scheme, domain;
    private final int port;

    private Address(String displayName, String scheme, String username, String domain, int port) {
        this.displayName = displayName; this.scheme = scheme; this.username = username;
        this.domain = domain; this.port = port;
    }

    static Address parse(String text) {
        Matcher match = text == null ? null : FORM.matcher(text);
        if (match == null || !match.matches()) return null;
        String name = match.group(1) == null || match.group(1).trim().isEmpty() ? null : match.group(1).trim();
        return new Address(name, match.group(2), match.group(3), match.group(4),
                match.group(5) == null ? 0 : Integer.parseInt(match.group(5)));
    }

    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getDomain() { return domain; }
    public int getPort() { return port; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }

    public String asStringUriOnly() {
        return scheme + ":" + (username == null ? "" : username + "@") + domain + (port == 0 ? "" : ":" + port);
    }

    public String asString() { return displayName == null ? asStringUriOnly() : "\"" + displayName + "\" <" + asStringUriOnly() + ">"; }

    @Override public Address clone() { return new Address(displayName, scheme, username, domain, port); }

    @Override public String toString() { return asString(); }
}
