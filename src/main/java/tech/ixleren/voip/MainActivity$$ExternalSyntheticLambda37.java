/*
 * A Runnable holding an activity, account, user, password and transfer id, which passes them to
 * the activity's _lambda$showMyTransfers$51$tech_ixleren_voip_MainActivity when run.
 */
package tech.ixleren.voip;

import org.linphone.core.Account;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda37 implements Runnable {
    public final /* synthetic */ MainActivity activity;
    public final /* synthetic */ String password;
    public final /* synthetic */ String transferId;
    public final /* synthetic */ String user;
    public final /* synthetic */ Account account;

    /**
     * Arguments arrive in a different order than run forwards them, which is account, user,
     * password, transferId.
     */
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda37(MainActivity activity, Account account, String user, String password, String transferId) {
        this.activity = activity;
        this.account = account;
        this.user = user;
        this.password = password;
        this.transferId = transferId;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.activity._lambda$showMyTransfers$51$tech_ixleren_voip_MainActivity(this.account, this.user, this.password, this.transferId);
    }
}
