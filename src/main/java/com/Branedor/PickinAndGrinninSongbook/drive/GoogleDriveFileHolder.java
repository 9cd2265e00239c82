/*
 * Holds one Drive file's metadata (id, name, times, size, flags) together with the song settings
 * kept beside it. Every field is set and read on its own, with no checks. Object fields never set
 * stay null, and number fields never set stay 0.
 */
package com.Branedor.PickinAndGrinninSongbook.drive;

import com.google.api.client.util.DateTime;

/**
 * A Drive file's metadata and the song properties stored with it.
 */
public class GoogleDriveFileHolder {
    private String id;
    private String name;
    /**
     * Uses the Drive client's DateTime type, which is separate from modifiedDate, a plain long.
     */
    private DateTime modifiedTime;
    private DateTime createdTime;
    /**
     * The boxed Long and Boolean fields stay null until their setters are called.
     */
    private Long size;
    private Boolean starred;
    /**
     * Starts as false rather than null, but setCanTrash may still store null.
     */
    private Boolean canTrash = false;
    private String filename;
    /**
     * Capo and transpose are stored exactly as given, with no range check, and are 0 when never
     * set.
     */
    private int capo;
    private int transpose;
    private int songDuration;
    private String author;
    private String genre;
    private String artist;
    private String webLink;
    private long modifiedDate;
    private int hash;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public DateTime getModifiedTime() { return modifiedTime; }
    public void setModifiedTime(DateTime modifiedTime) { this.modifiedTime = modifiedTime; }
    public void setCreatedTime(DateTime createdTime) { this.createdTime = createdTime; }
    public void setSize(Long size) { this.size = size; }
    public void setStarred(Boolean starred) { this.starred = starred; }
    /**
     * Null-safe: a null canTrash answers false instead of throwing when it is unboxed.
     */
    public boolean CanTrash() { return canTrash != null && canTrash; }
    public void setCanTrash(Boolean canTrash) { this.canTrash = canTrash; }
    public String getFilename() { return filename; }
    public void setFilename(String filename) { this.filename = filename; }
    public int getCapo() { return capo; }
    public void setCapo(int capo) { this.capo = capo; }
    public int getTranspose() { return transpose; }
    public void setTranspose(int transpose) { this.transpose = transpose; }
    public int getSongDuration() { return songDuration; }
    public void setSongDuration(int songDuration) { this.songDuration = songDuration; }
    public String getAuthor() { return author; }
    public void setAuthor(String author) { this.author = author; }
    public String getGenre() { return genre; }
    public void setGenre(String genre) { this.genre = genre; }
    public String getArtist() { return artist; }
    public void setArtist(String artist) { this.artist = artist; }
    public String getWebLink() { return webLink; }
    public void setWebLink(String webLink) { this.webLink = webLink; }
    public long getModifiedDate() { return modifiedDate; }
    public void setModifiedDate(long modifiedDate) { this.modifiedDate = modifiedDate; }
    public int getHash() { return hash; }
    public void setHash(int hash) { this.hash = hash; }
}
