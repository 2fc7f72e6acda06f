/*
 * Drives the first screens through Robolectric. It covers a launch through the manifest's launcher
 * intent, the timed handoff from Splash to Login, the refusal on a rooted build, the settings
 * screen and the double back press on Login. Each test starts its activity from an intent and then
 * moves the main looper's clock itself.
 */
package kr.ac.velverio.mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import kr.ac.velverio.mms.activity.AlrimPreference;
import kr.ac.velverio.mms.activity.Commons;
import kr.ac.velverio.mms.activity.Login;
import kr.ac.velverio.mms.activity.Splash;

/** Jobs 1, 13 and 17: the first launch, the settings screen, leaving. */
public class LaunchTest extends AppTestBase {

    /** The launcher activity of the manifest, started as the launcher starts it. */
    private Activity launch() throws Exception {
        // getLaunchIntentForPackage resolves the MAIN/LAUNCHER activity that the manifest
        // declares, so this follows whatever the manifest names; the instanceof check on the
        // result pins it to Splash.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return follow(intent);
    }

    /** Also the start command of the README: it writes target/screen-login.png. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void firstLaunchOpensLoginAfterOneSecond() throws Exception {
        Activity splash = launch();
        assertTrue(splash instanceof Splash);
        // Two idles bracket the splash delay. After 900 ms nothing may have been started; after
        // 200 ms more, at 1100 ms in total, Login must have been started and Splash must be
        // finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(null, shadowOf(splash).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Activity login = follow(nextStarted(splash));
        assertTrue(login instanceof Login);
        assertTrue(splash.isFinishing());

        // The decor view is drawn into an ARGB_8888 bitmap of its own size. The NATIVE graphics
        // mode and the 360x640dp xhdpi qualifiers make this real pixels, 720x1280. For PNG the
        // quality argument of 100 has no effect, because the format is lossless.
        View screen = login.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory of the test run, and mkdirs creates target
        // when it is absent.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screen-login.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void rootedDeviceGetsTheRootDialog() throws Exception {
        // Setting Build.TAGS to test-keys is the only change from a normal launch, so the dialog
        // that follows is tied to that tag. Its positive button must end with Splash finishing.
        ShadowBuild.setTags("test-keys");
        Activity splash = launch();
        assertEquals(app.getString(R.string.is_root), dialogMessage());
        latestAlert().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(splash::isFinishing);
    }

    @Test
    public void settingsShowTheirToolbarAndPreferences() {
        AlrimPreference settings = start(AlrimPreference.class, new Intent(app, AlrimPreference.class));
        assertEquals(app.getString(R.string.pref_alrim), ((TextView) settings.findViewById(R.id.preference_title)).getText().toString());
        ListView list = settings.findViewById(android.R.id.list);
        // The check allows five rows or more, so adding preferences keeps it passing, while alrim
        // and vibrate must exist by key.
        assertTrue(list.getAdapter().getCount() >= 5);
        assertTrue(settings.findPreference("alrim") != null && settings.findPreference("vibrate") != null);
        settings.findViewById(R.id.iv_talkbar_close).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void backTwiceOnLoginFinishesEveryScreen() {
        Login login = start(Login.class, new Intent(app, Login.class));
        assertTrue(Commons.actList.contains(login));
        // The first press must leave Login open and the second must finish it; the presses come
        // straight after each other.
        login.onBackPressed();
        assertTrue(!login.isFinishing());
        login.onBackPressed();
        assertTrue(login.isFinishing());
    }
}
