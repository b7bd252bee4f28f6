/* Linphone stand-in (see Factory): the identity and server an account registers with. */
package org.linphone.core;

public final class AccountParams {
    private Address identity, server;
    private boolean register;

    AccountParams() {}

    public Address getIdentityAddress() { return identity; }
    public int setIdentityAddress(Address address) { identity = address; return 0; }
    public Address getServerAddress() { return server; }
    public int setServerAddress(Address address) { server = address; return 0; }
    public void setRegisterEnabled(boolean enabled) { register = enabled; }
    public boolean isRegisterEnabled() { return register; }
}
