/* Linphone stand-in (see Factory): the callbacks a core calls from iterate(); each does nothing by default. */
package org.linphone.core;

public class CoreListenerStub {
    public void onCallStateChanged(Core core, Call call, Call.State state, String message) {}
    public void onCallLogUpdated(Core core, CallLog callLog) {}
    public void onTransferStateChanged(Core core, Call transferred, Call.State state) {}
    public void onAccountRegistrationStateChanged(Core core, Account account, RegistrationState state, String message) {}
}
