package com.Branedor.PickinAndGrinninSongbook.globals;

public class globaldefines {
    // define file extensions to get a certain mime type
    public static final String DEFAULT_FILE_EXT = ".txt";
    /**
     * Song files use the plain text extension by default; ChordPro files carry their own
     * extension.
     */
    public static final String DEFAULT_CHORDPRO_FILE_EXT = ".chordpro";
    public static final String ZIP_FILE_EXT = ".zip";
    public static final String DOCUMENT_SUFFIX = " Document";
    public static final String PICK_MANUAL_FILENAME = "PickinNGrinninManual.pdf";
    public static final String MIMETYPE_TEXT_HTML = "text/HTML";
    /**
     * The trailing slash lets this be appended directly to a folder path.
     */
    public static final String TRASHFOLDER = "Trash/";
    public static final String ENCODING_UTF8 = "UTF-8";
    public static final String INTENT_WAS_USED = "used";
    /**
     * KitKat is API level 19.
     */
    public static final String PRINTING_ONLY_AVAILABLE_ON_KIT_KAT_OR_NEWER = "Printing only available on KitKat or newer...";

    // define a sane file name length
    public static final int MAX_FILE_NAME_LENGTH = 128;
    public static final int SETLIST_NAME_MAX = 12;

    // db defines
    public static final String DB_NAME = "PicknNGrinnin.db";
    public static final String DB_BACKUP_DATA_FOLDER = "data";
    public static final String LOCAL_ZIP_BACKUP_RELATIVE_PATH = "Backup/";
    public static final String SHARED_FILES_FOLDER = "shared/";
    /**
     * Google Drive MIME type that marks an item as a folder rather than a file.
     */
    public static final String DRIVE_FOLDER = "application/vnd.google-apps.folder";

    // define custom properties keys
    public static final String CUSTOM_PROP_ARTIST = "SONG.ARTIST";
    public static final String CUSTOM_PROP_AUTHOR = "SONG.AUTHOR";
    public static final String CUSTOM_PROP_FILENAME = "SONG.FILENAME";
    public static final String CUSTOM_PROP_HASH = "SONG.HASH";
    public static final String CUSTOM_PROP_CAPO_FRET = "SONG.CAPO";
    public static final String CUSTOM_PROP_GENRE = "SONG.GENRE";
    public static final String CUSTOM_PROP_DURATION = "SONG.DURATION";
    public static final String CUSTOM_PROP_LAST_MOD = "SONG.LAST_MOD";
    public static final String CUSTOM_PROP_TRANSPOSITION = "SONG.TRANSPOSE";
    public static final String CUSTOM_PROP_WEB_LINK = "SONG.WEBLINK";
    // size limit for a custom property
    public static final int CUSTOM_PROPERTY_SIZE_LIMIT_BYTES = 104;

    // the default name for a newly created song
    public static final String DEFAULT_SONG_NAME = "unknown.txt";

    // default for current note naming
    public static final String NOTENAMING_ENGLISH = "English";

    // define default length of song (3 mins)
    public static final int DEFAULT_SONG_LENGTH = 180;

    // force a providers name
    public static final String FILE_PROVIDER_NAME = "com.Branedor.PickinAndGrinninSongbook.fileprovider";

    // html related defines
    public final static String HTML_BEGIN_BODY_FILE = "<html><body>";
    public final static String HTML_END_BODY_FILE = "</body></html>";
    public final static String HTML_PRE_START = "<pre>";
    public final static String HTML_PRE_END = "</pre>";
    /**
     * Opens a paragraph that starts on a new printed page.
     */
    public final static String HTML_PAGE_BREAK = "<P style=\"page-break-before: always\">";

    /**
     * Combined as prefix + file name + suffix, e.g. "Tab file a.txt not found."
     */
    public static final String NOT_FOUND_PREFIX = "Tab file ";
    public static final String NOT_FOUND_SUFFIX = " not found.";


    // song text size limits
    public final static long MIN_TEXT_SIZE = 5;
    public final static long MAX_TEXT_SIZE = 120;

    // how many ms to wait for the layout to finish
    public static final int DELAY_FOR_LAYOUT_FIN_MS = 200;
    public static final int DELAY_TO_SET_WIDTH_MS = 50;


    // define some weblog strings
    public static final String INFO_PAGE_FINISHED_LOADING = "page finished loading ";
}
