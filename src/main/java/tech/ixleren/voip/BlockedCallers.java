/*
 * Keeps a per-account set of blocked caller usernames in private preferences, keyed by the default
 * account's identity URI, and checks a call's remote username against that set.
 */
package tech.ixleren.voip;

import android.content.Context;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.linphone.core.Account;
import org.linphone.core.Address;
import org.linphone.core.Call;
import org.linphone.core.Core;

final class BlockedCallers {
    /**
     * Returns null when there is no core, default account or identity address, and callers treat
     * null as no key.
     */
    static String key(Core core) {
        Account account = core == null ? null : core.getDefaultAccount();
        Address address = account == null ? null : account.getParams().getIdentityAddress();
        return address == null ? null : address.asStringUriOnly();
    }

    static Set<String> list(Context context, String key) {
        // Copies the stored set into a new sorted TreeSet that callers may change without touching
        // the stored one; a missing key yields an empty set.
        return new TreeSet<>(context.getSharedPreferences("blocked_callers", Context.MODE_PRIVATE)
                .getStringSet(key, Collections.emptySet()));
    }

    static void save(Context context, String key, Set<String> blocked) {
        context.getSharedPreferences("blocked_callers", Context.MODE_PRIVATE)
                .edit().putStringSet(key, blocked).apply();
    }

    static boolean contains(Context context, Core core, Call call) {
        String key = key(core), number = call.getRemoteAddress() == null ? null
                : call.getRemoteAddress().getUsername();
        return key != null && number != null && list(context, key).contains(number);
    }
}
