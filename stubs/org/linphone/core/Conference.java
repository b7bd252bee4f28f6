/* Linphone stand-in (see Factory): calls merged into one conference; held members are resumed on joining. */
package org.linphone.core;

import java.util.ArrayList;
import java.util.List;

public final class Conference {
    final List<Call> members = new ArrayList<>();

    Conference() {}

    public int addParticipant(Call call) {
        if (!call.live()) return -1;
        if (call.getConference() == this) return 0;
        members.add(call);
        call.conference = this;
        if (call.getState() == Call.State.Paused) call.resume();
        return 0;
    }
}
