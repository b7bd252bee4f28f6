/*
 * Robolectric tests drive calls from end to end: each test signs in account 1001 and uses FarEnd
 * to place, answer or hang up calls on the core from SipBackgroundService.currentCore(). Each then
 * checks the Call state or call-log status alongside what MainActivity and IncomingCallActivity
 * show. tick() follows every action whose effect is asserted, so queued work runs before the
 * check. callScreen and enterInDialog are package-visible because HomeTest reuses them. After each
 * test the core is released, so the next sign-in starts from a fresh core.
 */
package tech.ixleren.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tech.ixleren.voip.MainActivityTest.shown;
import static tech.ixleren.voip.MainActivityTest.tick;
import static tech.ixleren.voip.MainActivityTest.views;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.AudioDevice;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.FarEnd;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
    /**
     * Main screen from the latest sign-in, set by signedIn; tests read it for the return-to-call
     * bar and the call history rows.
     */
    private MainActivity home;

    @After
    public void release() {
        // releaseCore is an instance method, so a throwaway instance is made just to call it.
        new MainActivityTest().releaseCore();
    }

    /**
     * Every test starts here; home is only valid after this call, and the returned core is the one
     * calls are placed on and checked against.
     */
    private Core signedIn() {
        home = MainActivityTest.signIn("sip.example.org", "1001", "secret");
        return SipBackgroundService.currentCore();
    }

    /**
     * Returns null when no notification with id 812 is posted, which the tests use to prove the
     * incoming notification was never posted or was removed.
     */
    private static Notification incomingNotification() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(812);
    }

    /**
     * Matches by prefix because the text keeps changing, for example a timer reading "00:07"
     * matches "00:0" for any duration under ten seconds; null when nothing matches.
     */
    private static String status(IncomingCallActivity screen, String prefix) {
        for (TextView view : views(screen, TextView.class))
            if (view.getText().toString().startsWith(prefix)) return view.getText().toString();
        return null;
    }

    /** An incoming call from 1002, shown on the call screen and answered with the microphone allowed. */
    private IncomingCallActivity answered(Core core, String... headers) {
        // The grant must come before the tap: without RECORD_AUDIO the screen asks for the
        // permission instead of answering, and the state check below would fail.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The headers go to FarEnd.calls as name/value pairs, e.g. "Referred-By" followed by its
        // address.
        Call call = FarEnd.calls(core, "sip:1002@sip.example.org", headers);
        IncomingCallActivity screen = callScreen(call);
        shown(screen, "رد ›").performClick();
        tick();
        assertEquals(Call.State.StreamsRunning, call.getState());
        return screen;
    }

    /** The call screen opened on a call once it rings, as the incoming notification opens it. */
    static IncomingCallActivity callScreen(Call call) {
        // Runs queued work first so the call has reached the core, then opens the screen with the
        // call's log id under "call_id", which is how the screen finds its call.
        tick();
        return Robolectric.buildActivity(IncomingCallActivity.class,
                new Intent().putExtra("call_id", call.getCallLog().getCallId())).setup().get();
    }

    /**
     * Fills the first EditText of the latest AlertDialog and presses its positive button; the tick
     * lets the dialog's handler finish before the caller asserts.
     */
    static void enterInDialog(String number) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        views(dialog.getWindow().getDecorView(), EditText.class, new java.util.ArrayList<>()).get(0).setText(number);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tick();
    }

    @Test
    public void dialingRefusesNonDigitsThenCallsAndConnectsWhenAnswered() {
        Core core = signedIn();
        assertFalse(shown(home, "العودة إلى المكالمة").isShown());
        EditText number = (EditText) shown(home, "رقم القسم أو الهاتف");
        // "12a" holds a letter, so the error text appears and no call is placed, which the zero
        // call count confirms.
        number.setText("12a");
        shown(home, "اتصال").performClick();
        assertNotNull(shown(home, "أدخل الرقم بالأرقام فقط"));
        assertEquals(0, core.getCalls().length);

        // Arabic-Indic digits are accepted and dialled as 1002, as the remote address check below
        // shows.
        number.setText("١٠٠٢");
        shown(home, "اتصال").performClick();
        // Robolectric records the started activity but does not launch it, so the test builds the
        // call screen itself from the same intent.
        Intent opened = Shadows.shadowOf(home).getNextStartedActivity();
        assertTrue(opened.getBooleanExtra("outgoing", false));
        Call call = core.getCalls()[0];
        assertEquals("sip:1002@sip.example.org", call.getRemoteAddress().asStringUriOnly());
        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class, opened).setup().get();
        tick();
        assertNotNull(shown(screen, "جارٍ الاتصال…"));
        FarEnd.answers(call);
        tick();
        // Once the far end answers, the status turns into a running timer, matched by prefix.
        assertNotNull(status(screen, "00:0"));

        // The return-to-call bar is visible while a call lasts, also on a newly built
        // MainActivity, whose tap reopens the screen with "resume_call" set.
        assertTrue(shown(home, "العودة إلى المكالمة").isShown());
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        shown(again, "العودة إلى المكالمة").performClick();
        assertTrue(Shadows.shadowOf(again).getNextStartedActivity().getBooleanExtra("resume_call", false));

        // Hanging up finishes the screen and files an outgoing history row showing the number.
        shown(screen, "إنهاء المكالمة").performClick();
        tick();
        assertTrue(screen.isFinishing());
        assertTrue(views(home, TextView.class).stream().anyMatch(v -> v.getText().toString().startsWith("صادرة · ")));
        assertNotNull(shown(home, "1002"));
    }

    @Test
    public void incomingCallNotifiesAndTheDeclineActionRefusesIt() throws Exception {
        Core core = signedIn();
        Call call = FarEnd.calls(core, "sip:1002@sip.example.org");
        tick();
        Notification notification = incomingNotification();
        assertNotNull(notification);
        ((PendingIntent) notification.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT)).send();
        tick();
        assertEquals(Call.Status.Declined, call.getCallLog().getStatus());
        assertNull(incomingNotification());
        assertNotNull(shown(home, "1002"));
    }

    @Test
    public void aBlockedCallerIsDeclinedWithoutANotification() {
        Core core = signedIn();
        // The block list is stored under the account's key, so saving 1002 before it calls makes
        // the call declined with no notification posted.
        BlockedCallers.save(home, BlockedCallers.key(core), Collections.singleton("1002"));
        Call call = FarEnd.calls(core, "sip:1002@sip.example.org");
        tick();
        assertNull(incomingNotification());
        assertEquals(Call.Status.Declined, call.getCallLog().getStatus());
    }

    @Test
    public void theNotificationsAnswerAsksForTheMicrophoneThenAnswers() throws Exception {
        Core core = signedIn();
        Call call = FarEnd.calls(core, "sip:1002@sip.example.org");
        tick();
        PendingIntent answer = incomingNotification().extras.getParcelable(Notification.EXTRA_ANSWER_INTENT);
        // The answer action's saved intent carries "answer", and the screen built from it requests
        // the microphone instead of answering at once.
        Intent intent = Shadows.shadowOf(answer).getSavedIntent();
        assertTrue(intent.getBooleanExtra("answer", false));
        ActivityController<IncomingCallActivity> controller = Robolectric.buildActivity(IncomingCallActivity.class, intent).setup();
        controller.windowFocusChanged(true);
        IncomingCallActivity screen = controller.get();
        assertEquals(Manifest.permission.RECORD_AUDIO, Shadows.shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(Call.State.IncomingReceived, call.getState());
        // Robolectric does not answer the request, so the grant is delivered directly, with
        // request code 1; only then does the call move from ringing to StreamsRunning.
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        tick();
        assertEquals(Call.State.StreamsRunning, call.getState());
        assertNull(incomingNotification());
        // When the far end hangs up, the screen finishes itself.
        FarEnd.hangsUp(call);
        tick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void rejectingARingingCallClosesTheScreen() {
        Core core = signedIn();
        Call call = FarEnd.calls(core, "sip:1002@sip.example.org");
        IncomingCallActivity screen = callScreen(call);
        shown(screen, "‹ رفض").performClick();
        tick();
        assertEquals(Call.Status.Declined, call.getCallLog().getStatus());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void swipingUpRedirectsARingingCall() {
        Core core = signedIn();
        Call call = FarEnd.calls(core, "sip:1002@sip.example.org");
        IncomingCallActivity screen = callScreen(call);
        // The test performs this accessibility action on the answer control and expects it to be
        // handled; handling it opens a dialog asking for the number to redirect to.
        assertTrue(shown(screen, "الرد على المكالمة").performAccessibilityAction(0x01020170, null));
        enterInDialog("1003");
        // Either End or Released is accepted because the call may already be fully released by the
        // time of the check.
        assertTrue(call.getState() == Call.State.End || call.getState() == Call.State.Released);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void muteSpeakerAndHoldFollowTheCall() {
        Core core = signedIn();
        IncomingCallActivity screen = answered(core);
        Call call = core.getCurrentCall();
        // Mute and speaker are checked without a tick, while hold and resume need one before their
        // state shows.
        shown(screen, "كتم الميكروفون").performClick();
        assertTrue(call.getMicrophoneMuted());
        assertNotNull(shown(screen, "إلغاء الكتم"));
        shown(screen, "تشغيل مكبر الصوت").performClick();
        assertEquals(AudioDevice.Type.Speaker, call.getOutputAudioDevice().getType());
        shown(screen, "إيقاف مكبر الصوت").performClick();
        assertEquals(AudioDevice.Type.Earpiece, call.getOutputAudioDevice().getType());
        shown(screen, "وضع على الانتظار").performClick();
        tick();
        assertEquals(Call.State.Paused, call.getState());
        assertNotNull(shown(screen, "المكالمة على الانتظار"));
        shown(screen, "استئناف المكالمة").performClick();
        tick();
        assertEquals(Call.State.StreamsRunning, call.getState());
    }

    @Test
    public void anAddedCallerIsMergedIntoAConferenceAndEndingEndsBoth() {
        Core core = signedIn();
        IncomingCallActivity screen = answered(core);
        Call first = core.getCurrentCall();
        // Adding a caller pauses the first call and makes the new call to 1003 current; once it is
        // answered the core merges both into a conference.
        shown(screen, "إضافة متصل").performClick();
        enterInDialog("1003");
        Call second = core.getCurrentCall();
        assertEquals("1003", second.getRemoteAddress().getUsername());
        assertEquals(Call.State.Paused, first.getState());
        FarEnd.answers(second);
        tick();
        assertTrue(core.isInConference());
        assertNotNull(status(screen, "مكالمة جماعية"));
        // Ending from the screen ends every call in the conference, leaving the core with none.
        shown(screen, "إنهاء المكالمة").performClick();
        tick();
        assertEquals(0, core.getCalls().length);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aReferredCallShowsItsTransferCardAndIsFiledAsTransferred() {
        Core core = signedIn();
        // The Referred-By header naming 1005 yields a transfer card naming the referrer and the
        // signed-in number 1001.
        IncomingCallActivity screen = answered(core, "Referred-By", "<sip:1005@sip.example.org>");
        assertNotNull(shown(screen, "مكالمة محوّلة\nحوّلها الرقم 1005 إلى الرقم 1001"));
        shown(screen, "إنهاء المكالمة").performClick();
        tick();
        // This is the only call the test places, so its history entry for the account's identity
        // is read at index 0.
        assertEquals("محوّلة", new CallHistory(home).forAccount(core.getDefaultAccount().getParams().getIdentityAddress()).get(0).kind);
    }

    @Test
    public void transferringAConnectedCallReportsItsOutcome() {
        Core core = signedIn();
        IncomingCallActivity screen = answered(core);
        Call call = core.getCurrentCall();
        // Transferring to 1003 marks the call log as Success and closes the screen.
        shown(screen, "تحويل المكالمة").performClick();
        enterInDialog("1003");
        tick();
        assertEquals(Call.Status.Success, call.getCallLog().getStatus());
        assertTrue(screen.isFinishing());
    }
}
