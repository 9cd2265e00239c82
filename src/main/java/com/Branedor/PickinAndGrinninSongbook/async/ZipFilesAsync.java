/*
 * Writes a list of files from one folder into a single zip archive on a background thread,
 * reporting progress and the outcome to a delegate. The archive name is built in the constructor
 * from the source folder's name and the current time. The archive is created in the backup
 * directory, which is made first if it is missing. Each file is copied through a 2048-byte buffer
 * into its own entry, named by its file name.
 */
package com.Branedor.PickinAndGrinninSongbook.async;

import android.os.AsyncTask;

import com.Branedor.PickinAndGrinninSongbook.globals.globaldefines;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipFilesAsync extends AsyncTask<String[], Integer, Boolean> {

    public interface AsyncResponse {
        void updateProgress(int progress);
        void processFinish(boolean output);
    }

    private AsyncResponse delegate = null;
    private String backupFilePath;
    private String sourceFolder;

    private static final int BUFFER_SIZE = 2048;
    private static final String defaultBackupName = "Backup.zip";
    private String backupFileName = defaultBackupName;

    public ZipFilesAsync(String backupDirectoryPath, String currentFolder, AsyncResponse delegate){
        this.delegate = delegate;
        this.backupFilePath = backupDirectoryPath;
        this.sourceFolder = currentFolder;

        File currentFolderInfo = new File(currentFolder);
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd-hhmm");
        // For a folder named Songs the name is "Songs_" plus a yyMMdd-hhmm stamp and the zip
        // extension. backupFilePath is joined to it directly, so that path must end with a
        // separator.
        this.backupFileName = currentFolderInfo.getName() + "_" + sdf.format(new Date()) + globaldefines.ZIP_FILE_EXT;
    }

    @Override
    protected Boolean doInBackground(String[]... params) {

        Boolean success = false;
        String[] filesToZip = params[0];

        File outputFolder = new File(backupFilePath);
        if(!outputFolder.exists()){
            outputFolder.mkdirs();
        }
        ZipOutputStream zipStream = null;
        try {
            // The outer catch covers failing to open the output file and the inner catch covers
            // any read or write error; both give false. The finally closes the archive even when
            // the inner catch returns early.
            zipStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(backupFilePath + backupFileName)));
            try {

                // create a buffer to improve copy performance  later.
                byte[] data = new byte[BUFFER_SIZE];

                // loop through each file to zip it.
                for(int zipCount = 0; zipCount < filesToZip.length; zipCount++) {

                    // get the file
                    FileInputStream inputStream = new FileInputStream(sourceFolder + filesToZip[zipCount]);
                    BufferedInputStream origin = new BufferedInputStream(inputStream, BUFFER_SIZE);

                    try {
                        ZipEntry entry = new ZipEntry(filesToZip[zipCount]);
                        int count;

                        zipStream.putNextEntry(entry);
                        while((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
                            zipStream.write(data, 0, count);
                        }
                    }
                    finally {
                        origin.close();
                    }
                    // Reports the index of the file just written at every fifth file (0, 5, 10,
                    // ...), then the full count once the archive is closed.
                    if(zipCount % 5 == 0) {
                        publishProgress(zipCount);
                    }
                }

                success = true;

            }
            catch (Exception e) {
                return false;
            }
            finally {
                zipStream.close();
            }
            publishProgress(filesToZip.length);
        } catch (Exception e) {
            success = false;
        }
        return success;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        delegate.updateProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        delegate.processFinish(result);
    }
}
