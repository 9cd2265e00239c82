/*
 * Bundles a song's SongInfo with three status flags (whether the file exists, and whether its
 * contents or its metadata changed) that callers set and read through plain getters and setters.
 */
package com.Branedor.PickinAndGrinninSongbook.drive;

import com.Branedor.PickinAndGrinninSongbook.db.SongInfo;

/**
 * Helper class for files status checks, updating and downloading
 */
public class FileUpdateDetails {
    /**
     * Null until setsInfo is called; getsInfo returns the stored reference itself.
     */
    private SongInfo sInfo;
    /**
     * Every flag starts false, so a new instance reports a missing, unchanged file until a caller
     * sets it.
     */
    private boolean fileExists = false;
    private boolean contentsChanged = false;
    private boolean metadataChanged = false;

    public SongInfo getsInfo() {
        return sInfo;
    }

    public void setsInfo(SongInfo sInfo) {
        this.sInfo = sInfo;
    }

    public boolean isFileExists() {
        return fileExists;
    }

    public void setFileExists(boolean fileExists) {
        this.fileExists = fileExists;
    }

    public boolean isContentsChanged() {
        return contentsChanged;
    }

    public void setContentsChanged(boolean contentsChanged) {
        this.contentsChanged = contentsChanged;
    }

    public boolean isMetadataChanged() {
        return metadataChanged;
    }

    public void setMetadataChanged(boolean metadataChanged) {
        this.metadataChanged = metadataChanged;
    }
}
