package com.Branedor.PickinAndGrinninSongbook;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import stubs.LocalDriveServer;
import stubs.ShadowGoogleAuthUtil;
import stubs.ShadowGoogleSignIn;
import stubs.ShadowPrintManager;

/**
 * Starts the app here, as the host would: the stand-ins set going (a local Drive, a signed-in
 * account, the print spooler), MainActivity on the song folder given with -Dsongs=FOLDER and
 * the storage permissions granted (AppTestSupport.startMain); it
 * prints the songs the screen lists and saves the window as target/start-screen.png. Run it
 * with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowGoogleSignIn.class, ShadowGoogleAuthUtil.class, ShadowPrintManager.class})
public class StartApp {

    @Test
    public void start() throws Exception {
        File folder = new File(System.getProperty("songs", "."));
        LocalDriveServer drive = new LocalDriveServer(ShadowGoogleAuthUtil.TOKEN);
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("drive_root_url", drive.rootUrl()).commit();
        ShadowGoogleSignIn.setSignedInEmail("singer@local.test");
        MainActivity activity = AppTestSupport.startMain(folder.getAbsoluteFile(), null).get();

        ListView list = activity.findViewById(R.id.songList);
        ListAdapter songs = list.getAdapter();
        System.out.println("Songs in " + folder.getAbsolutePath() + ":");
        for (int i = 0; songs != null && i < songs.getCount(); i++) {
            System.out.println("  " + songs.getItem(i));
        }

        View window = activity.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
        drive.close();
    }
}
