/*
 * Stores a SQLite log of finished calls for each local account, one row per account and SIP call
 * id, keeping at most 200 rows per account. save upserts a row from a linphone CallLog and then
 * trims old rows, forAccount reads the newest visible rows, and hide marks a row hidden instead of
 * deleting it. Accounts match on a username@domain key.
 */
package tech.ixleren.voip;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.linphone.core.Address;
import org.linphone.core.Call;
import org.linphone.core.CallLog;

final class CallHistory extends SQLiteOpenHelper {
    private static final int LIMIT = 200;

    static final class Entry {
        final String id, number, name;
        final long started;
        final int duration;
        final String kind;
        Entry(String id, String number, String name, long started, int duration, String kind) {
            this.id = id; this.number = number; this.name = name; this.started = started;
            this.duration = duration; this.kind = kind;
        }
    }

    CallHistory(Context context) {
        super(context.getApplicationContext(), "najat-call-history.db", null, 2);
    }
    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE calls(account TEXT NOT NULL, call_id TEXT NOT NULL, peer TEXT NOT NULL, name TEXT, started INTEGER NOT NULL, duration INTEGER NOT NULL, kind TEXT NOT NULL, hidden INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(account,call_id))");
        db.execSQL("CREATE INDEX calls_by_account_date ON calls(account,started DESC)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 tables lack the hidden column, and the default of 0 keeps existing rows
        // visible.
        if (oldVersion < 2) db.execSQL("ALTER TABLE calls ADD COLUMN hidden INTEGER NOT NULL DEFAULT 0");
    }

    private static String accountKey(Address address) {
        if (address == null || address.getUsername() == null || address.getDomain() == null) return null;
        return address.getUsername() + "@" + address.getDomain().toLowerCase(Locale.ROOT);
    }

    void save(CallLog log, Address account, boolean transferred) {
        String key = accountKey(account);
        Address remote = log.getRemoteAddress();
        String callId = log.getCallId();
        // Skips calls logged under a different local identity than the given account, and calls
        // with no id or remote username, since these cannot form a row.
        if (key == null || !key.equals(accountKey(log.getLocalAddress()))
                || callId == null || callId.isEmpty() || remote == null || remote.getUsername() == null) return;
        boolean inbound = log.getDir() == Call.Dir.Incoming;
        Call.Status status = log.getStatus();
        // Transferred wins over status. A Success is labelled by direction, and an inbound Missed
        // or Declined call gets its own label. Any other outcome gets an unanswered label for its
        // direction, so an outgoing Missed call is filed as outgoing unanswered.
        String kind = transferred ? "محوّلة" : status == Call.Status.Success ? (inbound ? "واردة" : "صادرة") :
                inbound && status == Call.Status.Missed ? "فائتة" :
                        inbound && status == Call.Status.Declined ? "مرفوضة" : inbound ? "واردة بلا رد" : "صادرة بلا رد";
        ContentValues values = new ContentValues();
        values.put("account", key);
        values.put("call_id", callId);
        values.put("peer", remote.getUsername());
        values.put("name", remote.getDisplayName());
        values.put("started", log.getStartDate());
        values.put("duration", Math.max(0, log.getDuration()));
        values.put("kind", kind);
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Updates first and inserts only when no row matched, so saving a call again refreshes
            // it; values omit hidden, so a hidden call stays hidden.
            if (db.update("calls", values, "account = ? AND call_id = ?",
                    new String[]{key, callId}) == 0) db.insertOrThrow("calls", null, values);
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        // Deletes every row after the 200 newest for this account, ordered by start time with
        // rowid as tiebreaker. LIMIT -1 means unlimited, so OFFSET alone picks the surplus. Hidden
        // rows count toward the cap.
        db.execSQL("DELETE FROM calls WHERE account = ? AND rowid IN (SELECT rowid FROM calls " +
                        "WHERE account = ? ORDER BY started DESC, rowid DESC LIMIT -1 OFFSET ?)",
                new Object[]{key, key, LIMIT});
    }

    List<Entry> forAccount(Address account) {
        ArrayList<Entry> out = new ArrayList<>();
        String key = accountKey(account);
        if (key == null) return out;
        // Hidden rows are filtered out, so fewer than 200 entries can come back even when 200 are
        // stored.
        try (Cursor c = getReadableDatabase().query("calls", new String[]{"call_id", "peer", "name",
                        "started", "duration", "kind"}, "account = ? AND hidden = 0", new String[]{key},
                null, null, "started DESC, rowid DESC", Integer.toString(LIMIT))) {
            while (c.moveToNext())
                out.add(new Entry(c.getString(0), c.getString(1), c.getString(2), c.getLong(3),
                        c.getInt(4), c.getString(5)));
        }
        return out;
    }
    void hide(Address account, String callId) {
        String key = accountKey(account);
        if (key == null || callId == null) return;
        ContentValues values = new ContentValues();
        values.put("hidden", 1);
        getWritableDatabase().update("calls", values, "account = ? AND call_id = ?",
                new String[]{key, callId});
    }
}
