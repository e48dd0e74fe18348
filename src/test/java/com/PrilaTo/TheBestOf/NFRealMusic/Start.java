/*
 * Launches the Robolectric test class from main. That test starts the server, then builds each
 * launcher activity in turn, waits for list rows, captures and prints the window, and tears the
 * activity down before the next, all on one looper.
 */
package com.PrilaTo.TheBestOf.NFRealMusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app on its host, Robolectric: the stand-in server, then each launcher activity of the
 * manifest through its launcher intent; draws each window to target/screens/&lt;activity&gt;.png
 * and prints its title and the rows it shows. Run by the command in README.md.
 */
public final class Start {
    public static void main(final String[] args) {
        final Result result = JUnitCore.runClasses(Screens.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        // Exits 0 only when the run succeeded, so a calling script can test the status.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Native graphics mode makes draw write real pixels into the bitmap.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Screens {
        @Test
        public void start() throws Exception {
            // Started first, on the fixed port the tracks name; a busy port throws here and fails
            // the run.
            final StubServer server = new StubServer(StubServer.PORT);
            Host.prepare();
            final File dir = new File("target/screens");
            dir.mkdirs();
            final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            // Only activities of this package with a MAIN/LAUNCHER filter are visited, in the
            // order the package manager lists them.
            for (final ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
                final Intent intent = new Intent(launcher).setClassName(info.activityInfo.packageName, info.activityInfo.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // setup() creates, starts, resumes and shows the activity; a class that is not an
                // Activity makes asSubclass throw ClassCastException.
                final ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                        Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup();
                Host.settle();
                final View window = controller.get().getWindow().getDecorView();
                // An expandable list shows its rows once its manager has fetched and built it.
                Host.until(() -> !rows(window, new ArrayList<String>()).isEmpty());
                // The window must already have a size, since a width or height of 0 makes
                // createBitmap throw.
                final Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
                window.draw(new Canvas(bitmap));
                // Keeps the text after the last dot, so com.a.MainActivity gives MainActivity; a
                // name with no dot is kept whole.
                final String name = info.activityInfo.name.substring(info.activityInfo.name.lastIndexOf('.') + 1);
                try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println(name + ": " + controller.get().getTitle());
                for (final String row : rows(window, new ArrayList<String>())) {
                    System.out.println("  " + row);
                }
                // Tears the activity down and drains the main looper, so its pending work ends
                // before the next activity is built.
                controller.pause().stop().destroy();
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Closing the socket ends the accept loop, and any stream loop stops at its next
            // chunk.
            server.stop();
        }

        /** The texts of each row of the lists in the view. */
        private static List<String> rows(final View view, final List<String> rows) {
            // Each direct child of a list is one row, so only the rows the list currently holds as
            // views are reported; other groups are searched deeper.
            if (view instanceof RecyclerView || view instanceof AbsListView) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    // A row's texts are joined in view order, for example Tone A | 0:03. A row
                    // with no text still adds an empty entry, which counts for the wait above.
                    rows.add(String.join(" | ", texts(((ViewGroup) view).getChildAt(i), new ArrayList<String>())));
                }
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    rows(((ViewGroup) view).getChildAt(i), rows);
                }
            }
            return rows;
        }

        private static List<String> texts(final View view, final List<String> texts) {
            // Only this view's own visibility is checked, and buttons count because they are
            // TextViews.
            if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts(((ViewGroup) view).getChildAt(i), texts);
                }
            }
            return texts;
        }
    }
}
