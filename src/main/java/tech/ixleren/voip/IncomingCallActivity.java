/*
 * Shows a full-screen, lock-screen-capable call screen for one SIP call tracked by its call-log
 * id, and swaps between a ringing slider and in-call controls as the call's state changes.
 * onCreate finds the Call from the shared Core, builds the whole view tree once in render, then
 * registers a core listener and starts a 500 ms poll. Both the listener and the poll funnel into
 * updateControls, which is the single place that maps call, conference and transfer state onto the
 * buttons, the status line and the transfer card. A second outgoing call (extraCall) can be placed
 * and is merged into a conference once its streams run. Transfer and conference fields are saved
 * and restored across recreation.
 */
package tech.ixleren.voip;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.linphone.core.Account;
import org.linphone.core.Address;
import org.linphone.core.AudioDevice;
import org.linphone.core.Call;
import org.linphone.core.CallParams;
import org.linphone.core.Conference;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Reason;

/** Implements dragging incoming call UI and essential single/conference call controls. */
public final class IncomingCallActivity extends Activity {
    private static final int RED = 0xffa62738;
    private static final int GREEN = 0xff116951;

    private boolean dark;
    private int ink;
    private int muted;
    private int controlColor;
    private int selectedColor;
    private int trackColor;
    /**
     * Bound to the main looper so the refresh poll and the posted extra-call updates touch views
     * on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Core core;
    /**
     * The call this screen follows. It is replaced by another live conference member when it ends
     * during a conference, so it is not fixed for the activity's lifetime.
     */
    private Call call;
    /**
     * Second call placed from the add-caller dialog. It is non-null only from a successful invite
     * until it is merged or ends, and while it is set both adding and transferring stay disabled.
     */
    private Call extraCall;
    /**
     * Once true, mute and audio routing act on the Core instead of the Call, and the end of the
     * main call no longer finishes the screen directly.
     */
    private boolean conference;
    /**
     * Guards endCall against repeated taps for 1.5 s. It also stops updateExtraCall from resuming
     * the held main call while everything is being torn down.
     */
    private boolean ending;
    /**
     * earlyMute is the mute state chosen before streams run, and earlyMutePending marks that it
     * is pending. The listener re-applies it once the call reaches StreamsRunning.
     */
    private boolean earlyMute;
    private boolean earlyMutePending;
    /**
     * Transfer card data. transferBy and transferTo must both be non-null for the card to show. A
     * non-null transferStatus overrides the status line and disables the add and transfer buttons.
     */
    private String transferBy;
    private String transferTo;
    private String transferCaption;
    private String transferStatus;
    /**
     * Output device in use just before switching to the loudspeaker, so that toggling back returns
     * to it rather than to the earpiece.
     */
    private AudioDevice previousOutput;
    private TextView transferCard;
    private Button answer;
    /**
     * True from the accept request until a failed accept result. It blocks a second accept,
     * rejecting, and the swipe-up transfer.
     */
    private boolean answering;
    private View answerSlider;
    private LinearLayout activeControls;
    private ImageButton speaker, mute, hold, addCaller, transfer, end;

