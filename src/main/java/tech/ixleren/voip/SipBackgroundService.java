/*
 * Keeps a shared Linphone Core running in a foreground service and drives it from the main thread.
 * keepConnected records the core and starts the service. onStartCommand then attaches the
 * listener, takes a wake lock, and starts two self-reposting loops: a 20 ms core iteration and a
 * 3-minute update check. The listener stores call logs with a transferred flag, shows or declines
 * incoming calls, and drops the microphone foreground type once every call has ended. The static
 * sharedCore and running fields let releaseCore and onDestroy tear down the same core from either
 * side.
 */
package tech.ixleren.voip;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.database.sqlite.SQLiteException;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import java.util.LinkedHashSet;
import java.util.Set;

import org.linphone.core.Account;
import org.linphone.core.Call;
import org.linphone.core.CallLog;
import org.linphone.core.CallParams;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Reason;

public final class SipBackgroundService extends Service {
    /**
     * Channel for the ongoing service notification (id 811), at low importance so it stays quiet.
     */
    private static final String CONNECTION = "najat-sip-connection";
    static final String INCOMING = "najat-incoming-calls";
    /**
     * Core handed over by keepConnected; onStartCommand refuses to run without it.
     */
    private static Core sharedCore;
    /**
     * Live instance, so the static releaseCore can reach its handler, listener and engine.
     */
    private static SipBackgroundService running;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Call IDs of calls seen as transferred or forwarded, consulted when their call log is saved;
     * insertion order lets markTransferred evict the oldest.
     */
    private final Set<String> transferredCallIds = new LinkedHashSet<>();
    /**
     * Reposts itself every 180,000 ms (3 minutes). UpdateCheck gets the service as context, so it
     * has no Activity and can only post notifications, never a dialog.
     */
    private final Runnable checkUpdates = new Runnable() {
        private final UpdateCheck updates = new UpdateCheck(SipBackgroundService.this);
        @Override public void run() {
            updates.start();
            handler.postDelayed(this, 180_000);
        }
    };
    private Core engine;
    private PowerManager.WakeLock wake;
    /**
     * Counts loop runs so the network check happens only every 50th iteration.
     */
    private int ticks;
    /**
     * True while the foreground start asked for the microphone type; the listener uses it to
     * decide whether to re-promote without it.
     */
    private boolean microphone;
    private CallHistory history;

    /**
     * Runs every 20 ms, and the first run checks the network because 0 % 50 is 0. At 50 ticks of
     * 20 ms, the network is rechecked about once a second.
     */
    private final Runnable loop = new Runnable() {
        @Override public void run() {
            // Setting engine to null (releaseCore, onDestroy) ends the loop because it is not
            // reposted.
            if (engine == null) return;
            if (ticks++ % 50 == 0) {
                ConnectivityManager cm = getSystemService(ConnectivityManager.class);
                // Only ever marks the network reachable, when Android reports an active network;
                // it never sets it unreachable.
                if (cm != null && cm.getActiveNetwork() != null && !engine.isNetworkReachable()) {
                    engine.setNetworkReachable(true);
                }
            }
            engine.iterate();
            handler.postDelayed(this, 20);
        }
    };

