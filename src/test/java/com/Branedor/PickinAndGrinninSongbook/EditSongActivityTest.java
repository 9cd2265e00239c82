/*
 * Checks how seedFilenameFromEditText turns song text into a proposed filename: leading blank
 * lines are skipped, only the first line counts, and title directives gain the ChordPro extension.
 */
package com.Branedor.PickinAndGrinninSongbook;

import org.junit.Assert;
import org.junit.Test;

public class EditSongActivityTest {

    @Test
    public void seedFilenameFromEditText() throws Exception {

        Assert.assertEquals("Test", EditSongActivity.seedFilenameFromEditText("test"));
        Assert.assertEquals("Test", EditSongActivity.seedFilenameFromEditText(" \r\ntest"));
        Assert.assertEquals("Test", EditSongActivity.seedFilenameFromEditText("test \n this"));
        // Without a colon the directive is not matched, so the line is handled as plain text:
        // lowercased and capitalised, with the brace kept.
        Assert.assertEquals("{title Bad Title}",EditSongActivity.seedFilenameFromEditText("{title bad title}"));
        Assert.assertEquals(EditSongActivity.seedFilenameFromEditText("{title: good title}"), "Good Title.chordpro");
        Assert.assertEquals(EditSongActivity.seedFilenameFromEditText("{title:good title}"), "Good Title.chordpro");
        Assert.assertEquals(EditSongActivity.seedFilenameFromEditText("{t:good title}"), "Good Title.chordpro");
        Assert.assertEquals(EditSongActivity.seedFilenameFromEditText("{t:GOOD TITLE}"), "Good Title.chordpro");
        Assert.assertEquals("Test", EditSongActivity.seedFilenameFromEditText("test"));
        // Empty text falls back to the default song name, which is expected here to be
        // unknown.txt.
        Assert.assertEquals(EditSongActivity.seedFilenameFromEditText(""), "unknown.txt");

    }

}