    /**
     * Re-runs updateControls every 500 ms so the mm:ss timer advances. It stops rescheduling once
     * finishing, and onDestroy also removes it.
     */
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            updateControls();
            if (!isFinishing()) handler.postDelayed(this, 500);
        }
    };

    /**
     * Core callbacks for the tracked calls. Changes on the extra call are posted to the handler
     * and handled in updateExtraCall, while callbacks for calls not tracked here are ignored.
     */
    private final CoreListenerStub listener = new CoreListenerStub() {
        @Override public void onCallStateChanged(Core core, Call changed, Call.State state, String message) {
            if (changed.equals(extraCall)) {
                handler.post(() -> updateExtraCall(changed, state));
                return;
            }
            if (!changed.equals(call)) return;
            // Mute chosen before media was set up, or forced by a rejoin answer, is applied again
            // once streams run and then forgotten, so later toggles go straight to the call.
            if (state == Call.State.StreamsRunning && earlyMutePending) {
                call.setMicrophoneMuted(earlyMute);
                earlyMutePending = false;
            }
            // In a conference the main call ending does not close the screen. updateControls then
            // looks for another live conference member to follow, or finishes if there is none.
            if (ended(state) && !conference) finish();
            else updateControls();
        }

        // Only the tracked call's transfer outcome is shown. The new captions appear on the next
        // updateControls, via the listener or the poll.
        @Override public void onTransferStateChanged(Core core, Call transferred, Call.State state) {
            if (!transferred.equals(call)) return;
            if (state == Call.State.Error) {
                transferStatus = null;
                transferCaption = "تعذّر التحويل";
                showError("تعذّر تحويل المكالمة");
            }
            else if (state == Call.State.Connected) {
                transferStatus = "تم تحويل المكالمة";
                transferCaption = "تم التحويل";
            }
        }
    };

    @Override public void onCreate(Bundle saved) {
        // The boolean returned here selects the dark or light palette assigned to the colour
        // fields below.
        dark = NajatAppearance.apply(this);
        super.onCreate(saved);
        ink = dark ? 0xffecf9f4 : 0xff102723;
        muted = dark ? 0xffa8c9bd : 0xff49665e;
        controlColor = dark ? 0xff203c35 : 0xffd6ebe0;
        selectedColor = dark ? 0xff357257 : 0xff8dd6b4;
        trackColor = dark ? 0xff1b302a : 0xffdcece4;
        // Lets the screen appear over the keyguard and wake the display. It uses the activity
        // methods where available and the older window flags otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true); setTurnScreenOn(true);
        } else getWindow().addFlags(android.view.WindowManager.LayoutParams
                .FLAG_SHOW_WHEN_LOCKED | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // Defaults to the core's current call, but a call_id from the intent or the saved state
        // takes precedence.
        core = SipBackgroundService.currentCore();
        call = core == null ? null : core.getCurrentCall();
        String callId = saved == null ? getIntent().getStringExtra("call_id") : saved.getString("call_id");
        // When an id is given, call is cleared first, so an id matching no live call leaves it
        // null and the screen finishes below. With duplicate ids, the last match wins.
        if (core != null && callId != null) {
            call = null;
            for (Call candidate : core.getCalls())
                if (callId.equals(candidate.getCallLog().getCallId())) call = candidate;
        }
        if (saved != null && core != null) {
            transferBy = saved.getString("transfer_by");
            transferTo = saved.getString("transfer_to");
            transferCaption = saved.getString("transfer_caption");
            transferStatus = saved.getString("transfer_status");
            String savedExtraId = saved.getString("extra_call_id");
            if (savedExtraId != null) for (Call candidate : core.getCalls())
                if (savedExtraId.equals(candidate.getCallLog().getCallId())) extraCall = candidate;
            // Conference is restored only if the Core still reports one. If the main call is gone,
            // the saved extra call is followed instead.
            conference = saved.getBoolean("conference") && core.isInConference();
            if (call == null && conference && extraCall != null) call = extraCall;
        }
        // Finishes when there is no usable call, or when it was freshly launched (not restored)
        // without resume_call or outgoing while the call is no longer ringing. This keeps a stale
        // launch from opening on an already-handled call.
        if (call == null || ended(call.getState()) ||
                (saved == null && !getIntent().getBooleanExtra("resume_call", false)
                        && !getIntent().getBooleanExtra("outgoing", false)
                        && call.getState() != Call.State.IncomingReceived)) {
            finish(); return;
        }
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        // A call that already belongs to a Conference object puts the screen in conference mode
        // even without saved state.
        conference = conference || call.getConference() != null;
        render();
        // The listener is added only on this path, after render. Early-finish paths never add it,
        // which is why onDestroy keys removal on status being set.
        core.addListener(listener);
        handler.post(refresh);
    }

    /**
     * The intent is replaced first so answerFromNotification reads the new extras. Without window
     * focus, the attempt is left to onWindowFocusChanged.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (hasWindowFocus()) answerFromNotification();
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused) answerFromNotification();
    }

    /**
     * Answers on behalf of a notification action. It requires render to have created the answer
     * button and the intent to carry answer=true.
     */
    private void answerFromNotification() {
        Intent intent = getIntent();
        if (call == null || answer == null || !intent.getBooleanExtra("answer", false)) return;
        // The flag is consumed before checking, so a later focus change cannot answer again. The
        // answer happens only if the requested id is still the ringing tracked call.
        intent.removeExtra("answer");
        String requestedId = intent.getStringExtra("call_id");
        if (requestedId != null && call.getState() == Call.State.IncomingReceived
                && requestedId.equals(call.getCallLog().getCallId())) answer.performClick();
    }

    /**
     * Builds the entire view tree once. All later changes go through updateControls toggling
     * visibility, enabled state and text on the views stored in fields here.
     */
    private void render() {
        int background = dark ? 0xff101b19 : 0xffeff6f1;
        NajatAppearance.systemBars(this, background, background, !dark, !dark);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(background);
        LinearLayout shell = new LinearLayout(this);
        shell.setOrientation(LinearLayout.VERTICAL);
        // The shell is right-to-left for the Arabic labels. The slider track overrides this below.
        shell.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        shell.setGravity(Gravity.CENTER_HORIZONTAL);
        shell.setPadding(dp(20), dp(22), dp(20), dp(24));
        scroll.addView(shell);

        LinearLayout brand = new LinearLayout(this);
        brand.setOrientation(LinearLayout.VERTICAL);
        brand.setGravity(Gravity.CENTER);
        View logo = new BrandLogoView(this);
        logo.setBackground(rounded(0xffffffff, 14));
        logo.setPadding(dp(2), dp(2), dp(2), dp(2));
        logo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        brand.addView(logo, new LinearLayout.LayoutParams(dp(60), dp(60)));
        TextView brandText = text("Najat VoIP", 16, dark ? 0xff9ee8cb : GREEN);
        brandText.setTypeface(brandText.getTypeface(), Typeface.BOLD);
        brandText.setPadding(dp(8), 0, dp(8), 0);
        brand.addView(brandText);
        shell.addView(brand);
        space(shell, 1);

        Address address = call.getRemoteAddress();
        String number = address == null ? null : address.getUsername();
        String displayName = address == null ? null : address.getDisplayName();
        // The special username najat-rejoin gets a fixed title. Otherwise an empty display name
        // falls back to the username, then to an unknown-number label.
        if ("najat-rejoin".equals(number)) displayName = "العودة للمكالمة المحوّلة";
        else if (displayName == null || displayName.trim().isEmpty())
            displayName = number == null || number.isEmpty() ? "رقم غير معروف" : number;
        ImageView avatar = new ImageView(this);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatar.setContentDescription("صورة المتصل");
        avatar.setBackground(rounded(dark ? 0xff32413f : 0xffe1e6e5, 46));
        avatar.setClipToOutline(true);
        // A stored photo is shown cropped when found. Otherwise the default caller icon is shown,
        // padded inside the circle.
        Bitmap photo = CallerPhoto.read(this, number);
        if (photo != null) avatar.setImageBitmap(photo);
        else { avatar.setImageResource(R.drawable.ic_caller); avatar.setPadding(dp(22), dp(22), dp(22), dp(22)); }
        shell.addView(avatar, new LinearLayout.LayoutParams(dp(92), dp(92)));
        TextView name = text(displayName, 32, ink);
        name.setTypeface(name.getTypeface(), Typeface.BOLD);
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setPadding(0, dp(12), 0, 0);
        shell.addView(name);
        // The number gets its own line only when it adds something, that is when the title is not
        // already the number and this is not a rejoin call.
        if (number != null && !number.equals(displayName) && !"najat-rejoin".equals(number))
            shell.addView(text(number, 17, muted));
        status = text("مكالمة واردة", 16, muted);
        status.setPadding(0, dp(8), 0, 0);
        shell.addView(status);
        // Created empty. updateControls fills it and hides it unless both transfer parties are
        // known.
        transferCard = text("", 14, ink);
        transferCard.setBackground(rounded(controlColor, 16));
        transferCard.setPadding(dp(15), dp(8), dp(15), dp(8));
        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        cardLp.topMargin = dp(10);
        shell.addView(transferCard, cardLp);
        // Header-based transfer details are read only when none were restored from saved state.
        if (transferBy == null) readTransferIdentity();

        // The weighted spacers, 1 above and 2 below the caller block, share the spare height, so
        // controls sit lower on tall screens.
        space(shell, 2);
        answerSlider = createAnswerSlider();
        shell.addView(answerSlider, new LinearLayout.LayoutParams(MATCH_PARENT, dp(140)));

        activeControls = new LinearLayout(this);
        activeControls.setOrientation(LinearLayout.VERTICAL);
        end = icon(R.drawable.ic_end_call, "إنهاء المكالمة", RED, Color.WHITE);
        end.setOnClickListener(v -> endCall());
        speaker = icon(R.drawable.ic_speaker, "مكبر الصوت", controlColor, ink);
        speaker.setOnClickListener(v -> switchOutput());
        mute = icon(R.drawable.ic_mic, "كتم الميكروفون", controlColor, ink);
        // Conference mute toggles the Core microphone. A connected call toggles the call's mute.
        // Before media is up, the choice is recorded in earlyMute so the listener can apply it
        // again at StreamsRunning.
        mute.setOnClickListener(v -> {
            if (conference) core.setMicEnabled(!core.isMicEnabled());
            else if (!outgoingEarly(call.getState())) call.setMicrophoneMuted(!call.getMicrophoneMuted());
            else {
                // First early toggle inverts the call's current mute, and later early toggles
                // invert the recorded value. For example, unmuted becomes true, then false,
                // independent of what the call reports meanwhile.
                earlyMute = earlyMutePending ? !earlyMute : !call.getMicrophoneMuted();
                earlyMutePending = true;
                call.setMicrophoneMuted(earlyMute);
            }
            updateControls();
        });
        hold = icon(R.drawable.ic_pause, "وضع على الانتظار", controlColor, ink);
        hold.setOnClickListener(v -> {
            // Pause and resume return 0 on success. Any other result only shows a toast, and the
            // icon follows the real state on the next update.
            int result = call.getState() == Call.State.Paused ? call.resume() : call.pause();
            if (result != 0) showError("تعذّر تغيير حالة الانتظار");
        });
        addCaller = icon(R.drawable.ic_add_caller, "إضافة متصل", controlColor, ink);
        addCaller.setOnClickListener(v -> enterNumber(false));
        transfer = icon(R.drawable.ic_transfer, "تحويل المكالمة", controlColor, ink);
        transfer.setOnClickListener(v -> enterNumber(true));
        // Two rows of three: mute, speaker, hold above, and add, end, transfer below.
        addActions(mute, speaker, hold);
        addActions(addCaller, end, transfer);
        shell.addView(activeControls, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        setContentView(scroll);
    }

    private void addActions(ImageButton... buttons) {
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER);
        for (ImageButton button : buttons) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(62), dp(62));
            lp.setMargins(dp(9), dp(5), dp(9), dp(5)); row.addView(button, lp);
        }
        activeControls.addView(row);
    }

    /**
     * Ringing UI: a rounded track with reject on the left, answer on the right and a draggable
     * answer button in the middle, plus a hint strip above for the swipe-up transfer.
     */
    private View createAnswerSlider() {
        FrameLayout root = new FrameLayout(this);
        root.setClipChildren(false);
        TextView help = text("↑ اسحب للتحويل", 15, dark ? 0xffb4d9ff : 0xff255d81);
        help.setBackground(rounded(dark ? 0xff203e52 : 0xffdceefa, 22));
        help.setAlpha(0.75f);
        root.addView(help, new FrameLayout.LayoutParams(MATCH_PARENT, dp(40), Gravity.TOP));
        FrameLayout track = new FrameLayout(this);
        track.setClipChildren(false);
        // The incoming reply action stays on the right even for Arabic/RTL layouts.
        track.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        track.setBackground(rounded(trackColor, 37));
        root.addView(track, new FrameLayout.LayoutParams(MATCH_PARENT, dp(74), Gravity.BOTTOM));
        TextView rejectLabel = text("‹ رفض", 15, dark ? 0xffffa5af : RED);
        TextView answerLabel = text("رد ›", 15, dark ? 0xffa5e9ca : GREEN);
        // The labels are also tap targets, giving a non-drag way to reject or answer.
        track.addView(rejectLabel, new FrameLayout.LayoutParams(dp(84), MATCH_PARENT, Gravity.LEFT));
        track.addView(answerLabel, new FrameLayout.LayoutParams(dp(84), MATCH_PARENT, Gravity.RIGHT));
        rejectLabel.setOnClickListener(v -> reject());
        answerLabel.setOnClickListener(v -> answer.performClick());

        // The answer click handler checks the microphone permission and then accepts. Drag
        // gestures and the answer label reuse it through performClick.
        answer = button("☎", GREEN, Color.WHITE);
        answer.setTextSize(25);
        answer.setContentDescription("الرد على المكالمة");
        // Exposes the swipe-up transfer gesture as an accessibility action.
        answer.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            // Custom accessibility action id used to offer transfer from the answer button.
            private static final int TRANSFER = 0x01020170;

            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // Transfer is offered only while not answering. Performing it also requires the
                // call to still be ringing, otherwise the default handling runs.
                if (!answering) info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                        TRANSFER, "تحويل المكالمة"));
            }

            @Override
            public boolean performAccessibilityAction(View host, int action, Bundle args) {
                if (action == TRANSFER && !answering
                        && call.getState() == Call.State.IncomingReceived) {
                    enterNumber(true);
                    return true;
                }
                return super.performAccessibilityAction(host, action, args);
            }
        });
        track.addView(answer, new FrameLayout.LayoutParams(dp(62), dp(62), Gravity.CENTER));
        // Without RECORD_AUDIO the permission is requested under code 1, and
        // onRequestPermissionsResult calls accept if it is granted.
        answer.setOnClickListener(v -> {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) accept();
            else requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
        });
        // Tracks the drag from the raw down position. Horizontal moves preview answer or reject
        // and upward moves preview transfer. The decision is made only on release.
        answer.setOnTouchListener(new View.OnTouchListener() {
            private float startX, startY;
            @Override public boolean onTouch(View view, MotionEvent event) {
                // Maximum horizontal travel is half the free track width less 6 dp, with a floor
                // of 1 to avoid dividing by zero. For example, a 300 px track and a 62 px button
                // at density 1 give 113 px, so a release needs 73.45 px.
                float limit = Math.max(1f, (track.getWidth() - view.getWidth()) / 2f - dp(6));
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Keeps the surrounding ScrollView from taking over a vertical drag as a
                        // scroll.
                        track.getParent().requestDisallowInterceptTouchEvent(true);
                        view.animate().cancel();
                        startX = event.getRawX(); startY = event.getRawY(); return true;
                    case MotionEvent.ACTION_MOVE:
                        float dx = event.getRawX() - startX;
                        float liftedY = startY - event.getRawY();
                        // A move counts as transfer only when the upward lift exceeds the
                        // horizontal offset. The button then moves only vertically, otherwise only
                        // horizontally.
                        boolean transferGesture = liftedY > Math.abs(dx);
                        float clamped = Math.max(-limit, Math.min(limit, dx));
                        view.setTranslationX(transferGesture ? 0 : clamped);
                        // Upward travel is capped at 64 dp, and the same 64 dp sets full progress.
                        // Horizontal progress is the clamped offset over limit.
                        view.setTranslationY(transferGesture ? -Math.min(dp(64), liftedY) : 0);
                        float progress = transferGesture
                                ? Math.min(1f, liftedY / dp(64)) : Math.abs(clamped) / limit;
                        help.setAlpha(transferGesture ? 0.75f + .25f * progress : .75f);
                        help.setScaleX(transferGesture ? 1f + .03f * progress : 1f);
                        view.setScaleX(1f + .09f * progress);
                        view.setScaleY(view.getScaleX());
                        // Track tint previews the outcome: one colour for transfer, one for a left
                        // drag (reject) and one for a right drag or no horizontal offset (answer).
                        track.setBackground(rounded(transferGesture ? (dark ? 0xff264a64 : 0xffcde8fa)
                                : clamped < 0 ? (dark ? 0xff572c36 : 0xfff8e1e3)
                                : (dark ? 0xff285740 : 0xffc0e8d4), 37));
                        return true;
                    case MotionEvent.ACTION_UP:
                        float endX = event.getRawX() - startX;
                        float endUpward = startY - event.getRawY();
                        // Release always snaps back. Transfer needs at least 48 dp upward,
                        // dominating the horizontal offset, on a still-ringing call. Answer or
                        // reject needs a dominant horizontal move of at least 65% of limit, right
                        // or left.
                        resetSlider(track, view);
                        help.animate().alpha(.75f).scaleX(1f).setDuration(180).start();
                        if (endUpward >= dp(48) && endUpward > Math.abs(endX)) {
                            if (!answering && call.getState() == Call.State.IncomingReceived)
                                enterNumber(true);
                        }
                        else if (Math.abs(endX) > Math.abs(endUpward) && endX >= limit * .65f)
                            view.performClick();
                        else if (Math.abs(endX) > Math.abs(endUpward) && endX <= -limit * .65f)
                            reject();
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        resetSlider(track, view);
                        help.animate().alpha(.75f).scaleX(1f).setDuration(180).start();
                        return true;
                }
                return true;
            }
        });
        return root;
    }

    /**
     * Re-enables scroll interception and animates the button back to rest over 190 ms.
     */
    private void resetSlider(FrameLayout track, View view) {
        track.getParent().requestDisallowInterceptTouchEvent(false);
        track.setBackground(rounded(trackColor, 37));
        view.animate().translationX(0).translationY(0).scaleX(1).scaleY(1).setDuration(190).start();
    }

    /**
     * Declines only a call still ringing and not being answered, so a late reject gesture cannot
     * drop an answered call.
     */
    private void reject() {
        if (call.getState() == Call.State.IncomingReceived && !answering) call.decline(Reason.Declined);
    }

    /**
     * Tears down everything this screen tracks. The button stays disabled for 1.5 s and is
     * re-enabled only if the activity has not finished, for example when the calls did not end.
     */
    private void endCall() {
        if (ending) return;
        ending = true; end.setEnabled(false);
        // Local snapshots decide which of the core's calls are terminated in the loop below.
        Call currentCall = call;
        Call secondCall = extraCall;
        // The mic is re-enabled first because conference mute works on the Core-wide microphone,
        // which would otherwise stay off for later calls.
        if (conference) {
            core.setMicEnabled(true);
            core.terminateConference();
        }
        // Only the two tracked calls that are not already ended are terminated. Other calls in the
        // core are left alone.
        for (Call member : core.getCalls())
            if ((member.equals(currentCall) || member.equals(secondCall))
                    && !ended(member.getState())) member.terminate();
        handler.postDelayed(() -> {
            if (isFinishing()) return;
            ending = false; end.setEnabled(true);
        }, 1500);
    }

    /**
     * Number dialog shared by transfer and add-caller. The positive button listener is set after
     * show, so invalid input can keep the dialog open instead of it closing automatically.
     */
    private void enterNumber(boolean transferMode) {
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        box.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        box.setPadding(dp(20), dp(8), dp(20), dp(8));
        if (transferMode) {
            LinearLayout callRow = new LinearLayout(this);
            callRow.setGravity(Gravity.CENTER_VERTICAL);
            callRow.setPadding(dp(12), dp(9), dp(12), dp(9));
            callRow.setBackground(rounded(controlColor, 16));
            ImageView arrow = new ImageView(this);
            arrow.setImageResource(R.drawable.ic_transfer);
            arrow.setImageTintList(ColorStateList.valueOf(dark ? 0xffa5e9ca : GREEN));
            callRow.addView(arrow, new LinearLayout.LayoutParams(dp(26), dp(26)));
            Address currentAddress = call.getRemoteAddress();
            String currentNumber = currentAddress == null ? null : currentAddress.getUsername();
            TextView activeNumber = text(currentNumber == null || currentNumber.isEmpty()
                    ? "المكالمة الحالية" : "المكالمة مع الرقم " + currentNumber, 15, ink);
            activeNumber.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            activeNumber.setPaddingRelative(dp(10), 0, 0, 0);
            callRow.addView(activeNumber, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
            box.addView(callRow, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }
        TextView label = text(transferMode ? "التحويل إلى" : "رقم المتصل الإضافي", 15, ink);
        label.setGravity(Gravity.START); label.setTypeface(label.getTypeface(), Typeface.BOLD);
        label.setPadding(0, dp(12), 0, dp(5)); box.addView(label);
        EditText input = new EditText(this); input.setInputType(InputType.TYPE_CLASS_PHONE);
        input.setTextDirection(View.TEXT_DIRECTION_LTR);
        input.setGravity(Gravity.CENTER);
        input.setHint("رقم القسم أو الهاتف"); input.setSingleLine();
        input.setTextColor(ink); input.setHintTextColor(muted);
        input.setBackground(rounded(trackColor, 14));
        input.setPadding(dp(10), 0, dp(10), 0);
        // The 16-character limit matches the upper bound of the digit check below.
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(16) });
        input.setId(View.generateViewId()); label.setLabelFor(input.getId());
        box.addView(input, new LinearLayout.LayoutParams(MATCH_PARENT, dp(52)));
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(transferMode ? "تحويل المكالمة" : "إضافة متصل").setView(box)
                .setNegativeButton("إلغاء", null)
                .setPositiveButton(transferMode? "تحويل" : "اتصال ودمج", null).create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(dark ? 0xffa5e9ca : GREEN);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            String raw = input.getText().toString().trim();
            // Accepts ASCII, Arabic-Indic and extended Arabic-Indic digits. Character.digit turns
            // each into 0–9, so "٠١٢" becomes "012" before dialing.
            if (!raw.matches("[0-9٠-٩۰-۹]{1,16}")) { input.setError("أدخل الرقم فقط"); return; }
            StringBuilder number = new StringBuilder();
            for (int i = 0; i < raw.length(); i++)
                number.append(Character.digit(raw.charAt(i), 10));
            Account account = core.getDefaultAccount();
            boolean incoming = call.getState() == Call.State.IncomingReceived;
            // Silently closes when there is no default account, or when the call is not connected,
            // unless this is adding to a conference or transferring a still-unanswered incoming
            // call.
            if (account == null || (!connected(call.getState()) && !(!transferMode && conference)
                    && !(transferMode && incoming && !answering))) { dialog.dismiss(); return; }
            // The target address is the account's server address cloned with the entered digits as
            // username, so the account's own parameters are not modified.
            Address manual = account.getParams().getServerAddress();
            if (manual == null) { showError("عنوان سنترال SIP غير متاح"); return; }
            manual = manual.clone(); manual.setUsername(number.toString());
            if (transferMode) {
                transferBy = account.getParams().getIdentityAddress().getUsername();
                transferTo = number.toString();
                transferCaption = "جارٍ تحويل المكالمة";
                transferStatus = "جارٍ تحويل المكالمة…";
                // An unanswered call is redirected and an established call is transferred. Both
                // return 0 on success, and the outcome of a started transfer arrives later through
                // onTransferStateChanged.
                int result = incoming ? call.redirectTo(manual) : call.transferTo(manual);
                if (result != 0) {
                    transferStatus = null;
                    transferCaption = "تعذّر التحويل";
                    showError("تعذّر تحويل المكالمة");
                } else if (incoming)
                    showError("أُرسل طلب تحويل المكالمة إلى الرقم " + transferTo);
            } else if (extraCall != null || (!conference && call.pause() != 0)) {
                showError("تعذّر إضافة المتصل");
            } else {
                // Invites with default parameters. A null result means no call was created, so the
                // held main call is resumed outside conference.
                extraCall = core.inviteAddressWithParams(manual, core.createCallParams(null));
                if (extraCall == null) {
                    if (!conference) call.resume();
                    showError("تعذّر الاتصال بالطرف الإضافي");
                }
            }
            dialog.dismiss();
        });
    }

    /**
     * Runs on the main thread from the listener. It merges the extra call once its media runs, or
     * cleans up when it ends.
     */
    private void updateExtraCall(Call changed, Call.State state) {
        if (!changed.equals(extraCall)) return;
        if (state == Call.State.StreamsRunning) {
            Conference activeConference = call.getConference();
            // Already in a conference, the call joins the existing Conference object, and a
            // missing object counts as failure (-1). Otherwise all calls are merged into a new
            // conference. Failure hangs up the extra call.
            int merged = conference ? (activeConference == null ? -1
                            : activeConference.addParticipant(changed)) : core.addAllToConference();
            if (merged == 0) { conference = true; extraCall = null; }
            else { extraCall.terminate(); showError("تعذّر دمج المكالمتين"); }
        }
        else if (ended(state)) {
            // When the extra call ends without a merge, a main call held for it is resumed, unless
            // the user is ending everything.
            extraCall = null;
            if (!conference && !ending && call.getState() == Call.State.Paused) call.resume();
        }
        updateControls();
    }

    /**
     * Maps current state onto every control and text, and is called from the poll, the listener
     * and after each action. For an ended main call it switches to another live conference member,
     * or finishes when none is left.
     */
    private void updateControls() {
        Call.State state = call.getState();
        if (ended(state)) {
            Call activeChild = null;
            if (conference) for (Call child : core.getCalls())
                if (!ended(child.getState()) && child.getConference() != null) {
                    activeChild = child; break;
                }
            if (activeChild == null) {
                if (conference) core.setMicEnabled(true);
                finish();
                return;
            }
            call = activeChild;
        }
        boolean incoming = state == Call.State.IncomingReceived;
        // Retried on every update because the remote parameters that carry the transfer headers
        // may not be available at first render.
        if (transferBy == null) readTransferIdentity();
        transferCard.setVisibility(transferBy == null || transferTo == null
                ? View.GONE : View.VISIBLE);
        if (transferBy != null && transferTo != null) transferCard.setText(transferCaption
                + "\nحوّلها الرقم " + transferBy + " إلى الرقم " + transferTo);
        boolean connected = connected(call.getState());
        boolean earlyOutgoing = outgoingEarly(call.getState());
        boolean paused = call.getState() == Call.State.Paused;
        answerSlider.setVisibility(incoming ? View.VISIBLE : View.GONE);
        activeControls.setVisibility(incoming ? View.GONE : View.VISIBLE);
        answer.setEnabled(!answering);
        // Mute and speaker are usable while connected, in a conference, or during early outgoing
        // states. The dimmed alpha below mirrors the enabled state.
        mute.setEnabled(connected || conference || earlyOutgoing);
        boolean isMuted = conference ? !core.isMicEnabled()
                : earlyMutePending ? earlyMute : call.getMicrophoneMuted();
        setIcon(mute, isMuted ? R.drawable.ic_mic_off : R.drawable.ic_mic,
                isMuted ? "إلغاء الكتم" : "كتم الميكروفون", isMuted);
        setIcon(hold, paused ? R.drawable.ic_play : R.drawable.ic_pause,
                paused ? "استئناف المكالمة" : "وضع على الانتظار", paused);
        // Hold and transfer are off in conferences and while an extra call is pending. Adding is
        // also blocked while a transfer is in progress or has completed.
        hold.setEnabled(!conference && extraCall == null && (connected || paused));
        addCaller.setEnabled(extraCall == null
                && (connected || conference) && transferStatus == null);
        transfer.setEnabled(!conference && extraCall == null && connected && transferStatus == null);
        speaker.setEnabled(connected || conference || earlyOutgoing);
        // Conference audio routing lives on the Core, a single call's on the Call, matching
        // switchOutput.
        AudioDevice output = conference ? core.getOutputAudioDevice() : call.getOutputAudioDevice();
        boolean loudspeaker = output != null && output.getType() == AudioDevice.Type.Speaker;
        setIcon(speaker, R.drawable.ic_speaker,
                loudspeaker ? "إيقاف مكبر الصوت" : "تشغيل مكبر الصوت", loudspeaker);
        for (ImageButton toggle : new ImageButton[]{speaker, mute, hold, addCaller, transfer})
            toggle.setAlpha(toggle.isEnabled() ? 1f : 0.38f);
        // Formats the call duration in seconds as mm:ss, for example 125 gives "02:05". Minutes
        // are not wrapped past 99.
        int seconds = call.getDuration();
        String timer = String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
        if (incoming) status.setText(answering ? "جارٍ الرد…" : "مكالمة واردة");
        else if (transferStatus != null) status.setText(transferStatus);
        else if (conference) status.setText("مكالمة جماعية • " + timer);
        else if (extraCall != null) status.setText("جارٍ الاتصال بالطرف الإضافي…");
        else if (paused) status.setText("المكالمة على الانتظار");
        else status.setText(connected ? timer : "جارٍ الاتصال…");
    }

    /**
     * Both states count as an established call for enabling controls and showing the timer.
     */
    private static boolean connected(Call.State state) {
        return state == Call.State.Connected || state == Call.State.StreamsRunning;
    }

    /**
     * States of an outgoing call before it connects, when mute and speaker are still offered.
     */
    private static boolean outgoingEarly(Call.State state) {
        return state == Call.State.OutgoingInit || state == Call.State.OutgoingProgress
                || state == Call.State.OutgoingRinging || state == Call.State.OutgoingEarlyMedia;
    }

    /**
     * Fills the transfer card from the Referred-By header, falling back to Diversion. Nothing is
     * set if either is missing, there is no account or identity, or no numeric SIP user is found.
     */
    private void readTransferIdentity() {
        CallParams params = call.getRemoteParams();
        Account account = core.getDefaultAccount();
        if (params == null || account == null
                || account.getParams().getIdentityAddress() == null) return;
        String header = params.getCustomHeader("Referred-By");
        if (header == null) header = params.getCustomHeader("Diversion");
        if (header == null) return;
        // Takes the first sip: or sips: user of 1–24 digits, case-insensitively. For example
        // "<sip:1234@host>" gives transferBy "1234", and transferTo becomes this account's own
        // username.
        Matcher match = Pattern.compile("(?i)sips?:([0-9]{1,24})@").matcher(header);
        if (!match.find()) return;
        transferBy = match.group(1);
        transferTo = account.getParams().getIdentityAddress().getUsername();
        transferCaption = "مكالمة محوّلة";
    }

    private void showError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Toggles between the loudspeaker and the previous output. Going to the speaker picks the
     * first speaker device. Coming back prefers the remembered device by id, else the last
     * earpiece listed.
     */
    private void switchOutput() {
        AudioDevice active = conference ? core.getOutputAudioDevice() : call.getOutputAudioDevice();
        boolean speaker = active != null && active.getType() == AudioDevice.Type.Speaker;
        AudioDevice target = null;
        for (AudioDevice device : core.getExtendedAudioDevices()) {
            // A match on previousOutput stops the search, while an earpiece match keeps scanning,
            // so a later remembered device still wins.
            if (!speaker && device.getType() == AudioDevice.Type.Speaker) { target = device; break; }
            if (speaker && previousOutput != null && device.getId().equals(previousOutput.getId())) {
                target = device; break;
            }
            if (speaker && device.getType() == AudioDevice.Type.Earpiece) target = device;
        }
        if (target == null) {
            Toast.makeText(this, "مخرج الصوت المطلوب غير متاح", Toast.LENGTH_SHORT).show();
            return;
        }
        // The current device is remembered only when leaving it for the speaker, so repeated
        // toggles return to the same non-speaker output.
        if (!speaker) previousOutput = active;
        if (conference) core.setOutputAudioDevice(target);
        else call.setOutputAudioDevice(target);
        updateControls();
    }

    /**
     * Accepts only a ringing call not already being answered. On a non-zero result the answering
     * flag is cleared so the user can try again.
     */
    private void accept() {
        if (answering || call.getState() != Call.State.IncomingReceived) return;
        answering = true;
        // Audio is started through the background service before the call is accepted.
        SipBackgroundService.beginAudio(this);
        Address address = call.getRemoteAddress();
        boolean rejoinTransfer = address != null
                && "najat-rejoin".equals(address.getUsername());
        int result;
        // A rejoin call is answered with the microphone disabled, and the early-mute fields are
        // set so the listener keeps it muted once streams run and the mute button shows it as
        // muted.
        if (rejoinTransfer) {
            CallParams params = core.createCallParams(call);
            if (params == null) result = -1;
            else {
                params.setMicEnabled(false);
                earlyMute = true;
                earlyMutePending = true;
                result = call.acceptWithParams(params);
            }
        } else result = call.accept();
        if (result != 0) {
            answering = false;
            Toast.makeText(this, "تعذّر الرد على المكالمة", Toast.LENGTH_SHORT).show();
        }
        updateControls();
    }

    /**
     * Accepts the call after a grant for the microphone request made by the answer button under
     * code 1.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        if (requestCode == 1 && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
            accept();
    }

    @Override protected void onDestroy() {
        handler.removeCallbacks(refresh);
        // status is assigned only in render, which runs just before the listener is added, so it
        // marks whether there is a listener to remove.
        if (core != null && status != null) core.removeListener(listener);
        super.onDestroy();
    }

    /**
     * Saves call-log ids rather than calls, and onCreate looks them up again in the core's call
     * list.
     */
    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        if (call != null) out.putString("call_id", call.getCallLog().getCallId());
        if (extraCall != null) out.putString("extra_call_id", extraCall.getCallLog().getCallId());
        out.putBoolean("conference", conference);
        out.putString("transfer_by", transferBy);
        out.putString("transfer_to", transferTo);
        out.putString("transfer_caption", transferCaption);
        out.putString("transfer_status", transferStatus);
    }

    /**
     * Any of these states means the call is over for this screen.
     */
    private static boolean ended(Call.State state) {
        return state == Call.State.End || state == Call.State.Error || state == Call.State.Released;
    }

    /**
     * Status line under the caller name. It is written only by updateControls.
     */
    private TextView status;

    private TextView text(String value, int sizeSp, int color) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(sizeSp);
        view.setTextColor(color); view.setGravity(Gravity.CENTER); return view;
    }

    private Button button(String label, int background, int labelColor) {
        Button button = new Button(this); button.setText(label); button.setTextColor(labelColor);
        button.setTextSize(15); button.setAllCaps(false);
        button.setPadding(dp(4), 0, dp(4), 0);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33000000),
                rounded(background, 24), null));
        return button;
    }

    private ImageButton icon(int drawable, String contentDescription, int background, int iconTint) {
        ImageButton button = new ImageButton(this);
        button.setImageResource(drawable);
        button.setImageTintList(ColorStateList.valueOf(iconTint));
        button.setContentDescription(contentDescription);
        button.setTooltipText(contentDescription);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33000000),
                rounded(background, 31), null));
        return button;
    }

    /**
     * Skips the update when the description and selected state are unchanged, so the 500 ms poll
     * does not reset images and tints each time. The tint marks active toggles.
     */
    private void setIcon(ImageButton button, int drawable, String description, boolean active) {
        if (description.contentEquals(button.getContentDescription())
                && button.isSelected() == active) return;
        button.setImageResource(drawable); button.setContentDescription(description);
        button.setTooltipText(description);
        button.setSelected(active);
        button.setBackgroundTintList(ColorStateList.valueOf(
                active ? selectedColor : controlColor));
    }

    /**
     * Rounded solid background with its corner radius given in dp.
     */
    private GradientDrawable rounded(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp)); return drawable;
    }

    /**
     * Flexible gap: 12 dp tall plus a share of the leftover height in proportion to weight.
     */
    private void space(LinearLayout parent, int weight) {
        View view = new View(this);
        parent.addView(view, new LinearLayout.LayoutParams(1, dp(12), weight));
    }

    /**
     * Converts dp to pixels, rounding to nearest. For example, density 2.75 and 62 dp give 170.5,
     * which rounds to 171 px.
     */
    private int dp(int value) {
        return Math.round(getResources().getDisplayMetrics().density * value);
    }
}
