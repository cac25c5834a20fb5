/*
 * Starts PlatformServer and builds PizzaBoyActivity through its full start-up, then runs the main
 * looper so that work posted during start-up has happened. It then prints the window's view tree
 * and, if one is showing, the latest dialog with its title, message and views. print walks the
 * views depth-first and adds two spaces of indent per level.
 */
package start;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privelio.pizzaboy.PizzaBoyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.PlatformServer;

/**
 * Starts the app as Android would (PizzaBoyApplication, then the launcher PizzaBoyActivity) in
 * Robolectric with the stand-in platform server up, and prints what the screen shows.
 * Run it with the README's start command; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The server is started before the activity is built, so it is already listening while the
        // activity's start-up callbacks run.
        PlatformServer.start();
        // setup() takes the activity through create, start, resume and making it visible.
        PizzaBoyActivity activity = Robolectric.buildActivity(PizzaBoyActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("=== screen ===");
        print(activity.getWindow().getDecorView(), "");
        // Gives the most recently shown dialog, or null if none has been shown. The isShowing
        // check skips a dialog that has already been dismissed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("=== dialog ===");
            if (dialog instanceof AlertDialog) {
                System.out.println("title:   " + org.robolectric.Shadows.shadowOf((AlertDialog) dialog).getTitle());
                System.out.println("message: " + org.robolectric.Shadows.shadowOf((AlertDialog) dialog).getMessage());
            }
            print(dialog.getWindow().getDecorView(), "");
        }
    }

    private static void print(View view, String indent) {
        // Covers both INVISIBLE and GONE, so a hidden view's whole subtree is skipped as well.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Any TextView gets a quoted text, even an empty one, which gives "\"\"". So TextViews,
        // including Button subclasses, are always printed.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // A container with children and no text is not printed, but its children are still
        // indented one level deeper. For example, a FrameLayout holding a LinearLayout that holds
        // a Button prints only the Button line, at three levels of indent.
        if (!(view instanceof ViewGroup) || !text.isEmpty() || ((ViewGroup) view).getChildCount() == 0) {
            System.out.println(indent + view.getClass().getSimpleName() + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
