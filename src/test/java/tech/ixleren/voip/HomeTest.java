/*
 * Robolectric tests for home-screen features that depend on the account server held in SERVER.
 * They cover history rows and their action dialog, per-account blocking, caller photos, favourites
 * with live availability, listed transfers and joining them, and release alerts. Server answers
 * arrive off the main thread, so await polls with ticks and short sleeps instead of relying on a
 * single tick. SERVER is shared static state, so the @After hook puts its release back to version
 * 1 and then releases the core.
 */
package tech.ixleren.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tech.ixleren.voip.MainActivityTest.SERVER;
import static tech.ixleren.voip.MainActivityTest.shown;
import static tech.ixleren.voip.MainActivityTest.tick;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.FarEnd;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private MainActivity home;

    @After
    public void release() {
        // Undoes the newer release set by the release test, so later tests do not see a release
        // dialog.
        SERVER.setRelease(1, "1.0", "/Najat-VoIP-1.0.apk", "");
        new MainActivityTest().releaseCore();
    }

    private Core signedIn() {
        home = MainActivityTest.signIn("sip.example.org", "1001", "secret");
        return SipBackgroundService.currentCore();
    }

    /** Runs the main looper until what the account server's answers bring about holds. */
    private static <T> T await(Supplier<T> shown) throws InterruptedException {
        // At most 100 rounds with a 50 ms sleep each, about five seconds plus tick time. Any
        // non-null value other than Boolean.FALSE ends the wait, so the supplier may return a
        // view, a string or a boolean.
        for (int i = 0; i < 100; i++) {
            tick();
            T value = shown.get();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(50);
        }
        throw new AssertionError("not shown in time");
    }

    /** A tap on a history row lands on the row, which holds the tapped title. */
    private static void tapRow(android.view.View title) {
        ((android.view.View) title.getParent().getParent()).performClick();
    }

    /**
     * Clicks the list item at that index in the latest AlertDialog; the item's view is built
     * through the adapter because performItemClick needs one. The history row dialog's indices, as
     * these tests use them, are: 0 calls back, 1 hides, 2 blocks, 3 picks a photo, 4 removes it.
     */
    private static void chooseInLatestDialog(int item) {
        android.widget.ListView list = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        tick();
    }

    /** A missed call from 1012, named by the account server, listed on the home screen. */
    private void missedCall(Core core) throws InterruptedException {
        // Registering the name first makes the row read name and number; hanging up before
        // answering makes the call a missed one.
        SERVER.addNumber("1012", "سامي");
        FarEnd.hangsUp(FarEnd.calls(core, "sip:1012@sip.example.org"));
        tick();
        await(() -> shown(home, "سامي · 1012"));
    }

    @Test
    public void aHistoryRowCallsBackBlocksAndHides() throws Exception {
        Core core = signedIn();
        missedCall(core);
        assertTrue(MainActivityTest.views(home, android.widget.TextView.class).stream()
                .anyMatch(v -> v.getText().toString().startsWith("فائتة · ")));

        tapRow(shown(home, "سامي · 1012"));
        // Item 2 blocks 1012, and the unblock button empties the account's list again.
        chooseInLatestDialog(2);
        assertTrue(BlockedCallers.list(home, BlockedCallers.key(core)).contains("1012"));
        shown(home, "إلغاء حظر 1012").performClick();
        assertTrue(BlockedCallers.list(home, BlockedCallers.key(core)).isEmpty());

        // The row is awaited again because it is shown anew after unblocking.
        tapRow(await(() -> shown(home, "سامي · 1012")));
        chooseInLatestDialog(0);
        assertTrue(Shadows.shadowOf(home).getNextStartedActivity().getBooleanExtra("outgoing", false));
        assertEquals("1012", core.getCurrentCall().getRemoteAddress().getUsername());

        tapRow(shown(home, "سامي · 1012"));
        chooseInLatestDialog(1);
        assertNotNull(shown(home, "لا توجد مكالمات بعد"));
    }

    @Test
    public void aTypedNumberIsBlockedPerAccountAndItsCallsDeclined() {
        Core core = signedIn();
        shown(home, "حظر رقم").performClick();
        // Arabic-Indic digits are accepted here too, and the block applies only to this account:
        // another account's list stays empty.
        CallTest.enterInDialog("١٠٠٣");
        assertNotNull(shown(home, "إلغاء حظر 1003"));
        Call call = FarEnd.calls(core, "sip:1003@sip.example.org");
        tick();
        assertEquals(Call.Status.Declined, call.getCallLog().getStatus());
        assertTrue(BlockedCallers.list(home, "sip:1004@sip.example.org").isEmpty());

        shown(home, "حظر رقم").performClick();
        // A number with a letter is refused with a toast rather than blocked.
        CallTest.enterInDialog("10a3");
        assertEquals("أدخل الرقم بالأرقام فقط", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPickedPhotoIsCroppedSavedShownAndRemoved() throws Exception {
        Core core = signedIn();
        missedCall(core);
        tapRow(shown(home, "سامي · 1012"));
        chooseInLatestDialog(3);
        Intent pick = Shadows.shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        File picture = new File(home.getCacheDir(), "picked.png");
        // A 300×200 picture whose left half and right half differ in colour, so the crop result
        // can be checked per half.
        Bitmap drawn = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        drawn.eraseColor(0xFF3366CC);
        int[] right = new int[150 * 200];
        java.util.Arrays.fill(right, 0xFFCC6633);
        drawn.setPixels(right, 0, 150, 150, 0, 150, 200); // the right half in another colour
        try (FileOutputStream out = new FileOutputStream(picture)) { drawn.compress(Bitmap.CompressFormat.PNG, 100, out); }
        Shadows.shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        AlertDialog crop = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(MainActivityTest.shown(crop.getWindow().getDecorView(), "تكبير الصورة"));
        tick(); // lays the dialog out, so the crop view has its frame
        // Confirming with the crop frame as laid out saves the photo under 1012.
        crop.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tick();
        Bitmap saved = CallerPhoto.read(home, "1012");
        // The middle square of the 300×200 picture spans x 50 to 250, so its halves split at the
        // picture's x 150. Points 64 and 192 on row 128 of the saved image fall one in each half,
        // and shifts 0, 8 and 16 compare the blue, green and red channels within 8.
        for (int[] half : new int[][]{{64, 0x3366CC}, {192, 0xCC6633}}) // the picture's middle square, both halves
            for (int shift = 0; shift <= 16; shift += 8)
                assertEquals(half[1] >> shift & 0xFF, saved.getPixel(half[0], 128) >> shift & 0xFF, 8);
        assertNotNull(shown(home, "صورة 1012"));
        // An incoming call from 1012 shows the saved photo as the caller's avatar, 256 pixels
        // wide.
        Call call = FarEnd.calls(core, "sip:1012@sip.example.org");
        IncomingCallActivity screen = CallTest.callScreen(call);
        android.graphics.drawable.Drawable avatar = ((android.widget.ImageView) shown(screen, "صورة المتصل")).getDrawable();
        assertEquals(256, ((android.graphics.drawable.BitmapDrawable) avatar).getBitmap().getWidth());
        FarEnd.hangsUp(call);
        tick();

        tapRow(await(() -> shown(home, "سامي · 1012")));
        chooseInLatestDialog(4);
        assertNull(CallerPhoto.read(home, "1012"));
        assertNull(shown(home, "صورة 1012"));
    }

    @Test
    public void favouritesAreAddedAfterTheNumberCheckShowLiveAvailabilityAndCall() throws Exception {
        Core core = signedIn();
        SERVER.addNumber("1004", "مها");
        shown(home, "إضافة إلى المفضلة").performClick();
        CallTest.enterInDialog("1009");
        // 1009 is unknown to the server, so the check refuses it; 1004 is added and first shows as
        // unavailable.
        assertEquals("الرقم غير موجود", await(ShadowToast::getTextOfLatestToast));

        shown(home, "إضافة إلى المفضلة").performClick();
        CallTest.enterInDialog("1004");
        await(() -> shown(home, "1004 · غير متاح"));
        // A change while the screen is away shows when it comes back; one while it is seen shows live.
        Instrumentation instrumentation = ((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
        // Pausing the screen, changing availability and joining the watch thread (up to six
        // seconds) makes the change happen while the screen is away; it must show after resume.
        instrumentation.callActivityOnPause(home);
        SERVER.setAvailable("1004", true);
        for (Thread watch : Thread.getAllStackTraces().keySet())
            if (watch.getName().equals("najat-availability-watch")) watch.join(6_000);
        tick();
        instrumentation.callActivityOnResume(home);
        await(() -> shown(home, "1004 · متاح"));
        // This change happens while the screen is seen, so it must appear without a pause and
        // resume.
        SERVER.setAvailable("1004", false);
        ((android.view.View) await(() -> shown(home, "1004 · غير متاح")).getParent()).performClick();
        assertEquals("1004", core.getCurrentCall().getRemoteAddress().getUsername());

        shown(home, "إزالة 1004 من المفضلة").performClick();
        await(() -> shown(home, "لا توجد أرقام مفضلة"));
        // The call is hung up so it does not outlast the test.
        FarEnd.hangsUp(core.getCurrentCall());
        tick();
    }

    @Test
    public void aTransferIsListedAndJoinedAndAnEndedOneIsRefused() throws Exception {
        // The transfer is added before sign-in so it is listed on the first load.
        String id = SERVER.addTransfer("1001", "1006", "1007");
        Core core = signedIn();
        await(() -> shown(home, "المتصل 1006 حُوّل إلى 1007"));
        android.view.View join = MainActivityTest.shown((android.view.View) shown(home, "المتصل 1006 حُوّل إلى 1007").getParent(), "انضمام");
        join.performClick();
        assertEquals("أُرسل طلب الانضمام إلى المكالمة", await(ShadowToast::getTextOfLatestToast));
        assertTrue(SERVER.joined().contains(id));
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        // A call from the rejoin address shows the return-to-transfer label and is answered with
        // the microphone muted.
        Call rejoin = FarEnd.calls(core, "sip:najat-rejoin@sip.example.org");
        IncomingCallActivity screen = CallTest.callScreen(rejoin);
        assertNotNull(shown(screen, "العودة للمكالمة المحوّلة"));
        shown(screen, "رد ›").performClick();
        tick();
        assertEquals(Call.State.StreamsRunning, rejoin.getState());
        assertTrue(rejoin.getMicrophoneMuted());

        SERVER.endTransfer(id);
        // Clearing toasts keeps await from returning the earlier join toast.
        ShadowToast.reset();
        join.performClick();
        // Once the server has ended the transfer, the same join button is refused with a toast
        // asking for a refresh.
        assertEquals("تغيّرت البيانات أو انتهت المكالمة. حدّث القائمة.", await(ShadowToast::getTextOfLatestToast));
    }

    @Test
    public void aNewerReleaseShowsTheDialogAndTheNotification() throws Exception {
        // Version 2 is newer than the version 1 the other tests use, so starting the app shows the
        // release dialog and notification 813.
        SERVER.setRelease(2, "2.0", "/Najat-VoIP-2.0.apk", "إصلاحات");
        MainActivity activity = MainActivityTest.start();
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        await(() -> Shadows.shadowOf(notifications).getNotification(813));
        assertTrue(await(() -> ShadowAlertDialog.getLatestDialog()).isShowing());

        notifications.cancelAll();
        // Notifications and the release-alert preferences are cleared so that notification 813 can
        // only come from the job's own run; onStartJob returning true means its work continues in
        // the background.
        activity.getSharedPreferences("najat-release-alerts", 0).edit().clear().commit();
        ReleaseCheckJob job = Robolectric.setupService(ReleaseCheckJob.class);
        assertTrue(job.onStartJob(null));
        await(() -> Shadows.shadowOf(notifications).getNotification(813));
    }
}
