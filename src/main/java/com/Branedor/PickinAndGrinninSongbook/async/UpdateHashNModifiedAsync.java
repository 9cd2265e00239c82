/*
 * Recomputes the stored content hash and modified time for each named song file in a folder, and
 * saves them to the database on a background thread. Each file's SongInfo is looked up by file
 * name and the file's text is read. The String hashCode of that text becomes the hash, and the
 * modified time is taken from the file itself. Progress is published as a running count of
 * finished files. The delegate receives true only if every file was processed.
 */
package com.Branedor.PickinAndGrinninSongbook.async;

import android.content.Context;
import android.os.AsyncTask;

import com.Branedor.PickinAndGrinninSongbook.db.PNGDBHelper;
import com.Branedor.PickinAndGrinninSongbook.db.SongInfo;
import com.Branedor.PickinAndGrinninSongbook.globals.operationResultString;
import com.Branedor.PickinAndGrinninSongbook.helper.SaveFileHelper;
import com.Branedor.PickinAndGrinninSongbook.util.FileUtil;

//Update the Hash and Modified values in the DB
public class UpdateHashNModifiedAsync extends AsyncTask<String[], Integer, Boolean> {

    public interface AsyncResponse {
        void updateProgress(int progress);
        void processFinish(boolean output);
    }

    private AsyncResponse delegate = null;
    private String sourceFolder;
    private PNGDBHelper localDBRef;

    public UpdateHashNModifiedAsync(Context context, String currentFolder, AsyncResponse delegate){
        this.delegate = delegate;
        // The trailing slash lets each file name be appended directly to form its path.
        this. sourceFolder = FileUtil.ensurePathHasEndingSlash(currentFolder);
        localDBRef = PNGDBHelper.getInstance(context);
    }

    @Override
    protected Boolean doInBackground(String[]... params) {

        String[] importFileNames = params[0];

        Boolean success = false;
        int fileNum = 0;

        for (String filename : importFileNames) {
            try
            {
                SongInfo dbSongInfo = localDBRef.findSongInfoByFilename(filename);
                operationResultString fileRead = SaveFileHelper.readFile(sourceFolder + filename);
                // The first failed read or any exception stops the loop and returns false, and the
                // files before it stay saved.
                if (!fileRead.isWasSuccessful()) {
                    return success;
                }
                dbSongInfo.setHash(fileRead.getResultString().hashCode());
                dbSongInfo.setModifiedFromFileDetails(sourceFolder + filename);

                localDBRef.saveSongInfo(dbSongInfo);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return success;
            }
            ++fileNum;
            publishProgress(fileNum);
        }
        success = true;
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
