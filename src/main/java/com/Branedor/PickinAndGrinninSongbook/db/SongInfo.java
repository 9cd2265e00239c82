package com.Branedor.PickinAndGrinninSongbook.db;

import com.Branedor.PickinAndGrinninSongbook.helper.SaveFileHelper;

public class SongInfo {
    private int id;

    // drive id of a song
    private String driveId;

    // filename of the song
    private String filename;

    // capo position for the song
    private int capo;

    private int transpose;

    private float textSize;

    // duration of the song
    private int duration;

    // Information about the song
    private String author;

    private String genre;

    private String artist;

    private String webLink;

    private long modifiedDate;

    // used to identify if changes have occured, or a update is required.
    private int hash;

    public SongInfo() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDriveId() {
        return driveId;
    }

    public void setDriveId(String driveId) {
        this.driveId = driveId;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public int getCapo() {
        return capo;
    }

    public void setCapo(int capo) {
        this.capo = capo;
    }

    public int getTranspose() {
        return transpose;
    }

    public void setTranspose(int transpose) {
        this.transpose = transpose;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }


    public int getSongDuration() {
        return duration;
    }

    public void setSongDuration(int songDuration) {
        this.duration = songDuration;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getWebLink() {
        return webLink;
    }

    public void setWebLink(String webLink) {
        this.webLink = webLink;
    }


    public long getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(long modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    /**
     * Replaces modifiedDate with the time SaveFileHelper reads from fileDetails.
     */
    public void setModifiedFromFileDetails(String fileDetails){
        this.modifiedDate = SaveFileHelper.getLastModifiedDate(fileDetails);
    }

    /**
     * Stamps the current time in milliseconds since the epoch.
     */
    public void markModifiedDate() {
        this.modifiedDate = System.currentTimeMillis();
    }

    public int getHash() {
        return hash;
    }

    public void setHash(int hash) {
        this.hash = hash;
    }

    /**
     * True once any compared field differs: filename, capo, transpose, duration, author, genre,
     * artist and web link. The id, textSize, driveId, modifiedDate and hash are not compared. Both
     * arguments must be non-null, since their getters are called directly.
     */
    public static boolean AreMetadataDiff(SongInfo a, SongInfo b) {
        // return true as soon as found a different item.
        if (NotEqualIncludingNull(a.getFilename(), b.getFilename())) {
            return true;
        }

        if (a.getCapo() != b.getCapo()) {
            return true;
        }
        if (a.getTranspose() != b.getTranspose()) {
            return true;
        }

        if (a.getSongDuration() != b.getSongDuration()) {
            return true;
        }

        if (NotEqualIncludingNull(a.getAuthor(), b.getAuthor())) {
            return true;
        }
        if (NotEqualIncludingNull(a.getGenre(), b.getGenre())) {
            return true;
        }
        if (NotEqualIncludingNull(a.getArtist(), b.getArtist())) {
            return true;
        }

        if (NotEqualIncludingNull(a.getWebLink(), b.getWebLink())) {
            return true;
        }

        // Note that this doesn't compare the modifiedDate or the drive id

        return false;
    }

    // compares two strings, treating two nulls as equal
    public static boolean NotEqualIncludingNull(String first, String second){

        // Two nulls count as equal; a null against a non-null counts as different in either order.
        if (first == null){
            // first is null, but second isn't, so they aren't the same
            if (second != null){
                return true;
            }
            // otherwise the same
        } else {
            // first isn't null, so if it is notEqual then they are different.
            return !first.equals(second);
        }
        return false;
    }


    /**
     * Copies metadata from newSongInfo onto existingSongInfo in place. The id, filename, textSize
     * and driveId of the existing entry are left as they were.
     */
    public static void mergeSongInfo(SongInfo existingSongInfo, SongInfo newSongInfo) {
        // The filename of the existing entry is kept.

        existingSongInfo.setCapo(newSongInfo.getCapo());
        existingSongInfo.setTranspose(newSongInfo.getTranspose());

        // A duration of zero or less is not copied, so an existing 180 merged with a new 0 stays
        // 180.
        if (newSongInfo.getSongDuration() > 0){
            existingSongInfo.setSongDuration(newSongInfo.getSongDuration());
        }

        // These are copied even when null, so a null in newSongInfo clears the existing value.
        existingSongInfo.setAuthor(newSongInfo.getAuthor());
        existingSongInfo.setGenre(newSongInfo.getGenre());
        existingSongInfo.setArtist(newSongInfo.getArtist());
        existingSongInfo.setWebLink(newSongInfo.getWebLink());

        // Date and hash are copied as they are, not recomputed from the merged fields.
        existingSongInfo.setModifiedDate(newSongInfo.getModifiedDate());
        existingSongInfo.setHash(newSongInfo.getHash());

        // Note that this doesn't change the drive id

    }
}
