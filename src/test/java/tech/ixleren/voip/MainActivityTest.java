package tech.ixleren.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Resources;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import accountserver.AccountServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** The account server stand-in on this machine; the app's origins point at it before any app class reads them. */
    static final AccountServer SERVER = server();

    private static AccountServer server() {
        try {
            // Port 0 asks the system for any free port; origin() then reports the port actually
            // bound.
            AccountServer server = new AccountServer(0);
            server.addAccount("1001", "secret", "نجاة");
            System.setProperty("najat.account.origin", server.origin());
            System.setProperty("najat.release.origin", server.origin());
            return server;
        } catch (java.io.IOException exception) {
            throw new java.io.UncheckedIOException(exception);
        }
    }

    /** The service keeps its core in a static field, which outlives a test. */
    @After
    public void releaseCore() {
        // No core exists after a refused sign-in or after a sign-out, so the release is skipped
        // then.
        if (SipBackgroundService.currentCore() != null)
            SipBackgroundService.releaseCore(RuntimeEnvironment.getApplication(), SipBackgroundService.currentCore());
    }

    /**
     * Collects depth first, each view before its children and children in index order, so the list
     * follows layout order; signIn relies on this to take the EditTexts as server, user and
     * password at indexes 0, 1 and 2. Matches are appended to out, which is also returned.
     */
    static <T extends View> List<T> views(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), type, out);
        return out;
    }

    static <T extends View> List<T> views(android.app.Activity activity, Class<T> type) {
        return views(activity.getWindow().getDecorView(), type, new ArrayList<>());
    }

    static View shown(android.app.Activity activity, String text) {
        return shown(activity.getWindow().getDecorView(), text);
    }

    /**
     * Returns the first view in that order whose content description equals text or, for a
     * TextView, whose shown text does; null when none matches, which the tests use to assert that
     * a label is absent.
     */
    static View shown(View root, String text) {
        for (View view : views(root, View.class, new ArrayList<>()))
            if (text.equals(view.getContentDescription()) || view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        return null;
    }

    static MainActivity start() {
        keystore.AndroidKeyStoreStandIn.install();
        RuntimeEnvironment.getApplication().getSharedPreferences("call_permissions", 0).edit().putBoolean("seen", true).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Starts the service the activity asked for, as the system would, and runs its loop a while. */
    static ServiceController<SipBackgroundService> runService(android.app.Activity activity) {
        // Robolectric only records services an activity starts, so the test takes that intent and
        // creates the service with it, with flags 0 and start id 1.
        Intent asked = Shadows.shadowOf(activity).getNextStartedService();
        ServiceController<SipBackgroundService> service = Robolectric.buildService(SipBackgroundService.class, asked).create().startCommand(0, 1);
        tick();
        return service;
    }

    static void tick() {
        // Advances the main looper's clock by 200 ms and runs the tasks due in that time,
        // including those the service or a recreate() posted.
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /**
     * Types into the three fields by position, presses the sign-in button and lets the started
     * service run, so the returned activity already shows what the service did in that time.
     */
    static MainActivity signIn(String server, String user, String password) {
        MainActivity activity = start();
        List<EditText> fields = views(activity, EditText.class);
        fields.get(0).setText(server);
        fields.get(1).setText(user);
        fields.get(2).setText(password);
        shown(activity, "دخول").performClick();
        runService(activity);
        return activity;
    }

    @Test
    public void firstStartOpensPermissionSetup() {
        // Built without start(), so the seen flag is absent and the permission setup is the next
        // activity started.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(PermissionSetupActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void signInRegistersSavesAndSignsInAgainByItself() {
        MainActivity activity = signIn("sip.example.org", "1001", "secret");
        assertNotNull(shown(activity, "تسجيل الخروج"));
        assertNotNull(SipBackgroundService.currentCore().getDefaultAccount());
        // Releasing the core leaves only what was saved, so the next activity has to sign in by
        // itself.
        SipBackgroundService.releaseCore(activity, SipBackgroundService.currentCore());
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        runService(again);
        assertNotNull(shown(again, "تسجيل الخروج"));
    }

    @Test
    public void malformedSignInIsRefusedAndCreatesNothing() {
        MainActivity activity = start();
        List<EditText> fields = views(activity, EditText.class);
        // The space makes the server address malformed, which is refused with the example message;
        // the second try has a valid server but an empty password.
        fields.get(0).setText("sip example");
        fields.get(1).setText("1001");
        fields.get(2).setText("secret");
        shown(activity, "دخول").performClick();
        assertNotNull(shown(activity, "أدخل عنوان السنترال، مثل sip.example.com"));
        fields.get(0).setText("sip.example.org");
        fields.get(2).setText("");
        shown(activity, "دخول").performClick();
        assertNotNull(shown(activity, "أدخل كلمة المرور"));
        // Neither refusal may create a core or ask for the service.
        assertNull(SipBackgroundService.currentCore());
        assertNull(Shadows.shadowOf(activity).getNextStartedService());

        // The eye shows the password, and says it now hides it; pressed again, it hides it.
        shown(activity, "إظهار كلمة المرور").performClick();
        // Masking with TYPE_MASK_VARIATION (0xff0) keeps only the variation bits and drops the
        // text class: 0x91, the text class with the visible-password variation, gives 0x90.
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                fields.get(2).getInputType() & InputType.TYPE_MASK_VARIATION);
        shown(activity, "إخفاء كلمة المرور").performClick();
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD,
                fields.get(2).getInputType() & InputType.TYPE_MASK_VARIATION);
        assertNotNull(shown(activity, "إظهار كلمة المرور"));
    }

    @Test
    public void signOutPausesAutoSignInAndReleasesTheCore() {
        MainActivity activity = signIn("sip.example.org", "1001", "secret");
        // Kept before signing out, since currentCore() is null afterwards and the account's state
        // is then read from the released core.
        org.linphone.core.Core released = SipBackgroundService.currentCore();
        shown(activity, "تسجيل الخروج").performClick();
        assertNull(SipBackgroundService.currentCore());
        assertNotEquals(org.linphone.core.RegistrationState.Ok, released.getDefaultAccount().getState());
        assertNotNull(shown(activity, "دخول"));

        // A fresh activity after sign-out shows the sign-in form and starts no service, so
        // automatic sign-in stays off.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(shown(again, "دخول"));
        assertNull(Shadows.shadowOf(again).getNextStartedService());
        assertNull(SipBackgroundService.currentCore());

        // Changing the server empties both the server field and the saved sip_server value in the
        // sip_login preferences.
        shown(again, "تغيير السنترال").performClick();
        assertEquals("", views(again, EditText.class).get(0).getText().toString());
        assertEquals("", again.getSharedPreferences("sip_login", 0).getString("sip_server", ""));
    }

    @Test
    public void theAppearanceToggleComesBackInTheOtherTheme() {
        // Repeats start()'s preparation but keeps the controller, which after recreate() holds the
        // new activity instance.
        keystore.AndroidKeyStoreStandIn.install();
        RuntimeEnvironment.getApplication().getSharedPreferences("call_permissions", 0).edit().putBoolean("seen", true).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity light = controller.get();
        shown(light, "الوضع الداكن").performClick();
        tick(); // NajatAppearance.toggle calls recreate(), which Robolectric runs through the controller.
        MainActivity dark = controller.get();
        assertNotSame(light, dark);
        assertTrue(light.isDestroyed());
        assertNotNull(shown(dark, "الوضع الفاتح"));
        assertNull(shown(dark, "الوضع الداكن"));
        // callGetThemeResId gives the theme resource the recreated activity was set up with.
        assertEquals(R.style.NajatDarkTheme, (int) Shadows.shadowOf(dark).callGetThemeResId());
    }

    @Test
    public void theAppsOwnResourcesResolve() {
        // Fails if the app's drawables, fonts or styles are not in the resources Robolectric
        // loads.
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        assertNotNull(resources.getDrawable(R.drawable.ic_caller, null));
        assertNotNull(resources.getFont(R.font.cairo));
        assertEquals("NajatDarkTheme", resources.getResourceEntryName(R.style.NajatDarkTheme));
    }
}
