/*
 * One Robolectric test walks the permission setup screen: asking for the microphone and feeding
 * the grant back, opening the lock-screen call setting, and leaving with the later button, which
 * marks the setup as done.
 */
package tech.ixleren.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tech.ixleren.voip.MainActivityTest.shown;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PermissionSetupTest {
    @Test
    public void theStepsAskGrantOpenSettingsAndLeavingCompletesTheSetup() {
        ActivityController<PermissionSetupActivity> controller = Robolectric.buildActivity(PermissionSetupActivity.class).setup();
        PermissionSetupActivity setup = controller.get();
        Button microphone = (Button) shown(setup, "تفعيل الميكروفون");
        microphone.performClick();
        assertEquals(Manifest.permission.RECORD_AUDIO, Shadows.shadowOf(setup).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric records the request without answering it, so the test grants the permission
        // in the shadow and delivers the result itself; the button then shows its granted label
        // and is disabled.
        Shadows.shadowOf(setup).grantPermissions(Manifest.permission.RECORD_AUDIO);
        setup.onRequestPermissionsResult(10, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("مفعّلة ✓", microphone.getText().toString());
        assertFalse(microphone.isEnabled());

        shown(setup, "تفعيل المكالمات على شاشة القفل").performClick();
        assertEquals("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", Shadows.shadowOf(setup).getNextStartedActivity().getAction());

        // completed stays false until the user leaves the screen, and leaving also finishes the
        // activity.
        assertFalse(PermissionSetupActivity.completed(setup));
        shown(setup, "متابعة لاحقًا").performClick();
        assertTrue(setup.isFinishing());
        assertTrue(PermissionSetupActivity.completed(setup));
    }
}
