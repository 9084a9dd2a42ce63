/*
 * Static helpers that share no state: a current-time string, a styled long Snackbar, recursive
 * release of drawables in a view tree, detection of an on-screen navigation bar, and a lookup of
 * installed packages.
 */
package com.calnedex.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnedex.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AppUtils {
    /**
     * Formats the current moment as year-month-day and 24-hour time, using the default locale and
     * time zone, with a new formatter built on each call.
     */
    public static String formatTimestamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    public static void showSnackbar(Context context, View view, String message) {
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
        View sbView = snackbar.getView();
        // Finds the message view by the design library's snackbar_text id so its gravity can be
        // changed, and takes the background colour from the snackbar_color resource.
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        sbView.setBackgroundColor(context.getResources().getColor(R.color.snackbar_color));
        textView.setGravity(Gravity.CENTER_HORIZONTAL);

        snackbar.show();
    }

    // Does the actual recycling:
    public static void releaseViewTree(View view) {
        // Detaches the background drawable from this view, then clears any ImageView content and
        // walks ViewGroups depth-first.
        if (view.getBackground() != null)
            view.getBackground().setCallback(null);
        if (view instanceof ImageView) {
            try {
                ((ImageView) view).setImageResource(0);
                ((ImageView) view).setImageDrawable(null);
                ((ImageView) view).setImageBitmap(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // AdapterView is skipped because its adapter owns its children and AdapterView rejects
        // removeAllViews. Children are released by index before they are detached, because
        // detaching them first would leave the loop with nothing to visit.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                releaseViewTree(((ViewGroup) view).getChildAt(i));

            ((ViewGroup) view).removeAllViews();
        }
    }

    /**
     * a general solution is to check if has keys and has back key
     */
    public static boolean hasOnScreenNavigationBar(Context context) {
        boolean hasOnScreenNav = true;
        // On API 17 and later the Context must be an Activity for this cast. The real display size
        // is compared with the size left to the app, so real 1080x1920 against 1080x1794 gives
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            Display display = ((Activity) context).getWindowManager().getDefaultDisplay();

            DisplayMetrics realMetrics = new DisplayMetrics();
            display.getRealMetrics(realMetrics);

            int realWidth = realMetrics.widthPixels;
            int realHeight = realMetrics.heightPixels;

            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);

            int width = metrics.widthPixels;
            int height = metrics.heightPixels;

            return (realWidth - width > 0) || (realHeight - height > 0);
        } else {
            // Older releases have no real-size query, so a bar is assumed only when the device
            // reports neither a permanent menu key nor a back key.
            boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            hasOnScreenNav = !hasMenuKey && !hasBackKey;
        }
        return hasOnScreenNav;
    }

    public static boolean isPackageInstalled(Context context, String targetPackage) {
        PackageManager pm = context.getPackageManager();
        // Scans every installed application for an exact package-name match and returns false when
        // none matches.
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        for (ApplicationInfo packageInfo: packages) {
            if (packageInfo.packageName.equals(targetPackage))
                return true;
        }
        return false;
    }
}
