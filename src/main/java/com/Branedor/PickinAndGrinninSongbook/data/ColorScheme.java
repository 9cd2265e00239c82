/*
 * Four fixed color scheme constants, selectable by name.
 */
package com.Branedor.PickinAndGrinninSongbook.data;

public enum ColorScheme {
    Dark,
    Light,
    DarkBlue,
    LightDAB
}
