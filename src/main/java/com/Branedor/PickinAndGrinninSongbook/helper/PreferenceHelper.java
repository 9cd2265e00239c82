/*
 * Reads and writes app settings in the default shared preferences, keyed mostly by string
 * resources. The color scheme, note naming, prevent-sleep state and advanced flag are cached in
 * static fields after their first read. setAdvancedFlag and setPreventSleepSetting update their
 * caches, but setColorScheme and setNoteNaming do not, so getters return the old value until
 * clearCache runs. The class also stores the function keys used by BluetoothKeyhelper, records the
 * last run version name to detect upgrades, and keeps a monospace typeface loaded from assets.
 */
package com.Branedor.PickinAndGrinninSongbook.helper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.Log;

import com.Branedor.PickinAndGrinninSongbook.R;
import com.Branedor.PickinAndGrinninSongbook.chords.NoteNaming;
import com.Branedor.PickinAndGrinninSongbook.data.ColorScheme;
import com.Branedor.PickinAndGrinninSongbook.data.PreventSleepState;

public class PreferenceHelper {
    private static ColorScheme colorScheme;
    private static NoteNaming noteNaming;
    private static String colorSchemeName;
    private static Boolean isAdvanced;
    /**
     * Set by setListFormatChanged and reset only by clearCache; no preference backs it.
     */
    private static Boolean listFormatChanged = false;
    private static PreventSleepState preventSleepSetting;
    private static Typeface specialMonoTypeface = null;

    private static String PREF_HELPER_ID = "Pref Helper:";

    /**
     * Drops the cached values so each getter rereads preferences on its next call; the loaded
     * typeface is kept.
     */
    public static void clearCache(){
        colorScheme = null;
        noteNaming = null;
        preventSleepSetting = null;
        isAdvanced = null;
        listFormatChanged = false;
    }

    public static void setFirstRunPreference(Context context) {
        SharedPreferences mySharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefEditor = mySharedPreferences.edit();
        prefEditor.putBoolean(context.getString(R.string.pref_first_run), false);
        prefEditor.apply();
    }

    public static boolean getFirstRunPreference(Context context) {
        SharedPreferences mySharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        // Defaults to true, so a fresh install counts as the first run until setFirstRunPreference
        // stores false.
        return mySharedPreferences.getBoolean(
                context.getString(R.string.pref_first_run), true);
    }

    public static void setAdvancedFlag(Context context) {
        // Writes only when the cache is not already true, so repeated calls skip the editor.
        if (isAdvanced == null || !isAdvanced) {
            SharedPreferences mySharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(context);
            SharedPreferences.Editor prefEditor = mySharedPreferences.edit();
            prefEditor.putBoolean(context.getString(R.string.pref_is_advanced),
                    true);
            prefEditor.apply();
            isAdvanced = true;
        }
    }

    public static boolean getAdvancedFlag(Context context) {
        if (isAdvanced == null) {
            SharedPreferences mySharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(context);
            isAdvanced = mySharedPreferences.getBoolean(
                    context.getString(R.string.pref_is_advanced), false);
        }
        return isAdvanced;
    }

    /**
     * Returns the platform MONOSPACE face until the Activity overload has loaded the asset font.
     */
    public static Typeface getLollipopMonoTypeFace(){

        return specialMonoTypeface==null?Typeface.MONOSPACE:specialMonoTypeface;
    }

    public static Typeface getLollipopMonoTypeFace(Activity act){

        if (specialMonoTypeface == null){
            specialMonoTypeface = Typeface.createFromAsset(act.getAssets(),"fonts/DroidSansMono.ttf");
        }
        return specialMonoTypeface;
    }

    private static ColorScheme getColorScheme(Context context) {
        if (colorScheme == null) {
            // Light is the result when the stored name matches no entry in color_schemes.
            colorScheme = ColorScheme.Light;

            SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

            colorSchemeName = mySharedPreferences
                    .getString(
                            context.getText(R.string.pref_scheme).toString(),
                            context.getText(R.string.pref_scheme_light)
                                    .toString());

            String[] colorSchemes = context.getResources().getStringArray(
                    R.array.color_schemes);

            int i = 0;

            // The match's position in color_schemes is used as the ColorScheme ordinal, so the
            // array and the enum must list schemes in the same order. For example, a stored name
            // equal to the array's second entry gives ColorScheme.values()[1].
            for (String scheme : colorSchemes) {
                if (scheme.equals(colorSchemeName)) {
                    colorScheme = ColorScheme.values()[i];
                }
                i++;
            }
        }
        return colorScheme;
    }

