/*
 * Each public entry point hands its arguments to a private generator. That generator first calls
 * applyStandardTemplate to inflate a layout and fill the icon, title, text, info and time fields.
 * It then empties the media_actions container, adds one button per chosen action through
 * generateMediaActionButton, and shows or hides the cancel button. Every method is static and no
 * state is kept between calls, so each call builds fresh views from its arguments alone. The
 * compact view is handed to a builder, so it affects what that builder builds. The big view is
 * written onto a Notification object that already exists.
 */
package android.support.v7.internal.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationBuilderWithBuilderAccessor;
import android.support.v4.app.NotificationCompatBase;
import android.support.v7.appcompat.R;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.text.NumberFormat;
import java.util.List;

/**
 * Builds media-style notification RemoteViews: a compact content view set on a builder, and a big
 * content view set on a Notification. Both go through one shared base-layout filler.
 */
public class NotificationCompatImplBase {

    /**
     * Installs the compact media layout as the builder's content view. Audio content notifications
     * are also marked ongoing.
     */
    public static <T extends NotificationCompatBase.Action> void overrideContentView(
            NotificationBuilderWithBuilderAccessor builder,
            Context context, CharSequence contentTitle, CharSequence contentText,
            CharSequence contentInfo, int number, Bitmap largeIcon, CharSequence summaryText,
            boolean useChronometer, long when,
            List<T> actions, int[] actionsToShowInCompact, boolean isAudioContentNotification,
            PendingIntent cancelIntent) {
        // Despite its name, expanded holds the compact view. Its buttons come from the index array
        // and its text may be shrunk to fit, since generateContentView passes fitIn1U as true.
        RemoteViews expanded = generateContentView(context, contentTitle, contentText,
                contentInfo, number, largeIcon, summaryText, useChronometer, when, actions,
                actionsToShowInCompact, isAudioContentNotification, cancelIntent);
        // The view is installed on the builder before the ongoing flag, but the two calls touch
        // separate builder settings.
        builder.getBuilder().setContent(expanded);
        if (isAudioContentNotification) {
            builder.getBuilder().setOngoing(true);
        }
    }

    /**
     * Compact view with at most three buttons, taken from actions in the order the indices in
     * actionsToShowInCompact name them. A null index array gives no buttons.
     */
    private static <T extends NotificationCompatBase.Action> RemoteViews generateContentView(
            Context context, CharSequence contentTitle, CharSequence contentText,
            CharSequence contentInfo, int number, Bitmap largeIcon, CharSequence summaryText,
            boolean useChronometer, long when,
            List<T> actions, int[] actionsToShowInCompact, boolean isAudioContentNotification,
            PendingIntent cancelNotificationIntent) {
        // With fitIn1U true, a notification that ends up with two text lines also gets its main
        // text set to the subtext size, as traced in applyStandardTemplate.
        RemoteViews remoteViewsMedia = applyStandardTemplate(context, contentTitle, contentText,
                contentInfo, number, largeIcon, summaryText, useChronometer, when,
                R.layout.notification_template_media, true /* fitIn1U */);
        // The action list must be non-null even when no compact buttons are wanted, because its
        // size is read before the index array is looked at.
        final int totalActionCount = actions.size();
        // For example, five indices still give only three buttons, from the first three indices.
        final int expandedActionCount = actionsToShowInCompact == null ? 0
                : Math.min(actionsToShowInCompact.length, 3);
        // Clears the container so that only the buttons added below are shown.
        remoteViewsMedia.removeAllViews(R.id.media_actions);
        if (expandedActionCount > 0) {
            for (int i = 0; i < expandedActionCount; i++) {
                if (i >= totalActionCount) {
                    // Thrown when more compact slots are requested than there are actions. With
                    // two actions and three indices, this fails at i = 2.
                    throw new IllegalArgumentException(String.format(
                            "setShowActionsInCompactView: action %d out of bounds (max %d)", i,
                            totalActionCount - 1));
                }
                // The value stored at slot i picks the action, so the indices {2, 0} give action 2
                // in the first button and action 0 in the second.
                final NotificationCompatBase.Action action = actions.get(actionsToShowInCompact[i]);
                final RemoteViews button = generateMediaActionButton(context, action);
                // addView appends, so the buttons appear left to right in the order of the index
                // array.
                remoteViewsMedia.addView(R.id.media_actions, button);
            }
        }
        // For audio content, the cancel button replaces the end padder, fires the cancel intent
        // and takes its alpha from a resource. Otherwise the padder is shown and the cancel button
        // hidden.
        if (isAudioContentNotification) {
            remoteViewsMedia.setViewVisibility(R.id.end_padder, View.GONE);
            remoteViewsMedia.setViewVisibility(R.id.cancel_action, View.VISIBLE);
            remoteViewsMedia.setOnClickPendingIntent(R.id.cancel_action,
                    cancelNotificationIntent);
            // setInt calls the view's setAlpha method by name, passing the integer read from the
            // resources on each call.
            remoteViewsMedia.setInt(R.id.cancel_action, "setAlpha",
                    context.getResources().getInteger(R.integer.cancel_button_image_alpha));
        } else {
            remoteViewsMedia.setViewVisibility(R.id.end_padder, View.VISIBLE);
            remoteViewsMedia.setViewVisibility(R.id.cancel_action, View.GONE);
        }
        return remoteViewsMedia;
    }

