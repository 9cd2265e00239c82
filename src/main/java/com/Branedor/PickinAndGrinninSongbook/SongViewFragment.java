package com.Branedor.PickinAndGrinninSongbook;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.Branedor.PickinAndGrinninSongbook.chords.NoteNaming;
import com.Branedor.PickinAndGrinninSongbook.chords.regex.ChordInText;
import com.Branedor.PickinAndGrinninSongbook.chords.regex.ChordParser;
import com.Branedor.PickinAndGrinninSongbook.globals.globaldefines;
import com.Branedor.PickinAndGrinninSongbook.globals.operationResultString;
import com.Branedor.PickinAndGrinninSongbook.helper.PreferenceHelper;
import com.Branedor.PickinAndGrinninSongbook.helper.SaveFileHelper;
import com.Branedor.PickinAndGrinninSongbook.songobjects.NestedScrollViewUpDnCntrl;
import com.Branedor.PickinAndGrinninSongbook.songobjects.SongObject;
import com.Branedor.PickinAndGrinninSongbook.util.ThemeUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public class SongViewFragment extends Fragment implements View.OnTouchListener, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    private static final String AUTO_SIZE = "autoSizeTask";
    private static final String HIDE_OVERLAY_ID = "hideOverlayTask";
    private static final String UPDATE_TEXT_SIZE_ID = "updateTextSizeTask";
    private static final String KEYWORD_FILENAME = "filename";
    private static final String KEYWORD_NUM = "num";
    private static final String KEYWORD_SONGTEXT = "songtext";
    /**
     * This is the shortest allowed interval between scroll ticks. Faster scrolling uses larger
     * steps instead.
     */
    private static final int MINIMUM_SCROLL_TIMER_DURATION_MS = 40;
    private static final int DELAY_BEFORE_STARTING_AUTOSCROLL_MS = 2000;
    private static final String KEYWORD_MEASURE_SCROLL_HI = "measureScrollH";
    private static final String SCROLL_SONG = "scrollsong";
    /**
     * STARTING covers the 2 s spinner delay before the first tick. RUNNING and PAUSED both keep
     * ticks posted.
     */
    private static final int AUTO_SCROLL_STOPPED = 0;
    private static final int AUTO_SCROLL_STARTING = 2;
    private static final int AUTO_SCROLL_RUNNING = 3;
    private static final int AUTO_SCROLL_PAUSED = 4;
    private static final int FRAGMENT_CODE_NOT_SET = 0;
    public static final int FRAGMENT_CODE_START_PAUSE_RESUME = 1;
    public static final int FRAGMENT_CODE_SCROLL_FASTER = 2;
    public static final int FRAGMENT_CODE_SCROLL_SLOWER = 3;
    private static final int FRAGMENT_CODE_RELOAD = 4;

    // Our index and other info so we can save relaunch state if needed.
    private int mNum;
    // Interface to request the Activity call us back with the filename for the desired fragment
    private OnRequestFilenameListener mCallback;
    private String ourFilenameWithPath;
    private String retainedSongFileText;
    private View parentView;

    private View overlay_menu;
    private Boolean overlayShowing;
    private Runnable hideOverlayTask;

    // timer variables for scroll, scroll control...
    private int scrollStep = 1;
    private int scrollTickTime = 1;
    private int autoScrollState;
    private int textViewFSHeight;
    private int scrollViewFSHeight;

    private ScaleGestureDetector mScaleDetector;
    private GestureDetector gestureDetector;
    private float mScaleFactor = 1.f;
    private DisplayMetrics metrics;
    /**
     * One handler serves every delayed task. The string tokens let each kind be cancelled on its
     * own.
     */
    private final Handler messageHandler = new Handler();
    private int SongDuration; // this is the time, in seconds, to scroll
    // Views
    private SongFileTextView ourTV;
    private SwipeRefreshLayout swipeLayout;
    private NestedScrollViewUpDnCntrl ourSV; // The scroll view.
    private ImageButton scrollOnButton;
    private ImageButton scrollOffButton;
    private ViewGroup parent_view_group;
    private OnRequestTouchAction tCallback;
    private OnRequestedAdvancedUserListener aCallBack;

    // The song shown by this fragment
    private SongObject thisFragmentSong;
    private Spannable formattedSongText;

    // AsyncTask that reads the song file and populates the song.
    private static class PopulateSongActivityThread extends AsyncTask<String, Void, operationResultString> {
        // Weak References will still allow the Fragment to be garbage-collected
        private final WeakReference<SongViewFragment> fragmentReference;

        // Takes the fragment whose song will be populated
        PopulateSongActivityThread(SongViewFragment fragment) {
            fragmentReference = new WeakReference<>(fragment);
        }

        // Executed on a non-UI thread, separate from the rest of the app.
        @Override
        protected operationResultString doInBackground(String... filename) {
            return SaveFileHelper.readFile(filename[0]);
        }

        // Once the text is ready, display it, needs to be on the main thread.
        @Override
        protected void onPostExecute(operationResultString songText) {
            // get the fragment and return if gone
            SongViewFragment songViewFragment = fragmentReference.get();
            // The fragment may have been collected while the file was being read.
            if (songViewFragment == null) return;

            // get the songobject and return if gone
            SongObject songObject = songViewFragment.thisFragmentSong;
            // The song object is null when the fragment had no filename.
            if (songObject != null) {
                // once here it can be used
                songObject.invalidateChords(); // forget everything we knew about the chords
                // Chords are invalidated before the new text is set so no analysis from the old
                // text survives.
                songObject.setSongText(songText.getResultString());
                songObject.analyzeChordsAndShowChordView();

            }
        }
    }

    // Attach entry point taking an Activity
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both overloads may run for one attach. Repeated runs only reassign the same three
        // callback fields.
        _onAttach(activity);
    }

    // Attach entry point taking a Context
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _onAttach(context);
    }

    // Shared attach code: fetch the callbacks from the host
    private void _onAttach(Context context) {
        // The host must implement all three interfaces. A missing one fails here at attach time
        // rather than at first use.
        try {
            mCallback = (OnRequestFilenameListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnRequestFilenameListener");
        }
        try {
            tCallback = (OnRequestTouchAction) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnRequestTouchAction");
        }
        try {
            aCallBack = (OnRequestedAdvancedUserListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnRequestedAdvancedUserListener");
        }
    }

    // Makes a new instance of this fragment taking the index of the song to be displayed as a parameter.
    public static SongViewFragment newInstance(int num) {
        SongViewFragment f = new SongViewFragment();
        // Supply input number as an argument.
        Bundle args = new Bundle();
        args.putInt(SongViewFragment.KEYWORD_NUM, num);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the index defaults to 1.
        mNum = getArguments() != null ? getArguments().getInt(KEYWORD_NUM) : 1;
        autoScrollState = AUTO_SCROLL_STOPPED;
        // Request the song's filename.
        if (savedInstanceState != null) {
            ourFilenameWithPath = savedInstanceState.getString(KEYWORD_FILENAME);
            retainedSongFileText = savedInstanceState.getString(KEYWORD_SONGTEXT);
        } else {
            ourFilenameWithPath = mCallback.onSongFragmentNameRequest(mNum);
        }
    }

    // Action taken outside of the fragment!
    public void takeAction(int FragmentCode) {
        final FragmentActivity c = getActivity();
        // Plays, pauses, and resumes scrollview      
        switch (FragmentCode) {
            case SongViewFragment.FRAGMENT_CODE_NOT_SET:
                makeAToast(getString(R.string.fragFcodeErr), Toast.LENGTH_SHORT);
                break;
            case SongViewFragment.FRAGMENT_CODE_START_PAUSE_RESUME:
                switch (autoScrollState) {
                    case AUTO_SCROLL_STOPPED:
                        // make sure there is something to scroll.
                        if (ourSV.canScrollVertically(1)) {
                            startAutoScrolling();
                        }
                        break;

                    case AUTO_SCROLL_RUNNING:
                        // Pausing keeps the tick chain posting. moveScrollView skips movement
                        // while paused, so resuming needs no reschedule.
                        autoScrollState = AUTO_SCROLL_PAUSED;
                        ThemeUtils.showImageToast(c, R.drawable.ic_action_playback_pause);
                        break;

                    case AUTO_SCROLL_PAUSED:
                        autoScrollState = AUTO_SCROLL_RUNNING;
                        ThemeUtils.showImageToast(c, R.drawable.ic_action_playback_play);
                        break;

                    default:
                        break;
                }
                break;
            case SongViewFragment.FRAGMENT_CODE_SCROLL_FASTER:
                if (increaseScrollSpeed()) {
                    ThemeUtils.showImageToast(c, R.drawable.ic_action_arrow_top);
                }
                break;
            case SongViewFragment.FRAGMENT_CODE_SCROLL_SLOWER:
                if (decreaseScrollSpeed()) {
                    ThemeUtils.showImageToast(c, R.drawable.ic_action_arrow_bottom);
                }
                break;
            default:
                break;
        }
    }

    // Stop callbacks and pause scrolling before pausing fragment
    @Override
    public void onPause() {
        // Clears the pending autosize, overlay hide, height measure and scroll ticks. A pending
        // text-size save is kept, so a change made just before leaving is still recorded.
        messageHandler.removeCallbacksAndMessages(AUTO_SIZE);
        messageHandler.removeCallbacksAndMessages(HIDE_OVERLAY_ID);
        messageHandler.removeCallbacksAndMessages(KEYWORD_MEASURE_SCROLL_HI);
        messageHandler.removeCallbacksAndMessages(SCROLL_SONG);
        stopAutoScrolling();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        hideOverlay();
    }

    @Override
    public void onRefresh() {
        // Let the animation be seen for a little bit then start auto-scroll
        startAutoScrolling();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEYWORD_FILENAME, ourFilenameWithPath);
        // The song text is saved so recreation can skip rereading the file. A page whose song
        // was not found has none.
        if (thisFragmentSong != null)
            outState.putString(KEYWORD_SONGTEXT, thisFragmentSong.getSongText());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment, called "root".
        parentView = inflater.inflate(R.layout.fragment_pager_song, container, false);

        // Set up the swipe-to-refresh
        swipeLayout = parentView.findViewById(R.id.swipe_container);
        // Let swipe-to-refresh listen for a gesture.
        swipeLayout.setOnRefreshListener(this);
        // disable swipe action for activation by default
        swipeLayout.setEnabled(false);

        // Figure the view for the scrollview and the textview
        ourSV = parentView.findViewById(R.id.songTextScrollView);

        // Set a touch listener on the songlist's scrollview object for scaling.
        ourSV.setOnTouchListener(this);
        ourSV.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                Log.d("ScrollView", String.format("X:%s Y:%s OldX:%s OldY:%s", scrollX, scrollY, oldScrollX, oldScrollY));
                // The swipe gesture is only offered at the top. Scrolling away also cancels a
                // spinner already showing.
                if (ourSV.getScrollY() == 0) {
                    setupSwipeLayoutIfNeeded();
                } else {
                    swipeLayout.setRefreshing(false);
                    swipeLayout.setEnabled(false);
                }
            }
        });

        ourTV = parentView.findViewById(R.id.songTextFragment);
        ourTV.setTypeface(PreferenceHelper.getLollipopMonoTypeFace(getActivity()));
        ourTV.setText("Loading...");

        // Adjust for the theme.
        Context c = getActivity();
        if (c != null) {
            if (PreferenceHelper.getColorSchemeId(c) == R.style.MyAppTheme_Light_Blue) {
                ourTV.setTextColor(ContextCompat.getColor(c, R.color.Black));
            }
            // Establish the colors for the animation
            swipeLayout.setColorSchemeColors(
                    ThemeUtils.fetchThemeColor(c, R.attr.theme_dependent_chord_color),
                    ThemeUtils.fetchThemeColor(c, R.attr.theme_dependent_chord_color),
                    ContextCompat.getColor(c, android.R.color.primary_text_dark),
                    ContextCompat.getColor(c, android.R.color.primary_text_dark));

            if (ourFilenameWithPath != null) {
                // If there is no slash, lastIndexOf gives -1, and substring(0) keeps the whole
                // string.
                int slashIndex = ourFilenameWithPath.lastIndexOf("/");
                String ourFilename = ourFilenameWithPath.substring(slashIndex + 1);
                metrics = c.getResources().getDisplayMetrics();

                // Set up the scale detectors
                ScaleGestureDetector.SimpleOnScaleGestureListener mScaleListener = new ScaleListener();
                mScaleDetector = new ScaleGestureDetector(parentView.getContext(), mScaleListener);
                gestureDetector = new GestureDetector(parentView.getContext(), new GestureListener());

                // Set this page's SongObject
                thisFragmentSong = new SongObject(c, ourFilename, NoteNaming.English);

                // If we started with a specific text size, set that.
                if (thisFragmentSong.getUserTextSize() > 0.0f) {
                    ourTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, thisFragmentSong.getUserTextSize());
                    ourTV.setTextFitMode(SongFileTextView.TextFitStates.AUTOSIZE_OFF);
                } else {
                    ourTV.setTextFitMode(SongFileTextView.TextFitStates.AUTOSIZE_WIDTH);
                }

                // Clear any previously formatted text
                formattedSongText = null;
                // Set up a callback for when the song text is ready
                thisFragmentSong.setSongProcessingListener(new SongObject.SongProcessingListener() {
                    @Override
                    public void onSongTextReady(Spannable st) {
                        formattedSongText = st;
                        // Any earlier autosize pass still waiting is dropped, so only the latest
                        // formatted text reaches the view.
                        messageHandler.removeCallbacksAndMessages(AUTO_SIZE);
                        // Close binding for textView and scrollView, then change width
                        if (ourTV.getTextFitMode() == SongFileTextView.TextFitStates.AUTOSIZE_WIDTH) {
                            // Zero width forces a fresh measure, so the autosize in
                            // songTextReadyRunnable works from the new layout rather than the old
                            // text's width.
                            ourTV.setWidth(0);
                            // give the view time to redraw at the new size...
                            messageHandler.postAtTime(songTextReadyRunnable, AUTO_SIZE, SystemClock.uptimeMillis() + globaldefines.DELAY_TO_SET_WIDTH_MS);
                        } else {
                            // Put the pretty text in the textview.
                            ourTV.setText(formattedSongText);
                        }
                    }
                });

                ourTV.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                               int leftWas, int topWas, int rightWas, int bottomWas) {
                        requestHeightRefresh();
                    }
                });

                // If we are resuming from a state change (screen tilt) go fetch the text.
                if (retainedSongFileText == null || retainedSongFileText.equals("")) {
                    updateView();
                } else {
                    // we want this done immediately because it is a quickie and
                    // we want the song data available immediately after rotate
                    thisFragmentSong.setSongText(retainedSongFileText);
                    thisFragmentSong.analyzeChordsAndShowChordView();
                }

            } else { // There was a problem & original filename is null. Notify the user.
                ourTV.setText(String.format(getString(R.string.songNotFound), mNum));
            }
        }
        // Get the menu layout ready...
        configureOverlayMenu(inflater, container);
        return parentView;
    }

    private void requestHeightRefresh () {
        // Every layout change pushes the measurement back by 200 ms. During a burst of layout
        // passes only the last one runs setupSwipeLayoutIfNeeded.
        messageHandler.removeCallbacksAndMessages(KEYWORD_MEASURE_SCROLL_HI);
        // give the view time to redraw at the new size...
        messageHandler.postAtTime(finishWithMeasureTextHeight, KEYWORD_MEASURE_SCROLL_HI, SystemClock.uptimeMillis() + globaldefines.DELAY_FOR_LAYOUT_FIN_MS);
    }

    private void configureOverlayMenu(LayoutInflater inflater, ViewGroup container) {
        // Prepare the overlay menu
        overlay_menu = inflater.inflate(R.layout.menu_overlay, container, false);

        // Put listeners on all the clickables.
        overlay_menu.findViewById(R.id.ovl_transpose_up).setOnClickListener(this);
        overlay_menu.findViewById(R.id.ovl_transpose_dn).setOnClickListener(this);
        overlay_menu.findViewById(R.id.ovl_edit).setOnClickListener(this);
        overlay_menu.findViewById(R.id.ovl_text_increase).setOnClickListener(this);
        overlay_menu.findViewById(R.id.ovl_text_decrease).setOnClickListener(this);

        overlay_menu.findViewById(R.id.EmptyView1).setOnClickListener(this);
        overlay_menu.findViewById(R.id.EmptyView2).setOnClickListener(this);
        overlay_menu.findViewById(R.id.EmptyView3).setOnClickListener(this);
        overlay_menu.findViewById(R.id.EmptyView4).setOnClickListener(this);
        overlay_menu.findViewById(R.id.EmptyView5).setOnClickListener(this);
        overlay_menu.findViewById(R.id.EmptyView6).setOnClickListener(this);
        final TextView sliderText = overlay_menu.findViewById(R.id.scrollTime);

        scrollOnButton = overlay_menu.findViewById(R.id.ovl_auto_scroll);
        scrollOnButton.setOnClickListener(this);
        scrollOffButton = overlay_menu.findViewById(R.id.ovl_auto_scroll_off);
        scrollOffButton.setVisibility(View.GONE);
        scrollOffButton.setOnClickListener(this);

        final AppCompatSeekBar autoScrollBar = overlay_menu.findViewById(R.id.verticalSeekbar);

        // Chase down the song's recorded scroll speed (duration of scroll in seconds)
        // and use it to make a "progress" (or time duration in seconds) setting.
        if (thisFragmentSong != null && thisFragmentSong.getSongInfo() != null) {
            SongDuration = thisFragmentSong.getSongInfo().getSongDuration();
        } else {
            // Just pick a default.
            SongDuration = globaldefines.DEFAULT_SONG_LENGTH;
        }
        autoScrollBar.setProgress(SongDuration);

        // now make a textview showing that same auto-scroll time in minutes and seconds
        sliderText.setText(String.format("%02d:%02d", SongDuration / 60, SongDuration % 60));
        // Add a listener for when the progress (scroll duration) is changed
        autoScrollBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                SongDuration = progress;
                // Scrolling stops because the tick time was derived from the old duration.
                stopAutoScrolling();
                sliderText.setText(String.format("%02d:%02d", SongDuration / 60, SongDuration % 60));
                // The overlay stays up while the slider is being dragged. Releasing the slider
                // schedules the hide again after 3 s.
                messageHandler.removeCallbacksAndMessages(HIDE_OVERLAY_ID);
                signalRecordChange();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                messageHandler.postAtTime(hideOverlayTask, HIDE_OVERLAY_ID, SystemClock.uptimeMillis() + 3000);
            }
        });
        // The overlay starts hidden.
        overlayShowing = false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Scrolling stops only when a fragment that is currently shown becomes hidden.
        if (isVisible() && !isVisibleToUser) {
            stopAutoScrolling();
        }
    }

    // Asynchronously get the latest song text and write to view
    @SuppressWarnings("WeakerAccess")
    public void updateView() {
        // The file is read off the main thread, and the result is applied in onPostExecute on the
        // main thread.
        new PopulateSongActivityThread(this).execute(ourFilenameWithPath);
    }

    private void toggleOverlay() {
        if (!overlayShowing) {
            showOverlay();
        } else {
            hideOverlay();
        }
    }

    private void showOverlay() {
        parent_view_group = (ViewGroup) parentView;
        if (!overlayShowing) {
            // Show or hide based on advanced user status.
            final View scrollPanel = overlay_menu.findViewById(R.id.scrollpanel);
            if (aCallBack.onRequestAdvancedStatus()) {
                scrollPanel.setVisibility(View.VISIBLE);
                final AppCompatSeekBar autoScrollBar = overlay_menu.findViewById(R.id.verticalSeekbar);
                // The slider is refreshed from the song's stored duration each time the overlay
                // opens.
                if (thisFragmentSong.getSongInfo() != null) {
                    autoScrollBar.setProgress(thisFragmentSong.getSongInfo().getSongDuration());
                }
            } else {
                scrollPanel.setVisibility(View.GONE);
            }
            // hide the title bar so the user can use the real estate.
            tCallback.onTouchActionRequested(7);
            parent_view_group.addView(overlay_menu);
            overlayShowing = true;
            overlay_menu.bringToFront();
            hideOverlayTask = new Runnable() {
                public void run() {
                    hideOverlay();
                }
            };
            // Any earlier hide is cancelled so the 4 s countdown starts from this showing.
            messageHandler.removeCallbacksAndMessages(HIDE_OVERLAY_ID);
            messageHandler.postAtTime(hideOverlayTask, HIDE_OVERLAY_ID, SystemClock.uptimeMillis() + 4000);
        }
    }

    private void hideOverlay() {
        // restore title bar when we are done overlaying
        tCallback.onTouchActionRequested(8);
        parent_view_group = (ViewGroup) parentView;
        if (overlayShowing) {
            overlayShowing = false;
            parent_view_group.removeView(overlay_menu);
            messageHandler.removeCallbacksAndMessages(HIDE_OVERLAY_ID);
        }
    }

    // The ImageButton menu items call this function.
    public void onClick(View v) {
        boolean okToChain = true;
        switch (v.getId()) {  // look at moveScrollView.
            case R.id.ovl_transpose_up:
                thisFragmentSong.transpose(1);
                break;

            case R.id.ovl_transpose_dn:
                thisFragmentSong.transpose(-1);
                break;

            case R.id.ovl_edit:
                stopAutoScrolling();
                tCallback.onTouchActionRequested(4);
                break;

            case R.id.ovl_auto_scroll:
                okToChain = false;
                if (SongDuration != 0) {  // don't fire off if scroll time on song = 0
                    hideOverlay();
                    startAutoScrolling();
                }
                break;

            case R.id.ovl_auto_scroll_off:
                okToChain = false;
                stopAutoScrolling();
                hideOverlay();
                break;

            case R.id.ovl_text_increase:
                stopAutoScrolling();
                // Change fit mode if autoresize was on
                ourTV.setTextFitMode(SongFileTextView.TextFitStates.AUTOSIZE_OFF);

                changeTextViewSize(ourTV, +1.0f);
                signalRecordChange();
                break;

            case R.id.ovl_text_decrease:
                stopAutoScrolling();
                // Change fit mode if autoresize was on...
                ourTV.setTextFitMode(SongFileTextView.TextFitStates.AUTOSIZE_OFF);

                changeTextViewSize(ourTV, -1.0f);
                signalRecordChange();
                break;

            default:
                break;
        }

        // Keep overlay on for a few seconds after user interaction.
        messageHandler.removeCallbacksAndMessages(HIDE_OVERLAY_ID);
        // The scroll buttons clear okToChain because they hide the overlay themselves. When
        // SongDuration is 0, the start button leaves the overlay up with no hide timer pending.
        if (okToChain) {
            messageHandler.postAtTime(hideOverlayTask, HIDE_OVERLAY_ID, SystemClock.uptimeMillis() + 3000);
        }
    }
    
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            stopAutoScrolling();
            swipeLayout.setRefreshing(false);
            swipeLayout.setEnabled(false);
            return true;
        }
        
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 2.0f));
            float textSize = ourTV.getTextSize();
            float scalar = detector.getScaleFactor();
            // Set limits for the font size
            textSize = Math.max(globaldefines.MIN_TEXT_SIZE, Math.min(textSize * scalar, globaldefines.MAX_TEXT_SIZE));
            ourTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            return true;
        }
    
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Change fit mode if autoresize was on...
            ourTV.setTextFitMode(SongFileTextView.TextFitStates.AUTOSIZE_OFF);
            signalRecordChange();
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        // Touch to show menu 
        @Override
        public boolean onDown(MotionEvent event) {
            // Returning true from onDown lets the detector go on to report single and double taps.
            return true;
        }

        /// Brings up or collapses the overlay menu when the screen is tapped.
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            if (!overlayShowing) {
                // The full-screen heights are recorded before the overlay changes the layout.
                scrollViewFSHeight = ourSV.getHeight();
                textViewFSHeight = ourTV.getHeight();
            }
            toggleOverlay();
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            // A double tap only acts while the overlay is hidden. Otherwise it is left unhandled.
            if (!overlayShowing) {
                hideOverlay();
                stopAutoScrolling();
                // If activating autosize record with a textsize attribute of 0...
                float was = ourTV.getTextSize();
                ourTV.adjustTextScale(120.0f, 0.0f, null);
                float is = ourTV.getTextSize();
                // If the autosize left the size unchanged, the size is recorded as 0 and
                // fit-to-width mode is set explicitly.
                if (was == is) {
                    // A recorded text size of 0 means autosize. This matches the check at view
                    // creation, where only a positive stored size turns autosize off.
                    signalRecordChange(0.0f);
                    // Sometimes you end up with the same size after a double-tap because
                    // you just told it how to set the font size but didn't actually
                    // change the font size... so take note.
                    makeAToast(getString(R.string.autoscaleToast), Toast.LENGTH_SHORT);
                    // Change fit mode if autoresize was on.
                    ourTV.setTextFitMode(SongFileTextView.TextFitStates.AUTOSIZE_WIDTH);
                } else {
                    signalRecordChange();
                }
                return true;
            }
            return false;
        }

        // A long press on a chord (a coloured span of the text shown) pops up its fingerings.
        @Override
        public void onLongPress(MotionEvent event) {
            CharSequence text = ourTV.getText();
            if (!(text instanceof Spanned)) return;
            int offset = ourTV.getOffsetForPosition(event.getX() + ourSV.getScrollX() - ourTV.getLeft(),
                    event.getY() + ourSV.getScrollY() - ourTV.getTop());
            ForegroundColorSpan[] chords = ((Spanned) text).getSpans(offset, offset + 1, ForegroundColorSpan.class);
            if (chords.length > 0) {
                String chordText = text.subSequence(((Spanned) text).getSpanStart(chords[0]), ((Spanned) text).getSpanEnd(chords[0])).toString();
                List<ChordInText> found = ChordParser.findChordsInText(chordText, NoteNaming.English);
                if (!found.isEmpty()) {
                    thisFragmentSong.showChordPopup(found.get(0).getChord(), new int[]{(int) event.getRawX(), (int) event.getRawY()}, ourTV);
                }
            }
        }

        // Detect 2-finger scrolling actions near the left or right edge
        // of the screen and request the previous or next song.
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            try {
                if (e2.getPointerCount() > 1) {
                    final int INDEX1 = e2.findPointerIndex(e2.getPointerId(0));
                    final int INDEX2 = e2.findPointerIndex(e2.getPointerId(1));
                    final float X1 = e2.getX(INDEX1);
                    final float X2 = e2.getX(INDEX2);
                    // Only proceed when both fingers are close together,
                    // as in a two-finger swipe.
                    if (!(Math.abs(X1 - X2) < 20)) {
                        return false;
                    }
                    // The edge zones are the outer tenth of the screen on each side. On a 1080 px
                    // wide screen that is below 108 px or above 972 px.
                    if (X1 < metrics.widthPixels * 0.1) {
                        tCallback.onTouchActionRequested(2);
                        return false;
                    }
                    if (X1 > metrics.widthPixels * 0.9) {
                        tCallback.onTouchActionRequested(1);
                        return false;
                    }
                }
                // This always returns false, so the scroll view still handles the two-finger
                // movement.
                return false;
            } catch (Exception ex) {
                makeAToast(ex.getMessage(), Toast.LENGTH_SHORT);
                return false;
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A page whose song was not found has no detectors.
        if (mScaleDetector == null)
            return false;
        mScaleDetector.onTouchEvent(event);
        // let gesture detector also see the touch
        gestureDetector.onTouchEvent(event);
        // Returning false lets the scroll view keep its own scrolling.
        return false; // let other listeners at this touchevent.
        // true = I've handled this one and the touch went no further
        // false means let other listeners know about this.
    }

    private void changeTextViewSize(PatchedTextView tView, Float diff) {
        float textsize = tView.getTextSize();
        // add additional measures against textsize flinging out of control.
        float difference = 10.0f;
        // Steps of 10 px or more in either direction are ignored.
        if (!((diff < difference) && (diff > -difference))) {
            return;
        }

        textsize += diff;
        // A result outside 5..120 px leaves the size unchanged rather than clamping it.
        if ((textsize >= globaldefines.MIN_TEXT_SIZE) && (textsize <= globaldefines.MAX_TEXT_SIZE)) {
            tView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
        }
    }

    // Signal the user has changed something about this song.
    // Indicate the desired text size and scroll duration.
    // If there is a timed runnable waiting, cancel it, avoids oversaving
    // Kick off a timed task.
    private void signalRecordChange() {
        signalRecordChange(ourTV.getTextSize());
    }

    private void signalRecordChange(final float retainedTextSize) {
        // Repeated changes within one second collapse into one save. The text size is captured
        // when this is called, but SongDuration is read only when the runnable fires.
        messageHandler.removeCallbacksAndMessages(UPDATE_TEXT_SIZE_ID);

        Runnable delayed_message = new Runnable() {
            public void run() {
                thisFragmentSong.notifyUserChangedStuff(retainedTextSize, SongDuration);
            }
        };
        messageHandler.postAtTime(delayed_message, UPDATE_TEXT_SIZE_ID, SystemClock.uptimeMillis() + 1000);
    }

    private void startAutoScrolling() {
        // Show the spinner, then set the timer going after a delay.
        // scrollTickTime = (time_to_scroll_in_seconds * 1000) / scrollHeight,
        // the ms per scroll step of scrollStep pixels.
        
        swipeLayout.setRefreshing(true);

        // A zero duration is skipped here, so the state never becomes STARTING and the check below
        // turns the spinner back off.
        if (SongDuration > 0) { // avoids crash on fetching heights for a zero-time song 
            int scrollHeight = getScrollHeight();
            if (scrollHeight > 0) {
                scrollStep = 1;
                // This is the milliseconds per tick at one pixel per tick, using integer division.
                // For example, 180 s over 3000 px of scroll height gives 180000 / 3000 = 60 ms per
                // pixel.
                scrollTickTime = (SongDuration * 1000) / scrollHeight;
                // Keep the tick time at or above the minimum by
                // increasing the number of pixels moved per tick.
                while (scrollTickTime < MINIMUM_SCROLL_TIMER_DURATION_MS) {
                    scrollStep++;
                    scrollTickTime = (SongDuration * 1000) / (scrollHeight / scrollStep);
                }

                scrollOffButton.setVisibility(View.VISIBLE);
                scrollOnButton.setVisibility(View.GONE);
                // Hide the scrollbar while auto-scrolling
                ourSV.setVerticalScrollBarEnabled(false);

                // The state only becomes STARTING if the first tick was posted. The check below
                // relies on this to turn the spinner off.
                if (scheduleScrollTimer(DELAY_BEFORE_STARTING_AUTOSCROLL_MS)) {
                    autoScrollState = AUTO_SCROLL_STARTING;
                }
            }
        }
        
        // Something went wrong, just stop all this and don't scroll!
        if (autoScrollState != AUTO_SCROLL_STARTING) {
            swipeLayout.setRefreshing(false);
        }
    }

    // Responsible for moving the scrollview after a delay
    // passes in a numeric delay
    private boolean scheduleScrollTimer(int delay) {
        try {
            // Any pending tick is removed first so two scroll chains never run together.
            messageHandler.removeCallbacksAndMessages(SCROLL_SONG);
            messageHandler.postAtTime(scrollSongViewRunnable, SCROLL_SONG, SystemClock.uptimeMillis() + delay);
            return true;
        } catch (Exception e) {
            Toast.makeText(getActivity(), String.format("Auto-scroll Not Started:%s", e.getMessage()), Toast.LENGTH_LONG).show();
            return false;
        }
    }

    private boolean increaseScrollSpeed() {
        if (autoScrollState == AUTO_SCROLL_RUNNING) {
            // Speeding up shortens the tick by 10 ms until it reaches 40 ms, then adds a pixel per
            // tick. For example, 60 goes to 50, then 40, then the step grows.
            if (scrollTickTime > MINIMUM_SCROLL_TIMER_DURATION_MS) {
                scrollTickTime -= 10;
            } else {
                ++scrollStep;
            }
            // don't stop the running auto-scroll
            scheduleScrollTimer(0);
            return true;
        }
        return false;
    }

    private boolean decreaseScrollSpeed() {
        if (autoScrollState == AUTO_SCROLL_RUNNING) {
            // Slowing down only lengthens the tick. It never reduces the pixels per tick.
            scrollTickTime += 10;
            // don't stop the running auto-scroll
            scheduleScrollTimer(0);
            return true;
        }
        return false;
    }
    
    private int getScrollHeight() {
        // The cached heights are refreshed whenever either view has changed size, so the cached
        // pair always matches the current layout.
        if (ourTV.getHeight() != textViewFSHeight || ourSV.getHeight() != scrollViewFSHeight) {
            textViewFSHeight = ourTV.getHeight();
            scrollViewFSHeight = ourSV.getHeight();
        }
        // This is the distance the content can scroll: text height minus viewport height. For
        // example, 5000 px of text in a 1200 px view gives 3800. A value of zero or less means
        // nothing to scroll.
        return textViewFSHeight - scrollViewFSHeight;
    }

    private final Runnable finishWithMeasureTextHeight = new Runnable() {
        // Re-check whether swipe-to-refresh should be enabled after the layout settles.
        public void run() {
            setupSwipeLayoutIfNeeded();
        }
    };

    private final Runnable songTextReadyRunnable = new Runnable () {
        public void run() {
            // This retries every 50 ms until the formatted text exists and the text view has been
            // laid out with a nonzero width. The AUTO_SIZE token lets a newer song text cancel
            // these retries.
            if (formattedSongText != null && ourTV.getWidth() > 0) {
                // Do a final adjustment then populate
                final int scaleFactor = 120;
                ourTV.adjustTextScale(scaleFactor, 0, formattedSongText.toString());
                ourTV.setText(formattedSongText);
            } else {
                // give the view time to redraw at the new size...
                messageHandler.postAtTime(this, AUTO_SIZE, SystemClock.uptimeMillis() + globaldefines.DELAY_TO_SET_WIDTH_MS);
            }
        }
    };

    private final Runnable scrollSongViewRunnable = new Runnable() {
        // Timed mechanism for automatic scrolling
        public void run() {
            // The first tick after the 2 s delay ends the spinner and moves the state to RUNNING.
            if (autoScrollState == AUTO_SCROLL_STARTING) {
                // take away the spinner animation
                swipeLayout.setRefreshing(false);
                swipeLayout.setEnabled(false);
                autoScrollState = AUTO_SCROLL_RUNNING;
            }
            // This will scroll the view and stop it when end is reached.
            moveScrollView();
            // Reaching the bottom calls stopAutoScrolling, which sets STOPPED and ends the chain
            // here.
            if (autoScrollState != AUTO_SCROLL_STOPPED) {
                messageHandler.postAtTime(this, SCROLL_SONG, SystemClock.uptimeMillis() + scrollTickTime);
            }
        }
    };

    private void moveScrollView() {
        if (autoScrollState != AUTO_SCROLL_PAUSED) {
            int y = ourSV.getScrollY() + scrollStep;
            ourSV.scrollTo(0, y);
            // Scrolling stops once the view cannot move further down.
            if (!ourSV.canScrollVertically(1)) {
                stopAutoScrolling();
            }
        }
    }
    
    /**
     * This is called from many places, including before any scroll starts, so it must work from
     * any state.
     */
    public void stopAutoScrolling() {
        // Remove any pending scroll callbacks
        messageHandler.removeCallbacksAndMessages(SCROLL_SONG);
        // turn off spinner
        swipeLayout.setRefreshing(false);
        // Show the on button not the stop button
        scrollOnButton.setVisibility(View.VISIBLE);
        scrollOffButton.setVisibility(View.GONE);
        // Show the scrollbar again
        ourSV.setVerticalScrollBarEnabled(true);
        // disable scrolling.
        autoScrollState = AUTO_SCROLL_STOPPED;
    }
    
    private void setupSwipeLayoutIfNeeded() {
        boolean atTopOfWindow = ourSV.getScrollY() == 0;
        // Pull-to-start is enabled only at the top, with the overlay hidden, for an advanced user,
        // and when content is taller than the viewport.
        if (aCallBack != null && atTopOfWindow && !overlayShowing && aCallBack.onRequestAdvancedStatus()) {
            scrollViewFSHeight = ourSV.getHeight();
            textViewFSHeight = ourTV.getHeight();
            if (textViewFSHeight - scrollViewFSHeight > 0) {
                swipeLayout.setEnabled(true);
                return;
            }
        }
        swipeLayout.setEnabled(false);
    }

    // Interface to be implemented by Activity housing this Fragment
    interface OnRequestFilenameListener {
        String onSongFragmentNameRequest(int num);
    }

    // This is the structure for requesting a touch action, such as a titlebar change:
    interface OnRequestTouchAction {
        void onTouchActionRequested(int requestCode);
    }

    // Structure for requesting advanced status
    interface OnRequestedAdvancedUserListener {
        boolean onRequestAdvancedStatus(); 
    }


    private void makeAToast(String message, int length) {
        if (getActivity() != null) {
            Toast toast = Toast.makeText(getActivity().getApplicationContext(), message, length);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }
}
