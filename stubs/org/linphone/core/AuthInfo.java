/* Linphone stand-in (see Factory): the credentials a core registers an account with. */
package org.linphone.core;

public final class AuthInfo {
    final String username, password, domain;

    AuthInfo(String username, String password, String domain) {
        this.username = username; this.password = password; this.domain = domain;
    }
}
