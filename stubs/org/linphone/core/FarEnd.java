/*
 * STAND-IN ONLY: THE FAR END. There is no SIP network here, so this is the one entry that plays
 * the remote party of the Linphone stand-in: a call coming in from an address (with custom
 * headers such as Referred-By or Diversion), and the far side answering, refusing or hanging up.
 * Nothing in src/main calls it; tests and the start command do.
 */
package org.linphone.core;

public final class FarEnd {
    private FarEnd() {}

    /** An INVITE from the address reaches the core; headers come as name, value pairs. */
    public static Call calls(Core core, String from, String... headers) {
        Address remote = Address.parse(from);
        if (remote == null) throw new IllegalArgumentException("not a SIP address: " + from);
        CallParams params = new CallParams();
        for (int i = 0; i + 1 < headers.length; i += 2) params.addCustomHeader(headers[i], headers[i + 1]);
        Call call = core.newCall(Call.Dir.Incoming, remote, params, false);
        core.post(call, Call.State.IncomingReceived, "Incoming call");
        return call;
    }

    /** The called party picks up an outgoing call. */
    public static void answers(Call call) {
        if (call.over || call.answered || call.getCallLog().getDir() != Call.Dir.Outgoing) return;
        call.answered = true;
        call.core().post(call, Call.State.Connected, "Connected");
        call.core().post(call, Call.State.StreamsRunning, "Streams running");
    }

    /** The called party turns an outgoing call down. */
    public static void refuses(Call call) {
        if (!call.over && !call.answered) call.end(Call.Status.Declined, "Call declined");
    }

    /** The far side hangs up: a call still ringing here is missed. */
    public static void hangsUp(Call call) {
        if (!call.over) call.end(call.connectedAt != 0 || call.answered ? Call.Status.Success
                : call.getCallLog().getDir() == Call.Dir.Incoming ? Call.Status.Missed : Call.Status.Aborted, "Call ended");
    }
}
