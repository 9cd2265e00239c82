/*
 * Checks file helpers under Robolectric against a JUnit temporary folder: SaveFileHelper reads and
 * writes song text, FileUtil checks names and extensions and renames, and SmarterListSort orders
 * song names.
 */
package com.Branedor.PickinAndGrinninSongbook.util;

import com.Branedor.PickinAndGrinninSongbook.helper.SaveFileHelper;
import com.Branedor.PickinAndGrinninSongbook.globals.operationResultString;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileRulesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readingAMissingFileGivesTheNotFoundText() {
        operationResultString result = SaveFileHelper.readFile(new File(folder.getRoot(), "a.txt").getPath());
        Assert.assertFalse(result.isWasSuccessful());
        Assert.assertEquals("Tab file a.txt not found.", result.getResultString());
    }

    @Test
    public void savedTextReadsBack() {
        String path = folder.getRoot().getPath() + "/b.txt";
        // Non-ASCII letters and a CRLF line ending come back unchanged.
        Assert.assertTrue(SaveFileHelper.saveFile("Ünïcode\r\nG C", path));
        Assert.assertEquals("Ünïcode\r\nG C", SaveFileHelper.readFile(path).getResultString());
        // Saving into a folder that does not exist gives false rather than an exception.
        Assert.assertFalse(SaveFileHelper.saveFile("x", folder.getRoot().getPath() + "/no/such/dir.txt"));
    }

    @Test
    public void filenameRules() {
        Assert.assertTrue(FileUtil.isValidFilename("My Song.txt"));
        Assert.assertFalse(FileUtil.isValidFilename("   "));
        Assert.assertFalse(FileUtil.isValidFilename("a/b.txt"));
        // The 129 NUL characters become 129 letters 'a', a name too long to be accepted.
        Assert.assertFalse(FileUtil.isValidFilename(new String(new char[129]).replace('\0', 'a')));
        Assert.assertTrue(FileUtil.hasValidFileType("Song.ChordPro"));
        Assert.assertFalse(FileUtil.hasValidFileType("Song.pdf"));
        Assert.assertFalse(FileUtil.hasValidFileType(".txt"));
        // A separator is put between "/a" and the folder, and the trailing one of "Trash/" is
        // kept, not doubled.
        Assert.assertEquals("/a/Trash/", FileUtil.safeAppendFolderToPath("/a", "Trash/"));
    }

    @Test
    public void caseOnlyRenameTakesTheNewSpelling() throws Exception {
        folder.newFile("song.txt");
        // The names differ only in case; afterwards the folder lists just the new spelling.
        Assert.assertTrue(FileUtil.RenameAccomodatingCaseChange(folder.getRoot().getPath(), "song.txt", "Song.txt"));
        Assert.assertEquals(Collections.singletonList("Song.txt"), Arrays.asList(folder.getRoot().list()));
    }

    @Test
    public void songsSortIgnoringCaseWithNumbersByValue() {
        List<String> names = new ArrayList<>(Arrays.asList("song 10.txt", "Song 2.txt", "apple.txt", "Banana.txt"));
        Collections.sort(names, new SmarterListSort());
        // Case is ignored, so apple precedes Banana, and numbers compare by value, so 2 precedes
        // 10.
        Assert.assertEquals(Arrays.asList("apple.txt", "Banana.txt", "Song 2.txt", "song 10.txt"), names);
    }
}
