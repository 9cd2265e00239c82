package com.Branedor.PickinAndGrinninSongbook.songobjects;

import org.junit.Test;

public class SongObjectTest
{
   @Test
   public void processSongText()
   {
   }
}
