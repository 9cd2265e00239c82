/*
 * Provides a song text editor that tracks unsaved changes and saves the text to a file in a
 * working folder passed in by the launching intent. Typing updates the dirty flag and the Save
 * menu item. Saving either writes straight to disk or goes through a dialog that asks for a name,
 * can seed one from the text, and can reopen itself to confirm an overwrite. Flags such as
 * armForceFileWrite, showOverrideConfirmation and shouldExitAfterSave carry state between the
 * menu, back handling, the dialog callbacks and writeFileToDisk. Leaving sets a result code and,
 * for a new file, returns the saved filename.
 */
package com.Branedor.PickinAndGrinninSongbook;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.Branedor.PickinAndGrinninSongbook.db.PNGDBHelper;
import com.Branedor.PickinAndGrinninSongbook.db.SongInfo;
import com.Branedor.PickinAndGrinninSongbook.globals.globaldefines;
import com.Branedor.PickinAndGrinninSongbook.helper.PreferenceHelper;
import com.Branedor.PickinAndGrinninSongbook.util.FileUtil;
import com.Branedor.PickinAndGrinninSongbook.util.StringUtil;
import com.Branedor.PickinAndGrinninSongbook.util.ThemeUtils;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class EditSongActivity extends AppCompatActivity {
    /**
     * Codes returned by writeFileToDisk; FILE_WRITE_OK is also the activity result for a new file,
     * and 1 to 3 differ from RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    public static final int FILE_WRITE_ERROR = 2;
    public static final int FILE_WRITE_OK = 1;
    public static final int FILE_WRITE_NEED_CONFIRM = 3;
    /**
     * Joined directly to the filename in writeFileToDisk, so this path has to end with a path
     * separator.
     */
    private String WorkingFolder;
    private String theFilename;
    /**
     * Name when the editor opened; a save skips the name dialog only while theFilename still
     * equals it and is valid.
     */
    private String initialFilename;
    private EditText etv;
    private MenuItem saveItem;
    private MenuItem wrapItem;
    private boolean fileNeedsSaving = false;
    private boolean isNewFile = false;
    private boolean shouldExitAfterSave = false;
    /**
     * Marks a name produced by seedFilenameFromEditText, so Cancel can clear it and a later dialog
     * seeds again from the current text.
     */
    private boolean filenameWasSeeded = false;
    /**
     * Passed to writeFileToDisk as allowOverwrite; set once the user confirmed an overwrite or is
     * saving on exit under the unchanged original name.
     */
    private boolean armForceFileWrite = false;
    /**
     * When set, the next save dialog becomes an overwrite confirmation with the name field locked.
     */
    private boolean showOverrideConfirmation = false;
    private boolean wordWrapOff = false;

    private boolean editFromShare = false;
    /**
     * Created as a field, so it posts to the thread that constructs the activity.
     */
    private Handler editHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        PreferenceHelper.applyColorScheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_song);
        Toolbar toolbar = findViewById(R.id.edit_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        etv = findViewById(R.id.editSongText);
        DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
        etv.setTypeface(PreferenceHelper.getLollipopMonoTypeFace(this));
        // Scales the font with screen width: a 1080 px wide screen gives 1080 * 12 / 480 = 27 px.
        etv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) dm.widthPixels * 12 / 480);
        etv.setHorizontallyScrolling(wordWrapOff);
        etv.setHorizontalScrollBarEnabled(wordWrapOff);
        Intent intent = getIntent();
        CharSequence content = intent.getCharSequenceExtra("com.SILVERDRAGONSTUDIOS.CONTENT");
        theFilename = intent.getStringExtra("com.SILVERDRAGONSTUDIOS.FILENAME");
        initialFilename = theFilename;
        WorkingFolder = intent.getStringExtra("com.SILVERDRAGONSTUDIOS.WORKFOLDER");
        // Shared text starts unsaved with no original name, so every save goes through the name
        // dialog and the share flag is echoed back on exit.
        if (intent.hasExtra("EDIT_FROM_SHARE")) {
            fileNeedsSaving = true;
            isNewFile = true;
            initialFilename = "";
            editFromShare = true;
        }
        etv.setText(content);
        // An empty filename marks a new song; the filename extra is expected to be non-null
        // because its length is read directly.
        if (theFilename.length() == 0) {
            isNewFile = true;
            if (content.length() > 0) {
                fileNeedsSaving = true;
            }
        }

        etv.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Dirty state follows the text length: any non-empty text enables Save and empty
                // text disables it; saveItem is null until the menu has been created.
                if (etv.length() > 0) {
                    fileNeedsSaving = true;
                    if (saveItem != null) {
                        saveItem.setEnabled(true);
                    }
                } else {
                    fileNeedsSaving= false;
                    if (saveItem !=null) {
                        saveItem.setEnabled(false);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                //nothing here
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //nothing here
            }

        });

        // Moves the cursor to the start after a 100 ms delay rather than at once.
        editHandler.postDelayed(() -> etv.setSelection(0), 100);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only when the save dialog was shown; otherwise the result is already
        // set and the default back handling closes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK)&&CreateIntentForExitHandled()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns true when it opened the save dialog and the caller must not finish, false after it
     * has set the exit result.
     */
    private boolean CreateIntentForExitHandled() {
        if (fileNeedsSaving && etv.getText().length() > 0) {
            // A new file gets the plain name dialog; a file whose name is unchanged is armed so
            // that saving on exit writes over it without asking.
            if (initialFilename.isEmpty()){
                this.showOverrideConfirmation = false;
            }
            else if (initialFilename.equals(this.theFilename)){
                this.armForceFileWrite = true;
            }

            this.shouldExitAfterSave = true;
            showFileAndSaveDialog();
            return true;
        }

        // Nothing to save: a new file reports FILE_WRITE_OK with its name if it has text,
        // otherwise cancelled; an existing file reports RESULT_OK.
        Intent exitIntent = getExitIntent();
        if (isNewFile) {
            if (etv.getText().length() > 0) {
                setResult(FILE_WRITE_OK, exitIntent);
                exitIntent.putExtra("com.SILVERDRAGONSTUDIOS.FILENAME", theFilename);
            } else {
                setResult(RESULT_CANCELED, exitIntent);
            }
        } else {
            setResult(RESULT_OK, exitIntent);
        }
        return false;
    }

    @NonNull
    Intent getExitIntent() {
        Intent exitIntent = new Intent();
        // Carries the share flag back so the caller can tell that this edit came from shared text.
        if (editFromShare) {
            exitIntent.putExtra("EDIT_FROM_SHARE", true);
        }
        return exitIntent;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_song, menu);
        saveItem = menu.findItem(R.id.action_save);
        // Save starts enabled only when onCreate found unsaved content, such as shared text or
        // passed-in text for a new file.
        saveItem.setEnabled(fileNeedsSaving);
		wrapItem = menu.findItem(R.id.edit_action_wrap);
        return true;
    }

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		// Relies on wrapItem from onCreateOptionsMenu; the icon shows the current wrap state and
		// is refreshed by invalidateOptionsMenu after each toggle.
		if (wordWrapOff) {
            wrapItem.setIcon(ThemeUtils.fetchThemeIcon(this, R.attr.theme_dependent_word_wrap));
        } else {
            wrapItem.setIcon(ThemeUtils.fetchThemeIcon(this, R.attr.theme_dependent_word_wrap_inverted));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId()) {
            case R.id.action_save:
                // A renamed or invalid name needs the dialog; otherwise the existing file is
                // written over directly without confirmation.
                if (!FileUtil.isValidFilename(this.theFilename) || !initialFilename.equals(theFilename)) {
                    showFileAndSaveDialog();
                } else {
                    // A failed write keeps the editor unsaved, so leaving still offers to save.
                    if (writeFileToDisk(true) == FILE_WRITE_OK) {
                        fileNeedsSaving = false;
                        saveItem.setEnabled(false);
                    }
                }
                break;
            case R.id.edit_action_text_dec:
                // Text size changes in 1 px steps from the current pixel size.
                etv.setTextSize(TypedValue.COMPLEX_UNIT_PX, etv.getTextSize() - 1);
                return true;
            case R.id.edit_action_text_inc:
                etv.setTextSize(TypedValue.COMPLEX_UNIT_PX, etv.getTextSize() + 1);
                return true;
            case R.id.action_clean:
                // Replacing the text fires the watcher, so cleaned non-empty text marks the editor
                // unsaved.
                etv.setText(StringUtil.CleanSongText(etv.getText().toString()));
                return true;
            case R.id.edit_action_wrap:
				wordWrapOff = !wordWrapOff;
                etv.setHorizontallyScrolling(wordWrapOff);
                etv.setHorizontalScrollBarEnabled(wordWrapOff);

				invalidateOptionsMenu();
				return true;
            case android.R.id.home:
                // Up is handled like back, but finish is called here because nothing else closes
                // the activity on this path.
                if (CreateIntentForExitHandled()) {
                    return true;
                }
                finish();
                return true;
             default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    public void showFileAndSaveDialog() {

        ActionBar ab = getSupportActionBar();

        if (ab != null) {
            Context toolbarContext = ab.getThemedContext();
            if (toolbarContext != null) {
                int dialogTitle;
                int dialogContent;
                boolean inputEnabled;

                //Alter dialog title and content based on circumstances
                if(showOverrideConfirmation) {
                    dialogTitle = R.string.overwrite_file_title;
                    dialogContent = R.string.overwrite_file;
                    showOverrideConfirmation = false;
                    armForceFileWrite = true;
                    inputEnabled = false;
                } else {
                    dialogTitle = R.string.save_file;
                    // The name field opens for a new, invalid or renamed file and disarms any
                    // forced write, so an existing target is caught by writeFileToDisk.
                    if (!FileUtil.isValidFilename(this.theFilename) || !initialFilename.equals(theFilename)) {
                        dialogContent = R.string.name_to_save;
                        armForceFileWrite = false;
                        inputEnabled = true;
                    } else {
                        dialogContent = R.string.saveEditTextDialogContent;
                        inputEnabled = false;
                    }
                }

                // For an empty name, proposes one from the text and adds the default extension
                // when its type is not recognised.
                if ((theFilename.length() == 0) && (etv.length() > 0)) {
                    theFilename = seedFilenameFromEditText(etv.getText().toString());
                    if (!FileUtil.hasValidFileType(theFilename)) {
                        theFilename += globaldefines.DEFAULT_FILE_EXT;
                    }
                    filenameWasSeeded = true;
                }

                int dialogIcon = ThemeUtils.fetchThemeIcon(toolbarContext, R.attr.theme_dependent_save);
                MaterialDialog saveContentDialog = new MaterialDialog.Builder(toolbarContext)
                        .title(dialogTitle)
                        .iconRes(dialogIcon)
                        .autoDismiss(false)
                        .cancelable(false)
                        .content(dialogContent)
                        .input(null, theFilename, (dialog, input) -> {
                            // Save is enabled only while the typed name is valid, and this is
                            // checked on every change because of alwaysCallInputCallback.
                            if (FileUtil.isValidFilename(input.toString())) {
                                dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                            } else {
                                dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                            }
                        })
                        .alwaysCallInputCallback() // this forces the callback to be invoked with every input change
                        .positiveText(R.string.btn_save)
                        .negativeText(R.string.btn_cancel)
                        .neutralText(R.string.btn_discard)
                        .onPositive((dialog, which) -> {
                            EditText et = dialog.getInputEditText();
                            if (et != null) {
                                theFilename = et.getText().toString();
                            }
                            // For a new file the entered name is cleaned before validation; an
                            // existing file keeps the name as typed.
                            if (isNewFile) {
                                theFilename = (StringUtil.CleanText(theFilename));
                            }
                            if ((theFilename != null)&&FileUtil.isValidFilename(theFilename)) {
                                if (!FileUtil.hasValidFileType(theFilename)) {
                                    theFilename += globaldefines.DEFAULT_FILE_EXT;
                                }

                                dialog.dismiss();

                                // Trace: renaming to an existing file leaves the write unarmed, so
                                // it returns FILE_WRITE_NEED_CONFIRM, the dialog reopens as an
                                // overwrite confirmation, and its Save writes with overwrite
                                // armed.
                                int saveFileResult = writeFileToDisk(armForceFileWrite);

                                if (saveFileResult == FILE_WRITE_OK) {
                                    showOverrideConfirmation = false;
                                    // A save triggered by leaving sets the result and closes the
                                    // activity; otherwise the editor stays open and is marked
                                    // saved.
                                    if (shouldExitAfterSave) {
                                        Intent exitIntent = getExitIntent();

                                        if (isNewFile) {
                                            setResult(FILE_WRITE_OK, exitIntent);
                                            exitIntent.putExtra("com.SILVERDRAGONSTUDIOS.FILENAME", theFilename);
                                        } else {
                                            setResult(RESULT_OK, exitIntent);
                                        }

                                        finish();
                                    } else {
                                        fileNeedsSaving = false;
                                        saveItem.setEnabled(false);
                                    }
                                } else if (saveFileResult == FILE_WRITE_NEED_CONFIRM) {
                                    showOverrideConfirmation = true;
                                    showFileAndSaveDialog();
                                } else {
                                    Toast toast = Toast.makeText(this, R.string.unable_to_save_file, Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            } else {
                                // An invalid name leaves the dialog open, since autoDismiss is off
                                // and this branch does not dismiss it.
                                Toast toast = Toast.makeText(this, R.string.enter_good_filename, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        })
                        .onNegative((dialog, which) -> {
                            // Cancel keeps the editor open, so a later save must not leave it.
                            shouldExitAfterSave = false;
                            // A seeded name is dropped so that the next dialog seeds again from
                            // the text as it is then.
                            if (filenameWasSeeded) {
                                theFilename = "";
                                filenameWasSeeded = false;
                                showOverrideConfirmation = false;
                            }
                            dialog.dismiss();
                        })
                        .onNeutral((dialog, which) -> {
                            // Discard closes without writing and reports the edit as cancelled.
                            dialog.dismiss();
                            Intent exitIntent = getExitIntent();
                            setResult(RESULT_CANCELED, exitIntent);
                            finish();
                        })
                        .build();

                EditText saveInputText = saveContentDialog.getInputEditText();
                if (saveInputText != null) {
                    // The field is locked when confirming an overwrite or saving under the
                    // unchanged original name.
                    saveInputText.setEnabled(inputEnabled);
                    saveInputText.setFocusable(inputEnabled);
                }
                saveContentDialog.show();
            }
        }
    }

    /** Uses some simple string processing to grab something that likely makes a usable
     * file name.
     * @param editTextContent   The content in the edit text box
     * @return  A string that either was parsed out of the edit text box text  OR a  default
     */
    public static String seedFilenameFromEditText(@NonNull String editTextContent) {
        // The default is returned for empty text, text with only blank lines, or any exception
        // during parsing.
        String result = globaldefines.DEFAULT_SONG_NAME;

        //Return with the default name if string is empty
        if (editTextContent.length() != 0) {
            //otherwise, try to parse out something useful
            try {
                // The first line that is non-blank after trimming decides the name; all later
                // lines are ignored.
                String[] lines = editTextContent.split("\\r?\\n");
                for (String line : lines) {
                    String temp = line.trim();
                    if (temp.equals("")) {
                        continue;
                    } else {
                        String lineText = StringUtil.CleanText(temp);
                        // A whole-line title or t directive yields its value, lowercased,
                        // capitalised and given the ChordPro extension: {t:GOOD TITLE} becomes
                        // Good Title.chordpro.
                        if (lineText.matches("\\{(title|t):.*?\\}")) {
                            lineText = StringUtil.capitalize(lineText.substring(lineText.indexOf(':')+1, lineText.lastIndexOf('}')).trim().toLowerCase()) + globaldefines.DEFAULT_CHORDPRO_FILE_EXT;
                        } else {
                            // Any other line is lowercased and capitalised; a line longer than
                            // MAX_FILE_NAME_LENGTH keeps only its first MAX_FILE_NAME_LENGTH - 1
                            // characters.
                            lineText = StringUtil.capitalize((lineText.length() > globaldefines.MAX_FILE_NAME_LENGTH ? lineText.substring(0, globaldefines.MAX_FILE_NAME_LENGTH - 1) : lineText).toLowerCase());
                        }

                        result = lineText;
                        break;
                    }
                }

            } catch (Exception e) {
                Log.d("EditSongActivity", "seedFilenameFromEditText:String Error");
            }
        }

        return result;
    }

    public int writeFileToDisk(boolean allowOverwrite)  {



        // A missing file is created first and then counts as permission to write; an existing file
        // needs allowOverwrite, or FILE_WRITE_NEED_CONFIRM is returned.
        File myFile = new File(WorkingFolder + theFilename);

        if (!myFile.exists()) {
            boolean result = false;
            try {
                result = myFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return FILE_WRITE_ERROR;
            }
            if (!result) {
                return FILE_WRITE_ERROR;
            }
            allowOverwrite = true;
        }

        if (allowOverwrite) {
            try {
                // The cleaned text, not the raw editor text, is written, and its hashCode is
                // stored in the song's database record along with a new modified date.
                String editText = StringUtil.CleanSongText(etv.getText().toString());
                // Opening with append false replaces any earlier content of the file.
                try (BufferedWriter buf = new BufferedWriter(new FileWriter(myFile, false))) {
                    buf.append(editText);
                }
                PNGDBHelper db = PNGDBHelper.getInstance(this);
                SongInfo songInfo = db.findSongInfoByFilename(theFilename);
                songInfo.setHash(editText.hashCode());
                songInfo.markModifiedDate();
                db.saveSongInfo(songInfo);
            } catch (IOException e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                return FILE_WRITE_ERROR;
            }
        } else {
            return FILE_WRITE_NEED_CONFIRM;
        }

        return FILE_WRITE_OK;
    }

}
