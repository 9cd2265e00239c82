package com.Branedor.PickinAndGrinninSongbook;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.EditText;

import com.Branedor.PickinAndGrinninSongbook.helper.BT_Func;
import com.Branedor.PickinAndGrinninSongbook.helper.BluetoothKeyhelper;
import com.Branedor.PickinAndGrinninSongbook.helper.PreferenceHelper;
import com.Branedor.PickinAndGrinninSongbook.util.StringUtil;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Settings screen content. It reports result codes to the host activity: 2 after a color scheme
 * change, 3 to open the folder picker, and -1 after a file type change. The host must implement
 * both inner interfaces. The casts are unchecked except for the folder preference.
 */
public class myPreferenceFragment extends PreferenceFragment {
  
  // PreferenceFragment
  //
  // PURPOSE: Thin wrapper around Android PreferenceFragment that executes following functions:
  // - Redirects you to dialog for picking working folder when you pick Select Song Folders
  // - Radio list for color scheme dialog
  // - Radio list for picking preventing sleep when app in main screen and viewing a song
  //
  // METHODS:
  // - onAttach: Saves a reference to calling activity
  // - setUpPreferences: Calls all methods to set up preferences
  // - configColorSchemePref: Sets up preference changed listener for color scheme
  // - configPreventSleepPref: Sets up preference changed listener for prevent sleep
  // - configSongFolderPrefClick: Sets up preference click listener for song folder
  // - configShowFilTypePrefClick: Sets up preference click listener for file type
  // - configLargeListTextPrefClick: Sets up preference click listener for text size of list
  // - configBTKeysPref: Sets up preference click listener for keys for Bluetooth controller
  //
  // INNER INTERFACE:
  //  - OnCommunicateResultCode: Communicates result code back to parent (saves data of activity)
  //  - OnRequestFinishPrefsListener: Requests parent to finish activity
  //
  // HELPER METHODS:
  //  - refreshPreferenceText: Updates preference status text to current setting
  //  - setPreferenceClickListeners: Sets preference click listeners
  //
  // Data
  // Set themePreference to null as default
  // Set preventSleepPreference to null as default
  private ListPreference                           themePreference          = null;
  private ListPreference                           preventSleepPreference   = null;
  Activity                                         activity                 = null;
  private int                                      resultCode               = -1;

  //Log tag
  private static final String                      thisId = "Pref Frag:";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    
    super.onCreate(savedInstanceState);

    // Preferences must be loaded before setUpPreferences looks them up, or each findPreference
    // returns null.
    addPreferencesFromResource(R.xml.settings);

