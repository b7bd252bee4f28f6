/*
 * Linphone stand-in (see Factory): the SIP core. It keeps accounts, calls, their logs, the
 * microphone, the audio route and one conference in memory. Changes are queued as they are asked
 * for and applied in order by iterate(), which tells the listeners, as the real core does from
 * its main loop. A registration succeeds when an AuthInfo names the account's user.
 */
package org.linphone.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public final class Core {
    final AudioDevice earpiece = new AudioDevice("earpiece", AudioDevice.Type.Earpiece);
    private final AudioDevice speaker = new AudioDevice("speaker", AudioDevice.Type.Speaker);
    private final List<CoreListenerStub> listeners = new ArrayList<>();
    private final List<Account> accounts = new ArrayList<>();
    private final List<AuthInfo> credentials = new ArrayList<>();
    final List<Call> calls = new ArrayList<>();
    private final ArrayDeque<Runnable> events = new ArrayDeque<>();
    private Account defaultAccount;
    private Conference conference;
    private AudioDevice output = earpiece;
    private boolean started, microphone = true, reachable = true;
    private int nextCallId;

    Core() {}

    public void start() {
        if (started) return;
        started = true;
        for (Account account : accounts) register(account);
    }

    /** Ends every call and unregisters the accounts at once; nothing is told after this. */
    public void stop() {
        for (Call call : calls) { call.over = true; call.state = Call.State.Released; }
        calls.clear();
        events.clear();
        for (Account account : accounts) account.state = RegistrationState.Cleared;
        conference = null;
        started = false;
    }

    public void iterate() {
        if (!started) return;
        for (Runnable event; started && (event = events.poll()) != null; ) event.run();
    }

    public void addListener(CoreListenerStub listener) { listeners.add(listener); }
    public void removeListener(CoreListenerStub listener) { listeners.remove(listener); }

    public boolean isNetworkReachable() { return reachable; }
    /**
     * The flag is only stored, and registration here goes ahead whatever it says, unlike Linphone,
     * which does not register while the network is unreachable.
     */
    public void setNetworkReachable(boolean reachable) { this.reachable = reachable; }

    public void addAuthInfo(AuthInfo info) { credentials.add(info); }
    public AccountParams createAccountParams() { return new AccountParams(); }
    public Account createAccount(AccountParams params) { return new Account(params); }

    public int addAccount(Account account) {
        if (accounts.contains(account)) return -1;
        accounts.add(account);
        if (started) register(account);
        return 0;
    }

    public Account getDefaultAccount() { return defaultAccount; }
    public void setDefaultAccount(Account account) { defaultAccount = account; }

    private void register(Account account) {
        AccountParams params = account.getParams();
        if (!params.isRegisterEnabled()) return;
        Address identity = params.getIdentityAddress();
        boolean known = false;
        for (AuthInfo info : credentials)
            known |= identity != null && identity.getUsername() != null && identity.getUsername().equals(info.username)
                    && info.password != null && !info.password.isEmpty();
        boolean ok = known && params.getServerAddress() != null;
        registration(account, RegistrationState.Progress, "Registration in progress");
        registration(account, ok ? RegistrationState.Ok : RegistrationState.Failed,
                ok ? "Registration successful" : "Unauthorized");
    }

    private void registration(Account account, RegistrationState state, String message) {
        events.add(() -> {
            account.state = state;
            for (CoreListenerStub listener : new ArrayList<>(listeners))
                listener.onAccountRegistrationStateChanged(this, account, state, message);
        });
    }

    public Call[] getCalls() { return calls.toArray(new Call[0]); }

    /** The newest live call that is not held: the ringing one, or the one being talked on. */
    public Call getCurrentCall() {
        for (int i = calls.size() - 1; i >= 0; i--) {
            Call call = calls.get(i);
            if (call.live() && call.state != Call.State.Paused && call.state != Call.State.Pausing) return call;
        }
        return null;
    }

    /**
     * The call argument is ignored and fresh default parameters come back, unlike Linphone, which
     * bases them on that call's current parameters.
     */
    public CallParams createCallParams(Call call) { return new CallParams(); }

    public Call inviteAddressWithParams(Address address, CallParams params) {
        if (!started || defaultAccount == null || address == null || address.getUsername() == null) return null;
        // Of the given parameters only the microphone setting is read, so custom headers added to
        // them are dropped, whereas Linphone sends them in the INVITE.
        Call call = newCall(Call.Dir.Outgoing, address.clone(), new CallParams(), params != null && !params.isMicEnabled());
        post(call, Call.State.OutgoingInit, "Starting outgoing call");
        post(call, Call.State.OutgoingProgress, "Outgoing call in progress");
        post(call, Call.State.OutgoingRinging, "Remote ringing");
        return call;
    }

    Call newCall(Call.Dir dir, Address remote, CallParams remoteParams, boolean muted) {
        Address local = defaultAccount == null ? null : defaultAccount.getParams().getIdentityAddress();
        CallLog log = new CallLog("call-" + (++nextCallId) + "-" + Integer.toHexString(System.identityHashCode(this)),
                dir, local, remote, System.currentTimeMillis() / 1000,
                dir == Call.Dir.Incoming ? Call.Status.Missed : Call.Status.Aborted);
        Call call = new Call(this, log, remoteParams, muted);
        calls.add(call);
        return call;
    }

    /** Queues a call's move to a state; applying it updates the call, its log and the conference first. */
    void post(Call call, Call.State state, String message) {
        events.add(() -> {
            call.state = state;
            if (state == Call.State.Connected && call.connectedAt == 0) call.connectedAt = System.currentTimeMillis();
            if (state == Call.State.End) {
                call.endedAt = System.currentTimeMillis();
                call.getCallLog().duration = call.getDuration();
                if (call.conference != null) {
                    call.conference.members.remove(call);
                    if (call.conference.members.isEmpty() && conference == call.conference) conference = null;
                    call.conference = null;
                }
            }
            if (state == Call.State.Released) calls.remove(call);
            for (CoreListenerStub listener : new ArrayList<>(listeners))
                listener.onCallStateChanged(this, call, state, message);
            if (state == Call.State.End)
                for (CoreListenerStub listener : new ArrayList<>(listeners)) listener.onCallLogUpdated(this, call.getCallLog());
        });
    }

    void transfer(Call call, Call.State state) {
        events.add(() -> {
            for (CoreListenerStub listener : new ArrayList<>(listeners)) listener.onTransferStateChanged(this, call, state);
        });
    }

    public boolean isMicEnabled() { return microphone; }
    public void setMicEnabled(boolean enabled) { microphone = enabled; }
    /**
     * This stub always returns the same earpiece and speaker, unlike Linphone, which lists the
     * audio devices the system actually has.
     */
    public AudioDevice[] getExtendedAudioDevices() { return new AudioDevice[]{earpiece, speaker}; }
    public AudioDevice getOutputAudioDevice() { return output; }
    public void setOutputAudioDevice(AudioDevice device) { output = device; }

    public boolean isInConference() { return conference != null && !conference.members.isEmpty(); }

    /** Merges every live connected or held call into the conference; it takes two of them. */
    public int addAllToConference() {
        List<Call> live = new ArrayList<>();
        for (Call call : calls)
            if (call.live() && call.connectedAt != 0) live.add(call);
        if (live.size() + (conference == null ? 0 : conference.members.size()) < 2) return -1;
        if (conference == null) conference = new Conference();
        for (Call call : live) conference.addParticipant(call);
        return 0;
    }

    public int terminateConference() {
        if (conference == null) return -1;
        for (Call call : new ArrayList<>(conference.members)) call.terminate();
        return 0;
    }
}
