/*
 * Names chord web pages by enum constant; one constant is declared.
 */
package com.Branedor.PickinAndGrinninSongbook;

public enum ChordWebpage {
    Chordie,
}
