package com.Branedor.PickinAndGrinninSongbook.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.Toast;

import com.Branedor.PickinAndGrinninSongbook.R;

/**
 * Helpers that read colors and icons from the context's current theme, so callers follow whichever
 * theme is active.
 */
public class ThemeUtils {

    /**
     * Resolve a color resource given a theme-dependent attribute id.
     */
    public static int fetchThemeColor(Context context, int attrId) {
        TypedValue typedValue = new TypedValue();

        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(attrId, typedValue, true);
        // With resolveRefs true, references are followed to the final value, so data holds the
        // color itself rather than a resource id.
        return typedValue.data;
    }

    /**
     * Resolve a drawable resource given a theme-dependent attribute id.
     */
    public static int fetchThemeIcon(Context context, int attrId) {
        TypedValue typedValue = new TypedValue();

        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(attrId, typedValue, true);
        // resourceId is the drawable's id, suitable for setImageResource.
        return typedValue.resourceId;
    }

    /**
     * Shows a toast with an image tinted with the theme's text color.
     *
     * The toast will show for 0.8 sec.
     */
    public static void showImageToast(Context context, int imageResId) {
        showImageToast(context,imageResId, false);
    }

    /**
     * Shows a toast with an image.
     *
     * With invertColors the theme's text and background colors are swapped
     * and the background is half transparent.
     * The toast will show for 0.8 sec.
     */
    public static void showImageToast(final Context context, int imageResId, boolean invertColors) {
        final Toast toast = new Toast(context);

        ImageView img = new ImageView(context);
        img.setImageResource(imageResId);

        // default is good for icons
        if(invertColors){
            img.setColorFilter(fetchThemeColor(context,R.attr.theme_dependent_background_color));
            img.setBackgroundColor(fetchThemeColor(context,R.attr.theme_dependent_text_color));
            // An alpha of 127 out of 255 is about half. It is set on the background drawable only,
            // so the tinted image stays opaque.
            img.getBackground().setAlpha(127); // 50% transparent
        }else {
            img.setColorFilter(fetchThemeColor(context, R.attr.theme_dependent_text_color));
            img.setBackgroundColor(fetchThemeColor(context, R.attr.theme_dependent_background_color));
        }

        toast.setView(img);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

        // Toast offers only short and long durations, so the toast is cancelled after 800 ms
        // instead. new Handler() binds to the calling thread's Looper, so call this from a thread
        // that has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                toast.cancel();
            }
        }, 800);
    }

}
