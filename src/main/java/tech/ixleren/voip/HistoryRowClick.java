/*
 * A click listener holding an activity, a ZonedDateTime, a history entry and two text views, which
 * forwards them with the clicked view to the activity's showHistoryActions.
 */
package tech.ixleren.voip;

import android.view.View;
import android.widget.TextView;

import java.time.ZonedDateTime;

public final class HistoryRowClick implements View.OnClickListener {
    public final MainActivity activity;
    public final TextView detailView;
    public final CallHistory.Entry entry;
    public final TextView titleView;
    public final ZonedDateTime zoned;

    /**
     * The first TextView argument becomes titleView and the second becomes detailView, so passing
     * them in the other order swaps them in the forwarded call.
     */
    public HistoryRowClick(MainActivity activity, ZonedDateTime zoned, CallHistory.Entry entry, TextView title, TextView detail) {
        this.activity = activity;
        this.zoned = zoned;
        this.entry = entry;
        this.titleView = title;
        this.detailView = detail;
    }

    @Override
    public final void onClick(View view) {
        this.activity.showHistoryActions(this.zoned, this.entry, this.titleView, this.detailView, view);
    }
}
