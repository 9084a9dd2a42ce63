/*
 * Stand-in for the showcase-tour library (MaterialShowcaseView): shows its items one after another,
 * each after the config's delay, and tells the listener after each dismissal how many have been
 * dismissed. A started sequence is recorded as fired under its id, so it runs once until
 * MaterialShowcaseView.resetSingleUse clears it.
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MaterialShowcaseSequence {
    static final String PREFS = "material_showcaseview_prefs";

    public interface OnSequenceItemDismissedListener {
        void onDismiss(MaterialShowcaseView itemView, int position);
    }

    private final Activity activity;
    private final String id;
    private final List<MaterialShowcaseView> items = new ArrayList<MaterialShowcaseView>();
    private ShowcaseConfig config = new ShowcaseConfig();
    private OnSequenceItemDismissedListener listener;
    private int dismissed = 0;

    public MaterialShowcaseSequence(Activity activity, String id) {
        this.activity = activity;
        this.id = id;
    }

    public boolean hasFired() {
        return activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE).getBoolean(id, false);
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public void addSequenceItem(View target, String content, String dismissText) {
        addSequenceItem(new MaterialShowcaseView.Builder(activity).setTarget(target)
                .setContentText(content).setDismissText(dismissText).setShape(config.shape).build());
    }

    public void addSequenceItem(MaterialShowcaseView item) {
        items.add(item);
    }

    public void setOnItemDismissedListener(OnSequenceItemDismissedListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike the library, which returns early from start when the sequence has already fired and
     * records it as fired only once the last item is dismissed, this stub never checks hasFired
     * and records the sequence as fired as soon as it starts.
     */
    public void start() {
        activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE).edit().putBoolean(id, true).apply();
        showNext();
    }

    private void showNext() {
        if (dismissed >= items.size() || activity.isFinishing()) {
            return;
        }
        final MaterialShowcaseView item = items.get(dismissed);
        item.onDismissed = new Runnable() {
            @Override
            public void run() {
                dismissed++;
                if (listener != null) {
                    listener.onDismiss(item, dismissed);
                }
                showNext();
            }
        };
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                item.show(activity);
            }
        }, config.delay);
    }
}
