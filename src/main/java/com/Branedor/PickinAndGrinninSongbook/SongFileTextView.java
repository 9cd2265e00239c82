package com.Branedor.PickinAndGrinninSongbook;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.Branedor.PickinAndGrinninSongbook.helper.PreferenceHelper;

/**
 * Text view that sizes its text so the widest line fits the available width, kept between 5 and
 * 120 px.
 */
public class SongFileTextView extends PatchedTextView {

    // SongFileTextView (extends PatchedTextView)
    //
    // PURPOSE: Overrides Android TextView to support text scaling
    //
    // PUBLIC METHODS:
    //  - adjustTextScale: does actual text scaling
    //  - getTextFitMode / setTextFitMode: access to current resize mode
    //
    // PRIVATE METHODS:
    //  - initialise: field initialization
    //
    // INNER CLASS:
    //  - TextFitStates: Enum class that details modes of text scaling

    //Constants
    private final static Integer DEFAULT_FONT_SIZE = 14;  ///Default user font size
    private final static float MIN_TEXT_SIZE_PX = 5.0F;  ///Smallest allowed text size
    private final static float MAX_TEXT_SIZE_PX = 120.0F;  ///Largest allowed text size

    // Data
    TextFitStates textFitMode = TextFitStates.AUTOSIZE_WIDTH;  ///Current resize mode
    int currentUserSize;  ///User font size

    public SongFileTextView(Context context) {
        super(context);
        initialise();
    }

    public SongFileTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        currentUserSize = DEFAULT_FONT_SIZE;
        initialise();
    }

    private void initialise() {

        //Runs on startup
        //Copies the view's paint into a scratch Paint
        Paint textPaint = new Paint();
        textPaint.set(this.getPaint());
    }

    /**
     * A maxWidthPx of 0 means use the view's current inner width. A null buffer means measure the
     * displayed text. The final size is set in pixels.
     */
    public void adjustTextScale(float scalingFactor, float maxWidthPx, String buffer) {

        if (maxWidthPx == 0) {
            maxWidthPx = this.getWidth() - this.getCompoundPaddingLeft() - this.getCompoundPaddingRight();
        }

        // With COMPLEX_UNIT_PX, applyDimension returns the value unchanged, so this is always 1.0.
        float scaledDensity = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 1.0f, getResources()
                                                                                              .getDisplayMetrics());
        Paint textPaint;
        String[] lines;

        if (buffer == null) {
            lines = this.getText()
                        .toString()
                        .split("\\n");  ///Split on line feeds
        } else {
            lines = buffer.split("\\n");  ///Split on line feeds
        }


        textPaint = new Paint();

        textPaint.setTextSize(getTextSize());
        // Widths are measured with this typeface and the view's current size, not with the view's
        // own paint.
        textPaint.setTypeface(PreferenceHelper.getLollipopMonoTypeFace());
        textPaint.setTextAlign(Paint.Align.LEFT);//PatchedTextView uses Align.CENTER

        ///Step 1: Find the longest line at the current size
        ///The first line is measured at 1.5x horizontal scale, the others unscaled

        float maxLineWidth = 0;  ///Longest line length
        String maxLine = "";  ///Line with longest length
        Float bestScaled = 1.0F;  ///Scaling of best line

        // Only the first line is weighted by 1.5x, so a short first line can still count as the
        // longest. Its scale is kept in bestScaled and reused in the loop.
        for (int index = 0; index < lines.length; index++) {

            float currentLinePixelWidth;  ///Width of current line

            if (index == 0) {
                textPaint.setTextScaleX(1.5F);
            } else {
                textPaint.setTextScaleX(1.0F);
            }
            currentLinePixelWidth = textPaint.measureText(lines[index]);

            //Check if this is the longest line
            if (currentLinePixelWidth > maxLineWidth) {

                maxLineWidth = currentLinePixelWidth;
                maxLine = lines[index];
                bestScaled = textPaint.getTextScaleX();
            }
        }


        boolean sizeFound = false;
        boolean hasShrunk = false;
        float currentPx;

        currentPx = (float) Math.floor(getTextSize() * Math.min(scalingFactor, (maxWidthPx / (maxLineWidth * scaledDensity))));  ///This is the point we start from

        ///MAIN RESIZING CODE
        ///Shrink one pixel at a time until the longest line fits, or grow one pixel at a time
        ///while it still fits, bounded by the min and max sizes
        while (!sizeFound) {

            textPaint.setTextSize(currentPx);
            textPaint.setTextScaleX(bestScaled);

            if (textPaint.measureText(maxLine) > maxWidthPx) {

                ///Went too big
                ///Step back
                currentPx = currentPx - 1;

                if (currentPx <= MIN_TEXT_SIZE_PX)//Reached minimum size or below
                {
                    // Leaving here can put currentPx at or below 5. The clamp after the loop lifts
                    // it back to 5.
                    break;
                }

                // Once shrinking has started the size never grows again, which stops the loop
                // swinging between two sizes.
                hasShrunk = true;
                continue;
            }

            if (!hasShrunk) {
                ///Try to increase
                float nextPx = currentPx + 1;
                textPaint.setTextSize(nextPx);

                if (textPaint.measureText(maxLine) <= maxWidthPx) {

                    currentPx = nextPx;

                    // Growth stops at the first size reaching 120, even if a larger one would
                    // still fit.
                    if (nextPx >= MAX_TEXT_SIZE_PX) {//Don't go too big
                        break;
                    }

                    continue;
                }
            }

            ///Stay at this size
            sizeFound = true;
        }

        if (currentPx < MIN_TEXT_SIZE_PX) {
            currentPx = MIN_TEXT_SIZE_PX;
        }//Don't go too small

        //Don't go above max
        if (currentPx > MAX_TEXT_SIZE_PX) {
            currentPx = MAX_TEXT_SIZE_PX;
        }

        setTextSize(TypedValue.COMPLEX_UNIT_PX, currentPx);
    }

    public TextFitStates getTextFitMode() {
        return this.textFitMode;
    }

    public void setTextFitMode(TextFitStates mode) {
        this.textFitMode = mode;
    }

    /////////////////////////////////////////////////////////////////////////////
    ////////////////////////INNER CLASS
    ////////////////////////////////////////////////////////////////////////////

    enum TextFitStates {
        AUTOSIZE_OFF,  ///Don't scale
        AUTOSIZE_USER,  ///User scaling
        AUTOSIZE_WIDTH,  ///Scale to width (used as default)
        AUTOSIZE_HEIGHT  ///Scale to height
    }
}
