package com.Branedor.PickinAndGrinninSongbook.drive;

import androidx.core.util.Pair;

import com.Branedor.PickinAndGrinninSongbook.globals.globaldefines;
import com.Branedor.PickinAndGrinninSongbook.util.StringUtil;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.FileContent;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * A utility for performing read/write operations on Drive files via the REST API.
 */
public class DriveServiceHelper {
    /**
     * Every Drive call in this class runs on this one background thread, one at a time and in
     * submission order. A task queued after another therefore sees that task's effects. An
     * exception inside a callable fails only its own Task.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    private final Drive mDriveService;

    public DriveServiceHelper(Drive driveService) {
        mDriveService = driveService;
    }


    /**
     * Creates a text file in the user's My Drive folder and returns its file ID.
     */
    Task<String> createFile() {
        return Tasks.call(mExecutor, () -> {
            File metadata = new File()
                    .setParents(Collections.singletonList("root"))
                    .setMimeType("text/plain")
                    .setName("Untitled file");

            // A file created with metadata only has no content.
            File googleFile = mDriveService.files().create(metadata).execute();
            if (googleFile == null) {
                throw new IOException("Null result when requesting file creation.");
            }

            return googleFile.getId();
        });
    }

    /**
     * Reads the metadata of the file identified by {@code id} and, if {@code download} is true,
     * its contents. Returns a {@link Pair} of the metadata holder and the cleaned text (or null).
     */
    Task<Pair<GoogleDriveFileHolder, String>> readTextFile(String id, boolean download) {
        return Tasks.call(mExecutor, () -> {
            // Retrieve the metadata as a File object.
            File metadata = mDriveService.files().get(id)
                             .setFields("properties, id, name, modifiedTime, version")
                             .execute();

            GoogleDriveFileHolder song = fillFileHolderFromMetadata(metadata);
            String songText = null;

            //Get the content if true
            if (download) {
                // A second request fetches the media, separate from the metadata call above with
                // its restricted field mask. It is made only when download is true; otherwise
                // songText stays null.
                try (InputStream is = mDriveService.files().get(id).executeMediaAsInputStream()) {
                    // With no charset argument, InputStreamReader decodes with the platform
                    // default charset.
                    try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is))) {
                        StringBuilder stringBuilder = new StringBuilder();
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            // readLine drops each line terminator and "\n" is appended instead.
                            // CRLF text therefore comes back with LF endings and always ends with
                            // a newline. An empty file yields an empty string before cleaning.
                            stringBuilder.append(line).append("\n");
                        }
                        songText = stringBuilder.toString();
                        songText = StringUtil.CleanSongText(songText);
                    }
                }
            }

            // song is always non-null; songText is null unless download was requested.
            return Pair.create(song, songText);
        });
    }

    /**
     * Retrieves the metadata for a file
     * @param fileId the google drive file id holding the file contents
     * @return A task containing a GoogleDriveFileHolder instance holding the metadata
     */
    public Task<GoogleDriveFileHolder> readFileMetadata(String fileId) {
        return Tasks.call(mExecutor, () -> {
            File file = mDriveService.files().
                    get(fileId).
                    setFields("properties, id, name, modifiedTime, version").
                    execute();

            return fillFileHolderFromMetadata(file);
        });
    }

    /**
     * Updates the file identified by {@code fileId} with the given {@code name} and {@code
     * content}.
     */
    Task<Void> saveFile(String fileId, String name, String content) {
        return Tasks.call(mExecutor, () -> {
            // Update the metadata and contents.
            File metadata = new File()
                    .setName(name);
            // fromString encodes the text as UTF-8. Only the name and content are sent; other
            // metadata on the file is left as it was.
            ByteArrayContent contentStream = ByteArrayContent.fromString("text/plain", content);
            mDriveService.files().update(fileId, metadata, contentStream).execute();
            return null;
        });
    }

    /**
     * Returns a {@link FileList} of up to 500 files in the user's drive space.
     */
    public Task<FileList> queryFiles() {
        // Only the first page is returned, so files beyond 500 are not listed.
        return Tasks.call(mExecutor, () ->
                mDriveService.files().list().setPageSize(500).setSpaces("drive").execute());
    }

    /**
     * Searches for a file by name and mime type. The returned holder is empty if none is found.
     */
    public Task<GoogleDriveFileHolder> searchFile(String fileName, String mimeType) {
        return Tasks.call(mExecutor, () -> {
            FileList files = mDriveService.files().list()
                    .setQ("name = '" + escapeQuery(fileName) + "'"
                            + " and mimeType ='" + escapeQuery(mimeType) + "'")
                    .setSpaces("drive")
                    .setFields("files(id, name,size,createdTime,modifiedTime,starred)")
                    .execute();
            GoogleDriveFileHolder fileHolder = new GoogleDriveFileHolder();
            // Only the first match is used. With several files of the same name, which one is
            // returned depends on the list order, since no ordering is set. When nothing matches,
            // the holder is returned with its fields unset.
            if (files.getFiles().size() > 0) {
                fileHolder.setId(files.getFiles().get(0).getId());
                fileHolder.setName(files.getFiles().get(0).getName());
                fileHolder.setModifiedTime(files.getFiles().get(0).getModifiedTime());
                fileHolder.setSize(files.getFiles().get(0).getSize());
            }
            return fileHolder;
        });
    }

    /**
     * Searched for a folder with the specified name in the specified parent folder.
     * If the parent is root (null) then only top level folders will be searched.
     * @param folderName The folder to be searched for
     * @param folderId The parent folder in which the searched for folder resides.
     * @return A tasks containing a GoogleDriveFileHolder instance pointing to the folder
     */
    Task<GoogleDriveFileHolder> searchFolder(String folderName, String folderId) {
        return Tasks.call(mExecutor, () -> {
            String parentId = folderId;
            // A null parent searches the top level of My Drive.
            if (parentId == null) {
                parentId = "root";
            }

            // trashed=false leaves trashed folders out. searchFile has no such clause.
            FileList files = mDriveService.files().list()
                    .setQ("mimeType = 'application/vnd.google-apps.folder' and name = '" + escapeQuery(folderName) + "' and '" + parentId + "' in parents and trashed=false")
                    .setSpaces("drive")
                    .execute();
            GoogleDriveFileHolder fileHolder = new GoogleDriveFileHolder();
            if (files.getFiles().size() > 0) {
                fileHolder.setId(files.getFiles().get(0).getId());
                fileHolder.setName(files.getFiles().get(0).getName());
            }
            return fileHolder;
        });
    }

    /**
     * Creates a list of GoogleDriveFileHolder instances for the specified Google drive folder
     * @param folderId The folder to be queried
     * @param mimeType An additional query clause appended to the search, or null
     * @return A tasks containing the list of GoogleDriveFileHolder instances
     */
    Task<List<GoogleDriveFileHolder>> queryFiles(String folderId, String mimeType) {
        return Tasks.call(mExecutor, () -> {
            String parentId = folderId;
            List<GoogleDriveFileHolder> result = new ArrayList<>();
            // A null or empty folder id lists the My Drive top level through the "root" alias.
            // searchFolder maps only null this way.
            if (parentId == null || parentId.isEmpty()) {
                parentId = "root";
            }

            // The default query skips folders and trashed items.
            String query = "'" + parentId + "' in parents and trashed=false and mimeType !='application/vnd.google-apps.folder'";
            if (mimeType != null) {
                query = "'" + parentId + "' in parents and mimeType !='application/vnd.google-apps.folder'" + mimeType;
            }
            String pageToken = null;
            // This loop follows nextPageToken until it is null, so every page is collected into
            // memory. The field mask below has to include nextPageToken; without it the token
            // always reads null and the loop stops after the first 500 files.
            do {
                FileList files = mDriveService.files().list()
                        .setPageSize(500)
                        .setQ(query)
                        .setSpaces("drive")
                        .setPageToken(pageToken)
                        .setFields("nextPageToken, files(properties, id, name, size, modifiedTime, version, capabilities/canTrash)")
                        .setOrderBy("name")
                        .execute();
                for (File file : files.getFiles()) {
                    result.add(fillFileHolderFromMetadata(file));
                }

                pageToken = files.getNextPageToken();
            } while (pageToken != null);

            return result;
        });
    }

    /**
     * Populate a GoogleDriveFileHolder instance from a Google drive file instance.
     * @param metadata The Google drive file instance
     * @return A GoogleDriveFileHolder instance
     */
    private GoogleDriveFileHolder fillFileHolderFromMetadata(File metadata) {
        GoogleDriveFileHolder fileHolder = new GoogleDriveFileHolder();
        fileHolder.setId(metadata.getId());
        fileHolder.setName(metadata.getName());

        // A field left out of a request's field mask comes back null. These checks keep the
        // holder's defaults in that case instead of overwriting them with null.
        if (metadata.getSize() != null) {
            fileHolder.setSize(metadata.getSize());
        }

        if (metadata.getModifiedTime() != null) {
            fileHolder.setModifiedTime(metadata.getModifiedTime());
        }

        if (metadata.getCreatedTime() != null) {
            fileHolder.setCreatedTime(metadata.getCreatedTime());
        }

        if (metadata.getStarred() != null) {
            fileHolder.setStarred(metadata.getStarred());
        }

        if (metadata.getCapabilities() != null) {
            fileHolder.setCanTrash(metadata.getCapabilities().getCanTrash());
        }

        // Files without custom properties have no properties map
        if (metadata.getProperties() == null) {
            return fileHolder;
        }

        if (metadata.getProperties().containsKey(globaldefines.CUSTOM_PROP_FILENAME)) {
            fileHolder.setFilename(metadata.getProperties().get(globaldefines.CUSTOM_PROP_FILENAME));
        }

        if (metadata.getProperties().containsKey(globaldefines.CUSTOM_PROP_CAPO_FRET)) {
            String value = metadata.getProperties().get(globaldefines.CUSTOM_PROP_CAPO_FRET);
            if (value != null) {
                // Integer.valueOf throws NumberFormatException on a non-numeric value. The
                // exception leaves this method and fails the calling Task, including a whole
                // queryFiles listing. The same applies to the other numeric properties below.
                fileHolder.setCapo(Integer.valueOf(value));
            }
        }

        if (metadata.getProperties().containsKey(globaldefines.CUSTOM_PROP_TRANSPOSITION)) {
            String value = metadata.getProperties().get(globaldefines.CUSTOM_PROP_TRANSPOSITION);
            if (value != null) {
                fileHolder.setTranspose(Integer.valueOf(value));
            }
        }

        if (metadata.getProperties().containsKey(globaldefines.CUSTOM_PROP_DURATION)) {
            String value = metadata.getProperties().get(globaldefines.CUSTOM_PROP_DURATION);
            if (value != null) {
                fileHolder.setSongDuration(Integer.valueOf(value));
            }
        }

        if (metadata.getProperties().containsKey(globaldefines.CUSTOM_PROP_AUTHOR)) {
            fileHolder.setAuthor(metadata.getProperties().get(globaldefines.CUSTOM_PROP_AUTHOR));
        }

        if (metadata.getProperties().containsKey(globaldefines.CUSTOM_PROP_GENRE)) {
            fileHolder.setGenre(metadata.getProperties().get(globaldefines.CUSTOM_PROP_GENRE));
        }

        if (metadata.getProperties().containsKey(globaldefines.CUSTOM_PROP_ARTIST)) {
            fileHolder.setArtist(metadata.getProperties().get(globaldefines.CUSTOM_PROP_ARTIST));
        }

        if (metadata.getProperties().containsKey(globaldefines.CUSTOM_PROP_WEB_LINK)) {
            fileHolder.setWebLink(metadata.getProperties().get(globaldefines.CUSTOM_PROP_WEB_LINK));
        }

        if (metadata.getProperties().containsKey(globaldefines.CUSTOM_PROP_LAST_MOD)) {
            String value = metadata.getProperties().get(globaldefines.CUSTOM_PROP_LAST_MOD);
            if (value != null) {
                // SONG.LAST_MOD is parsed as a long and kept apart from Drive's own modifiedTime.
                fileHolder.setModifiedDate(Long.valueOf(value));
            }
        }

        if (metadata.getProperties().containsKey(globaldefines.CUSTOM_PROP_HASH)) {
            String value = metadata.getProperties().get(globaldefines.CUSTOM_PROP_HASH);
            if (value != null) {
                fileHolder.setHash(Integer.valueOf(value));
            }
        }

        return fileHolder;
    }
    /**
     * Creates a text file in a Google drive folder returning its id
     *
     * @param name     - The name of the new file
     * @param content  - The content of the new file
     * @param folderId - The Google Drive Id of the folder in which the file will be stored or null
     * @return A task containing a GoogleDriveFileHolder instance pointing to the file
    */
    public Task<GoogleDriveFileHolder> createTextFile(String name, String content, String folderId) {
        return Tasks.call(mExecutor, () -> {
            List<String> root;
            // A null folder id places the file in My Drive's top level.
            if (folderId == null) {
                root = Collections.singletonList("root");
            } else {
                root = Collections.singletonList(folderId);
            }

            // Create the metadata
            File metadata = new File()
                    .setParents(root)
                    .setMimeType("text/plain")
                    .setName(name);

            ByteArrayContent contentStream = ByteArrayContent.fromString("text/plain", content);

            File googleFile = mDriveService.files().create(metadata, contentStream).execute();

            if (googleFile == null) {
                throw new IOException("Null result when requesting file creation.");
            }

            // Only the id is filled in here; uploadFile also sets the name.
            GoogleDriveFileHolder fileHolder = new GoogleDriveFileHolder();
            fileHolder.setId(googleFile.getId());
            return fileHolder;
        });
    }

    /**
     * Creates a folder in a google drive and returns its Id
     *
     * @param folderName - The name of the folder
     * @param folderId   - The Google Drive Id of the folder in which the folder will be stored or
     *                   null
     * @return A TaskHolder containing a GoogleDriveFileHolder instance pointing to the new folder.
     */
    Task<GoogleDriveFileHolder> createFolder(String folderName, String folderId) {
        return Tasks.call(mExecutor, () -> {

            GoogleDriveFileHolder fileHolder = new GoogleDriveFileHolder();
            List<String> root;
            if (folderId == null) {
                root = Collections.singletonList("root");
            } else {
                root = Collections.singletonList(folderId);
            }

            // Create the metadata
            File metadata = new File()
                    .setParents(root)
                    .setMimeType(globaldefines.DRIVE_FOLDER)
                    .setName(folderName);

            File googleFile = mDriveService.files().create(metadata).execute();

            if (googleFile == null) {
                throw new IOException("Null result when requesting file creation.");
            }

            fileHolder.setId(googleFile.getId());

            return fileHolder;
        });
    }

    /**
     * Uploads a file to a google drive
     *
     * @param file     - The file to be uploaded
     * @param mimeType - The mime type of the file
     * @param folderId - The Google Drive Id of the folder in which the file will be stored or null
     * @return A TaskHolder containing a GoogleDriveFileHolder instance pointing to the new file.
     */
     public Task<GoogleDriveFileHolder> uploadFile(java.io.File file, String mimeType, String folderId) {
        return Tasks.call(mExecutor, () -> {
            List<String> root;
            if (folderId == null) {
                root = Collections.singletonList("root");
            } else {
                root = Collections.singletonList(folderId);
            }

            // Create the metadata
            File metadata = new File()
                    .setParents(root)
                     .setMimeType(mimeType)
                    .setName(file.getName());
            FileContent mediaContent = new FileContent(mimeType, file);

            File googleFile = mDriveService.files().create(metadata, mediaContent).execute();
            GoogleDriveFileHolder fileHolder = new GoogleDriveFileHolder();
            fileHolder.setId(googleFile.getId());
            fileHolder.setName(googleFile.getName());
            return fileHolder;
        });
    }

    /**
     * Uploads a local file to a google drive folder and sets a properties map.
     * @param file The local file
     * @param properties A java map of the properties to be set
     * @param mimeType The mime type of the file
     * @param folderId The google drive id of the folder in which the file is to be saved.
     * @return A TaskHolder containing a GoogleDriveFileHolder instance pointing to the new file.
     */
    Task<GoogleDriveFileHolder> uploadFile(java.io.File file, Map<String, String> properties, String mimeType, String folderId) {
        return Tasks.call(mExecutor, () -> {
            List<String> root;
            if (folderId == null) {
                root = Collections.singletonList("root");
            } else {
                root = Collections.singletonList(folderId);
            }

            // Create the metadata
            File metadata = new File()
                    .setParents(root)
                    .setMimeType(mimeType)
                    .setName(file.getName().toUpperCase())
                    .setProperties(properties);
            FileContent mediaContent = new FileContent(mimeType, file);

            File googleFile = mDriveService.files().create(metadata, mediaContent).execute();
            if (googleFile == null) {
                throw new IOException("Null result when requesting file creation.");
            }

            GoogleDriveFileHolder fileHolder = new GoogleDriveFileHolder();
            fileHolder.setId(googleFile.getId());
            fileHolder.setName(googleFile.getName());
            return fileHolder;
        });
    }

    /**
     * Updates metadata and the contents of a file stored in a Google Drive
     * @param fileId The Google Drive file Id
     * @param file The local file holding the updated contents
     * @param properties The Google drive file properties to be updated
     * @param mimeType The mime type of the file
     * @return A TaskHolder containing a GoogleDriveFileHolder instance pointing to the updated file.
     */
    Task<GoogleDriveFileHolder> updateDriveFile(String fileId,
                                                java.io.File file,
                                                Map<String, String> properties,
                                                String mimeType) {
        return Tasks.call(mExecutor, () -> {
            //Update a file
            if (fileId == null) {
                throw new IOException("Null Google Drive Id.");
            }

            // Create the metadata
            File giRequest = new File()
                    .setProperties(properties);

            File result;

            // A null local file sends a metadata-only update, and mimeType is then unused. Only
            // properties are in the request, so the name and content stay unchanged.
            if (file == null) {
                result = mDriveService.files()
                        .update(fileId, giRequest).execute();
            } else {
                FileContent mediaContent = new FileContent(mimeType, file);
                result = mDriveService.files()
                        .update(fileId, giRequest, mediaContent)
                        .execute();
            }

            GoogleDriveFileHolder fileHolder = new GoogleDriveFileHolder();
            fileHolder.setId(result.getId());
            fileHolder.setName(result.getName());

            return fileHolder;
        });
    }

    /**
     * Downloads the contents of a Google Drive file into a local file.
     */
    public Task<Void> downloadFile(java.io.File targetFile, String sourceFileId) {
        return Tasks.call(mExecutor, () -> {
            // FileOutputStream creates or truncates the target before the download starts. If the
            // download fails, the target keeps whatever bytes were already written.
            try (FileOutputStream fos = new FileOutputStream(targetFile)) {
                mDriveService.files().get(sourceFileId)
                        .executeMediaAndDownloadTo(fos);
            }
            return null;
        });
    }

    /**
     * Deletes a Google Drive file permanently
     * @param fileId The Google Drive Id of the file
     * @return A TaskHolder containing the delete result.
     */
    Task<Void> deleteFolderFile(String fileId) {
        return Tasks.call(mExecutor, () -> {
            // A null id sends no request, and the task still succeeds with null.
            if (fileId != null) {
                // This delete bypasses the trash, unlike trashDriveFile.
                mDriveService.files().delete(fileId).execute();
            }
            return null;
        });
    }

    /**
     * Moves a Google Drive file to the trash.
     * @param fileId The Google Drive Id of the file to be moved
     * @return A GoogleDriveFileHolder instance pointed to the trashed file.
     */
    Task<GoogleDriveFileHolder> trashDriveFile(String fileId) {
        return Tasks.call(mExecutor, () -> {
            File giRequest = new File()
                    .setModifiedTime(new DateTime(System.currentTimeMillis()))
                    .setTrashed(true);

            File result = mDriveService.files()
                    .update(fileId, giRequest).execute();

            GoogleDriveFileHolder fileHolder = new GoogleDriveFileHolder();
            fileHolder.setId(result.getId());
            fileHolder.setName(result.getName());

            return fileHolder;
        });
    }

    /**
     * Escapes backslashes and single quotes for use inside a quoted Drive query value.
     */
    private static String escapeQuery(String value) {
        // Backslashes are escaped before quotes. The other order would double the backslash just
        // added in front of each quote. For example O'Brien becomes O\'Brien and a\b becomes a\\b.
        // A null value stays null, and string concatenation then puts the literal text null into
        // the query.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }

}
