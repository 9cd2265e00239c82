package com.Branedor.PickinAndGrinninSongbook.chords;

/**
 * Twelve roots a semitone apart, rising from A, with accidentals spelled only as flats.
 */
public enum ChordRoot {
    //이는 화음(chord)의 근본음(root note)을 나타냅니다.
    //이 열거형(enum) 타입은 위와 같이 미리 정의된 음계(note) 이름을 가지고 있습니다.
    A, Bb, B, C, Db, D, Eb, E, F, Gb, G, Ab
}
