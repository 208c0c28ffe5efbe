/*
 * Keeps two flags in one private preferences file: whether the template archive has been
 * extracted, and whether the editor tutorial shows, which defaults to true. The static calls read
 * a field that only the constructor sets, so an instance must be built before any of them.
 */
package dk.telvivo.pipcollagemaker.extra;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's shared preferences. The constructor opens them for the static calls.
 */
public class AppPrefs {

    private static SharedPreferences preferences;

    public AppPrefs(Context context) {
        preferences = context.getSharedPreferences("pip_collage_prefs", Context.MODE_PRIVATE);
    }

    public static boolean isAssetsExtracted() {
        return preferences.getBoolean("assets_extracted", false);
    }

    public static void markAssetsExtracted() {
        preferences.edit().putBoolean("assets_extracted", true).apply();
    }

    public static boolean isDisplayTutorial() {
        return preferences.getBoolean("display_tutorial", true);
    }

    public static void setDisplayTutorial(boolean display) {
        preferences.edit().putBoolean("display_tutorial", display).apply();
    }
}
