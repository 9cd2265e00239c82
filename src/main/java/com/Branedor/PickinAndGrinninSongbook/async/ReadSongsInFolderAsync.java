/*
 * Lists a folder's song file names on a background thread and hands them, sorted, to a callback on
 * the UI thread. doInBackground takes the folder path as its first parameter, keeps only names
 * whose type FileUtil accepts, trims them and sorts them with SmarterListSort. onPostExecute then
 * passes the result to the delegate given at construction.
 */
package com.Branedor.PickinAndGrinninSongbook.async;

import android.os.AsyncTask;

import com.Branedor.PickinAndGrinninSongbook.ArrayList_String_Special;
import com.Branedor.PickinAndGrinninSongbook.util.FileUtil;
import com.Branedor.PickinAndGrinninSongbook.util.SmarterListSort;

import java.io.File;
import java.util.Collections;

public class ReadSongsInFolderAsync extends AsyncTask<String, Void, ArrayList_String_Special> {

    public interface AsyncResponse {
        void processFinish(ArrayList_String_Special filesInFolder);
    }

    private AsyncResponse delegate = null;

    public ReadSongsInFolderAsync(AsyncResponse delegate){
        this.delegate = delegate;
    }

    @Override
    protected ArrayList_String_Special doInBackground(String... params) {

        String pathToFolder = params[0];

        File songFolder = new File(pathToFolder);
        ArrayList_String_Special songFiles = new ArrayList_String_Special();

        // A path that is not a directory, or a folder that lists no files, yields an empty list
        // rather than null.
        if(songFolder.isDirectory()) {
            File[] files = songFolder.listFiles();
            if(files == null || files.length == 0) {
                return songFiles;
            }
            for(File file:files) {
                String songFileName = file.getName();
                if (FileUtil.hasValidFileType(songFileName))
                {
                    songFiles.add(songFileName.trim());
                }
            }
        }
        Collections.sort(songFiles, new SmarterListSort());
        return songFiles;
    }

    @Override
    protected void onPostExecute(ArrayList_String_Special result) {
        delegate.processFinish(result);
    }
}
