/*
 * The README's start command: launches the manifest's launcher intent in Robolectric, as a user
 * does from the home screen, with the account server stand-in running on this machine (account
 * 1001, password "secret"), and prints what the screen shows.
 */
package tech.ixleren.voip;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void start() throws Exception {
        // Port 0 lets the server take a free port; its origin is then passed through system
        // properties to the account and release requests.
        accountserver.AccountServer server = new accountserver.AccountServer(0);
        server.addAccount("1001", "secret", "Najat");
        System.setProperty("najat.account.origin", server.origin());
        System.setProperty("najat.release.origin", server.origin());
        // Installed before the activity is built, so a keystore is in place when the screen
        // starts.
        keystore.AndroidKeyStoreStandIn.install();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("tech.ixleren.voip");
        MainActivity activity = (MainActivity) Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Runs queued main-thread work so the printout shows the settled screen.
        ShadowLooper.idleMainLooper();
        System.out.println("== " + launcher.getComponent().getShortClassName());
        print(activity.getWindow().getDecorView());
        server.stop();
    }

    /**
     * Prints depth-first each visible view's text, or its hint when the text is empty, or else its
     * content description in parentheses. A view that is not visible is skipped together with all
     * its children.
     */
    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        CharSequence shown = view instanceof TextView ? ((TextView) view).length() > 0 ? ((TextView) view).getText()
                : ((TextView) view).getHint() : null;
        if (shown != null && shown.length() > 0) System.out.println("  " + shown);
        else if (view.getContentDescription() != null) System.out.println("  (" + view.getContentDescription() + ")");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
