/*
 * Persists a dark-mode flag in private preferences, applies the matching theme to an activity, and
 * sets system bar colours and icon tone.
 */
package tech.ixleren.voip;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.Window;

final class NajatAppearance {
	private static SharedPreferences settings(Context context) {
		return context.getSharedPreferences("appearance", Context.MODE_PRIVATE);
	}

	static boolean apply(Activity activity) {
		// Defaults to light; setTheme only affects views inflated afterwards.
		boolean dark = settings(activity).getBoolean("dark", false);
		activity.setTheme(dark ? R.style.NajatDarkTheme : R.style.NajatTheme);
		return dark;
	}

	static void toggle(Activity activity, boolean dark) {
		// Stores the opposite of the passed state, then recreates so apply reads it.
		settings(activity).edit().putBoolean("dark", !dark).apply();
		activity.recreate();
	}

	static void systemBars(Activity activity, int status, int navigation, boolean darkIcons, boolean darkNavigation) {
		Window window = activity.getWindow();
		window.setStatusBarColor(status);
		window.setNavigationBarColor(navigation);
		View decor = window.getDecorView();
		// Replaces every visibility flag; the LIGHT flags give dark icons.
		decor.setSystemUiVisibility((darkIcons ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : 0) |
				(darkNavigation ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0));
	}
}
