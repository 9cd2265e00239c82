package com.Branedor.PickinAndGrinninSongbook.data;

/**
 * Keys for the Bluetooth controller
 */

public class BluetoothKeys {
    /**
     * Action codes are consecutive, 222 to 226; BT_ACTION_LAST (227) sits one above the final
     * action.
     */
    public static final int BT_ACTION_START_PAUSE_RESUME = 222;

    public static final int BT_ACTION_PAGE_FORWARD = 223;
    public static final int BT_ACTION_PAGE_BACK = 224;

    // Scrolling Actions
    public static final int BT_ACTION_SCROLL_FASTER = 225;
    public static final int BT_ACTION_SCROLL_SLOWER = 226;

    // Constant for determining the last entry
    public static final int BT_ACTION_LAST = 227;

}