    /**
     * The big view is assigned straight to bigContentView. Audio notifications also get
     * FLAG_ONGOING_EVENT.
     */
    public static <T extends NotificationCompatBase.Action> void overrideBigContentView(
            Notification notification, Context context, CharSequence contentTitle,
            CharSequence contentText, CharSequence contentInfo, int number, Bitmap largeIcon,
            CharSequence summaryText, boolean useChronometer,
            long when, List<T> actions, boolean isAudioContentNotification,
            PendingIntent cancelNotificationIntent) {
        // Any big view already on the notification is replaced; the generated one is not merged
        // with it.
        notification.bigContentView = generateBigContentView(context, contentTitle, contentText,
                contentInfo, number, largeIcon, summaryText, useChronometer, when, actions,
                isAudioContentNotification, cancelNotificationIntent);
        if (isAudioContentNotification) {
            // The flag is OR-ed in, so flags already set on the notification stay as they are.
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
        }
    }

    /**
     * Builds the big view from the first actions in list order, with no index array. Because the
     * count is capped by the list size, a short list never makes this method throw, and an empty
     * list leaves the container empty under the narrow layout.
     */
    private static <T extends NotificationCompatBase.Action> RemoteViews generateBigContentView(
            Context context, CharSequence contentTitle, CharSequence contentText,
            CharSequence contentInfo, int number, Bitmap largeIcon, CharSequence summaryText,
            boolean useChronometer, long when,
            List<T> actions, boolean isAudioContentNotification,
            PendingIntent cancelNotificationIntent) {
        final int totalActionCount = actions.size();
        // Up to five actions are shown, the first ones in list order. Seven actions give buttons
        // for the first five.
        final int nActionsToShowInCollapsed = Math.min(totalActionCount, 5);
        // The layout depends on the button count. fitIn1U is false, so the text size is left
        // unchanged.
        RemoteViews views = applyStandardTemplate(context, contentTitle, contentText, contentInfo,
                number, largeIcon, summaryText, useChronometer, when,
                getBigLayoutResource(nActionsToShowInCollapsed), false /* fitIn1U */);
        // As in the compact view, the container is emptied so that any children the layout defines
        // don't sit next to the generated buttons.
        views.removeAllViews(R.id.media_actions);
        if (nActionsToShowInCollapsed > 0) {
            for (int i = 0; i < nActionsToShowInCollapsed; i++) {
                // i stays below min(size, 5), so get(i) is always in range.
                final RemoteViews button = generateMediaActionButton(context, actions.get(i));
                views.addView(R.id.media_actions, button);
            }
        }
        // Unlike the compact view, no end padder is toggled here.
        if (isAudioContentNotification) {
            views.setViewVisibility(R.id.cancel_action, View.VISIBLE);
            views.setInt(R.id.cancel_action, "setAlpha", context.getResources().getInteger(
                    R.integer.cancel_button_image_alpha));
            // These three calls set independent properties, so their order differs from the
            // compact view without any effect.
            views.setOnClickPendingIntent(R.id.cancel_action, cancelNotificationIntent);
        } else {
            views.setViewVisibility(R.id.cancel_action, View.GONE);
        }
        return views;
    }

    /**
     * One action button. A click intent is set only when the action has one, so a null intent
     * leaves the button without a click handler.
     */
    private static RemoteViews generateMediaActionButton(Context context,
            NotificationCompatBase.Action action) {
        final boolean noIntent = action.getActionIntent() == null;
        // Each button is its own RemoteViews, nested into the container by addView. The calling
        // package name makes the button layout resolve from this app's resources.
        final RemoteViews button = new RemoteViews(context.getPackageName(),
                R.layout.notification_media_action);
        // getIcon is used as a drawable resource id for the image.
        button.setImageViewResource(R.id.action0, action.getIcon());
        if (!noIntent) {
            button.setOnClickPendingIntent(R.id.action0, action.getActionIntent());
        }
        // The content description is set only from API 15 on.
        if (Build.VERSION.SDK_INT >= 15) {
            // RemoteViews.setContentDescription exists only from API 15, which is why the call is
            // guarded. On older devices the button has no spoken label.
            button.setContentDescription(R.id.action0, action.getTitle());
        }
        return button;
    }

    /**
     * Three or fewer actions use the narrow layout; four or five use the full one.
     */
    private static int getBigLayoutResource(int nActions) {
        // Called with min(size, 5), so nActions runs from 0 to 5. For example, 3 actions take the
        // narrow layout and 4 take the full one.
        return nActions <= 3
                ? R.layout.notification_template_big_media_narrow
                : R.layout.notification_template_big_media;
    }

