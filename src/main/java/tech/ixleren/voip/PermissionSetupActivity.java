/*
 * Shows a scrolling right-to-left setup screen with three steps: microphone, notifications and
 * full-screen calls on the lock screen. Each step's button either asks for the runtime permission
 * or opens the matching system settings page. The buttons sit in a fixed array indexed 0–2, and
 * refresh re-reads the real state on every resume and after each permission result, so the status
 * updates when the user comes back from settings. A private preferences file records which
 * permissions were already requested and whether the screen was ever left, and completed reports
 * the latter.
 */
package tech.ixleren.voip;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class PermissionSetupActivity extends Activity {
    /**
     * Preferences file shared by completed, requestOrSettings and finish; it holds the "seen" flag
     * plus one boolean per requested permission name.
     */
    private static final String PREFS = "call_permissions";
    private static final int TEAL = 0xFF116951;
    /**
     * Filled by addStep during onCreate, which always runs before the first onResume, so refresh
     * and mark never see an empty slot.
     */
    private final Button[] buttons = new Button[3];
    private Button continueButton;
    private boolean dark;

    /**
     * True once finish has run, whether or not any permission was granted; leaving through the
     * "later" label counts the same.
     */
    static boolean completed(Context context) {
        return context.getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean("seen", false);
    }

    @Override
    protected void onCreate(Bundle saved) {
        // The returned dark flag picks light or dark colors for every view built below and in
        // text.
        dark = NajatAppearance.apply(this);
        super.onCreate(saved);
        int surface = dark ? 0xFF101B19 : 0xFFEFF6F1;
        NajatAppearance.systemBars(this, surface, surface, !dark, !dark);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(surface);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Forced right-to-left so the layout matches its text whatever the device locale is.
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setPadding(dp(24), dp(24), dp(24), dp(24));
        scroll.addView(root);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.mipmap.ic_najat_voip);
        logo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        root.addView(logo, new LinearLayout.LayoutParams(dp(56), dp(56)));
        TextView title = text("تهيئة المكالمات", 26);
        title.setTypeface(title.getTypeface(), android.graphics.Typeface.BOLD);
        root.addView(title);
        root.addView(text("فعّل كل صلاحية من صفحتها. رح تتحدّث الحالة تلقائيًا لما ترجع للتطبيق.", 16));
        // Once the system stops showing the dialog, the microphone step falls back to the app
        // details page, where the permission can be toggled.
        addStep(root, 0, "الميكروفون", "ليسمعك الطرف الثاني أثناء المكالمة.", () ->
                requestOrSettings(Manifest.permission.RECORD_AUDIO, 10, appSettings()));
        addStep(root, 1, "الإشعارات", "لتنبيهك بالمكالمات الواردة وتحديثات التطبيق.", this::enableNotifications);
        addStep(root, 2, "المكالمات على شاشة القفل", "لعرض شاشة الرد عندما يكون الهاتف مقفلاً.", () ->
                openSettings(new Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", packageUri())));
        // Its label is set only in refresh, so it is blank until the first onResume.
        continueButton = new Button(this);
        continueButton.setAllCaps(false);
        continueButton.setTextColor(dark ? 0xFF9EE8CB : TEAL);
        // finish is overridden to store the seen flag, so both labels end the setup the same way.
        continueButton.setOnClickListener(v -> finish());
        root.addView(continueButton, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        setContentView(scroll);
    }

    /**
     * Index must be 0–2 and match the index refresh passes to mark for the same step.
     */
    private void addStep(LinearLayout root, int index, String title, String body, Runnable action) {
        TextView heading = text(title, 18);
        heading.setTypeface(heading.getTypeface(), android.graphics.Typeface.BOLD);
        heading.setPadding(0, dp(16), 0, 0);
        root.addView(heading);
        root.addView(text(body, 14));
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setContentDescription("تفعيل " + title);
        button.setTag(button.getContentDescription());
        button.setOnClickListener(v -> action.run());
        root.addView(button, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        buttons[index] = button;
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] names, int[] results) {
        // The result arrays are ignored: refresh queries the real state, so grants, denials and
        // cancelled dialogs all take one path.
        super.onRequestPermissionsResult(code, names, results);
        refresh();
    }

    /**
     * Notifications count as enabled only when app notifications are on and the incoming-call
     * channel is missing or at least HIGH importance. A channel the user lowered to DEFAULT shows
     * as not enabled. Full-screen is treated as granted below API 34, where canUseFullScreenIntent
     * does not exist.
     */
    private void refresh() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        NotificationChannel channel = manager.getNotificationChannel(SipBackgroundService.INCOMING);
        boolean notifications = manager.areNotificationsEnabled()
                && (channel == null || channel.getImportance() >= NotificationManager.IMPORTANCE_HIGH);
        boolean microphone = checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
        boolean fullScreen = Build.VERSION.SDK_INT < 34 || manager.canUseFullScreenIntent();
        mark(0, microphone);
        mark(1, notifications);
        mark(2, fullScreen);
        continueButton.setText(microphone && notifications && fullScreen ? "متابعة" : "متابعة لاحقًا");
    }

    /**
     * A finished step is disabled so it can't be triggered again; if the state later reverts, the
     * button is re-enabled with the "activate" label.
     */
    private void mark(int index, boolean done) {
        buttons[index].setText(done ? "مفعّلة ✓" : "تفعيل");
        buttons[index].setEnabled(!done);
        buttons[index].setContentDescription(done ? "مفعّلة" : (CharSequence) buttons[index].getTag());
    }

    /**
     * If notifications are off for the app or the channel does not exist yet, this goes to the
     * app-level page, or first to the runtime dialog on API 33+ when POST_NOTIFICATIONS is not
     * granted. Otherwise it opens the channel's own page, where its importance can be raised.
     */
    private void enableNotifications() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (!manager.areNotificationsEnabled()
                || manager.getNotificationChannel(SipBackgroundService.INCOMING) == null) {
            Intent appNotifications = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            if (Build.VERSION.SDK_INT >= 33
                    && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                requestOrSettings(Manifest.permission.POST_NOTIFICATIONS, 11, appNotifications);
            } else openSettings(appNotifications);
            return;
        }
        openSettings(new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
                .putExtra(Settings.EXTRA_CHANNEL_ID, SipBackgroundService.INCOMING));
    }

    /**
     * The first call for a permission shows the system dialog. Later calls go to settings only
     * when the system would no longer explain the request. For example, after one denial the
     * rationale is true and the dialog appears again. After a lasting denial it is false, and
     * since the flag is already set, the fallback page opens instead.
     */
    private void requestOrSettings(String permission, int request, Intent fallback) {
        SharedPreferences preferences = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (preferences.getBoolean(permission, false)
                && !shouldShowRequestPermissionRationale(permission)) {
            openSettings(fallback);
        } else {
            // The flag is written before the request, so even a dismissed dialog counts as having
            // asked.
            preferences.edit().putBoolean(permission, true).apply();
            requestPermissions(new String[]{permission}, request);
        }
    }

    private Intent appSettings() {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri());
    }

    private Uri packageUri() {
        return Uri.parse("package:" + getPackageName());
    }

    /**
     * When no activity handles the given intent, the app details page is used instead.
     */
    private void openSettings(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            startActivity(appSettings());
        }
    }

    @Override
    public void finish() {
        // Runs on every finish, not only from the continue button.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean("seen", true).apply();
        super.finish();
    }

    /**
     * Gravity START follows the right-to-left direction set on root; size is in sp and color
     * follows the theme.
     */
    private TextView text(String value, int sizeSp) {
        TextView view = new TextView(this);
        view.setGravity(Gravity.START);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(dark ? 0xFFE2F3EC : 0xFF102723);
        return view;
    }

    /**
     * Converts dp to pixels, for example 24 dp at density 2.75 gives 66 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
