/*
 * Each override calls the AppCompatTextView method and, on IndexOutOfBoundsException, replaces the
 * text with its plain String form, which drops any spans, then tries the operation again.
 */
package com.Branedor.PickinAndGrinninSongbook;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

// Recovers from intermittent IndexOutOfBoundsException thrown while
// measuring, setting gravity or setting text by falling back to plain text
public class PatchedTextView extends AppCompatTextView {

	public PatchedTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public PatchedTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public PatchedTextView(Context context)
	{
		super(context);
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		try
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		catch (IndexOutOfBoundsException e)
		{
			// getText().toString() strips styling spans, and this setText goes through the
			// overridden setText below.
			setText(getText().toString());
			// The retry is not wrapped, so a second exception here propagates to the caller.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}


	@Override
	public void setGravity(int gravity)
	{
		try
		{
			super.setGravity(gravity);
			
		}
		catch (IndexOutOfBoundsException e)
		{
			setText(getText().toString());
			super.setGravity(gravity);
		}
	}
	
	
	@Override
	public void setText(CharSequence text, BufferType type)
	{
	    try
	    {
	        super.setText(text, type);
	    }
	    catch (IndexOutOfBoundsException e)
	    {
            // The retry passes a String, which carries no spans, and uses the default buffer type
            // instead of the requested one.
            setText(text.toString());
	    }
	}
}
