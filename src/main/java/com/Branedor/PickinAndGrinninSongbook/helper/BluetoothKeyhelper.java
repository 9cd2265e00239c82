/*
 * Maps hardware key presses to scrolling and paging functions. A single instance, built from the
 * application context, registers five functions and seeds the preference of any function never
 * set, with either its default key's name or the not-assigned text. checkBluetoothKeyFunction
 * turns a key code into its name and looks it up in a static map from key name to function id,
 * which is built lazily from the stored preferences. After a key preference changes,
 * clearKeyFunctionList must run so the next lookup rebuilds the map.
 */
package com.Branedor.PickinAndGrinninSongbook.helper;

import android.content.Context;
import android.view.KeyEvent;

import com.Branedor.PickinAndGrinninSongbook.R;

import java.util.ArrayList;
import java.util.HashMap;

// implements the constraint of one static instance

public class BluetoothKeyhelper {


    /**
     * Function ids stored as the map's values; KEY_FUNCTION_NA (0) is what a lookup returns for a
     * key with no function.
     */
    public static final int KEY_FUNCTION_NA = 0;
    public static final int KEY_FUNCTION_SCROLL_SLOWER = 1;
    public static final int KEY_FUNCTION_SCROLL_FASTER = 2;
    public static final int KEY_FUNCTION_NEXT_PAGE = 3;
    public static final int KEY_FUNCTION_PREV_PAGE = 4;
    public static final int KEY_FUNCTION_AUTOSCROLL_SPR = 5;

    private static BluetoothKeyhelper sInstance = null;

    public ArrayList<BT_Func> btFunctions;

    private BluetoothKeyhelper(Context context) {
        btFunctions = new ArrayList<BT_Func>();
        // set defaults (or "not assigned") for any keys that were never set
        btFunctions.add(new BT_Func(context, KEY_FUNCTION_SCROLL_SLOWER, R.string.pref_key_AS_speed_dn));
        btFunctions.add(new BT_Func(context, KEY_FUNCTION_SCROLL_FASTER, R.string.pref_key_AS_speed_up, KeyEvent.KEYCODE_ENTER));
        btFunctions.add(new BT_Func(context, KEY_FUNCTION_NEXT_PAGE, R.string.pref_key_next_page, KeyEvent.KEYCODE_DPAD_DOWN));
        btFunctions.add(new BT_Func(context, KEY_FUNCTION_PREV_PAGE, R.string.pref_key_prev_page, KeyEvent.KEYCODE_DPAD_UP));
        btFunctions.add(new BT_Func(context, KEY_FUNCTION_AUTOSCROLL_SPR, R.string.pref_key_spr_autoscroll, KeyEvent.KEYCODE_VOLUME_UP));

        // Writes only preferences that still hold the never-set marker, so a key the user already
        // chose is kept. For example, next page with nothing stored gets the name of
        // KEYCODE_DPAD_DOWN, while scroll slower, which has no default, gets the not-assigned
        // text.
        for (BT_Func func : btFunctions) {

            String keyStr = PreferenceHelper.getFunctionKey(context, func.prefstring);

            if (keyStr.equals(context.getString(R.string.pref_BT_key_never_set))) {

                if (func.hasDefault) {

                    String defKeyStr = KeyEvent.keyCodeToString(func.defaultKey);
                    PreferenceHelper.setFunctionKey(context, func.prefstring, defKeyStr);

                } else {

                    String notSetStr = context.getResources().getString(R.string.pref_BT_key_not_assigned);
                    PreferenceHelper.setFunctionKey(context, func.prefstring, notSetStr);
                }
            }
        }
    }

    public static BluetoothKeyhelper getInstance(Context putContextHere) {
        if (null == sInstance) {
            // The application context is kept rather than the caller's, so the singleton holds no
            // reference to an activity.
            sInstance = new BluetoothKeyhelper(putContextHere.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Shared by every caller; null means the next lookup rebuilds it from preferences.
     */
    private static HashMap<String, Integer> keyFunctionMap = null;

    private static HashMap<String, Integer> getKeyFunctionList(Context context, ArrayList<BT_Func> functions) {

        if (keyFunctionMap == null) {

            keyFunctionMap = new HashMap<String, Integer>();

            String notSetStr = context.getResources().getString(R.string.pref_BT_key_not_assigned);

            for (BT_Func func : functions) {

                String keyStr = PreferenceHelper.getFunctionKey(context, func.prefstring);

                // Functions left not assigned are skipped, so that text never becomes a key. If
                // two functions store the same key name, put overwrites and the later one in
                // btFunctions wins.
                if (keyStr != null && !keyStr.equals(notSetStr)) {
                    keyFunctionMap.put(keyStr, func.id);
                }
            }
        }
        return keyFunctionMap;
    }

    /**
     * Call after changing a function key preference; otherwise lookups keep using the map built
     * from the old values.
     */
    public void clearKeyFunctionList() {
        keyFunctionMap = null;
    }

    public int checkBluetoothKeyFunction(Context context, int keyEventKeyCode) {

        HashMap<String, Integer> thisKeyFunctionMap = getKeyFunctionList(context, btFunctions);

        Integer keyFunctionInt = null;

        int ret_id = KEY_FUNCTION_NA;

        // Keys are matched by name, e.g. KEYCODE_ENTER, which is the same form the constructor
        // stores as a default.
        String keyStr = KeyEvent.keyCodeToString(keyEventKeyCode);

        if (null != keyStr) {

            if (thisKeyFunctionMap.containsKey(keyStr)) {
                keyFunctionInt = thisKeyFunctionMap.get(keyStr);

                if (null != keyFunctionInt) {
                    ret_id = keyFunctionInt;
                }
            }
        }
        return ret_id;
    }

    /**
     * Returns the function's preference key text, not a key code, or an empty string for an
     * unknown id.
     */
    public String getKeyForFunctionId(int theFunction) {
        for (BT_Func func : btFunctions) {
            if (func.getFunctionId() == theFunction) {
                return func.getPrefString();
            }
        }
        return "";
    }
}