    //Set up preferences
    setUpPreferences();
  }

  @Override
  public void onAttach(Context c) {
    
    // onAttach
    //
    // PURPOSE: Saves a reference to calling activity
    //
    // PARAMETERS: c - Context for activity that created
    //
    // RETURNS: NONE
    //
    // STATE ASSUMED AT CALL TIME: Values are freshly initialized to 0 or null

    super.onAttach(c);

    if (c instanceof Activity) {
      activity = (Activity) c;
    }
  }
  
  @Override
  public void onAttach(Activity a) {
    
    // onAttach
    //
    // PURPOSE: Saves a reference to calling activity (before API 23)
    //
    // PARAMETERS: a - Activity that created the fragment
    //        
    // RETURNS: NONE
    //
    // STATE ASSUMED AT CALL TIME: Values are freshly initialized to 0 or null

    super.onAttach(a);

    // Below API 23 only this overload runs. From API 23 the Context overload has already stored
    // the activity.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      activity = a;
    }
  }

  private void setUpPreferences() {
    
    // setUpPreferences
    //
    // PURPOSE: Calls all methods to set up preferences
    //
    // PARAMETERS: NONE
    //
    // RETURNS: NONE
    //
    // STATE ASSUMED AT CALL TIME: Values are freshly initialized to 0 or null

    //Set up color scheme preference
    configColorSchemePref();

    //Set up prevent sleep preference
    configPreventSleepPref();

    //Set up working folder preference
    configSongFolderPrefClick();

    //Set up show file type preference
    configShowFilTypePrefClick();

    //Set up large list text preference
    configLargeListTextPrefClick();

    //Set up Bluetooth key preferences
    configBTKeysPref();
  }

  public void configColorSchemePref() {
    
    // configColorSchemePref
    //
    // PURPOSE: Sets up preference changed listener for color scheme
    //
    // PARAMETERS: NONE
    //
    // RETURNS: NONE
    //
    // STATE ASSUMED AT CALL TIME: Values are freshly initialized to 0 or null
    
    //Get color scheme preference text entity
    themePreference = (ListPreference)findPreference(getString(R.string.pref_scheme));

    //Get color scheme preference
    String schemeName = PreferenceHelper.getColorSchemeName(getActivity());
    
    //Set this as the default summary text
    themePreference.setSummary(schemeName);

    //Set up preference changed listener
    themePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        
        //preference is the control itself (always same for this listener)
        //Return true if the result changes
        //newValue is the string value of the choice
        
        //Update color scheme preference value
        themePreference.setSummary(newValue.toString());
        
        ///Activity must be recreated at this point for the color scheme to apply
        ((OnCommunicateResultCode) activity).communicateResultCode(2);
        // The code is reported before recreate so the host saves it into its instance state and
        // still returns it afterwards.
        activity.recreate();
        
        return true;
      } 
      
    });
  }

  public void configPreventSleepPref() {
    
    // configPreventSleepPref
    //
    // PURPOSE: Sets up preference changed listener for prevent sleep
    //
    // PARAMETERS: NONE
    //
    // RETURNS: NONE
    //
    // STATE ASSUMED AT CALL TIME: Values are freshly initialized to 0 or null

    //Get prevent sleep preference text entity
    preventSleepPreference = (ListPreference)findPreference(getString(R.string.pref_prevent_sleep_setting));

    //Get prevent sleep preference text
    String sleepVal = PreferenceHelper.getPreventSleepSetting(activity).toString();
    
    //Set this as the default summary text
    preventSleepPreference.setSummary(sleepVal);

    //Set up preference changed listener
    preventSleepPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        
        //preference is the control itself (always same for this listener)
        //Return true if the result changes
        //newValue is the string value of the choice
        
        if (preference.getKey().equals(getString(R.string.pref_prevent_sleep_setting))) {
          
          //Update prevent sleep preference value
          preventSleepPreference.setSummary(newValue.toString());
          
          return true;
        }

        // Returning false rejects the change, so the new value is not stored.
        return false;
      }
    });
  }

  public void configSongFolderPrefClick() {
    
    // configSongFolderPrefClick
    //
    // PURPOSE: Sets up preference click listener for song folder
    //
    // PARAMETERS: NONE
    //
    // RETURNS: NONE
    //
    // STATE ASSUMED AT CALL TIME: Values are freshly initialized to 0 or null
    
    //Get folder preference click entity
    Preference folderPref = findPreference(getString(R.string.pref_working_folder));
    
    //Set summary text to current working folder
    folderPref.setSummary(PreferenceHelper.getWorkingFolder(activity));

    //Set click listener
    folderPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

      @Override
      public boolean onPreferenceClick(Preference preference) {

        // A host lacking either interface only gets a log entry, and the screen stays open.
        try {
          
          //Signal that we're launching a folder picker
          ((OnCommunicateResultCode) activity).communicateResultCode(3);
          
          ((OnRequestFinishPrefsListener) activity).onRequestFinish();


        } catch (ClassCastException ex) {
          
          //Just log and gracefully exit
          Log.d(thisId, ex.getLocalizedMessage());

        }

        return true;
      }

    });
  }

  public void configShowFilTypePrefClick() {
    
    //Get file type preference entity
    Preference listTextPref = findPreference(getString(R.string.pref_show_file_type_setting));        
    
    //Set click listener
    listTextPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

      @Override
      public boolean onPreferenceClick(Preference preference) {
        // Resets the code to -1, replacing any 2 or 3 reported earlier while this screen was open.
        if (preference.getKey().equals(getString(R.string.pref_show_file_type_setting))) {
          
          //Set result code
          ((OnCommunicateResultCode) activity).communicateResultCode(-1);

          PreferenceHelper.setListFormatChanged();
          
          return true;
        }
        
        return false;
      }

    });

  }

  public void configLargeListTextPrefClick() {
    
    //Get list text preference entity
    Preference listTextPref = findPreference(getString(R.string.pref_large_list_text_setting));        
    
    //Set click listener
    listTextPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

      @Override
      public boolean onPreferenceClick(Preference preference) {
        
        if (preference.getKey().equals(getString(R.string.pref_large_list_text_setting))) {
          
          // Unlike the file type setting, this leaves the result code unchanged.
          PreferenceHelper.setListFormatChanged();
          
          return true;
        }
        
        return false;
      }

    });
  }

  public void configBTKeysPref() {
    
    //Handle click event
    Preference.OnPreferenceClickListener BTButtonClick = new Preference.OnPreferenceClickListener() {

      @Override
      public boolean onPreferenceClick(final Preference btPref) {

        // A new dialog is built per click, titled after the clicked key preference and preset with
        // its summary.
        final MaterialDialog inputDlg = new MaterialDialog.Builder(getActivity())
        .title(btPref.getTitle())
        .content(R.string.cfgBTDlgContent)
        .inputType(InputType.TYPE_CLASS_TEXT)
        .input("", btPref.getSummary(), new MaterialDialog.InputCallback() {
          
          @Override
          public void onInput(MaterialDialog dialog, CharSequence input) {
          
          }
        })
        .positiveText(R.string.btn_ok)
        .negativeText(R.string.btn_cancel)
        .neutralText(R.string.btn_clear)
        .autoDismiss(false)
        .onAny(new MaterialDialog.SingleButtonCallback() {
          
          // autoDismiss is off, so only OK and Cancel close the dialog. Clear leaves it open.
          @Override
          public void onClick(MaterialDialog dialog, DialogAction which) {
            EditText et;
            switch (which) {
            default:
              break;
            case POSITIVE:
              //Set the button value
              et = dialog.getInputEditText();
              if (et != null) {
                String inputKey = et.getText().toString();

                //Get BT key helper
                final BluetoothKeyhelper btKeyHelper = BluetoothKeyhelper.getInstance(getActivity());
                
                // Turns the displayed form back into a key name: "Keycode volume up" becomes
                // "KEYCODE_VOLUME_UP". Text that names no key gives KEYCODE_UNKNOWN (0) from
                // keyCodeFromString.
                inputKey = inputKey.replace(" ", "_").toUpperCase();
                //Check if this key is already assigned to a function
                int funcId = btKeyHelper.checkBluetoothKeyFunction(getActivity(), KeyEvent.keyCodeFromString(inputKey));
                
                // A non-zero id means another function already holds this key. That function is
                // set to the not-assigned text first, so a key stays with one function.
                if (funcId != BluetoothKeyhelper.KEY_FUNCTION_NA) {                  
                  //Set the other function as not assigned
                  String funcKey = btKeyHelper.getKeyForFunctionId(funcId);
                  //Set in prefs
                  String emptySummary = getActivity().getResources().getString(R.string.pref_BT_key_not_assigned);
                  PreferenceHelper.setFunctionKey(getActivity(), funcKey, emptySummary);
                  //Update display
                  refreshPreferenceText();  //Update all text
                }

                //Set in pref
                PreferenceHelper.setFunctionKey(getActivity(), btPref.getKey(), inputKey);
                //Update summary
                btPref.setSummary(beautifyText(inputKey));
                //Clear key function list in case custom key was added
                btKeyHelper.clearKeyFunctionList();

              }

              dialog.dismiss();
              break;
            case NEGATIVE:
              dialog.dismiss();
              break;
            // Clear only writes the not-assigned text into the field. Nothing is stored until OK,
            // which saves it in upper case with underscores.
            case NEUTRAL:
              //Clear the button value
              String keyText = getString(R.string.pref_BT_key_not_assigned);
              et = dialog.getInputEditText();
              if (et != null) {
                et.setText(keyText);
              }
              break;
            }
            
          }
        })
      .build();
      
      //Show the name of any pressed key in the input field
      inputDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
        
        // Returning true consumes every key, back included, so the dialog closes only through its
        // buttons. Both press and release rewrite the field.
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
          EditText et = inputDlg.getInputEditText();
          if (et != null) {
            String keyText = KeyEvent.keyCodeToString(keyCode);

            et.setText(beautifyText(keyText));
          }
          
          return true;
        }
        
      });
      
      inputDlg.show();

      // The field is read-only; its text comes only from pressed keys or Clear.
      EditText et = inputDlg.getInputEditText();
      if (et != null) {
        et.setEnabled(false);
        et.setBackgroundResource(0);
        et.setGravity(Gravity.CENTER);
      }
      
      

      return false;
      } //end onPreferenceClick
      
    };

    //Pre-process text for all the preferences
    refreshPreferenceText();
    
    //Get preference and set click listener in one step
    setPreferenceClickListeners(BTButtonClick);
  }

  /**
   * Every BT_Func prefstring must name a preference in the settings XML, or findPreference returns
   * null here.
   */
  void refreshPreferenceText()
  {
    final Activity activity = getActivity();
    final BluetoothKeyhelper btKeyHelper = BluetoothKeyhelper.getInstance(activity);

    for (BT_Func func : btKeyHelper.btFunctions)
    {
          //Lookup what the current key is
      findPreference(func.prefstring).setSummary(beautifyText(PreferenceHelper.getFunctionKey(activity, func.prefstring)));
    }
  }

  /**
   * One listener serves all key preferences and tells them apart by the preference it receives.
   */
  void setPreferenceClickListeners(Preference.OnPreferenceClickListener inlineListener)
  {
    for (BT_Func func : BluetoothKeyhelper.getInstance(getActivity()).btFunctions)
    {
      Preference preference = findPreference(func.prefstring);
      if (inlineListener != null)
      {
        preference.setOnPreferenceClickListener(inlineListener);
      }
    }
  }

  /**
   * Display form of a key name: "KEYCODE_VOLUME_UP" becomes "keycode volume up" before
   * StringUtil.capitalize.
   */
  String beautifyText(String text)
  {
    String processedText = text.replace("_", " ");
    processedText = StringUtil.capitalize(processedText.toLowerCase());//Toupper only the first letter

    return processedText;
  }
  
  public interface OnCommunicateResultCode {
    
    // OnCommunicateResultCode
    //
    // PURPOSE: Communicates result code back to parent (saves data of activity)
    
    void communicateResultCode(int inResultCode);
  }

  public interface OnRequestFinishPrefsListener {
    
    // OnRequestFinishPrefsListener
    //
    // PURPOSE: Requests parent to finish activity

    void onRequestFinish();
  }
}
