package com.altefen.translator;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's language pair and the settings it keeps in its SharedPreferences. Mode 0 translates
 * the first language to the second, mode 1 the second to the first.
 */
public class AppPrefs {
    /**
     * The pair is fixed in code; mode 0 takes firstLangCode as input, mode 1 secondLangCode.
     */
    public static final String firstLangCode = "en";
    public static final String secondLangCode = "es";
    public static final String firstLangName = "English";
    public static final String secondLangName = "Spanish";

    /**
     * Every setting lives in this one private file; the tests read and reset these keys through
     * the same methods.
     */
    private static final String PREFS_NAME = "translator";
    private static final String LANG_MODE = "lang_mode";
    private static final String RATE_DONE = "rate_done";
    private static final String NEXT_RATE_TIME = "next_rate_time";
    private static final String ADS_OFFER_DONE = "ads_offer_done";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static int getLangMode(Context context) {
        return prefs(context).getInt(LANG_MODE, 0);
    }

    /**
     * apply() updates the in-memory values at once and writes to disk later, so a getLangMode()
     * right after already sees the new mode.
     */
    public static void switchLangMode(Context context) {
        prefs(context).edit().putInt(LANG_MODE, getOppositeMode(getLangMode(context))).apply();
    }

    /**
     * Any value other than 0 maps to 0, so a stored value outside 0..1 becomes 0 on the next
     * switch.
     */
    public static int getOppositeMode(int mode) {
        return mode == 0 ? 1 : 0;
    }

    // The language typed in for the given mode.
    private static String getInputLangCode(int mode) {
        return mode == 0 ? firstLangCode : secondLangCode;
    }

    // Speech is fetched from the translation service, which speaks both languages of the pair.
    public static boolean isSpeechAvailable(int mode) {
        String code = getInputLangCode(mode);
        // This compares against literal codes, so it stays true only while the pair is "en" and
        // "es".
        return code.equals("en") || code.equals("es");
    }

    public static String getRecognizerLang(int mode) {
        // Any input code other than "en" gives "es-ES".
        return getInputLangCode(mode).equals("en") ? "en-US" : "es-ES";
    }

    public static boolean isRateDone(Context context) {
        return prefs(context).getBoolean(RATE_DONE, false);
    }

    public static void setRateDone(Context context, boolean done) {
        prefs(context).edit().putBoolean(RATE_DONE, done).apply();
    }

    // Seconds since the epoch; 0 until set, so the prompt is due at once.
    public static long getNextRateTime(Context context) {
        return prefs(context).getLong(NEXT_RATE_TIME, 0);
    }

    public static void setNextRateTime(Context context, long time) {
        prefs(context).edit().putLong(NEXT_RATE_TIME, time).apply();
    }

    public static boolean isAdsOfferDone(Context context) {
        return prefs(context).getBoolean(ADS_OFFER_DONE, false);
    }

    public static void setAdsOfferDone(Context context, boolean done) {
        prefs(context).edit().putBoolean(ADS_OFFER_DONE, done).apply();
    }
}