    public static int getColorSchemeId(Context context) {
        ColorScheme scheme = getColorScheme(context);

        // Light, Dark and LightDAB each map to their own theme; any other scheme falls through to
        // the dark blue theme.
        int theStyleSheet =
                (scheme == ColorScheme.Light ? R.style.MyAppTheme_Light :
                        (scheme == ColorScheme.Dark? R.style.MyAppTheme_Dark :
                                 (scheme == ColorScheme.LightDAB ? R.style.MyAppTheme_Light_Blue:
                                                                    R.style.MyAppTheme_DarkBlue)));
        return theStyleSheet;
    }

    public static String getColorSchemeName(Context context) {
        // Called for its side effect of loading colorSchemeName; the returned scheme is not needed
        // here.
        getColorScheme(context);
        return colorSchemeName;
    }

    public static void setColorScheme(Context context, ColorScheme colorScheme) {
        SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String[] colorSchemes = context.getResources().getStringArray(
                R.array.color_schemes);

        SharedPreferences.Editor prefEditor = mySharedPreferences.edit();
        // Stores the array entry at the scheme's ordinal, the reverse of the lookup in
        // getColorScheme. The cached scheme is not touched, so clearCache is needed before getters
        // see the new value.
        prefEditor.putString(context.getString(R.string.pref_scheme),
                colorSchemes[colorScheme.ordinal()]);
        prefEditor.apply();
    }

    /**
     * Same scheme-to-theme mapping as getColorSchemeId, applied directly through setTheme.
     */
    public static void applyColorScheme(Context context) {
        ColorScheme scheme = getColorScheme(context);

           if (scheme == ColorScheme.Light) {
                context.setTheme(R.style.MyAppTheme_Light);
                return;
            }


       if (scheme == ColorScheme.Dark) {
            context.setTheme(R.style.MyAppTheme_Dark);
            return;
        }

        if (scheme == ColorScheme.LightDAB) {
            context.setTheme(R.style.MyAppTheme_Light_Blue);
            return;
        }

        context.setTheme(R.style.MyAppTheme_DarkBlue);
    }

    public static NoteNaming getNoteNaming(Context context) {
        if (noteNaming == null) {
            SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

            String noteNamingName = mySharedPreferences
                    .getString(
                            context.getString(R.string.pref_note_naming),
                            context.getString(R.string.pref_note_naming_default));
            // valueOf needs the stored text to match a NoteNaming constant name exactly; anything
            // else throws IllegalArgumentException.
            noteNaming = NoteNaming.valueOf(noteNamingName);
        }
        return noteNaming;
    }

    /**
     * Writes only the preference; getNoteNaming keeps returning its cached value until clearCache.
     */
    public static void setNoteNaming(Context context, String noteNamingName) {
        SharedPreferences mySharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefEditor = mySharedPreferences.edit();
        prefEditor.putString(context.getString(R.string.pref_note_naming),
                noteNamingName);
        prefEditor.apply();
    }

    public static void setLastRunVersion(Context context) {
        SharedPreferences mySharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefEditor = mySharedPreferences.edit();
        String vNum;

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            vNum = pInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            // Stores 0.0 when the package info can't be read, the same value getLastRunVersion
            // uses when nothing is stored.
            vNum = "0.0";
        }

