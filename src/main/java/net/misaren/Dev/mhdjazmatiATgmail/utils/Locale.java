package net.misaren.Dev.mhdjazmatiATgmail.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import net.misaren.Dev.mhdjazmatiATgmail.activity.FullscreenActivity;

/**
 * Applies the app's language ("ar" or "en") to its resources.
 */
public class Locale {

    /**
     * Called once the choice is stored in isAR. Every open screen and every cached list is in the
     * old language, so the app starts again at FullscreenActivity in a cleared task, which
     * applies the language and fetches the lists with the new languageCode.
     */
    public static void setLocale(String lang, Activity activity) {
        updateConfiguration(lang, activity);
        Intent intent = new Intent(activity, FullscreenActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    /**
     * Sets the language, and its layout direction, on the given screen and on the application.
     */
    public static void updateConfiguration(String lang, Context context) {
        java.util.Locale locale = new java.util.Locale(lang);
        java.util.Locale.setDefault(locale);
        for (Resources resources : new Resources[]{context.getResources(), context.getApplicationContext().getResources()}) {
            Configuration config = new Configuration(resources.getConfiguration());
            config.locale = locale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                config.setLayoutDirection(locale);
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
    }
}
