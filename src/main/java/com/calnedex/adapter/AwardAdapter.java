package com.calnedex.adapter;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calnedex.AwardActivity;
import com.calnedex.R;
import com.calnedex.model.AwardItem;
import com.calnedex.db.AlefDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Award grid. The first unlockedCount positions are fully opaque, and the rest are drawn at half
 * opacity.
 */
public class AwardAdapter extends RecyclerView.Adapter {

    Context context;
    List<AwardItem> awards = new ArrayList<>(); // awards shown in the grid
    AlefDatabaseHelper preferences; // helper class to get values from db
    int unlockedCount = 0;
    int iconRes;
    boolean soundLoaded = false;
    boolean soundEnabled;
    private SoundPool soundPool;
    private int soundId;


    // constructor to init members
    public AwardAdapter(Context context, List<AwardItem> awards) {
        this.context = context;
        this.awards = awards;
        preferences = new AlefDatabaseHelper(context);
        unlockedCount = preferences.getAchievedAwardCount();
        soundEnabled = preferences.isMusicOn();
        ((Activity) context).setVolumeControlStream(AudioManager.STREAM_MUSIC);
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // Set after any load completes, whatever the status value. With only one sample
                // loaded, this means that sample has finished.
                soundLoaded = true;
            }
        });

        soundId = soundPool.load(context, R.raw.music_win_award, 1);
    }


    // Create new views (invoked by the layout manager)
    public AwardViewHolder createAwardViewHolder(ViewGroup parent,
                                                   int viewType) {
        // Create a new view.
        View layoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_grid_item_award, parent, false);

        return new AwardViewHolder(layoutView);
    }

    // Replace the contents of a view (invoked by the layout manager)
    public void bindAward(final AwardViewHolder holder,
                                 final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        // A reused holder drops the icon and the tap it held for another award.
        holder.awardImage.setImageResource(R.drawable.ic_award_hidden);
        holder.awardImage.setOnClickListener(null);

        if (position <= unlockedCount - 1) {
            holder.awardImage.setAlpha(1.0f);
            if (awards.get(position).isUnlocked()) {
                // getIdentifier looks up the drawable by the item's image name and returns 0 when
                // no such drawable exists.
                iconRes = context.getResources().getIdentifier(awards.get(position).getImageName(), "drawable", context.getPackageName());
                holder.awardImage.setImageResource(iconRes);
            } else {
                holder.awardImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the first tap plays the sound and reveals the image. After
                        // setAwardSeen, later taps do nothing.
                        if (!preferences.isAwardSeen(awards.get(position).getId())) {
                            if (soundEnabled && soundLoaded)
                                soundPool.play(soundId, ((AwardActivity)context).volumeRatio, ((AwardActivity)context).volumeRatio, 1, 0, 1f);
                            iconRes = context.getResources().getIdentifier(awards.get(position).getImageName(), "drawable", context.getPackageName());
                            holder.awardImage.setImageResource(iconRes);
                            preferences.setAwardSeen(awards.get(position).getId());
                        }

                    }
                });
            }
        } else
            holder.awardImage.setAlpha(.5f);

    }

    // The activity releases the award sound when it is destroyed.
    public void releaseSound() {
        soundPool.release();
    }

    // total item count
    @Override
    public int getItemCount() {
        return awards.size();
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    class AwardViewHolder extends RecyclerView.ViewHolder {

        ImageView awardImage;
        public AwardViewHolder(View view) {
            super(view);
            awardImage = (ImageView) view.findViewById(R.id.ivAward);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createAwardViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindAward((AwardViewHolder) holder, position);
    }
}
