/*
 * Robolectric tests run PizzaBoyActivity from launch through licensing into the game and check
 * what its file, audio, text, settings, analytics and GL parts do. PizzaBoyNative's native methods
 * are replaced by NativeCore, which records each call as a string in a static list, so tests
 * assert the exact order of calls reaching the core. launch leaves the licence check alone, while
 * startLicensed grants it and waits until the game has started or is waiting to. Private activity
 * state is read through ReflectionHelpers, and FakeEgl lets the config chooser run without a real
 * EGL.
 */
package com.privelio.pizzaboy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.privelio.playcoreandroid.analytics.AnalyticsSystem;
import com.privelio.playcoreandroid.audio.AudioSystem;
import com.privelio.playcoreandroid.filesystem.FileSystem;
import com.privelio.playcoreandroid.glview.ConfigChooser;
import com.privelio.playcoreandroid.glview.GLView;
import com.privelio.playcoreandroid.glview.GLViewRenderer;
import com.privelio.playcoreandroid.translate.TranslateSystem;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import testsupport.Await;

/** The game from its start: licence check, start behind it, and what the native core drives. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land", instrumentedPackages = "com.privelio.pizzaboy.PizzaBoyNative", shadows = GameTest.NativeCore.class)
public class GameTest {

    /** Records the calls that reach the native core. */
    @Implements(PizzaBoyNative.class)
    public static class NativeCore {
        /**
         * The list is static and shared by every test, so setUp must clear it; entries appear in
         * call order.
         */
        static final List<String> calls = new ArrayList<>();

        @Implementation protected static void init(int w, int h) { calls.add("init " + w + "x" + h); }
        @Implementation protected static void start() { calls.add("start"); }
        @Implementation protected static void stop() { calls.add("stop"); }
        @Implementation protected static void update() { calls.add("update"); }
        /**
         * Coordinates are cut to whole numbers, so touchInput(10.7f, 20f, 3) records "10,20:3".
         */
        @Implementation protected static void touchInput(float x, float y, int t) { calls.add((int) x + "," + (int) y + ":" + t); }
        @Implementation protected static void submitTouchInput() { calls.add("submit"); }
        @Implementation protected static void onTextInput(String text) { calls.add("text " + text); }
        @Implementation protected static void onAlertClosed(int value) { calls.add("alert " + value); }
    }

    /**
     * An EGL with no configs. The platform's EGL10 can't be touched here (its objects need EGL's
     * native part), so the context factory, which asks for EGL_NO_CONTEXT, can't run either.
     */
    abstract static class FakeEgl implements EGL10 {
        /**
         * Every method here returns false, null or EGL_SUCCESS; eglChooseConfig and
         * eglGetConfigAttrib are left out, so each test gives them in an anonymous subclass.
         */
        public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object o) { return false; }
        public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext share, int[] a) { return null; }
        public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { return null; }
        public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object o, int[] a) { return null; }
        public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object o, int[] a) { return null; }
        public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return false; }
        public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return false; }
        public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int n, int[] v) { return false; }
        public EGLContext eglGetCurrentContext() { return null; }
        public EGLDisplay eglGetCurrentDisplay() { return null; }
        public EGLSurface eglGetCurrentSurface(int which) { return null; }
        public EGLDisplay eglGetDisplay(Object o) { return null; }
        public int eglGetError() { return EGL10.EGL_SUCCESS; }
        public boolean eglInitialize(EGLDisplay d, int[] v) { return false; }
        public boolean eglMakeCurrent(EGLDisplay d, EGLSurface a, EGLSurface b, EGLContext c) { return false; }
        public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { return false; }
        public String eglQueryString(EGLDisplay d, int name) { return null; }
        public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { return false; }
        public boolean eglReleaseThread() { return false; }
        public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return false; }
        public boolean eglTerminate(EGLDisplay d) { return false; }
        public boolean eglWaitGL() { return false; }
        public boolean eglWaitNative(int engine, Object o) { return false; }
    }

    private ActivityController<PizzaBoyActivity> controller;
    private PizzaBoyActivity activity;

    @Before
    public void setUp() {
        // NativeCore.calls is static and keeps calls from earlier tests unless cleared here.
        NativeCore.calls.clear();
    }

    private void launch() {
        // setup() runs create, start, postCreate, resume and visible with the licence check left
        // alone; the first test shows this ends at the not-licensed dialog.
        controller = Robolectric.buildActivity(PizzaBoyActivity.class).setup();
        activity = controller.get();
    }

    /** Starts behind the licence check: the refusing stand-in's answer is dropped and the activity's callback hears allow, as from an approving server. */
    private void startLicensed() {
        // Only create runs here, so the checker can be shut down before start and resume could act
        // on its answer.
        controller = Robolectric.buildActivity(PizzaBoyActivity.class).create();
        activity = controller.get();
        ((LicenseChecker) ReflectionHelpers.getField(activity, "licenseChecker")).onDestroy();
        controller.start().postCreate(null).resume().visible();
        ((LicenseCheckerCallback) ReflectionHelpers.getField(activity, "licenseCallback")).allow(0x0100);
        // A portrait start only reaches pendingStart and never running, so both flags must be
        // accepted.
        Await.until(() -> ReflectionHelpers.<Boolean>getField(activity, "running") || ReflectionHelpers.<Boolean>getField(activity, "pendingStart"));
    }

    private RelativeLayout root() {
        // rootLayout stays null until the game is set up, which the portrait test checks.
        return ReflectionHelpers.getField(activity, "rootLayout");
    }

    private static AlertDialog latestDialog() {
        // The dialog is built from posted work, so the main looper must run before the latest
        // dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void startShowsNotLicensedDialog() {
        launch();
        // The activity must ask for landscape as soon as it is launched, before any licence
        // answer.
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        AlertDialog dialog = latestDialog();
        assertEquals("Application Not Licensed", shadowOf(dialog).getTitle().toString());
        // The positive button must open the game's market page and finish the activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://market.android.com/details?id=com.privelio.pizzaboy", market.getDataString());
        assertTrue(activity.isFinishing());

        // A second launch checks the other way out: the negative "Exit" button finishes the
        // activity and starts nothing.
        launch();
        dialog = latestDialog();
        assertEquals("Exit", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void startBehindLicenceSetsUpTheGame() {
        startLicensed();
        // lcdRateX is the screen width over 480, so an 800-pixel-wide screen gives 800 / 480 ≈
        // 1.667.
        assertEquals(PizzaBoyNative.lcdWidth / 480.0, PizzaBoyNative.lcdRateX, 1e-9);
        assertTrue(PizzaBoyNative.lcdWidth > PizzaBoyNative.lcdHeight);
        // Under the default locale the English strings are used and no translated assets are
        // mapped.
        assertEquals("Are you sure?", TranslateSystem.areYouSure);
        assertFalse(FileSystem.translate);
        // The GL view must be the root's first child and must keep its EGL context across pauses.
        assertTrue(root().getChildAt(0) instanceof GLView);
        assertTrue(((GLView) root().getChildAt(0)).getPreserveEGLContextOnPause());
        // The analytics tracker logs under the "AnalyticsTracker" tag, which these tests search
        // for its messages.
        assertTrue(ShadowLog.getLogsForTag("AnalyticsTracker").stream().anyMatch(l -> l.msg.equals("custom var 4 game_version=1.0-A")));
    }

    @Test
    @Config(qualifiers = "port")
    public void portraitStartWaitsForLandscape() {
        startLicensed();
        // In portrait the game waits, so no root layout has been built yet.
        assertNull(root());
        RuntimeEnvironment.setQualifiers("land");
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        // Switching the qualifiers to land and delivering the configuration change lets the held
        // start go on until running is true.
        controller.configurationChange(landscape);
        Await.until(() -> ReflectionHelpers.<Boolean>getField(activity, "running"));
    }

    @Test
    @Config(qualifiers = "ja-land")
    public void japaneseStartMapsTranslatedAssets() {
        startLicensed();
        // Under the Japanese locale the strings come translated, and asset names are mapped into
        // the assets_jp folder.
        assertEquals("よろしいですか？", TranslateSystem.areYouSure);
        assertEquals("assets_jp/hero.sprite/0.png", FileSystem.fileMap.get("hero.sprite/0.png"));
        assertEquals("assets_jp/credits", FileSystem.fileMap.get("credits"));
        // menu.txt is read through the mapping and decoded as UTF-8, while song.m4a still gives
        // its bytes.
        assertEquals("メニュー", new String(FileSystem.getDataFile("menu.txt"), java.nio.charset.StandardCharsets.UTF_8));
        assertArrayEquals("song".getBytes(), FileSystem.getDataFile("song.m4a"));
        assertNotNull(FileSystem.getFileAsBitmap("hero.sprite/0.png"));
        // A name starting with "../" must still load as a bitmap.
        assertNotNull(FileSystem.getFileAsBitmap("../x/pic.png"));
    }

    @Test
    public void lifecycleReachesTheCore() {
        startLicensed();
        controller.pause();
        controller.resume();
        // Exactly these two entries show that starting the game recorded no core calls, and that
        // pause stops the core and resume starts it.
        assertEquals(List.of("stop", "start"), NativeCore.calls);
        controller.pause().stop().destroy();
        // Destroying the activity must kill its own process.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void touchesReachTheCoreWithTheirCodes() {
        startLicensed();
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = 10; at[0].y = 20; at[1].x = 30; at[1].y = 40;
        // The action is POINTER_DOWN with pointer index 1 shifted into the action bits, and two
        // pointers are present.
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        // No index bits are set, so pointer 0 at 10,20 is the one lifted.
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_UP, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 30, 40, 0));
        // Traced: the first down at 10,20 sends code 3 and a submit; the second pointer going down
        // sends the held 10,20 as 1 and the new 30,40 as 3; lifting pointer 0 sends 10,20 as 0 and
        // 30,40 as 1; the final up sends 30,40 as 0. Every event ends with one submit.
        assertEquals(List.of("10,20:3", "submit", "10,20:1", "30,40:3", "submit", "10,20:0", "30,40:1", "submit", "30,40:0", "submit"), NativeCore.calls);
    }

    @Test
    public void textFieldShownReadAndSent() {
        startLicensed();
        // Showing the field adds it to the root layout; the Done action sends its text and removes
        // it again.
        PizzaBoyNative.showTextInput();
        EditText field = ReflectionHelpers.getField(activity, "textInput");
        assertTrue(field.getParent() == root());
        field.setText("pizza");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertNull(field.getParent());
        PizzaBoyNative.showTextInput();
        field.setText("boy");
        // getTextInput sends the field's current text ("boy"); hideTextInput removes the field
        // without sending anything.
        PizzaBoyNative.getTextInput();
        PizzaBoyNative.showTextInput();
        PizzaBoyNative.hideTextInput();
        assertNull(field.getParent());
        assertEquals(List.of("text pizza", "text boy"), NativeCore.calls);
    }

    @Test
    public void statusButtonShownAndHidden() {
        startLicensed();
        Button button = ReflectionHelpers.getField(activity, "statusBarButton");
        // Showing and hiding the status bar adds the button to the root layout and removes it
        // again.
        PizzaBoyNative.showStatusBar();
        assertTrue(button.getParent() == root());
        PizzaBoyNative.hideStatusBar();
        assertNull(button.getParent());
    }

    @Test
    public void backShowsExitDialogAndDeleteDialogReportsAnswers() {
        startLicensed();
        // Back must open the "Are you sure?" dialog and leave it showing instead of leaving the
        // game.
        activity.onBackPressed();
        AlertDialog exit = latestDialog();
        assertEquals("Are you sure?", shadowOf(exit).getTitle().toString());
        assertTrue(exit.isShowing());

        // Positive is clicked first and then negative, so the recorded answers map positive to 0
        // and negative to 1.
        for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            PizzaBoyNative.ApplicationSystem_showDeleteDialog();
            AlertDialog delete = latestDialog();
            assertEquals("that you want to delete this save slot", shadowOf(delete).getMessage().toString());
            delete.getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("alert 0", "alert 1"), NativeCore.calls);
    }

    @Test
    public void filesFromAssetsAndLocalStorage() {
        startLicensed();
        // Paths here keep the "assets/" prefix; a missing file gives an empty string as text but
        // null as bytes.
        assertEquals("menu", PizzaBoyNative.FileSystem_getFileAsString("assets/menu.txt"));
        assertEquals("", PizzaBoyNative.FileSystem_getFileAsString("assets/none.txt"));
        // getDataFile finds menu.txt without the "assets/" prefix.
        assertArrayEquals("menu".getBytes(), PizzaBoyNative.FileSystem_getDataFile("menu.txt"));
        assertNull(PizzaBoyNative.FileSystem_getDataFile("none.txt"));
        // The range is offset then length over the four bytes of "menu": offset 2, length 2 gives
        // "nu", while 0+5 and 3+3 both pass the end and give null.
        assertArrayEquals("nu".getBytes(), PizzaBoyNative.FileSystem_getDataFileWithRange("assets/menu.txt", 2, 2));
        assertNull(PizzaBoyNative.FileSystem_getDataFileWithRange("assets/menu.txt", 0, 5));
        assertNull(PizzaBoyNative.FileSystem_getDataFileWithRange("assets/menu.txt", 3, 3));
        assertEquals(Bitmap.Config.ARGB_8888, PizzaBoyNative.FileSystem_getFileAsBitmap("pic.png").getConfig());
        // Without this, Robolectric would decode any data, so menu.txt would not fail as an image.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        assertNull(PizzaBoyNative.FileSystem_getFileAsBitmap("menu.txt"));
        // Existence is reported as 1 or 0, not as a boolean.
        assertEquals(1, PizzaBoyNative.FileSystem_dosFileExist("assets/pic.png"));
        assertEquals(0, PizzaBoyNative.FileSystem_dosFileExist("assets/none.png"));

        PizzaBoyNative.FileSystem_writeLocalDataFile("save.dat", new byte[] {1, 2});
        assertArrayEquals(new byte[] {1, 2}, PizzaBoyNative.FileSystem_getLocalDataFile("save.dat"));
        assertEquals(1, PizzaBoyNative.FileSystem_dosLocalFileExist("save.dat"));
        // Local files live directly under the app's files directory.
        assertEquals(activity.getFilesDir().getAbsolutePath() + "/save.dat", PizzaBoyNative.FileSystem_getLocalFilePath("save.dat"));
        // The copy reads the asset by name and writes it to the local name, so copy.txt holds
        // "menu".
        PizzaBoyNative.FileSystem_copyAssetToLocalFile("menu.txt", "copy.txt");
        assertArrayEquals("menu".getBytes(), PizzaBoyNative.FileSystem_getLocalDataFile("copy.txt"));
        PizzaBoyNative.FileSystem_deleteLocalFile("save.dat");
        // Idling the main looper lets any work the deletion posted finish before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, PizzaBoyNative.FileSystem_dosLocalFileExist("save.dat"));
        assertNull(PizzaBoyNative.FileSystem_getLocalDataFile("save.dat"));
    }

    @Test
    public void musicPlaysMappedTrackWithFocus() {
        // Static fields outlive a test, so focus is reset here and starting must request it again.
        ReflectionHelpers.setStaticField(AudioSystem.class, "hasAudioFocus", false);
        startLicensed();
        // Every source reports a 1000 ms duration with no preparation delay, so the player can
        // prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioManager audio = (AudioManager) activity.getSystemService(android.content.Context.AUDIO_SERVICE);
        assertNotNull(shadowOf(audio).getLastAudioFocusRequest());
        // Only song.m4a is there: the ".caf" name must be mapped to it.
        PizzaBoyNative.AudioSystem_playMusic("song.caf", 1, 0.5f, 0f);
        MediaPlayer player = ReflectionHelpers.getStaticField(AudioSystem.class, "mediaPlayer");
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        assertEquals(0.5f, shadowOf(player).getLeftVolume(), 0f);
        PizzaBoyNative.AudioSystem_pauseMusic();
        assertFalse(player.isPlaying());
        PizzaBoyNative.AudioSystem_resumeMusic();
        assertTrue(player.isPlaying());
        // A call takes the focus for a while, then gives it back.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player.isPlaying());
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player.isPlaying());
        // Updating with 0 turns looping off on the playing track.
        PizzaBoyNative.AudioSystem_updateMusic(0, 1f, 0f);
        assertFalse(player.isLooping());
        PizzaBoyNative.AudioSystem_stopMusic();
        assertFalse(player.isPlaying());
    }

    @Test
    public void textBitmapsSettingsAndAnalytics() {
        startLicensed();
        Bitmap text = PizzaBoyNative.TextSystem_getTextBitmap("Pizza");
        // A text bitmap is 16 pixels high, and the empty string still gives a bitmap 1 pixel wide.
        assertEquals(16, text.getHeight());
        assertTrue(text.getWidth() > 0);
        assertEquals(1, PizzaBoyNative.TextSystem_getTextBitmap("").getWidth());

        // Booleans travel as ints, 1 for true; a string that was never set reads back as "".
        PizzaBoyNative.SettingSystem_setBoolSetting("sound", 1);
        PizzaBoyNative.SettingSystem_setFloatSetting("volume", 0.25f);
        PizzaBoyNative.SettingSystem_setIntSetting("level", 3);
        PizzaBoyNative.SettingSystem_setStringSetting("name", "Mario");
        assertEquals(1, PizzaBoyNative.SettingSystem_getBoolSetting("sound"));
        assertEquals(0.25f, PizzaBoyNative.SettingSystem_getFloatSetting("volume"), 0f);
        assertEquals(3, PizzaBoyNative.SettingSystem_getIntSetting("level"));
        assertEquals("Mario", PizzaBoyNative.SettingSystem_getStringSetting("name"));
        assertEquals("", PizzaBoyNative.SettingSystem_getStringSetting("missing"));

        PizzaBoyNative.AnalyticsSystem_trackPage("menu");
        PizzaBoyNative.AnalyticsSystem_trackEvent("game", "level", "1", 30);
        List<String> tracked = new ArrayList<>();
        ShadowLog.getLogsForTag("AnalyticsTracker").forEach(l -> tracked.add(l.msg));
        // Starting a session, a page view and an event each log one line, and the event is written
        // as category/action/label=value.
        assertTrue(tracked.containsAll(List.of("session UA-XXXXXXXX-X", "page view menu", "event game/level/1=30")));
        AnalyticsSystem.load(activity);
    }
    @Test
    public void glRendererInitsCoreAndPacesFramesAndChooserPicksDeepestRgba8888() {
        // The renderer takes the core's size from these fields, so it records "init 480x320" even
        // though the surface is 1x1.
        PizzaBoyNative.lcdWidth = 480;
        PizzaBoyNative.lcdHeight = 320;
        GLViewRenderer renderer = new GLViewRenderer();
        renderer.onSurfaceChanged(null, 1, 1);
        renderer.onDrawFrame(null);
        // The second frame must take at least 14,000,000 ns, that is 14 ms, before it returns.
        long before = System.nanoTime();
        renderer.onDrawFrame(null);
        assertTrue(System.nanoTime() - before >= 14000000);
        // Only one init is recorded, before the first of the two updates.
        assertEquals(List.of("init 480x320", "update", "update"), NativeCore.calls);

        // Configs as {red, green, blue, alpha, depth}; the chooser wants RGBA 8888 with the deepest depth.
        int[][] configs = {{8, 8, 8, 8, 16}, {5, 6, 5, 0, 24}, {8, 8, 8, 8, 24}, {8, 8, 8, 0, 32}, {8, 8, 8, 8, 0}};
        // Each key matches one column of the config rows above, in the same order.
        int[] keys = {EGL10.EGL_RED_SIZE, EGL10.EGL_GREEN_SIZE, EGL10.EGL_BLUE_SIZE, EGL10.EGL_ALPHA_SIZE, EGL10.EGL_DEPTH_SIZE};
        EGLConfig[] handles = new EGLConfig[configs.length];
        for (int i = 0; i < handles.length; i++) {
            // Each handle is a separate object, so indexOf, which falls back to object identity
            // here, finds its row.
            handles[i] = new EGLConfig() { };
        }
        EGL10 egl = new FakeEgl() {
            // The count is always filled, and handles are copied only when an array is given, so a
            // call with a null array just reports how many configs there are.
            @Override public boolean eglChooseConfig(EGLDisplay d, int[] attribs, EGLConfig[] out, int size, int[] count) {
                if (out != null) {
                    System.arraycopy(handles, 0, out, 0, handles.length);
                }
                count[0] = handles.length;
                return true;
            }

            @Override public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig config, int attrib, int[] value) {
                // The config's row is found by its handle; each asked attribute is then looked up
                // among the keys.
                int index = List.of(handles).indexOf(config);
                for (int k = 0; k < keys.length; k++) {
                    if (keys[k] == attrib) {
                        value[0] = configs[index][k];
                        return true;
                    }
                }
                // Any attribute that is not one of the five keys reports failure.
                return false;
            }
        };
        // Traced: rows 0, 2 and 4 are RGBA 8888 with depths 16, 24 and 0; row 3 has depth 32 but
        // no alpha and row 1 is 565, so the chooser must return row 2.
        assertTrue(new ConfigChooser().chooseConfig(egl, null) == handles[2]);
    }
}
