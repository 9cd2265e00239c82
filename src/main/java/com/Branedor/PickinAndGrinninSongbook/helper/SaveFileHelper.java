/*
 * Wraps java.io for song files: reading and writing a whole file as UTF-8, renaming within a
 * folder, and getting or setting the modified time. readFile and saveFile catch IOException and
 * log it. They then report failure through the result or the returned flag.
 */
package com.Branedor.PickinAndGrinninSongbook.helper;

import com.Branedor.PickinAndGrinninSongbook.globals.globaldefines;
import com.Branedor.PickinAndGrinninSongbook.globals.operationResultString;
import com.Branedor.PickinAndGrinninSongbook.util.FileUtil;
import com.Branedor.PickinAndGrinninSongbook.util.UtilLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes song files as UTF-8 text.
 */
public class SaveFileHelper {

    private static UtilLogger log = new UtilLogger(SaveFileHelper.class);

    /**
     * Gives the file's text, or a failure whose text is "Tab file <name> not found.".
     */
    public static operationResultString readFile(String path) {
        File file = new File(path);
        try (InputStream in = new FileInputStream(file)) {
            // The buffer is sized from the length on disk. The loop stops when the buffer is full
            // or read reports end of stream. Only the bytes actually read are decoded, so a file
            // that shrank meanwhile gives its shorter text.
            byte[] data = new byte[(int) file.length()];
            int total = 0;
            int read;
            while (total < data.length && (read = in.read(data, total, data.length - total)) > 0) {
                total += read;
            }
            return new operationResultString(true, new String(data, 0, total, StandardCharsets.UTF_8));
        } catch (IOException e) {
            log.e(e, "Reading %s", path);
            // Any IOException gives this same not-found text, even one raised while reading a file
            // that exists. The text uses only the bare file name.
            return new operationResultString(false, globaldefines.NOT_FOUND_PREFIX + file.getName() + globaldefines.NOT_FOUND_SUFFIX);
        }
    }

    public static boolean saveFile(String text, String path) {
        // The false flag opens the file in overwrite mode, so old contents are truncated rather
        // than appended to.
        try (OutputStream out = new FileOutputStream(path, false)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            log.e(e, "Writing %s", path);
            return false;
        }
    }

    public static boolean renameFile(String folder, String oldName, String newName) {
        String base = FileUtil.ensurePathHasEndingSlash(folder);
        return new File(base + oldName).renameTo(new File(base + newName));
    }

    /**
     * The file's last-modified time in ms since the epoch, 0 when there is no such file.
     */
    public static long getLastModifiedDate(String path) {
        return new File(path).lastModified();
    }

    public static boolean setLastModifiedDate(String path, long modifiedDate) {
        return new File(path).setLastModified(modifiedDate);
    }
}
