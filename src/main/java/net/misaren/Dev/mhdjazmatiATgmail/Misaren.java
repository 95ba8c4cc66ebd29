package net.misaren.Dev.mhdjazmatiATgmail;

import android.app.Application;
import android.content.SharedPreferences;

import java.util.regex.Pattern;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * The application: holds the preferences every screen caches its web results in, the chosen
 * language and the email pattern, and sets the default font.
 */
public class Misaren extends Application {

    /**
     * The "HNT" preferences file: cached lists (PrefJson*), the stored user ("UserObj") and the
     * language flag ("isAR").
     */
    public static SharedPreferences GlobalPrefs;
    /**
     * True when the app runs in Arabic. Fonts, voice search and every languageCode parameter
     * read it.
     */
    public static boolean isAR;
    public static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile(
            "[a-zA-Z0-9+._%\\-]{1,256}" +
                    "@" +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
                    "(" +
                    "\\." +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
                    ")+"
    );

    @Override
    public void onCreate() {
        super.onCreate();
        GlobalPrefs = getSharedPreferences("HNT", MODE_MULTI_PROCESS);
        isAR = GlobalPrefs.getBoolean("isAR", false);
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/raleway_regular.ttf")
                .setFontAttrId(uk.co.chrisjenx.calligraphy.R.attr.fontPath)
                .build());
    }
}
