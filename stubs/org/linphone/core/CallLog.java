/* Linphone stand-in (see Factory): the record of one call, filled in as the call goes on. */
package org.linphone.core;

public final class CallLog {
    private final String callId;
    private final Call.Dir dir;
    private final Address local, remote;
    private final long startDate;
    Call.Status status;
    int duration;

    CallLog(String callId, Call.Dir dir, Address local, Address remote, long startDate, Call.Status status) {
        this.callId = callId; this.dir = dir; this.local = local; this.remote = remote;
        this.startDate = startDate; this.status = status;
    }

    public String getCallId() { return callId; }
    public Call.Dir getDir() { return dir; }
    public Address getLocalAddress() { return local; }
    public Address getRemoteAddress() { return remote; }
    /** Seconds since the epoch when the call was created. */
    public long getStartDate() { return startDate; }
    public Call.Status getStatus() { return status; }
    /** Seconds the call was connected. */
    public int getDuration() { return duration; }
}