        prefEditor.putString(context.getString(R.string.pref_latest_version_run),vNum);
        prefEditor.apply();
    }

    private static float getLastRunVersion(Context context) {
        SharedPreferences mySharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        String vNumStr = mySharedPreferences.getString(context.getString(R.string.pref_latest_version_run), "0.0");

        // The stored version name is parsed as a float for the comparison in isNewerVersion, e.g.
        // "2.4" gives 2.4f.
        return Float.valueOf(vNumStr);
    }

    // parses the version name as a float number
    private static Float thisVersionNumFromVersionName(Context context) {

        float thisVersionId = 0.0f;

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            // For example, a version name of 2.5 gives 2.5f; 0.0 is kept if the package can't be
            // found.
            thisVersionId = Float.valueOf(pInfo.versionName);

        } catch (PackageManager.NameNotFoundException e) {

        }
        return thisVersionId;
    }

    public static boolean isNewerVersion(Context context) {

        Float aThisVersionNum = thisVersionNumFromVersionName(context);

        Float aLastVersionNum = getLastRunVersion(context);

        // True only when the current version is strictly greater, e.g. 2.5 over a stored 2.4;
        // equal versions give false. It stays true on each call until setLastRunVersion stores the
        // current name.
        return aThisVersionNum > aLastVersionNum;
    }

    public static boolean getFullScreenSetting(Context context) {
        SharedPreferences mySharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        // Full screen defaults to on; the file type and large list text settings below default to
        // off.
        return mySharedPreferences.getBoolean(
                context.getString(R.string.pref_full_screen_setting), true);
    }

    public static boolean getShowTypeSetting(Context context) {
        SharedPreferences mySharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        return mySharedPreferences.getBoolean(
                context.getString(R.string.pref_show_file_type_setting), false);
    }

    public static boolean getLargeListTextSetting(Context context) {
        SharedPreferences mySharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        return mySharedPreferences.getBoolean(
                context.getString(R.string.pref_large_list_text_setting), false);
    }

    public static boolean getListFormatChanged() {
        return listFormatChanged;
    }

    public static void setListFormatChanged() {
        listFormatChanged = true;
    }

    public static PreventSleepState getPreventSleepSetting(Context context) {
        if (preventSleepSetting == null) {
            SharedPreferences mySharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(context);
            // The default is the text of pref_prevent_sleep_songview, which valueOf below must
            // find among the PreventSleepState constant names.
            String defaultPreventSleepName = context.getText(
                    R.string.pref_prevent_sleep_songview).toString();

            String PreventSleepName = mySharedPreferences
                    .getString(
                            context.getText(R.string.pref_prevent_sleep_setting)
                                    .toString(), defaultPreventSleepName);

            try {
                preventSleepSetting = PreventSleepState
                        .valueOf(PreventSleepName);
            } catch (Exception ignored) {
                // An unknown stored name logs an error and returns SongView without caching it, so
                // each later call reads the preference again.
                Log.e(PREF_HELPER_ID, String.format(
                        "Invalid PreventSleepName:%s", PreventSleepName));
                return PreventSleepState.SongView;
            }
        }

        return preventSleepSetting;
    }

    public static void setPreventSleepSetting(Context context,
                                              PreventSleepState preventSleepState) {
        // Skips the write when the cache already holds this state. After clearCache the cache is
        // null, so the comparison always differs and the value is written.
        if (preventSleepSetting != preventSleepState) {
            SharedPreferences mySharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(context);
            SharedPreferences.Editor prefEditor = mySharedPreferences.edit();
            prefEditor.putString(
                    context.getString(R.string.pref_prevent_sleep_setting),
                    preventSleepState.toString());
            prefEditor.apply();

            preventSleepSetting = preventSleepState;
        }
    }

    public static void setWorkingFolder (Context c, String wf){

        SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);

        SharedPreferences.Editor prefEditor = mySharedPreferences.edit();
        prefEditor.putString(c.getString(R.string.pref_working_folder), wf);
        prefEditor.apply();

    }

    public static String getWorkingFolder (Context c){

        SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);

        // Returns an empty string when no working folder has been stored.
        return mySharedPreferences.getString(c.getString(R.string.pref_working_folder),"");
    }

    /**
     * functionNamePref is the preference key itself, as held in BT_Func.prefstring, not a resource
     * id.
     */
    public static void setFunctionKey(Context context, String functionNamePref, String keyStr) {

        SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor prefEditor = mySharedPreferences.edit();
        prefEditor.putString(functionNamePref, keyStr);
        prefEditor.apply();
    }

    public static String getFunctionKey(Context context, String functionNamePref) {

        String result;

        // A missing preference yields the never-set text, which BluetoothKeyhelper checks to
        // decide whether to seed a default.
        String noKeyStr = context.getResources().getString(R.string.pref_BT_key_never_set);
        SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        result = mySharedPreferences.getString(functionNamePref, noKeyStr);

        return result;
    }
}
