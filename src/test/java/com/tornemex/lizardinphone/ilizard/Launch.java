/*
 * Resolves the launcher activity that the manifest declares for the app's package and drives it
 * through create, start, resume and visible under Robolectric. It then runs posted main-looper
 * work, prints an indented tree of the content view and any showing alert dialog, and renders the
 * whole decor view to a PNG file.
 */
package com.tornemex.lizardinphone.ilizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Start of the app with Robolectric as its host, as a launcher would start it: prints the screen
 * and writes target/screen.png. Not a test: it asserts nothing and runs only with -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        // Takes the first matching activity; with no launcher activity declared, get(0) throws
        // IndexOutOfBoundsException.
        ResolveInfo launcher = context.getPackageManager().queryIntentActivities(main, 0).get(0);
        // Setting the component makes the intent explicit, so the activity receives the launcher
        // action and category on an intent aimed at it.
        main.setClassName(context, launcher.activityInfo.name);
        Class<? extends Activity> activityClass = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, main).create().start().resume().visible().get();
        // Runs work the activity posted to the main looper during its lifecycle, so the printed
        // tree and the dialog check see its effects.
        shadowOf(activity.getMainLooper()).idle();

        System.out.println("== " + activity.getTitle() + " (" + launcher.activityInfo.name + ")");
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        }

        // The whole scrolled page, as tall as its content
        View root = activity.getWindow().getDecorView();
        // Width is fixed to the window width while height is UNSPECIFIED, so a scrolling layout
        // measures to its full content height instead of the screen height.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        // Uses the size from the layout just done, so the bitmap is as tall as the content rather
        // than the window.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The path is relative to the working directory, which must already contain a target
        // directory or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: target/screen.png (" + root.getWidth() + "x" + root.getHeight() + ")");
    }

    /**
     * Prints one line per view, depth-first, indenting two spaces per level; a checked CheckBox
     * with id cb and text Go, 100 by 40, prints as CheckBox #cb "Go" [x] 100x40.
     */
    private static void print(View view, String indent) {
        String line = indent + view.getClass().getSimpleName();
        if (view.getId() != View.NO_ID) {
            // getResourceEntryName throws Resources.NotFoundException for ids that are not backed
            // by a resource, such as generated ids.
            line += " #" + view.getResources().getResourceEntryName(view.getId());
        }
        if (view instanceof TextView) {
            line += " \"" + ((TextView) view).getText() + "\"";
        }
        if (view instanceof CompoundButton) {
            line += ((CompoundButton) view).isChecked() ? " [x]" : " [ ]";
        }
        if (view instanceof SeekBar) {
            line += " " + ((SeekBar) view).getProgress() + "/" + ((SeekBar) view).getMax();
        }
        // isShown is false when this view or any ancestor is not VISIBLE or the view is not
        // attached.
        System.out.println(line + " " + view.getWidth() + "x" + view.getHeight() + (view.isShown() ? "" : " (hidden)"));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
