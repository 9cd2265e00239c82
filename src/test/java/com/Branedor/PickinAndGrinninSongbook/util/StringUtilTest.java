/*
 * JUnit tests that pin down how StringUtil.CleanText cleans a single line and how CleanSongText
 * cleans multi-line song text. Each test builds a dirty string, runs it through one method and
 * compares the result with the exact expected output, so any change to the cleaning rules shows up
 * here.
 */
package com.Branedor.PickinAndGrinninSongbook.util;

import org.junit.Assert;
import org.junit.Test;

public class StringUtilTest {


  @Test
  public void testCleanText_ends_with_spaces() {

  String dirtyString = "Line with no end spaces.   ";
  String cleanString = StringUtil.CleanText(dirtyString);

  Assert.assertEquals(cleanString, "Line with no end spaces.");

  }

  @Test
  public void testCleanText_ends_with_tabs() {

    String dirtyString = "Line with no end spaces.      ";
    String cleanString = StringUtil.CleanText(dirtyString);

    Assert.assertEquals(cleanString, "Line with no end spaces.");

  }

  @Test
  public void testCleanText_multipleEndings() {

    String dirtyString = "Line with no end spaces.          "+"\u00A0"+"   "+"\u00A0";
    String cleanString = StringUtil.CleanText(dirtyString);

    Assert.assertEquals(cleanString, "Line with no end spaces.");

  }

  @Test
  public void testCleanText_containsZeroWidthSpace() {

    // Zero-width spaces are removed wherever they appear, including mid-line, not only trimmed
    // from the ends.
    String dirtyString = "\u200B"+"Line with no end "+"\u200B"+"spaces.   ";
    String cleanString = StringUtil.CleanText(dirtyString);

    Assert.assertEquals(cleanString, "Line with no end spaces.");

  }

  @Test
  public void testCleanText_containsFunkySingleQuotes() {

    String dirtyString = "\uFFFD"+"Line with no funky quotes"+"\uFFFD";
    String cleanString = StringUtil.CleanText(dirtyString);

    Assert.assertEquals(cleanString, "'Line with no funky quotes'");

  }

  @Test
  public void testCleanText_containsNullCharsAtEnd() {

    // A trailing null character counts as junk to strip.
    String dirtyString = "Line with no null ending"+"\0";
    String cleanString = StringUtil.CleanText(dirtyString);

    Assert.assertEquals(cleanString, "Line with no null ending");

  }



  @Test
  public void testCleanSongText_cleanTestSong1() {

    String dirtySongString = "This is a dirty stinking           \r\n" +
        " song that has a bunch of         \r\n" +
        " spaces and junk in"+"\u200B"+" it that \r\n" +
        " would normally cause big problems     "+"\u00A0\u200B" + "\r\n";
    // Trailing whitespace, no-break and zero-width characters are stripped per line, while the
    // CRLF endings and each line's leading space are kept.
    String cleanSongString = StringUtil.CleanSongText(dirtySongString);

    Assert.assertEquals(cleanSongString,"This is a dirty stinking\r\n" +
            " song that has a bunch of\r\n" +
        " spaces and junk in it that\r\n" +
        " would normally cause big problems\r\n");

  }

  @Test
  public void testCleanSongText_doesntClearDoubleSpaces() {
    // Empty CRLF lines must survive, so cleaning may not collapse consecutive line breaks.
    String dirtySongString = "This is a dirty stinking           \r\n" +
        " song that has a bunch of         \r\n" +
        "\r\n"+
        " spaces and junk in"+"\u200B"+" it that \r\n" +
        "\r\n"+
        " would normally cause big problems     "+"\u00A0\u200B" + "\r\n";
    String cleanSongString = StringUtil.CleanSongText(dirtySongString);

    Assert.assertEquals(cleanSongString,"This is a dirty stinking\r\n" +
        " song that has a bunch of\r\n" +
        "\r\n"+
        " spaces and junk in it that\r\n" +
        "\r\n"+
        " would normally cause big problems\r\n");

  }

}