    private final CoreListenerStub listener = new CoreListenerStub() {
        @Override public void onCallLogUpdated(Core core, CallLog callLog) {
            Account account = core.getDefaultAccount();
            // Without a default account there is no identity to file the log under, so nothing is
            // stored.
            if (account == null || history == null) return;
            try {
                history.save(
                    callLog,
                    account.getParams().getIdentityAddress(),
                    transferredCallIds.contains(callLog.getCallId()));
            } catch (SQLiteException exception) {
                // Storage failures are logged and swallowed so the core callback keeps running.
                Log.w("NajatVoIP", "Could not store call history", exception);
            }
        }

        @Override public void onTransferStateChanged(Core core, Call call, Call.State state) {
            // A transfer that reaches Connected marks the original call's log ID as transferred.
            if (state == Call.State.Connected) markTransferred(call);
        }

        @Override public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
            if (state == Call.State.IncomingReceived) {
                CallParams params = call.getRemoteParams();
                // Either header on the incoming INVITE means the call was referred or diverted.
                if (params != null && (
                    params.getCustomHeader("Referred-By") != null
                    || params.getCustomHeader("Diversion") != null)) markTransferred(call);
                if (BlockedCallers.contains(SipBackgroundService.this, core, call)) {
                    // Declined on a later handler turn, and only if the call is still ringing,
                    // because it may have been answered or ended by then.
                    handler.post(() -> { if (call.getState() == Call.State.IncomingReceived) call.decline(Reason.Declined); });
                } else incoming(call);
            }
            if (state == Call.State.Connected || state == Call.State.End || state == Call.State.Error || state == Call.State.Released) {
                // Removes the incoming-call notification (812) once the call is answered or
                // finished.
                getSystemService(NotificationManager.class).cancel(812);
            }
            // When a call ends while the microphone type is active, a posted check looks at all
            // calls. Any call not yet ended keeps the type; otherwise promote(false) re-posts the
            // foreground notification without it.
            if (microphone && (state == Call.State.End || state == Call.State.Error || state == Call.State.Released)) {
                handler.post(() -> {
                    if (engine == null || !microphone) return;
                    for (Call active : engine.getCalls()) {
                        Call.State current = active.getState();
                        if (current != Call.State.End && current != Call.State.Error && current != Call.State.Released) return;
                    }
                    promote(false);
                });
            }
        }
    };

    /**
     * Keeps the set at 200 entries or fewer. Adding the 201st ID removes the first one inserted,
     * bringing it back to 200. Re-adding a known ID does not grow the set.
     */
    private void markTransferred(Call call) {
        CallLog log = call.getCallLog();
        if (log == null || log.getCallId() == null) return;
        transferredCallIds.add(log.getCallId());
        if (transferredCallIds.size() > 200) {
            transferredCallIds.remove(transferredCallIds.iterator().next());
        }
    }

    static Core currentCore() { return sharedCore; }

    /**
     * Acts only on the current shared core. Clearing engine and all handler callbacks stops both
     * loops. Because engine is already null, onDestroy then skips engine.stop() for this core.
     */
    static void releaseCore(Context context, Core core) {
        if (sharedCore != core) return;
        sharedCore = null;
        if (running != null && running.engine == core) {
            running.engine = null;
            running.handler.removeCallbacksAndMessages(null);
            core.removeListener(running.listener);
        }
        context.stopService(new Intent(context, SipBackgroundService.class));
    }

    /**
     * Skipped for a core already registered. The start command is delivered after this call
     * returns, so onStartCommand can read the core assigned on the next line.
     */
    static void keepConnected(Context context, Core core) {
        if (sharedCore == core) return;
        context.startForegroundService(new Intent(context, SipBackgroundService.class));
        sharedCore = core;
    }

    /**
     * The "audio" action makes onStartCommand promote with the microphone type; it does nothing
     * when there is no shared core.
     */
    static void beginAudio(Context context) {
        if (sharedCore == null) return;
        context.startService(new Intent(context, SipBackgroundService.class).setAction("audio"));
    }

    @Override public void onCreate() {
        super.onCreate();
        // Published here so the static helpers can reach this instance before onStartCommand.
        running = this;
        history = new CallHistory(this);
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(
            CONNECTION, "اتصال Najat VoIP", NotificationManager.IMPORTANCE_LOW));
        NotificationChannel incoming = new NotificationChannel(
            INCOMING, "مكالمات Najat VoIP الواردة", NotificationManager.IMPORTANCE_HIGH);
        incoming.enableVibration(true);
        incoming.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        // Incoming-call channel rings with the default ringtone, using ringtone usage so it
        // follows ringer settings.
        incoming.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
            new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
        manager.createNotificationChannel(incoming);
    }

    @SuppressWarnings("deprecation")
    private void promote(boolean audio) {
        // Recorded before startForeground so the fallback branches can reset it.
        microphone = audio;
        PendingIntent app = PendingIntent.getActivity(this, 40, new Intent(this, MainActivity.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this, CONNECTION)
            .setSmallIcon(android.R.drawable.sym_action_call).setContentTitle("Najat VoIP")
            .setContentText("جاهز لاستقبال المكالمات").setContentIntent(app).setOngoing(true).build();
        // API 34+ needs an explicit type. The special-use type is always set, and microphone is
        // added only for audio. If the microphone type is refused with a SecurityException, the
        // service restarts with special-use alone.
        if (Build.VERSION.SDK_INT >= 34) {
            int flags = ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                | (audio ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0);
            try { startForeground(811, notification, flags); }
            catch (SecurityException exception) {
                // Microphone type refused; fall back to the plain connection type.
                microphone = false;
                startForeground(811, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            }
        } else if (Build.VERSION.SDK_INT >= 30 && audio) {
            try { startForeground(811, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE); }
            catch (SecurityException exception) {
                microphone = false;
                startForeground(811, notification, 0);
            }
        } else startForeground(811, notification);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService must still call startForeground, so it is
        // promoted before stopping itself.
        if (sharedCore == null) {
            promote(false);
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        promote(intent != null && "audio".equals(intent.getAction()));
        // Attaches only on the first command; later commands just re-promote, for example to add
        // or drop the microphone type.
        if (engine == null) {
            engine = sharedCore;
            engine.addListener(listener);
            // The partial wake lock has no timeout and is held until onDestroy releases it.
            wake = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NajatVoIP:IncomingSIP");
            wake.acquire();
            handler.post(loop);
            handler.post(checkUpdates);
        }
        return START_NOT_STICKY;
    }

    /**
     * Each PendingIntent uses its own request code (41, 43, 44) so they do not replace one
     * another. FLAG_UPDATE_CURRENT swaps in the newest call ID for the next incoming call.
     */
    @SuppressWarnings("deprecation")
    private void incoming(Call call) {
        String callId = call.getCallLog().getCallId();
        Intent callIntent = new Intent(this, IncomingCallActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("call_id", callId);
        PendingIntent full = PendingIntent.getActivity(this, 41, callIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Same activity intent plus answer=true, so the activity answers immediately instead of
        // only showing the call.
        PendingIntent answer = PendingIntent.getActivity(this, 43,
            new Intent(callIntent).putExtra("answer", true),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent decline = PendingIntent.getBroadcast(this, 44,
            new Intent(this, DeclineCallReceiver.class).putExtra("call_id", callId),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // A null username falls back to placeholder text in both the content text and the Person
        // name.
        String remote = call.getRemoteAddress().getUsername();
        Notification.Builder builder = new Notification.Builder(this, INCOMING)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle("مكالمة واردة على Najat VoIP")
            .setContentText(remote == null ? "افتح للرد" : remote)
            .setCategory(Notification.CATEGORY_CALL)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPriority(Notification.PRIORITY_MAX)
            .setPublicVersion(new Notification.Builder(this, INCOMING)
                .setSmallIcon(android.R.drawable.sym_call_incoming)
                .setContentTitle("مكالمة واردة").setContentText("Najat VoIP")
                .setContentIntent(full).build())
            .setFullScreenIntent(full, true).setContentIntent(full).setOngoing(true);
        // CallStyle on API 31+ supplies its own answer and decline buttons; older versions get two
        // plain actions wired to the same intents.
        if (Build.VERSION.SDK_INT >= 31) {
            builder.setStyle(Notification.CallStyle.forIncomingCall(
                new Person.Builder()
                    .setName(remote == null ? "رقم غير معروف" : remote)
                    .setImportant(true).build(), decline, answer));
        } else {
            builder.addAction(new Notification.Action.Builder(null, "رد", answer).build());
            builder.addAction(new Notification.Action.Builder(null, "رفض", decline).build());
        }
        getSystemService(NotificationManager.class).notify(812, builder.build());
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onDestroy() {
        // Releases in order: history, static link, handler loops, wake lock, incoming
        // notification. The engine is stopped only if it is still attached, that is, not already
        // released through releaseCore.
        if (history != null) history.close();
        if (running == this) running = null;
        handler.removeCallbacksAndMessages(null);
        if (wake != null && wake.isHeld()) wake.release();
        getSystemService(NotificationManager.class).cancel(812);
        if (engine != null) {
            engine.removeListener(listener);
            engine.stop();
            if (sharedCore == engine) sharedCore = null;
            engine = null;
        }
        super.onDestroy();
    }
}
