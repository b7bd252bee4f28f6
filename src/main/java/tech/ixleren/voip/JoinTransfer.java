/*
 * A Runnable holding an activity, account, user, password and transfer id, which passes them to
 * the activity's joinTransfer when run.
 */
package tech.ixleren.voip;

import org.linphone.core.Account;

public final class JoinTransfer implements Runnable {
    public final MainActivity activity;
    public final String password;
    public final String transferId;
    public final String user;
    public final Account account;

    /**
     * Arguments arrive in a different order than run forwards them, which is account, user,
     * password, transferId.
     */
    public JoinTransfer(MainActivity activity, Account account, String user, String password, String transferId) {
        this.activity = activity;
        this.account = account;
        this.user = user;
        this.password = password;
        this.transferId = transferId;
    }

    @Override
    public final void run() {
        this.activity.joinTransfer(this.account, this.user, this.password, this.transferId);
    }
}
