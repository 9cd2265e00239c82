package com.Branedor.PickinAndGrinninSongbook.data;

/**
 * store the state of the prevent sleep mode, can be
 * Never,
 * SongView -- prevent sleep only in song view
 * Always
 */

public enum PreventSleepState {
    /**
     * Declaration order sets ordinal() and values() order; keep it when adding states.
     */
    Never,
    SongView,
    Always
}
