/*
 * Declines the current call only while it is still ringing as incoming and its id matches the
 * call_id extra, so an action meant for an earlier call does nothing.
 */
package tech.ixleren.voip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.Reason;

public final class DeclineCallReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent data) {
        Core core = SipBackgroundService.currentCore();
        Call call = core == null ? null : core.getCurrentCall();
        String expected = data.getStringExtra("call_id");
        if (expected != null && call != null && call.getState() == Call.State.IncomingReceived &&
                expected.equals(call.getCallLog().getCallId()))
            call.decline(Reason.Declined);
    }
}
