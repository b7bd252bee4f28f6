/*
 * Linphone stand-in (see Factory): one SIP call. Every request checks the call's state and queues
 * the state changes it causes on its core; iterate() applies them in order and tells the listeners.
 */
package org.linphone.core;

public final class Call {
    public enum State {
        Idle, IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, OutgoingEarlyMedia,
        Connected, StreamsRunning, Pausing, Paused, Resuming, Error, End, Released
    }
    public enum Dir { Outgoing, Incoming }
    public enum Status { Success, Aborted, Missed, Declined }

    private final Core core;
    private final CallLog log;
    private final CallParams remoteParams;
    State state = State.Idle;
    Conference conference;
    /** An answer was asked for or given; the call is then no longer ringing for new requests. */
    boolean answered;
    /** An end is queued or done: no request changes the call any more. */
    boolean over;
    long connectedAt, endedAt;
    private boolean muted;
    private AudioDevice output;

    Core core() { return core; }

    Call(Core core, CallLog log, CallParams remoteParams, boolean muted) {
        this.core = core; this.log = log; this.remoteParams = remoteParams; this.muted = muted;
        output = core.earpiece;
    }

    boolean live() { return !over && state != State.End && state != State.Released && state != State.Error; }

    private boolean connected() { return state == State.Connected || state == State.StreamsRunning; }

    private boolean ringing() { return !over && !answered && state == State.IncomingReceived; }

    public State getState() { return state; }
    public CallLog getCallLog() { return log; }
    public Address getRemoteAddress() { return log.getRemoteAddress(); }
    public CallParams getRemoteParams() { return remoteParams; }
    public Conference getConference() { return conference; }
    public boolean getMicrophoneMuted() { return muted; }
    public void setMicrophoneMuted(boolean muted) { this.muted = muted; }
    public AudioDevice getOutputAudioDevice() { return output; }
    public void setOutputAudioDevice(AudioDevice device) { output = device; }

    /** Seconds since the call connected, frozen when it ended. */
    public int getDuration() {
        return connectedAt == 0 ? 0 : (int) (((endedAt == 0 ? System.currentTimeMillis() : endedAt) - connectedAt) / 1000);
    }

    public int accept() { return acceptWithParams(null); }

    public int acceptWithParams(CallParams params) {
        if (!ringing()) return -1;
        answered = true;
        if (params != null && !params.isMicEnabled()) muted = true;
        core.post(this, State.Connected, "Connected");
        core.post(this, State.StreamsRunning, "Streams running");
        return 0;
    }

    public int decline(Reason reason) {
        if (!ringing()) return -1;
        end(Status.Declined, "Call declined");
        return 0;
    }

    /** Ends the call whatever its state: a ringing incoming call counts as declined. */
    public int terminate() {
        if (over) return 0;
        end(answered || connectedAt != 0 ? Status.Success
                : log.getDir() == Dir.Incoming ? Status.Declined : Status.Aborted, "Call terminated");
        return 0;
    }

    public int pause() {
        if (over || !connected()) return -1;
        core.post(this, State.Pausing, "Pausing");
        core.post(this, State.Paused, "Paused");
        return 0;
    }

    public int resume() {
        if (over || state != State.Paused) return -1;
        core.post(this, State.Resuming, "Resuming");
        core.post(this, State.StreamsRunning, "Streams running");
        return 0;
    }

    /** Sends a ringing incoming call on to another address; it ends here unanswered. */
    public int redirectTo(Address address) {
        if (!ringing() || address == null) return -1;
        end(Status.Aborted, "Call redirected");
        return 0;
    }

    /** Asks the far end of a connected call to call the address; once it has, this call ends. */
    public int transferTo(Address address) {
        if (over || !connected() || address == null) return -1;
        core.transfer(this, State.OutgoingProgress);
        core.transfer(this, State.Connected);
        end(Status.Success, "Call transferred");
        return 0;
    }

    void end(Status status, String message) {
        over = true;
        log.status = status;
        core.post(this, State.End, message);
        core.post(this, State.Released, "Call released");
    }
}
