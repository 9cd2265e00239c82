/*
 * Keeps the song files of one local working folder in step with a matching folder on Google Drive,
 * and shows counts of pending changes until the user starts a sync. After sign-in with the Drive
 * file scope, a chain of asynchronous callbacks does the setup in order: it finds or creates the
 * song root folder, the per-working-folder subfolder and its Setlists subfolder, then lists the
 * Drive songs and setlists and reads the local trash folder. It then compares the local and Drive
 * lists into five work queues. A sync drains those queues one file at a time: syncNextFile picks
 * the first non-empty queue, the chosen operation starts a Drive task, and that task's callback
 * removes the head entry and posts the next step through a Handler after 200 ms. The dialog field
 * also marks that the activity still exists. The sync step and working folder are saved across
 * recreation, so an interrupted sync restarts once the lists are rebuilt.
 */
package com.Branedor.PickinAndGrinninSongbook.drive;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.Branedor.PickinAndGrinninSongbook.ArrayList_String_Special;
import com.Branedor.PickinAndGrinninSongbook.R;
import com.Branedor.PickinAndGrinninSongbook.async.ReadSongsInFolderAsync;
import com.Branedor.PickinAndGrinninSongbook.db.PNGDBHelper;
import com.Branedor.PickinAndGrinninSongbook.db.SetlistInfo;
import com.Branedor.PickinAndGrinninSongbook.db.SongInfo;
import com.Branedor.PickinAndGrinninSongbook.globals.globaldefines;
import com.Branedor.PickinAndGrinninSongbook.helper.PreferenceHelper;
import com.Branedor.PickinAndGrinninSongbook.helper.SaveFileHelper;
import com.Branedor.PickinAndGrinninSongbook.util.DeviceUtil;
import com.Branedor.PickinAndGrinninSongbook.util.FileUtil;
import com.Branedor.PickinAndGrinninSongbook.util.StringUtil;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class GoogleDriveRestActivity extends AppCompatActivity
{
    /**
     * Progress or account dialog. A non-null value is also read as the activity still being alive,
     * because onDestroy is the only place that sets it back to null; dismissing it on pause or
     * cancel does not stop pending Drive callbacks from going on.
     */
    MaterialDialog dialog;

    /**
     * Set in signInToDrive; the folder lookup and listing methods check it for null, so they do
     * nothing before sign-in.
     */
    private DriveServiceHelper mDriveServiceHelper = null;
    GoogleSignInClient mGoogleSignInClient = null;
    GoogleSignInAccount mGoogleSignInAccount = null;

    /**
     * Pending content or metadata updates built by the analysis; each entry carries the SongInfo
     * of the winning side and whether the contents or only the metadata differ.
     */
    ArrayList<FileUpdateDetails> songsToUpdateFromLocalToDrive;
    ArrayList<FileUpdateDetails> songsToUpdateFromDriveToLocal;
    /**
     * Names deleted from disk during a sync because Drive held a newer trashed copy; they leave
     * localSongList only in cleanUpAfterSyncOperation.
     */
    ArrayList<String> songsToRemoveFromLocalSongList;
    /**
     * Drive song listing, rebuilt on every read of the working Drive folder. Positions in
     * songsToCopyFromDriveToLocal index into it, and during a sync entries are only appended, so
     * those positions stay valid.
     */
    ArrayList<SongInfo> driveSongList = new ArrayList<>();
    ArrayList<SongInfo> driveSetlists = new ArrayList<>();
    String workingFolder;
    String workingFolderName;
    /**
     * Drive ids resolved by the folder chain in the order root, working subfolder, Setlists; each
     * lookup uses the id found before it as its parent.
     */
    String workingFolderDriveId;
    String pickinRootSongFolderDriveId;
    String setlistFolderId;
    /**
     * Number of sync steps started, fed to the progress dialog as its current value; reset to zero
     * at each sync start.
     */
    int songCopyTracker=0;
    /**
     * Set by the cancel button and checked before each step; cleared when a new sync starts or
     * when syncNextFile acts on it.
     */
    private Boolean CancelFlag = false;
    /**
     * Posts the delayed analysis and sync steps; cancel clears every pending post on it at once.
     */
    private Handler driveSyncHandler = new Handler();
    boolean isInternetAvailable = false;

    ArrayList<String> localSongList;
    /**
     * Names found in the working folder's trash subfolder whose deletion still has to be carried
     * to Drive; each sync step for them ends by removing the head.
     */
    ArrayList_String_Special localTrashedFiles;
    /**
     * True when the local song list may differ from the one passed in the intent; it is saved
     * across recreation so that the list is read from disk again rather than taken from the
     * extras.
     */
    boolean localListIsDirty;

    ArrayList<SetlistInfo> setLists;

    /**
     * Work queues of list positions: the first holds positions in localSongList still to upload,
     * the second positions in driveSongList still to download. The head entry is the one in
     * progress.
     */
    ArrayList<Integer> songsToCopyFromLocalToDrive;
    ArrayList<Integer> songsToCopyFromDriveToLocal;

    /**
     * Set on recreation when a sync was saved mid-run; analyzeLocalVSDriveFiles restarts the sync
     * and then clears it.
     */
    boolean shouldResumeSyncing;
    Integer syncMachineState; // This value tracks the current sync operation step in progress

    TextView localSongsToBackupTV;
    TextView driveSongs2BackupTV;
    TextView localSongs2UpdateTV;
    TextView driveSongs2UpdateTV;
    TextView localDeletedCountTV;
    TextView localSongCountTV;
    TextView driveSongsCountTV;
    AppCompatImageButton refreshButton;
    Button syncButton;
    AppCompatImageButton infoNewLocal;
    AppCompatImageButton infoDeletedLocal;
    AppCompatImageButton infoModifiedLocal;
    AppCompatImageButton infoNewDrive;
    AppCompatImageButton infoModifiedDrive;

    /**
     * Position of the local song being compared by the analysis loop.
     */
    Integer localSongListIndex;

    private static final int REQUEST_CODE_SIGN_IN = 1;
    private static final int REQUEST_CODE_OPEN_DOCUMENT = 2;

    Intent returnIntent = new Intent();


    /**
     * Sync steps stored in syncMachineState. The non-idle values follow the order in which
     * syncNextFile drains its queues, and annunciateIssueAndContinue reads the value to know which
     * queue head to drop after a skip.
     */
    public static final int SYNC_IDLE = 0;

    public static final int SYNC_LOCAL_DELETIONS_TO_DRIVE = 1;

    public static final int SYNC_BACKUP_TO_DRIVE = 2;

    public static final int SYNC_UPDATE_TO_DRIVE = 3;

    public static final int SYNC_RESTORE_FROM_DRIVE = 4;

    public static final int SYNC_UPDATE_FROM_DRIVE = 5;

    public static final String DRIVE_SETLIST_FOLDER = "Setlists";

    /**
     * Drive folder that holds one subfolder per local working folder, named after the folder's
     * last path segment and holding its songs and a Setlists subfolder.
     */
    public static final String GOOGLE_DRIVE_SONG_FOLDER = "Pickin N Grinnin Song Files";

    public static final String SETLISTS_FOLDER = "Setlists";

    /**
     * Keys for the state written in onSaveInstanceState and read back in onCreate.
     */
    public static final String WORK_FOLDER_KEY = "saved_work_folder";
    public static final String BACKUP_STATUS_KEY = "backup_status";
    public static final String LIST_DIRTY_KEY = "local_list_dirty";



    private static final String TAG = "GoogleDriveNew";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        PreferenceHelper.applyColorScheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_drive_list);
        Toolbar fileSyncToolbar = findViewById(R.id.sync_toolbar);
        setSupportActionBar(fileSyncToolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        prepareViewsAndButtons();
        // Sync and detail buttons stay off until the listing and analysis finish and
        // setupForSyncStart turns on the ones that apply.
        disableButtons();
        // RESULT_OK is the default answer to the caller; each path that may change local files
        // replaces it with result code 1.
        setResult(RESULT_OK, returnIntent);
        syncMachineState = SYNC_IDLE;
        localSongListIndex = 0;

        //If the activity is relaunched after killing, restore saved state
        if(savedInstanceState != null)
        {
            workingFolder = savedInstanceState.getString(WORK_FOLDER_KEY);
            if(savedInstanceState.getBoolean(LIST_DIRTY_KEY))
            {
                localListIsDirty = true;
                setResult(1,returnIntent);

            }

            // On resume, the local list is not taken from the extras. It is reloaded from disk
            // when the dirty flag was saved, and always when a sync is to be resumed.
            if(savedInstanceState.getInt(BACKUP_STATUS_KEY) != SYNC_IDLE)
            {
                // A saved non-idle step means a sync was cut off, so files may already have been
                // downloaded or deleted; the list must come from disk and the sync must start
                // again.
                shouldResumeSyncing = true;
                localListIsDirty = true;
            }
            else  // if it wasn't restoring after a kill, then presumably this information passed into the activity
            {
                Bundle extras = getIntent().getExtras();
                if (extras != null)
                {
                    localSongList = extras.getStringArrayList("ListOfSongs");
                    workingFolder = extras.getString("com.SILVERDRAGONSTUDIOS.WORKFOLDER");
                }
                updateLocalSongInfo();
            }
        }
        else  // if it wasn't restoring after a kill, then presumably this information passed into the activity
        {
            Bundle extras = getIntent().getExtras();
            if (extras != null)
            {
                localSongList = extras.getStringArrayList("ListOfSongs");
                workingFolder = extras.getString("com.SILVERDRAGONSTUDIOS.WORKFOLDER");
                updateLocalSongInfo();
            }
        }

        // Get the name of the working folder
        if(workingFolder != null && !workingFolder.isEmpty())
        {
            // File.getName gives the last path segment, so "/sdcard/Songs/" yields "Songs", which
            // names the Drive subfolder.
            workingFolderName = new File(workingFolder).getName();
        }

        // Only builds the sign-in client; the account check runs in onStart.
        populateGoogleClient();
    }

    /////////////////////////////////////////////////////////////
    // Save what is needed if the activity is recreated and
    // has to restart synching and/or reload the list of local files
    ///////////////////////////////////////////////////////////////
    @Override
    protected void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);
        // The current sync step is saved but the queues are not; on restore a non-idle value makes
        // the whole listing and analysis run again before the sync restarts.
        state.putInt(BACKUP_STATUS_KEY,syncMachineState);
        state.putString(WORK_FOLDER_KEY,workingFolder);
        state.putBoolean(LIST_DIRTY_KEY,localListIsDirty);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Runs on every start, so each return to the foreground checks the account again and, when
        // it is signed in, repeats the folder lookup and listing chain.
        authenticateGoogleAccount();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Dismissing leaves the field set, so sync callbacks still treat the activity as running.
        if(dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if(dialog != null)
        {
            if(dialog.isShowing())
            {
                dialog.dismiss();
            }
            // Nulling the dialog makes ActivityThatStartedTaskStillRunning return false, so Drive
            // callbacks that finish after destruction stop the chain instead of touching views.
            dialog = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.cloud_sync_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home)
        {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        else if (id == R.id.selectAccount)
        {
            showGoogleAccountDetails();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Only a successful result with data is handled; after a cancelled sign-in, the
            // refresh button, which calls requestSignIn when no Drive folder is known, is the way
            // to try again.
            case REQUEST_CODE_SIGN_IN:
                if (resultCode == RESULT_OK && data != null)
                {
                    handleSignInResult(data);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    private void populateGoogleClient()
    {
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                        .build();

        // The DRIVE_FILE scope requested here is the same one the credential asks for in
        // signInToDrive.
        mGoogleSignInClient = GoogleSignIn.getClient(this,gso);
    }


    public void authenticateGoogleAccount()
    {
        // Without a network no sign-in is tried; handleNotConnected shows the offline state
        // instead.
        if(DeviceUtil.isNetworkAvailable(getApplicationContext()))
        {
            isInternetAvailable = true;
            // A cached signed-in account is reused without any prompt; only when none is cached
            // does the sign-in screen open, and its answer returns through onActivityResult.
            mGoogleSignInAccount = GoogleSignIn.getLastSignedInAccount(this);
            if (mGoogleSignInAccount != null)
            {
                signInToDrive(mGoogleSignInAccount);
            }
            else
            {
                requestSignIn();
            }
        }
        else
        {
            handleNotConnected();
        }
    }

    private void requestSignIn()
    {
        Log.d(TAG, "Requesting sign-in");
        if(mGoogleSignInClient != null)
        {
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            startActivityForResult(signInIntent, REQUEST_CODE_SIGN_IN);
        }
    }


    private void handleSignInResult(Intent result)
    {
        // The account arrives asynchronously; on success it is kept for the account dialog and
        // used to build the Drive service, and on failure the screen goes to the offline state.
        GoogleSignIn.getSignedInAccountFromIntent(result)
                .addOnSuccessListener(googleAccount -> {
                    mGoogleSignInAccount = googleAccount;
                    signInToDrive(googleAccount);
                })
                .addOnFailureListener(exception -> {
                    Log.e(TAG, "Unable to sign in.", exception);
                    handleNotConnected();
                });
    }


    private void signInToDrive(GoogleSignInAccount googleAccount)
    {
        Log.d(TAG, "Signed in as " + googleAccount.getEmail());

        // Use the authenticated account to sign in to the Drive service.
        GoogleAccountCredential credential =
                GoogleAccountCredential.usingOAuth2(
                        this, Collections.singleton(DriveScopes.DRIVE_FILE));
        // Ties the OAuth credential to the chosen account, so the REST calls run as that account.
        credential.setSelectedAccount(googleAccount.getAccount());
        // The root URL is read from the default shared preferences under pref_drive_root_url and
        // falls back to Drive.DEFAULT_ROOT_URL when the key is absent.
        Drive googleDriveService =
                new Drive.Builder(
                        AndroidHttp.newCompatibleTransport(),
                        new GsonFactory(),
                        credential)
                        .setApplicationName(getString(R.string.app_name))
                        .setRootUrl(PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.pref_drive_root_url), Drive.DEFAULT_ROOT_URL))
                        .build();

        // The DriveServiceHelper encapsulates the REST API functionality.
        // Its instantiation is required before handling any onClick actions.
        mDriveServiceHelper = new DriveServiceHelper(googleDriveService);
        // Each sign-in restarts the folder lookup and listing chain from the top.
        initialGoogleDriveUpdateAndRefresh();
    }


    private void showGoogleAccountDetails()
    {
        if(mGoogleSignInAccount!=null)
        {
            // Kept in the shared dialog field, so onPause and onDestroy dismiss it too; the
            // change-account button signs out and restarts the activity.
            dialog = new MaterialDialog.Builder(this)
                    .title(R.string.cur_google_account)
                    .content(String.format(getString(R.string.google_account_details),
                            mGoogleSignInAccount.getDisplayName(),
                            mGoogleSignInAccount.getEmail()))
                    .cancelable(false)
                    .negativeText(R.string.btn_changeAccount)
                    .positiveText(R.string.btn_ok)
                    .onNegative(((dialog1, which) -> signOutOfGoogleAccount()))
                    .onPositive(((dialog1, which) -> dialog1.dismiss()))
                    .show();

        }
    }


    private void signOutOfGoogleAccount()
    {
        if(mGoogleSignInClient != null)
        {
           // Once sign-out completes, the activity finishes and starts again from its own intent,
           // with zero transitions so it reloads in place; onStart then finds no cached account
           // and asks for one.
           mGoogleSignInClient.signOut().addOnCompleteListener(this, task -> {
               // Recreate this activity to clear any remaining residual
               // sign-in details.
               finish();
               overridePendingTransition(0, 0);
               startActivity(getIntent());
               overridePendingTransition(0, 0);
            });
        }
    }

    private void handleNotConnected()
    {
        // Marks the session offline so the refresh button goes back through requestSignIn; refresh
        // is left enabled as the way to retry.
        isInternetAvailable = false;
        disableButtons();
        refreshButton.setEnabled(true);
        updateDriveSongInfo(getString(R.string.CantConnectErrorMessage));
        showMessage(getString(R.string.notConnectedToCloud));
    }

    public void initialGoogleDriveUpdateAndRefresh()
    {
        // Refresh stays locked until setupForSyncStart or handleNotConnected turns it back on, so
        // a second listing chain cannot start over this one.
        refreshButton.setEnabled(false);
        updateDriveSongInfo(getString(R.string.readingSonglistStatus));

        // A dirty flag means the list from the intent may be stale, so it is read again from the
        // working folder before the Drive folders are resolved.
        if(localListIsDirty)
        {
            initiateReloadOfLocalSongList();
        }
        else
        {
            checkForRootSongFolder();
        }
    }

    void initiateReloadOfLocalSongList()
    {
        // ReadSongsInFolderAsync reads the folder's song names asynchronously and hands them to
        // this callback, which continues the chain.
        new ReadSongsInFolderAsync(returnedLocalSongList ->{
                localSongList = returnedLocalSongList;
                checkForRootSongFolder();
        }).execute(workingFolder);
    }


    private void checkForRootSongFolder()
    {
        if(mDriveServiceHelper != null)
        {
            Log.d(TAG, "Establishing song folder ID.");
            // The root folder is searched with no parent id. Each later step of the chain starts
            // from the previous step's success callback: the working subfolder, the Setlists
            // subfolder, then the listings.
            mDriveServiceHelper.searchFolder(GOOGLE_DRIVE_SONG_FOLDER, null)
                    .addOnSuccessListener(result -> {

                        // searchFolder reports a missing folder as a result whose id is null
                        // rather than as a failure, so the folder is created instead of the screen
                        // going offline.
                        if(result.getId() == null)
                        {
                            createRootSongFolder();
                        }
                        else
                        {
                            pickinRootSongFolderDriveId = result.getId();
                            checkForWorkingSongFolder();
                        }
                    })
                    .addOnFailureListener(exception -> {
                        Log.e(TAG, "Couldn't find file.", exception);
                        handleNotConnected();
                    });
        }
    }

    private void createRootSongFolder()
    {
        if (mDriveServiceHelper != null)
        {
            Log.d(TAG, "Creating song folder:");
            // After it is created here, later runs take the search branch instead.
            mDriveServiceHelper.createFolder(GOOGLE_DRIVE_SONG_FOLDER, null)
                    .addOnSuccessListener(result -> {
                        pickinRootSongFolderDriveId = result.getId();
                        checkForWorkingSongFolder();
                    })
                    .addOnFailureListener(exception -> {
                        Log.e(TAG, "Couldn't create folder.", exception);
                        handleNotConnected();
                    });
        }
    }


    private void checkForWorkingSongFolder()
    {
        if(mDriveServiceHelper != null)
        {
            Log.d(TAG, "Establishing song folder ID.");
            // The subfolder is found by the local folder's last segment only, so two local folders
            // with the same last segment share one Drive folder.
            mDriveServiceHelper.searchFolder(workingFolderName, pickinRootSongFolderDriveId)
                    .addOnSuccessListener(result -> {
                        if(result.getId() == null)
                        {
                            createWorkingSongFolder();
                        }
                        else
                        {
                            workingFolderDriveId = result.getId();
                            checkForSetlistsFolder();
                        }
                    })
                    .addOnFailureListener(exception -> {
                        Log.e(TAG, "Couldn't find folder.", exception);
                        handleNotConnected();
                    });
        }
    }


    private void createWorkingSongFolder()
    {
        if (mDriveServiceHelper != null)
        {
            Log.d(TAG, "Creating song folder:");
            mDriveServiceHelper.createFolder(workingFolderName, pickinRootSongFolderDriveId)
                    .addOnSuccessListener(result -> {
                        workingFolderDriveId = result.getId();
                        checkForSetlistsFolder();
                    })
                    .addOnFailureListener(exception -> {
                        Log.e(TAG, "Couldn't create folder.", exception);
                        handleNotConnected();
                    });
        }
    }


    private void checkForSetlistsFolder()
    {
        if(mDriveServiceHelper != null)
        {
            Log.d(TAG, "Establishing song folder ID.");
            // The Setlists folder sits inside the working subfolder, so each working folder has
            // its own setlists on Drive.
            mDriveServiceHelper.searchFolder(SETLISTS_FOLDER, workingFolderDriveId)
                    .addOnSuccessListener(result -> {

                        if(result.getId() == null)
                        {
                            createSetlistsFolder();
                        }
                        else
                        {
                            setlistFolderId = result.getId();
                            // Listing starts only once all three ids are known, because
                            // ReadDriveSetlists later reads setlistFolderId.
                            ReadDriveSongFiles(workingFolderDriveId);
                        }
                    })
                    .addOnFailureListener(exception -> {
                        Log.e(TAG, "Couldn't create file.", exception);
                        handleNotConnected();
                    });
        }
    }


    private void createSetlistsFolder()
    {
        if (mDriveServiceHelper != null)
        {
            Log.d(TAG, "Creating song folder:");
            mDriveServiceHelper.createFolder(SETLISTS_FOLDER, workingFolderDriveId)
                    .addOnSuccessListener(result -> {
                        setlistFolderId = result.getId();
                        ReadDriveSongFiles(workingFolderDriveId);
                    })
                    .addOnFailureListener(exception -> {
                        Log.e(TAG, "Couldn't create folder.", exception);
                        handleNotConnected();
                    });
        }
    }


    /**
     * Click handler of the refresh button. When the folder ids are already known it skips the
     * folder chain and lists the Drive folder again; unlike initialGoogleDriveUpdateAndRefresh it
     * does not reload the local list.
     */
    public void ForceUpdateButtonMethod(View v)
    {
        refreshButton.setEnabled(false);

        if (DeviceUtil.isNetworkAvailable(getApplicationContext()))
        {
            // A missing id or service, or an earlier connection failure, sends the user through
            // sign-in, whose success runs the full chain.
            if (workingFolderDriveId != null && mDriveServiceHelper != null && isInternetAvailable)
            {
                ReadDriveSongFiles(workingFolderDriveId);
            }
            else
            {
                // This should prompt the user to choose a google account,
                // in case they haven't done so, or want to pick a different one
                requestSignIn();
            }
        }
        else
        {
            handleNotConnected();
        }
    }

    private void ReadDriveSongFiles(String folderId)
    {
        if(mDriveServiceHelper != null)
        {
            // Stale counts are blanked while the listing runs, and disabling the buttons keeps a
            // sync from starting on a half-built list.
            clearLocalSongInfo();
            disableButtons();
            updateDriveSongInfo(getString(R.string.readingSonglistStatus));

            Log.d(TAG, "Querying for files.");
            mDriveServiceHelper.queryFiles(folderId, null)
                    .addOnSuccessListener(fileList -> {

                        // The Drive listing replaces driveSongList in place; the setlist listing
                        // follows, then the local trash read, then the analysis.
                        AddFileHoldersToList(fileList,driveSongList);
                        ReadDriveSetlists(setlistFolderId);

                    })
                    .addOnFailureListener(exception -> {
                        Log.e(TAG, "Unable to query files.", exception);
                        handleNotConnected();
                    });
        }
        else
        {
            handleNotConnected();
        }
    }


    /**
     * The parameter hides the field of the same name; the caller passes that field.
     */
    private void ReadDriveSetlists(String setlistFolderId)
    {
        if(mDriveServiceHelper != null)
        {
            clearLocalSongInfo();
            disableButtons();
            updateDriveSongInfo(getString(R.string.readingSonglistStatus));

            Log.d(TAG, "Querying for files.");
            mDriveServiceHelper.queryFiles(setlistFolderId, null)
                    .addOnSuccessListener(fileList -> {

                        AddFileHoldersToList(fileList,driveSetlists);
                        readListOfTrashedFiles();

                    })
                    .addOnFailureListener(exception -> {
                        Log.e(TAG, "Unable to query files.", exception);
                        handleNotConnected();
                    });
        }
    }


    private void ReadDriveTrashedFiles(String folderId)
    {
        if(mDriveServiceHelper != null)
        {
            clearLocalSongInfo();
            disableButtons();

            updateDriveSongInfo(getString(R.string.readingSonglistStatus));

            Log.d(TAG, "Querying for files.");
            mDriveServiceHelper.queryFiles(folderId, "and trashed=true")
                    .addOnSuccessListener(fileList -> {

                        // delete the local trashed copies of songs that are still in the local song list
                        ArrayList_String_Special trashedFilesFound = new ArrayList_String_Special();
                        for (GoogleDriveFileHolder holder : fileList)
                        {
                            String songFileName = holder.getName();

                            if(localSongList != null && localSongList.contains(songFileName))
                            {
                                String localTrashedLocation = FileUtil.safeAppendFolderToPath(workingFolder,globaldefines.TRASHFOLDER);
                                FileUtil.deleteFileWithPath(localTrashedLocation, songFileName, getBaseContext());
                                trashedFilesFound.add(songFileName);
                            }
                        }

                        if(trashedFilesFound.size() > 0)
                        {
                            localTrashedFiles.removeAll(trashedFilesFound);
                        }

                        updateDriveSongInfo(getString(R.string.analyzingFileList));
                        setupToAnalyzeDriveFiles();
                    })
                    .addOnFailureListener(exception -> {
                        Log.e(TAG, "Unable to query files.", exception);
                        handleNotConnected();
                    });
        }
    }


    /**
     * Clears the target first, so each call leaves one SongInfo per received holder, in the order
     * Drive returned them.
     */
    private void AddFileHoldersToList(List<GoogleDriveFileHolder> receivedFileList, ArrayList<SongInfo> localSaveList)
    {
        localSaveList.clear();
        for (GoogleDriveFileHolder holder : receivedFileList) {
            SongInfo sInfo = new SongInfo();
            ExtractSongInfoFromFileHolder(sInfo,holder);
            localSaveList.add(sInfo);
        }
    }


    /**
     * Copies a Drive file's name, id, custom properties, modified date and hash into a SongInfo;
     * both the listing and SaveDriveFileToLocal use it, so they describe a Drive file the same
     * way.
     */
    public static void ExtractSongInfoFromFileHolder(SongInfo sInfo,GoogleDriveFileHolder holder)
    {
        sInfo.setFilename(holder.getFilename());
        sInfo.setDriveId(holder.getId());
        sInfo.setCapo(holder.getCapo());
        sInfo.setTranspose(holder.getTranspose());
        sInfo.setSongDuration(holder.getSongDuration());
        sInfo.setAuthor(holder.getAuthor());
        sInfo.setGenre(holder.getGenre());
        sInfo.setArtist(holder.getArtist());
        sInfo.setWebLink(holder.getWebLink());
        sInfo.setModifiedDate(holder.getModifiedDate());
        sInfo.setHash(holder.getHash());
    }


    public void readListOfTrashedFiles()
    {
        // Reads the names in the working folder's trash subfolder. A name that is also in
        // localSongList was trashed and then recreated or restored locally, so its trash copy is
        // deleted and the name dropped, which keeps the live song from being trashed on Drive.
        new ReadSongsInFolderAsync(returnedTrashedFiles -> {

            localTrashedFiles = returnedTrashedFiles;

            ArrayList_String_Special filesFound = new ArrayList_String_Special();

            for(String trashedFile : localTrashedFiles)
            {
                if(localSongList.contains(trashedFile))
                {
                    String localTrashedLocation = FileUtil.safeAppendFolderToPath(workingFolder,globaldefines.TRASHFOLDER);
                    FileUtil.deleteFileWithPath(localTrashedLocation, trashedFile, getBaseContext());
                    filesFound.add(trashedFile);
                }
            }

            if(filesFound.size() > 0)
            {
                localTrashedFiles.removeAll(filesFound);
            }

            updateDriveSongInfo(getString(R.string.analyzingFileList));
            // The analysis is posted through the handler instead of being called from inside this
            // callback.
            setupToAnalyzeDriveFiles();
        }).execute(FileUtil.safeAppendFolderToPath(workingFolder,globaldefines.TRASHFOLDER));
        }


    /////////////////////////////////////////////////////////////
    // This analyzes which files need to be backed up or updated
    ////////////////////////////////////////////////////////////
    public void analyzeLocalVSDriveFiles()
    {
        PNGDBHelper db = PNGDBHelper.getInstance(this);

        // safety measure to avoid out of order or duplicate actions
        disableButtons();

        // Initially these lists consist entirely of local and/or drive files
        songsToCopyFromLocalToDrive = new ArrayList<>();
        songsToCopyFromDriveToLocal = new ArrayList<>();
        songsToRemoveFromLocalSongList = new ArrayList<>();

        if(localSongList != null)
        {
            // Every local position starts queued for upload and every Drive position for download;
            // each match below removes one entry from each queue, so what remains exists on only
            // one side. With local [A,B] and Drive [B,C], the queues end as upload [0] for A and
            // download [1] for C.
            for (int i = 0; i < localSongList.size(); i++) {
                songsToCopyFromLocalToDrive.add(i);
            }
        }
        else
        {
            localSongList = new ArrayList<>();
        }

        // Sometimes the drive list isn't available
        if(driveSongList != null)
        {
            for (int i = 0; i < driveSongList.size(); i++) {
                songsToCopyFromDriveToLocal.add(i);
            }

            songsToUpdateFromLocalToDrive = new ArrayList<>();
            songsToUpdateFromDriveToLocal = new ArrayList<>();

            // With either list empty no comparison is needed: every file on the other side stays
            // queued and no update entries are made.
            if (driveSongList.size() != 0 && localSongList.size() != 0)
            {
                // This counter variable should always be in step with the local song list
                localSongListIndex = 0;

                // Holds the index of the drive song with the next expected name (If drive order didn't change, this would be the drive song with a matching index)
                int driveSongListIndex = 0;

                while(localSongListIndex < localSongList.size())
                {
                    // Remove invalid characters from the file name at access time
                    String currentSong = localSongList.get(localSongListIndex);
                    // CleanText returns the name with the characters it strips removed. When that
                    // differs, the file and its database entry are renamed first, and the cleaned
                    // name is the one matched and uploaded.
                    String newSong = StringUtil.CleanText(currentSong);
                    if(!currentSong.equals(newSong))
                    {
                        // If the rename fails, the old name is kept and still compared.
                        if(SaveFileHelper.renameFile(workingFolder, currentSong, newSong))
                        {

                            db.renameSong(currentSong,newSong);

                            // update the list with the new name;
                            localSongList.set(localSongListIndex,newSong);
                            currentSong = newSong;
                            setResult(1,returnIntent);
                            showMessage(String.format(getString(R.string.removedCharsInFileTitleX), newSong));
                        }
                        else
                        {
                            showMessage(String.format(getString(R.string.attemptToRenameSongXFailed), currentSong));
                        }
                    }

                    // Matching ignores case because both names are upper-cased.
                    String uCase = currentSong.toUpperCase();
                    // Starting with the drive song where the last search stopped, do a single pass
                    // through the drive list, wrapping around, looking for this local song.
                    // If the song file isn't found through the whole list, it still needs a backup.
                    int searchStartIndex = driveSongListIndex;
                    boolean localSongNeedsBackup = true;
                    // With Drive [A,B,C] and local [B,C,A]: B starts at 0, misses A and matches at
                    // 1; C starts at 1 and matches at 2; A starts at 2, misses C, wraps to 0 and
                    // matches. When both lists share an order, each search stops at its first
                    // comparison. A miss walks the whole ring and ends back at searchStartIndex.
                    do
                    {
                        // If they match, stop the loop
                        if(driveSongList.get(driveSongListIndex).getFilename().toUpperCase().equals(uCase))
                        {
                            localSongNeedsBackup = false;
                            break;
                        }
                        // Otherwise move to the next item, wrapping around to zero if needed
                        if (++driveSongListIndex == driveSongList.size()) {
                            driveSongListIndex = 0;
                        }
                    } while (driveSongListIndex != searchStartIndex);

                    // if localSongNeedsBackup is false, a matching drive file was found
                    if(!localSongNeedsBackup)
                    {
                        // remove the driveSongListIndex from the songsToCopyFromDriveToLocal, if present
                        try{
                            // indexOf boxes the int and searches by value, while remove(temp)
                            // below takes an int and removes by position. Both lists hold Integer,
                            // so the difference matters.
                            // A drive song already matched by another local song is not queued
                            // any more; it is still the one this local song is compared with.
                            int temp = songsToCopyFromDriveToLocal.indexOf(driveSongListIndex);
                            if(temp != -1)
                            {
                                songsToCopyFromDriveToLocal.remove(temp);
                            }
                        }
                        catch(Exception e)
                        {
                            showMessage(e.getMessage());
                        }

                        // the file is already on drive, so remove it from the list of songs to upload
                        int temp = songsToCopyFromLocalToDrive.indexOf(localSongListIndex);
                        if(temp != -1)
                        {
                            songsToCopyFromLocalToDrive.remove(temp);

                        }


                        // The local side of the comparison comes from the database entry, so its
                        // hash, metadata and date are the stored ones, not read from the file.
                        SongInfo localSongInfo = db.findSongInfoByFilename(localSongList.get(localSongListIndex));

                        SongInfo driveSongInfo = driveSongList.get(driveSongListIndex);

                        FileUpdateDetails updateDetails = new FileUpdateDetails();
                        // Contents are compared by stored hash and metadata by
                        // SongInfo.AreMetadataDiff; the later modified date then decides which way
                        // the change goes.
                        updateDetails.setContentsChanged(localSongInfo.getHash() != driveSongInfo.getHash());
                        updateDetails.setMetadataChanged(SongInfo.AreMetadataDiff(localSongInfo,driveSongInfo));

                        // Newer local copy with any difference: the local info goes up carrying
                        // the Drive id, so UpdateLocalFileToDrive updates the existing Drive file.
                        if(localSongInfo.getModifiedDate() > driveSongInfo.getModifiedDate())
                        {
                            if(updateDetails.isContentsChanged() || updateDetails.isMetadataChanged())
                            {
                                // set the google drive id, so it can be used for locating the file
                                localSongInfo.setDriveId(driveSongInfo.getDriveId());
                                updateDetails.setsInfo(localSongInfo);
                                songsToUpdateFromLocalToDrive.add(updateDetails);
                            }
                        }
                        else if(localSongInfo.getModifiedDate() < driveSongInfo.getModifiedDate())
                        {
                            if(updateDetails.isContentsChanged() || updateDetails.isMetadataChanged())
                            {
                                updateDetails.setsInfo(driveSongInfo);
                                songsToUpdateFromDriveToLocal.add(updateDetails);
                            }
                        }
                        else if(updateDetails.isContentsChanged())
                        {
                            localSongInfo.setDriveId(driveSongInfo.getDriveId());
                            localSongInfo.setModifiedDate(localSongInfo.getModifiedDate()+1);  // bump the date forward a little to avoid equality issues later
                            updateDetails.setsInfo(localSongInfo);
                            songsToUpdateFromLocalToDrive.add(updateDetails);
                        }
                    }
                    localSongListIndex++;
                }
            }

            // Redraws the counts and enables sync only if some queue has work.
            setupForSyncStart();

            // Resume syncing if the activity was recreated in the middle of a sync
            if(shouldResumeSyncing)
            {
                // The restarted sync uses the queues just rebuilt from the current files, not the
                // ones that were in flight when the activity was recreated.
                StartSongBackup();
                shouldResumeSyncing = false;
            }
        }
        else
        {
            updateDriveSongInfo(getString(R.string.driveSongListErr));
        }
    } // end of analyzeLocalVSDriveFiles()


    /**
     * Shared end point of the analysis, of a finished or cancelled sync, and of a step that runs
     * after a cancel: it redraws both count panels and re-enables the controls that apply.
     */
    private void setupForSyncStart()
    {
        updateDriveSongInfo();
        updateLocalSongInfo();
        enableButtonsFromArrays();
        refreshButton.setEnabled(true);
    }


    /**
     * Hides the detail buttons too, so none of them shows a queue while it is being rebuilt; the
     * refresh button is left as it is.
     */
    private void disableButtons()
    {
        syncButton.setEnabled(false);
        infoNewLocal.setVisibility(View.GONE);
        infoDeletedLocal.setVisibility(View.GONE);
        infoModifiedLocal.setVisibility(View.GONE);
        infoNewDrive.setVisibility(View.GONE);
        infoModifiedDrive.setVisibility(View.GONE);
    }

    void prepareViewsAndButtons()
    {
        localDeletedCountTV = findViewById(R.id.deletedSongsLocal);
        localSongCountTV = findViewById(R.id.localSongCount);
        localSongsToBackupTV = findViewById(R.id.newSongsLocal);
        localSongs2UpdateTV = findViewById(R.id.modifiedSongsLocal);
        driveSongsCountTV = findViewById(R.id.driveSongCount);
        driveSongs2BackupTV = findViewById(R.id.newSongsOnDrive);
        driveSongs2UpdateTV = findViewById(R.id.modifiedSongsDrive);

        syncButton = findViewById(R.id.btnSyncFiles);
        refreshButton = findViewById(R.id.btnForceSync);
        refreshButton.setOnClickListener(this::ForceUpdateButtonMethod);

        infoNewLocal = findViewById(R.id.imgBut_seeNewSongsLocal);
        infoNewLocal.setOnClickListener(this::ShowNewSongsLocal);

        infoDeletedLocal = findViewById(R.id.imgBut_seeDeletedSongsLocal);
        infoDeletedLocal.setOnClickListener(this::ShowDeletedSongsLocal);

        infoModifiedLocal = findViewById(R.id.imgBut_seeModifiedSongsLocal);
        infoModifiedLocal.setOnClickListener(this::ShowModifiedSongsLocal);

        infoNewDrive = findViewById(R.id.imgBut_NewDriveSongs);
        infoNewDrive.setOnClickListener(this::ShowNewSongsDrive);

        infoModifiedDrive = findViewById(R.id.imgBut_seeModifiedDriveSongs);
        infoModifiedDrive.setOnClickListener(this::ShowModifiedSongsDrive);

        findViewById(R.id.imgBut_seeCloudInfo).setOnClickListener(this::ShowCloudInfo);
    }

    /**
     * Needs all five queues to be non-null, which holds once readListOfTrashedFiles and
     * analyzeLocalVSDriveFiles have run. Any non-empty queue enables sync, and each detail button
     * shows only for its own non-empty queue.
     */
    private void enableButtonsFromArrays()
    {
        if(songsToCopyFromLocalToDrive.size() > 0  || songsToUpdateFromLocalToDrive.size() > 0  || localTrashedFiles.size() > 0)
        {
            if(songsToCopyFromLocalToDrive.size() > 0)
            {
                infoNewLocal.setVisibility(View.VISIBLE);
            }
            if(songsToUpdateFromLocalToDrive.size() > 0 )
            {
                infoModifiedLocal.setVisibility(View.VISIBLE);
            }
            if(localTrashedFiles.size() > 0)
            {
                infoDeletedLocal.setVisibility(View.VISIBLE);
            }
            syncButton.setEnabled(true);
        }
        if(songsToCopyFromDriveToLocal.size() > 0 || songsToUpdateFromDriveToLocal.size() > 0)
        {
            if(songsToCopyFromDriveToLocal.size() > 0)
            {
                infoNewDrive.setVisibility(View.VISIBLE);
            }
            if(songsToUpdateFromDriveToLocal.size() > 0)
            {
                infoModifiedDrive.setVisibility(View.VISIBLE);
            }
            syncButton.setEnabled(true);
        }
    }

    /**
     * Checks for null because onCreate calls it before any queue exists, when only the local total
     * can be shown.
     */
    void updateLocalSongInfo()
    {
        if(localSongList != null)
        {
            localSongCountTV.setText(String.format(Locale.US,"(%d)",localSongList.size()));
        }

        if(songsToCopyFromDriveToLocal != null)
        {
            localSongsToBackupTV.setText(String.format(getResources().getString(R.string.newSongsToBackupLabel),songsToCopyFromLocalToDrive.size()));
        }

        if(songsToUpdateFromLocalToDrive != null)
        {
            localSongs2UpdateTV.setText(String.format(getResources().getString(R.string.modifiedSongsToBackupLabel),songsToUpdateFromLocalToDrive.size()));
        }

        if(localTrashedFiles != null)
        {
            localDeletedCountTV.setText(String.format(getString(R.string.songsDeletedLocally),localTrashedFiles.size()));
        }
    }

    void clearLocalSongInfo()
    {
        localSongsToBackupTV.setText("");
        localSongs2UpdateTV.setText("");
        localDeletedCountTV.setText("");
    }


    /**
     * Puts a status or error text in the slot for new Drive songs and blanks the updates slot;
     * used while reading and after a failure.
     */
    void updateDriveSongInfo(String message)
    {
        driveSongs2BackupTV.setText(message);
        driveSongs2UpdateTV.setText("");
    }

    void updateDriveSongInfo()
    {
        if(driveSongList != null)
        driveSongsCountTV.setText(String.format(Locale.US,"(%d)",driveSongList.size()));

        if(songsToCopyFromDriveToLocal != null)
        {
            // The download count is an estimate. A queued Drive song whose name matches a local
            // trashed file is subtracted, because trashing that file on Drive also drops it from
            // the download queue. With 5 queued and 2 such names the label shows 3, and the count
            // never goes below zero.
            int numFilesEstimate = songsToCopyFromDriveToLocal.size();

            // Names are compared exactly here, unlike the case-free matching of the analysis.
            for(String trashedFile : localTrashedFiles)
            {
                for(int i = 0 ; i < songsToCopyFromDriveToLocal.size() ; ++i)
                {
                    int index = songsToCopyFromDriveToLocal.get(i);
                    if(driveSongList != null && driveSongList.get(index).getFilename().equals(trashedFile))
                    {
                        if(numFilesEstimate > 0)
                        {
                            numFilesEstimate--;
                        }
                    }
                }
            }
            driveSongs2BackupTV.setText(String.format(getResources().getString(R.string.newSongsToRestoreLabel),numFilesEstimate));
        }

        if(songsToUpdateFromDriveToLocal != null)
        driveSongs2UpdateTV.setText(String.format(getResources().getString(R.string.modifiedSongsToRestoreLabel),songsToUpdateFromDriveToLocal.size()));
    }

    public void ShowDeletedSongsLocal(View w)
    {
        ArrayList<String> deletedList = new ArrayList<>(localTrashedFiles);
        new MaterialDialog.Builder(this)
                .title(R.string.title_DeletedLocally)
                .items(deletedList)
                .positiveText(R.string.btn_ok)
                .show();
    }

    public void ShowModifiedSongsLocal(View w)
    {
        ArrayList<String> songsList = new ArrayList<>();
        for(FileUpdateDetails songUpd : songsToUpdateFromLocalToDrive)
        {
            songsList.add(songUpd.getsInfo().getFilename());
        }

        new MaterialDialog.Builder(this)
                .title(R.string.ModifiedLocalSongsTitle)
                .items(songsList)
                .positiveText(R.string.btn_ok)
                .show();
    }


    public void ShowNewSongsLocal(View w)
    {
        ArrayList<String> songsList = new ArrayList<>();
        // The queue holds positions, so each one is looked up in localSongList to get its name.
        for(int songFileIndex : songsToCopyFromLocalToDrive)
        {
            songsList.add(localSongList.get(songFileIndex));
        }

        new MaterialDialog.Builder(this)
                .title(R.string.LocalSongsNeedBackupTitle)
                .items(songsList)
                .positiveText(R.string.btn_ok)
                .show();
    }


    public void ShowModifiedSongsDrive(View w)
    {
        ArrayList<String> songsList = new ArrayList<>();
        for(FileUpdateDetails songUpd : songsToUpdateFromDriveToLocal)
        {
            songsList.add(songUpd.getsInfo().getFilename());
        }

        new MaterialDialog.Builder(this)
                .title(R.string.title_NewCloudChanges)
                .items(songsList)
                .positiveText(R.string.btn_ok)
                .show();
    }


    public void ShowNewSongsDrive(View w)
    {
        ArrayList<String> songsList = new ArrayList<>();
        // Download entries are positions in driveSongList, which is why that list is only appended
        // to during a sync.
        for(int songFileIndex : songsToCopyFromDriveToLocal)
        {
            songsList.add(driveSongList.get(songFileIndex).getFilename());
        }

        new MaterialDialog.Builder(this)
                .title(R.string.title_NewCloudSongs)
                .items(songsList)
                .positiveText(R.string.btn_ok)
                .show();
    }


    public void ShowCloudInfo(View w)
    {
        new MaterialDialog.Builder(this)
                .title(R.string.cloudStorageInfoTitle)
                .content(getString(R.string.cloudExplanation))
                .positiveText(R.string.btn_ok)
                .show();
    }

    public void showMessage(String message)
    {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }


    /**
     * Takes a View so it can act as a click handler; the private overload holds the logic and is
     * also used when a sync resumes after recreation.
     */
    public void StartSongBackup(View view){
        StartSongBackup();
    }
    ////////////////////////////////////////////////////
    // Starts the download/uploading of new/updated files
    ////////////////////////////////////////////////////
    private void StartSongBackup() {
        // Reset for each run, so a cancel left over from an earlier run does not stop this one and
        // the progress starts at zero.
        songCopyTracker = 0;
        CancelFlag = false;

        // A sync may change local files, so result code 1 is set before any transfer starts.
        setResult(1,returnIntent);

        // The dialog must exist before the first step, because each callback checks it through
        // ActivityThatStartedTaskStillRunning.
        setupSyncProgressBar();

        // Make sure the screen won't turn itself off
        getWindow().addFlags((WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));

        // Start syncing the first file
        setupForNextSyncOperation();
    }


    public void setupSyncProgressBar()
    {
        // The bar's maximum is the sum of all five queue sizes at the start; for example, 2
        // uploads, 1 update and 3 downloads give a maximum of 6.
        int totalNumFilesToSync = songsToCopyFromLocalToDrive.size() + songsToUpdateFromLocalToDrive.size() + songsToCopyFromDriveToLocal.size() + songsToUpdateFromDriveToLocal.size() + localTrashedFiles.size();

        dialog = new MaterialDialog.Builder(this)
                .title(R.string.SyncSongsDlgTitle)
                .content(R.string.copyingSongsDlgContent)
                .progress(false, totalNumFilesToSync, true)
                .cancelable(false)
                .negativeText(R.string.btn_cancel)
                .onNegative((dialog1, which) -> {
                    // Cancel drops any posted step at once and finishes here. A Drive call already
                    // running still completes, and its callback posts a step that sees CancelFlag
                    // and only redraws the counts.
                    driveSyncHandler.removeCallbacksAndMessages(null);
                    CancelFlag = true;
                    syncMachineState = SYNC_IDLE;
                    cleanUpAfterSyncOperation(getString(R.string.SyncToCloudCancelled));
                })
                .show();
    }

    public void updateProgressBar(int currentProgress, String latestSongName)
    {
        if(dialog != null)
        {
            String finalSongName;
            // Shows the name up to its first dot, so "Song.v2.txt" shows "Song".
            if(latestSongName.contains(".")){
                finalSongName = latestSongName.substring(0,latestSongName.indexOf("."));
            }
            else{
                finalSongName = latestSongName;
            }
            dialog.setContent(finalSongName);
            dialog.setProgress(currentProgress);
        }
    } // End updateProgressBar

    /**
     * Runs one sync step. Queues are drained in a fixed order: local deletions, new local files,
     * local updates, new Drive files, Drive updates. Each chosen operation returns its name at
     * once and runs its Drive call in the background; that call's callback removes the head of its
     * queue and schedules the next step. When every queue is empty the sync finishes.
     */
    public void syncNextFile()
    {
        // Before uploading/downloading check the main thread to see if cancel has been pressed
        if(!CancelFlag)
        {
            String songFileName = "";

            if(localTrashedFiles != null && localTrashedFiles.size() > 0)
            {
                syncMachineState = SYNC_LOCAL_DELETIONS_TO_DRIVE;
                songFileName = TrashedLocalDeletionOnDrive();
            }
            else if(songsToCopyFromLocalToDrive.size() > 0)
            {
                syncMachineState = SYNC_BACKUP_TO_DRIVE;
                songFileName = CheckLocalNewDeletedOnDrive();
            }
            else if(songsToUpdateFromLocalToDrive.size() > 0)
            {
                syncMachineState = SYNC_UPDATE_TO_DRIVE;
                songFileName = UpdateLocalFileToDrive();
            }
            else if(songsToCopyFromDriveToLocal.size() > 0)
            {
                syncMachineState = SYNC_RESTORE_FROM_DRIVE;

                // Remember that the local list is dirty, so that it can be reloaded if the activity is recreated
                localListIsDirty = true;

                songFileName = CopyDriveToLocal();

            }
            else if(songsToUpdateFromDriveToLocal.size() > 0)
            {
                syncMachineState = SYNC_UPDATE_FROM_DRIVE;
                songFileName = UpdateDriveToLocal();

            }
            else
            {
                cleanUpAfterSyncOperation(getString(R.string.SyncToCloudCompleteMsg));
            }

            // The counter rises once per step started, so a step that fails or is skipped still
            // advances the bar.
            updateProgressBar(++songCopyTracker, songFileName);
        }
        else
        {
            // Cancel backup copy process
            CancelFlag = false;

            syncMachineState = SYNC_IDLE;

            cleanUpAfterSyncOperation(getString(R.string.SyncToCloudCancelled));
        }
    }


    /**
     * True until onDestroy nulls the dialog; it does not test whether a sync is running or whether
     * the dialog is shown.
     */
    public boolean ActivityThatStartedTaskStillRunning()
    {
        return dialog != null;
    }


    public void setupForNextSyncOperation()
    {
        /////////////////////////////////////////////////////////
        // 200ms delay before proceeding to copy a file
        // in order to allow time for the message handler to do
        // other things (like attend to the cancel button flag)
        // before the next block of code is invoked
        /////////////////////////////////////////////////////////
        driveSyncHandler.postDelayed(() -> {
            // If cancel was pressed during the delay, no step runs and only the counts are
            // redrawn; the queues keep whatever is left.
            if (!CancelFlag)
                syncNextFile();
            else
                setupForSyncStart();
        }, 200);
    }


    public void setupToAnalyzeDriveFiles()
        {
          // Posting on the shared handler runs the analysis after the current callback returns; a
          // cancel's removeCallbacksAndMessages would drop it along with any sync step.
          driveSyncHandler.postDelayed(this::analyzeLocalVSDriveFiles, 200);
        }


    private void cleanUpAfterSyncOperation(final String displayMsg)
    {
        // Print any parting message.
        if(ActivityThatStartedTaskStillRunning())
        {
            if(dialog.isShowing())
            {
                dialog.dismiss();
            }
        }

        // An empty message shows no toast.
        if(!displayMsg.equals(""))
        {
            showMessage(displayMsg);
        }

        disableButtons();

        // remove any files from the local song list list if they were trashed
        while(songsToRemoveFromLocalSongList.size() > 0)
        {
            try{
                // Upload positions queued after the removed name move down with it, so a cancelled
                // sync started again uploads the right songs.
                int removedIndex = localSongList.indexOf(songsToRemoveFromLocalSongList.get(0));
                if(removedIndex != -1)
                {
                    localSongList.remove(removedIndex);
                    for(int i = 0; i < songsToCopyFromLocalToDrive.size(); i++)
                    {
                        if(songsToCopyFromLocalToDrive.get(i) > removedIndex)
                            songsToCopyFromLocalToDrive.set(i, songsToCopyFromLocalToDrive.get(i) - 1);
                    }
                }
                // A name that is no longer in the list is dropped from the queue all the same.
                songsToRemoveFromLocalSongList.remove(0);
            }
            catch (Exception e)
            {
                showMessage(getString(R.string.errorCleaningUpLocalSongList) + e.getMessage());
            }
        }

        // Cleared so that a later onSaveInstanceState does not record a sync in progress.
        syncMachineState = SYNC_IDLE;

        setupForSyncStart();

        // allow the screen to turn itself off again
        getWindow().clearFlags((WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
    }


    //////////////////////////////////////
    // Put up an error status and continue
    //////////////////////////////////////
    private void annunciateIssueAndContinue(int errorMessageResId)
    {
        annunciateIssueAndContinue(getString(errorMessageResId));
    }

    /**
     * Shared skip path: it shows the message, then uses the step in syncMachineState to drop the
     * head of that step's queue and schedule the next step. It also ends steps that finish without
     * queue handling of their own, such as a local file deleted because Drive trashed it later.
     * Nothing is dropped or scheduled when the activity is gone or the step is idle, so the sync
     * stops there.
     */
    private void annunciateIssueAndContinue(String errorMessage)
    {
        showMessage(errorMessage);

        // Start the syncing again with the next file
        if(ActivityThatStartedTaskStillRunning())
        {
            switch (syncMachineState)
            {
                case SYNC_RESTORE_FROM_DRIVE:
                    if(songsToCopyFromDriveToLocal.size() > 0)
                    {
                        songsToCopyFromDriveToLocal.remove(0);
                    }
                    setupForNextSyncOperation();
                    break;
                case SYNC_BACKUP_TO_DRIVE:
                    if(songsToCopyFromLocalToDrive.size() > 0)
                    {
                        songsToCopyFromLocalToDrive.remove(0);
                    }
                    setupForNextSyncOperation();
                    break;
                case SYNC_UPDATE_TO_DRIVE:
                    if(songsToUpdateFromLocalToDrive.size() > 0)
                    {
                        songsToUpdateFromLocalToDrive.remove(0);
                    }
                    setupForNextSyncOperation();
                    break;
                case SYNC_UPDATE_FROM_DRIVE:
                    if(songsToUpdateFromDriveToLocal.size() > 0)
                    {
                        songsToUpdateFromDriveToLocal.remove(0);
                    }
                    setupForNextSyncOperation();
                    break;
                case SYNC_LOCAL_DELETIONS_TO_DRIVE:
                    if(localTrashedFiles.size() > 0)
                    {
                        localTrashedFiles.remove(0);
                    }
                    setupForNextSyncOperation();
                    break;
            }
        }
    }


    /////////////////////////////////////////////////////////////////
    // This takes the next song on the songsToCopyFromLocalToDrive
    // queue
    /////////////////////////////////////////////////////////////////
    public String CheckLocalNewDeletedOnDrive()
    {
        // Handles the head of the upload queue. Before uploading, it asks Drive for trashed files
        // with the same name; a trashed copy modified after the local file means the song was
        // deleted elsewhere later, so the local file is deleted instead of uploaded.
        final int songIndex = songsToCopyFromLocalToDrive.get(0);
        final String songFileName = localSongList.get(songIndex);

        // The name is upper-cased and each single quote is escaped with a backslash for the query
        // literal, so "Don't.txt" becomes DON\'T.TXT.
        String query = songFileName.toUpperCase().replace("'","\\'");
        final String fullQuery = " and trashed=true and name='" + query + "'";

        if(mDriveServiceHelper != null)
        {
            mDriveServiceHelper.queryFiles(workingFolderDriveId, fullQuery)
                .addOnSuccessListener(fileList -> {
                    if(ActivityThatStartedTaskStillRunning())
                    {
                        boolean wasDeleted = false;
                        for (GoogleDriveFileHolder holder : fileList)
                        {
                            File localFile = new File(workingFolder, songFileName);
                            if (holder.getModifiedTime().getValue() > localFile.lastModified())
                            {
                                wasDeleted = true;
                            }
                        }

                        if (wasDeleted)
                        {
                            if(FileUtil.deleteFileWithPath(workingFolder,songFileName,getBaseContext()))
                            {
                                // Indicate that the local file list in context has been changed so that
                                // the UI can be notified in the event this activity is closed out of and then re-opened later
                                songsToRemoveFromLocalSongList.add(songFileName);
                                localListIsDirty = true;
                                PNGDBHelper db = PNGDBHelper.getInstance(getApplication());
                                db.removeSongFromSongbook(songFileName);
                                // The message path also drops this upload from the queue and
                                // schedules the next step.
                                annunciateIssueAndContinue(String.format(getString(R.string.localFileDeletedInSync), songFileName));
                            }
                            else
                            {
                                annunciateIssueAndContinue(String.format(getString(R.string.couldNotDeleteLocalFile),songFileName));
                            }
                        }
                        else
                        {
                            // No newer trashed copy, so the file is uploaded; the upload removes
                            // the queue head itself when it succeeds.
                            CopyLocalFileToDrive();
                        }
                    }
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "Unable to query files.", e);
                    annunciateIssueAndContinue(R.string.problemFindingFileErr);
                });
        }
        // The name is returned at once for the progress dialog; the query result arrives later.
        return songFileName;
    }


    public String TrashedLocalDeletionOnDrive()
    {
        // Handles the head of localTrashedFiles: a song deleted locally is trashed on Drive when
        // the local deletion is newer than the Drive copy.
        final String songFileName = localTrashedFiles.get(0);

        // Looks for untrashed Drive files with that name, upper-cased and quote-escaped as in
        // CheckLocalNewDeletedOnDrive.
        final String fullQuery = "and trashed=false and name ='" + songFileName.toUpperCase().replace("'","\\'") + "'";

        if(mDriveServiceHelper != null)
        {
            mDriveServiceHelper.queryFiles(workingFolderDriveId, fullQuery)
                .addOnSuccessListener(fileList -> {
                    if(ActivityThatStartedTaskStillRunning())
                    {
                        boolean wasTrashed = false;

                        for (GoogleDriveFileHolder holder : fileList) {

                            if(holder.CanTrash())
                            {
                                String trashFolder = FileUtil.safeAppendFolderToPath(workingFolder,globaldefines.TRASHFOLDER);
                                File trashedFile = new File(trashFolder,songFileName);
                                // The time of the copy in the local trash folder is compared with
                                // the Drive file's modified date; the local deletion wins only
                                // when it is later.
                                long modifiedTime = trashedFile.lastModified();

                                if (modifiedTime > holder.getModifiedDate()) {

                                    try
                                    {
                                        // The Drive id comes from the listing, found by exact
                                        // name, rather than from this query's result.
                                        SongInfo songInfo = FindDriveSongInfo(songFileName);
                                        if(songInfo != null)
                                        {
                                            // The return value of trashDriveFile is not used;
                                            // whether this step counts as done depends on deleting
                                            // the local trash copy.
                                            mDriveServiceHelper.trashDriveFile(songInfo.getDriveId());
                                            if (DeleteFirstLocalTrashedFile())
                                            {
                                                wasTrashed = true;
                                                // The cleanup drops the head of localTrashedFiles
                                                // and the matching queued download, the next step is
                                                // scheduled, and break ends the scan.
                                                CleanUpAfterTrashingDriveFile(songFileName);
                                                setupForNextSyncOperation();
                                                break;
                                            }
                                        }
                                    }
                                    catch(Exception e)
                                    {
                                        Log.e(TAG, "Unable to trash file.", e);
                                    }
                                    // The error skips this entry and schedules the next step, so
                                    // nothing below may touch the next entry.
                                    annunciateIssueAndContinue(R.string.trashOnGoogleError);
                                    return;
                                }
                            }
                        }
                        // Reached when no live Drive copy was found, none could be trashed, or
                        // each was newer than the local deletion. The local trash copy is deleted
                        // anyway, and the message path drops the head and moves on, leaving any
                        // Drive copy in place.
                        if (!wasTrashed)
                        {
                            if (DeleteFirstLocalTrashedFile())
                                annunciateIssueAndContinue(R.string.deletedFileAlreadyTrashed);
                            else
                                annunciateIssueAndContinue(String.format(getString(R.string.couldNotDeleteLocalFile), songFileName));
                        }
                    }
                })
                .addOnFailureListener(e -> {
                    if(ActivityThatStartedTaskStillRunning())
                    {
                        Log.e(TAG, "Unable to trash file.", e);
                        annunciateIssueAndContinue(R.string.trashOnGoogleError);
                    }
                });
            }
            return songFileName;
    } // end TrashedLocalDeletionOnDrive


    /**
     * Linear search by exact, case-sensitive name; returns null when nothing matches.
     */
    SongInfo FindDriveSongInfo(String filename)
    {
        for(SongInfo nextSongInfo : driveSongList)
        {
            if(nextSongInfo.getFilename().equals(filename))
            {
                return nextSongInfo;
            }
        }
        return null;
    }

    /**
     * Deletes from disk the trash copy of the head name but leaves the name in localTrashedFiles;
     * the caller's next step removes it.
     */
    boolean DeleteFirstLocalTrashedFile()
    {
        if(localTrashedFiles != null && localTrashedFiles.size()>0)
        {
            String songFileName = localTrashedFiles.get(0);
            String trashFolder = FileUtil.safeAppendFolderToPath(workingFolder,globaldefines.TRASHFOLDER);
            return FileUtil.deleteFileWithPath(trashFolder, songFileName, getBaseContext());
        }
        return false;
    }


    /**
     * Finds the Drive list position of the trashed song so that it is not downloaded later, then
     * removes the head of localTrashedFiles.
     */
    void CleanUpAfterTrashingDriveFile(String songFileName)
    {
        SongInfo removedSong = null;
        int j = 0;
        for ( ; j < driveSongList.size() ; ++j)
        {
            SongInfo listedSong = driveSongList.get(j);
            if(listedSong.getFilename().equals(songFileName))
            {
                removedSong = listedSong;
                break;
            }
        }

        if(removedSong != null)
        {
            int indexToRemove = j;
            if(songsToCopyFromDriveToLocal.size() > 0)
            {
                // The Integer cast selects remove(Object), which removes by value. With the queue
                // [0,3,5] and Drive position 3 it leaves [0,5]; without the cast, remove(3) would
                // ask for a position past the end. driveSongList itself keeps the entry, so other
                // queued positions stay valid.
                songsToCopyFromDriveToLocal.remove((Integer)indexToRemove);
            }
        }
        localTrashedFiles.remove(0);
    }

    /////////////////////////////////////////////////////////////////
    // This uploads the next file on the songsToCopyFromLocalToDrive
    // queue
    /////////////////////////////////////////////////////////////////
    private void CopyLocalFileToDrive()
    {
        int songIndex = songsToCopyFromLocalToDrive.get(0);
        if(localSongList.size() > songIndex )
        {
            String songFileName = localSongList.get(songIndex);
            // The name must be shorter in bytes than CUSTOM_PROPERTY_SIZE_LIMIT_BYTES because
            // buildMetadataForSong also stores it as a custom property; longer names are skipped
            // with a message.
            if( songFileName != null && (songFileName.getBytes().length < globaldefines.CUSTOM_PROPERTY_SIZE_LIMIT_BYTES))
            {
                try
                {
                    // The path is built by plain concatenation, so workingFolder is expected to
                    // end with a separator.
                    File songFile = new File(workingFolder + songFileName);

                    PNGDBHelper db = PNGDBHelper.getInstance(this);
                    // The metadata sent up comes from the song's database entry.
                    SongInfo uploadedFileInfo = db.findSongInfoByFilename(songFileName);

                    HashMap<String,String> fileProperties = buildMetadataForSong(uploadedFileInfo);

                    mDriveServiceHelper.uploadFile(songFile, fileProperties, "text/plain; charset=utf-8", workingFolderDriveId)
                        .addOnSuccessListener(file -> {

                            if(ActivityThatStartedTaskStillRunning())
                            {
                                //saving file id to song info
                                uploadedFileInfo.setDriveId(file.getId());

                                // add the uploaded song to the drive song list
                                driveSongList.add(uploadedFileInfo);

                                // remove the uploaded song from the queue
                                songsToCopyFromLocalToDrive.remove(0);

                                // On success the head is removed here; the failure paths leave
                                // that to annunciateIssueAndContinue.
                                setupForNextSyncOperation();
                            }
                        })
                        .addOnFailureListener(exception -> {
                            if(ActivityThatStartedTaskStillRunning())
                            {
                                Log.e(TAG, "Unable to upload file.", exception);
                                annunciateIssueAndContinue(String.format(getString(R.string.ErrorBackingUpFileX),songFileName));
                            }
                        });
                }
                catch (Exception e1) {

                    annunciateIssueAndContinue(String.format("Couldn't open file %s",songFileName));
                }
            }
            else // The song file name is too long
            {
                annunciateIssueAndContinue(String.format(getString(R.string.fileNameTooLong),songFileName));
            }
        }
        else // If the index was out of bounds, such as if the list doesn't contain the right names
        {
            annunciateIssueAndContinue(String.format(getString(R.string.songNotFound),0));
        }
    }


    /**
     * Turns a stored SongInfo into the string map of Drive custom properties. Capo, transposition,
     * duration, modified date and hash are always written as decimal strings, so capo 2 becomes
     * "2". The file name is written too, and author, artist, genre and web link only when they are
     * non-null.
     */
    public HashMap<String, String> buildMetadataForSong(SongInfo uploadedFileInfo)
    {
        String songFileName = uploadedFileInfo.getFilename();
        HashMap<String,String> fileProperties = new HashMap<>();
        try
        {
            fileProperties.put(globaldefines.CUSTOM_PROP_CAPO_FRET, Integer.toString(uploadedFileInfo.getCapo()));
            fileProperties.put(globaldefines.CUSTOM_PROP_TRANSPOSITION, Integer.toString(uploadedFileInfo.getTranspose()));
            fileProperties.put(globaldefines.CUSTOM_PROP_DURATION,Integer.toString(uploadedFileInfo.getSongDuration()));
            fileProperties.put(globaldefines.CUSTOM_PROP_LAST_MOD, Long.toString(uploadedFileInfo.getModifiedDate()));
            fileProperties.put(globaldefines.CUSTOM_PROP_HASH, Integer.toString(uploadedFileInfo.getHash()));

            if(songFileName.getBytes().length > globaldefines.CUSTOM_PROPERTY_SIZE_LIMIT_BYTES)
            {
                songFileName = songFileName.substring(26);
            }
            fileProperties.put(globaldefines.CUSTOM_PROP_FILENAME,songFileName);

            // add author, artist, genre and weblink if available
            if (uploadedFileInfo.getAuthor() != null)
                fileProperties.put(globaldefines.CUSTOM_PROP_AUTHOR, uploadedFileInfo.getAuthor());
            if (uploadedFileInfo.getArtist() != null)
                fileProperties.put(globaldefines.CUSTOM_PROP_ARTIST, uploadedFileInfo.getArtist());
            if (uploadedFileInfo.getGenre() != null)
                fileProperties.put(globaldefines.CUSTOM_PROP_GENRE, uploadedFileInfo.getGenre());
            if (uploadedFileInfo.getWebLink() != null)
                fileProperties.put(globaldefines.CUSTOM_PROP_WEB_LINK, uploadedFileInfo.getWebLink());
        }
        catch(Exception e)
        {
            // An exception inside the try still returns whatever was put in the map before it,
            // after showing a message.
            Log.e(TAG,e.getMessage());
            showMessage(String.format(getString(R.string.problemBuildingFileXInfo), songFileName));
        }
        return fileProperties;
    }


    private String UpdateLocalFileToDrive()
    {
        // Works on the head of the local update queue. Every early exit goes through
        // annunciateIssueAndContinue, which drops that head, and returns a placeholder name for
        // the progress dialog.
        if(songsToUpdateFromLocalToDrive != null && songsToUpdateFromLocalToDrive.size() != 0)
        {
            FileUpdateDetails updateDetails = songsToUpdateFromLocalToDrive.get(0);

            if(updateDetails == null)
            {
                annunciateIssueAndContinue(R.string.problemFindingFileErr);
                return "???";
            }

            SongInfo updateInfo = updateDetails.getsInfo();

            if(updateInfo == null)
            {
                annunciateIssueAndContinue(R.string.problemFindingFileErr);
                return "???";
            }

            String songFileName = updateInfo.getFilename();

            if(songFileName != null && ( songFileName.getBytes().length < globaldefines.CUSTOM_PROPERTY_SIZE_LIMIT_BYTES))
            {
                try
                {
                    File contentSource = null;
                    // Only a content change sends the file body; for a metadata-only change
                    // contentSource stays null and is passed as null alongside the properties.
                    if(updateDetails.isContentsChanged())
                    {
                        contentSource = new File(workingFolder + songFileName);
                    }

                    HashMap<String,String> fileProperties = buildMetadataForSong(updateInfo);

                    // The Drive id was copied into this SongInfo during the analysis, and it is
                    // how the existing Drive file is addressed.
                    String originalFileId = updateInfo.getDriveId();
                    mDriveServiceHelper.updateDriveFile(originalFileId, contentSource, fileProperties, "text/plain; charset=utf-8")
                            .addOnSuccessListener(file -> {
                                if(ActivityThatStartedTaskStillRunning())
                                {
                                    songsToUpdateFromLocalToDrive.remove(0);

                                    setupForNextSyncOperation();
                                }
                            })
                            .addOnFailureListener(exception -> {
                                if(ActivityThatStartedTaskStillRunning())
                                {
                                    Log.e(TAG, "Unable to update file.", exception);

                                    String fileName;
                                    // The failure message names whatever is at the head when the
                                    // callback runs.
                                    if(songsToUpdateFromLocalToDrive.size() > 0)
                                    {
                                        FileUpdateDetails fupd = songsToUpdateFromLocalToDrive.get(0);
                                        fileName = fupd.getsInfo().getFilename();
                                    }
                                    else
                                    {
                                        fileName = "???";
                                    }
                                    annunciateIssueAndContinue(String.format(getString(R.string.problemUpdatingFileXInfo), fileName));
                                }
                            });
                }
                catch (Exception e1) {

                    annunciateIssueAndContinue(String.format("Couldn't update file %s",songFileName));
                }
            }
            else // The song file name is too long
            {
                annunciateIssueAndContinue(String.format(getString(R.string.fileNameTooLong),songFileName));
            }
            return songFileName;
        }
        else // If there was nothing to update in the expected queue
        {
            annunciateIssueAndContinue(R.string.problemFindingFileErr);
            return "???";
        }
    }

    /////////////////////////////////////////////////////////////////
    // This downloads the next file on the songsToCopyFromDriveToLocal
    // queue
    /////////////////////////////////////////////////////////////////
    public String CopyDriveToLocal()
    {
        // Downloads the head of the download queue, a position in driveSongList, and saves it as a
        // new local song that is also appended to localSongList.
        int songIndex = songsToCopyFromDriveToLocal.get(0);

        SongInfo sInfo = driveSongList.get(songIndex);

        final String songFileName = sInfo.getFilename();

        final String songDriveId = sInfo.getDriveId();

        // Retrieve the text content of the drive file, using the drive ID
        if(mDriveServiceHelper != null)
        {
            mDriveServiceHelper.readTextFile(songDriveId, true) // 'true' means that the contents actually needs to be downloaded
                    .addOnSuccessListener(dlContents -> {
                        if(ActivityThatStartedTaskStillRunning())
                        {
                            GoogleDriveFileHolder fileInfoFromGoogle = dlContents.first;
                            String songTextFromGoogle = dlContents.second;
                            // A missing body is saved as an empty file rather than skipped, so the
                            // song still appears locally.
                            if(songTextFromGoogle == null)
                                songTextFromGoogle = "";

                            if(SaveDriveFileToLocal(fileInfoFromGoogle, songTextFromGoogle,true))
                            {
                                // Notify code that the file has been moved from the queue.
                                songsToCopyFromDriveToLocal.remove(0);
                                setupForNextSyncOperation();
                            }
                            else
                            {
                                // The two messages differ only in whether the queue still had an
                                // entry to name.
                                if(songsToCopyFromDriveToLocal.size() > 0)
                                {
                                    annunciateIssueAndContinue(String.format(getString(R.string.ProblemCopyXCloudLocal), songFileName));
                                }
                                else
                                {
                                    annunciateIssueAndContinue(getString(R.string.songsToCopyDriveLocalEmpty));
                                }
                            }
                        }
                    })
                    .addOnFailureListener(exception -> {
                        if(ActivityThatStartedTaskStillRunning())
                        {
                            Log.e(TAG, "Couldn't read file.", exception);
                            annunciateIssueAndContinue(String.format(getString(R.string.XNotFoundCopyCloudLocal), songFileName));
                        }
                    });
        }
        return songFileName;
    }


    /**
     * Writes a Drive song into the working folder and records it in the database, merging into an
     * existing entry for the same name. Returns true only when the write, if any, and the database
     * steps finish; an exception or a path outside the working folder gives false.
     */
    public Boolean SaveDriveFileToLocal(GoogleDriveFileHolder fileInfoFromDrive, String songTextFromDrive, boolean addToLocalSongList)
    {
        // build a local song info file, so we can save to our database;
        SongInfo sInfo = new SongInfo();
        ExtractSongInfoFromFileHolder(sInfo,fileInfoFromDrive);

        // ensure the integrity of the received information
        if(songTextFromDrive != null)
        {
            // The local hash is String.hashCode of the received text; if the Drive property
            // disagrees, the text's hash is used and the mismatch is logged.
            int localSongContentHash = songTextFromDrive.hashCode();
            if(sInfo.getHash() != localSongContentHash)
            {
                // set the new file hash to the value of the local song
                sInfo.setHash(localSongContentHash);
                Log.e(TAG, "Drive content hash out of sync for song " + sInfo.getFilename());
            }
        }

        try {
            // Write the song text received from Drive to the local music directory
            String songFilePath = workingFolder + sInfo.getFilename();

            // The file name comes from Drive, so the resolved path is checked first; a name such
            // as ../x.txt would resolve outside the working folder and is refused.
            if(!isInsideWorkingFolder(songFilePath))
            {
                Log.e(TAG, "Song file name " + sInfo.getFilename() + " resolves outside the song folder");
                return false;
            }

            // save the file, but only if there is something to save.
            boolean savedOK = true;

            // There's a possibility that there was no song text
            if(songTextFromDrive != null)
                savedOK = SaveFileHelper.saveFile(songTextFromDrive,songFilePath);

            // Also add the song to the list
            if (savedOK)
            {
                // See if there's an existing song info
                PNGDBHelper db = PNGDBHelper.getInstance(getApplicationContext());
                SongInfo localSong = db.findSongInfoByFilename(sInfo.getFilename());

                // If there is already a SongInfo for the file, merge the new file info with it
                if(localSong!=null)
                {

                    // The lookup returned an entry under a different spelling of the name, so the
                    // database entry is renamed to the Drive spelling before merging.
                    if(!localSong.getFilename().equals(sInfo.getFilename()))
                    {
                        String oldFilename = localSong.getFilename();
                        db.renameSong(oldFilename,sInfo.getFilename());
                        // reference the new song info file and check it
                        localSong = db.findSongInfoByFilename(sInfo.getFilename());
                        // Where the file system ignores case, the text was just saved into the
                        // file of the old spelling, so the folder does not list the Drive spelling;
                        // that file takes it.
                        if(!Arrays.asList(new File(workingFolder).list()).contains(sInfo.getFilename()))
                            FileUtil.RenameAccomodatingCaseChange(workingFolder,oldFilename,sInfo.getFilename());
                    }

                    // This merges the other information with the local song info
                    SongInfo.mergeSongInfo(localSong, sInfo);

                    db.saveSongInfo(localSong);

                    // Sets the file's time to the merged entry's modified date, so the file on
                    // disk and the database agree.
                    SaveFileHelper.setLastModifiedDate(songFilePath, localSong.getModifiedDate());
                }
                else // save the song info as is
                {
                    db.saveSongInfo(sInfo);
                }

                // Updates pass false because the song is already in localSongList; downloads of
                // new songs pass true.
                if(addToLocalSongList)
                {
                    localSongList.add(sInfo.getFilename());
                }
                return true;
            }
        }catch(Exception e)
        {
            Log.e(TAG,"Problem saving song " + sInfo.getFilename() + " to local file system");
        }
        return false;
    }


    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The base gets a trailing
     * separator so that a sibling with a longer name does not pass: with base /sd/Songs/,
     * /sd/SongsOld/a.txt fails and /sd/Songs/a.txt passes. If workingFolder lacks a trailing
     * separator, concatenated paths such as /sd/Songsa.txt also fail.
     */
    private boolean isInsideWorkingFolder(String filePath)
    {
        try
        {
            String basePath = new File(workingFolder == null ? "" : workingFolder).getCanonicalPath();
            if(!basePath.endsWith(File.separator))
            {
                basePath += File.separator;
            }
            return new File(filePath).getCanonicalPath().startsWith(basePath);
        }
        catch(IOException e)
        {
            return false;
        }
    }


    /**
     * Fetches the head of the Drive update queue. The body is downloaded only when the contents
     * changed; otherwise only the file details come back and are merged into the local entry.
     */
    public String UpdateDriveToLocal()
    {
        FileUpdateDetails updateDetails = songsToUpdateFromDriveToLocal.get(0);
        SongInfo sInfo = updateDetails.getsInfo();
        final String songFileName = sInfo.getFilename();
        final String songDriveId = sInfo.getDriveId();

        mDriveServiceHelper.readTextFile(songDriveId, updateDetails.isContentsChanged())
                .addOnSuccessListener(dlContents -> {
                    if(ActivityThatStartedTaskStillRunning())
                    {
                        GoogleDriveFileHolder fileInfoFromGoogle = dlContents.first;
                        String songTextFromGoogle = dlContents.second;

                        if(SaveDriveFileToLocal(fileInfoFromGoogle, songTextFromGoogle,false))
                        {
                            songsToUpdateFromDriveToLocal.remove(0);
                            // launch the transfer of the next file
                            setupForNextSyncOperation();
                        }
                        else
                        {
                            annunciateIssueAndContinue(String.format(getString(R.string.ProblemUpdatingXCloudToLocal),songFileName));
                        }
                    }
                })
                .addOnFailureListener(exception -> {
                    if(ActivityThatStartedTaskStillRunning())
                    {
                        Log.e(TAG, "Couldn't read file.", exception);
                        annunciateIssueAndContinue(String.format(getString(R.string.ProblemFindingXToUpdatFromCloud),songFileName));
                    }
                } );

        return songFileName;
    }
}
