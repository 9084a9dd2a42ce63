/*
 * Runs as a JUnit test under Robolectric. It calls Host.prepare, finds the launcher activity
 * through the package manager, drives it to the resumed state and waits on its root view. It then
 * lists clickable views and renders the whole window into a bitmap. Host.reset at the end undoes
 * the preparation.
 */
package com.calnedex;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric: mvn -B test -Dtest=AppStart
 * Launches the manifest's launcher screen, prints its visible buttons and writes
 * target/screens/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.prepare(app);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch intent names the launcher only by class name, so the class is loaded by
        // reflection. asSubclass throws ClassCastException if it is not an Activity.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start, postCreate, resume and visible, so its
        // views exist for the lookups below.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        View root = activity.findViewById(R.id.layoutRootView);
        Host.awaitBackground(root);

        System.out.println("Launched " + launcher.getSimpleName() + "; visible buttons:");
        printButtons(activity, root);

        View decor = activity.getWindow().getDecorView();
        // An exact 480 by 800 measure and layout give the decor a size; unlaid-out views have no
        // size and would draw nothing into the bitmap.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        // The NATIVE graphics mode set on the class is what lets drawing produce real pixels. The
        // quality of 100 is ignored by PNG, which is lossless.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "home.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + new File(dir, "home.png").getAbsolutePath());
        Host.reset();
    }

    /**
     * Walks the tree depth first. An invisible or gone view ends the walk for its whole subtree,
     * so buttons inside hidden layouts are never listed.
     */
    private static void printButtons(Activity activity, View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.hasOnClickListeners()) {
            // The entry name of the view's id is printed, so each listed view appears by its
            // layout id.
            System.out.println("  " + activity.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printButtons(activity, ((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
