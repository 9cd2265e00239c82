package com.Branedor.PickinAndGrinninSongbook.util;

import android.content.Context;

import com.Branedor.PickinAndGrinninSongbook.globals.globaldefines;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * File name rules and plain file operations on java.io.File.
 */
public class FileUtil {

    private static final String[] SONG_FILE_TYPES = {globaldefines.DEFAULT_FILE_EXT, globaldefines.DEFAULT_CHORDPRO_FILE_EXT, ".chopro", ".cho", ".crd"};
    private static final String INVALID_NAME_CHARS = "/\\:*?\"<>|";

    private static UtilLogger log = new UtilLogger(FileUtil.class);

    /**
     * A name is valid when it is not blank, fits MAX_FILE_NAME_LENGTH and holds no path, wildcard
     * or control characters.
     */
    public static boolean isValidFilename(String name) {
        if (name == null || name.trim().isEmpty() || name.length() > globaldefines.MAX_FILE_NAME_LENGTH) {
            return false;
        }
        for (char c : name.toCharArray()) {
            if (c < ' ' || INVALID_NAME_CHARS.indexOf(c) >= 0) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasValidFileType(String name) {
        String lower = name.toLowerCase(Locale.US);
        for (String type : SONG_FILE_TYPES) {
            if (lower.endsWith(type) && lower.length() > type.length()) {
                return true;
            }
        }
        return false;
    }

    public static String ensurePathHasEndingSlash(String path) {
        return path.endsWith("/") ? path : path + "/";
    }

    /**
     * Appends a sub-folder to a path, giving a path that ends in a slash: ("/a", "Trash/") gives
     * "/a/Trash/".
     */
    public static String safeAppendFolderToPath(String path, String folder) {
        String sub = folder.startsWith("/") ? folder.substring(1) : folder;
        return ensurePathHasEndingSlash(ensurePathHasEndingSlash(path) + sub);
    }

    public static boolean deleteFileWithPath(String folder, String name, Context context) {
        File file = new File(ensurePathHasEndingSlash(folder) + name);
        boolean deleted = file.delete();
        if (!deleted) {
            log.e("Could not delete %s", file.getPath());
        }
        return deleted;
    }

    public static void copyFile(File source, File destination) throws IOException {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
    }

    /**
     * Renames a file, going through a temporary name when only the case changes, so that
     * case-insensitive file systems take the new spelling.
     */
    public static boolean RenameAccomodatingCaseChange(String folder, String oldName, String newName) {
        String base = ensurePathHasEndingSlash(folder);
        File oldFile = new File(base + oldName);
        File newFile = new File(base + newName);
        if (oldName.equalsIgnoreCase(newName)) {
            File temp = new File(base + newName + ".renaming");
            return oldFile.renameTo(temp) && temp.renameTo(newFile);
        }
        return oldFile.renameTo(newFile);
    }
}
