/*
 * A click listener holding an activity, a ZonedDateTime, a history entry and two text views, which
 * forwards them with the clicked view to the activity's
 * _lambda$showCallHistory$52$tech_ixleren_voip_MainActivity.
 */
package tech.ixleren.voip;

import android.view.View;
import android.widget.TextView;

import java.time.ZonedDateTime;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda49 implements View.OnClickListener {
    public final /* synthetic */ MainActivity activity;
    public final /* synthetic */ TextView detailView;
    public final /* synthetic */ CallHistory.Entry entry;
    public final /* synthetic */ TextView titleView;
    public final /* synthetic */ ZonedDateTime zoned;

    /**
     * The first TextView argument becomes titleView and the second becomes detailView, so passing
     * them in the other order swaps them in the forwarded call.
     */
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda49(MainActivity activity, ZonedDateTime zonedDateTime, CallHistory.Entry entry, TextView textView, TextView textView2) {
        this.activity = activity;
        this.zoned = zonedDateTime;
        this.entry = entry;
        this.titleView = textView;
        this.detailView = textView2;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.activity._lambda$showCallHistory$52$tech_ixleren_voip_MainActivity(this.zoned, this.entry, this.titleView, this.detailView, view);
    }
}