    /**
     * Fills the header fields shared by both views. line3 is shown only when content text or info
     * text is present.
     */
    private static RemoteViews applyStandardTemplate(Context context, CharSequence contentTitle,
            CharSequence contentText, CharSequence contentInfo, int number,
            Bitmap largeIcon, CharSequence summaryText, boolean useChronometer, long when,
            int resId, boolean fitIn1U) {
        // Both line flags start false, and each branch below may only raise them; line3's
        // visibility is decided once, at the end.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), resId);
        boolean showLine3 = false;
        boolean showLine2 = false;
        // The large icon appears only on API 16+. On older versions it is hidden even when a
        // bitmap is given.
        if (largeIcon != null && Build.VERSION.SDK_INT >= 16) {
            remoteViews.setImageViewBitmap(R.id.icon, largeIcon);
        } else {
            remoteViews.setViewVisibility(R.id.icon, View.GONE);
        }
        if (contentTitle != null) {
            remoteViews.setTextViewText(R.id.title, contentTitle);
        }
        if (contentText != null) {
            // When summaryText is also given on API 16+, this text is overwritten below and moved
            // to text2.
            remoteViews.setTextViewText(R.id.text, contentText);
            showLine3 = true;
        }
        // Info slot precedence: contentInfo first, then a positive number, otherwise the slot is
        // hidden. A number above the resource maximum shows the overflow string. Otherwise it is
        // locale-formatted, e.g. 1234 becomes "1,234" in an English locale.
        if (contentInfo != null) {
            remoteViews.setTextViewText(R.id.info, contentInfo);
            remoteViews.setViewVisibility(R.id.info, View.VISIBLE);
            showLine3 = true;
        } else if (number > 0) {
            // The maximum is read from resources each time. With a maximum of 999 and a number of
            // 1000, for example, the overflow string is shown instead of digits.
            final int tooBigNumber = context.getResources().getInteger(
                    R.integer.status_bar_notification_info_maxnum);
            if (number > tooBigNumber) {
                remoteViews.setTextViewText(R.id.info, context.getResources().getString(
                        R.string.status_bar_notification_info_overflow));
            } else {
                // getIntegerInstance uses the default locale and rounds to whole numbers, so the
                // grouping separator follows the device's language.
                NumberFormat f = NumberFormat.getIntegerInstance();
                remoteViews.setTextViewText(R.id.info, f.format(number));
            }
            remoteViews.setViewVisibility(R.id.info, View.VISIBLE);
            showLine3 = true;
        } else {
            remoteViews.setViewVisibility(R.id.info, View.GONE);
        }
        // On API 16+, summaryText takes the main text slot and contentText moves to text2, which
        // adds a second line.
        if (summaryText != null && Build.VERSION.SDK_INT >= 16) {
            remoteViews.setTextViewText(R.id.text, summaryText);
            if (contentText != null) {
                remoteViews.setTextViewText(R.id.text2, contentText);
                remoteViews.setViewVisibility(R.id.text2, View.VISIBLE);
                showLine2 = true;
            } else {
                // With summaryText but no contentText, text2 stays hidden and showLine2 stays
                // false. The padding and size changes below then do not happen.
                remoteViews.setViewVisibility(R.id.text2, View.GONE);
            }
        }
        // With two lines, line1 padding is cleared. Only the compact view also switches the text
        // to the subtext size.
        if (showLine2 && Build.VERSION.SDK_INT >= 16) {
            // fitIn1U is true only from generateContentView, so the big view keeps its normal text
            // size even with two lines.
            if (fitIn1U) {
                remoteViews.setTextViewTextSize(R.id.text, TypedValue.COMPLEX_UNIT_PX,
                        context.getResources().getDimensionPixelSize(
                                R.dimen.notification_subtext_size));
            }
            remoteViews.setViewPadding(R.id.line1, 0, 0, 0, 0);
        }
        // A when of 0 shows neither chronometer nor time.
        if (when != 0) {
            if (useChronometer) {
                remoteViews.setViewVisibility(R.id.chronometer, View.VISIBLE);
                // The chronometer base uses the elapsedRealtime clock, while when is wall-clock
                // time, so the offset between the two clocks is added. With a wall clock of
                // 1,000,000, elapsed time of 50,000 and when of 990,000, the base becomes 40,000:
                // ten seconds ago.
                remoteViews.setLong(R.id.chronometer, "setBase",
                        when + (SystemClock.elapsedRealtime() - System.currentTimeMillis()));
                // Starting the chronometer makes it count up from the base, so the shown time
                // grows from the moment given in when.
                remoteViews.setBoolean(R.id.chronometer, "setStarted", true);
            } else {
                remoteViews.setViewVisibility(R.id.time, View.VISIBLE);
                // setTime is invoked by name on the time view.
                remoteViews.setLong(R.id.time, "setTime" /* method */, when);
            }
        }
        // Set last so that it reflects both the text and the info branches above. A notification
        // with only a title and no number keeps line3 hidden.
        remoteViews.setViewVisibility(R.id.line3, showLine3 ? View.VISIBLE : View.GONE);
        return remoteViews;
    }
}
