package com.calnedex.adapter;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnedex.R;
import com.calnedex.model.LetterItem;
import com.calnedex.db.AlefDatabaseHelper;
import com.calnedex.util.AppUtils;
import com.calnedex.widget.MagicTextView;

import java.util.List;

/**
 * Grid of letters that can be switched on and off. At least 5 must stay active, and each change is
 * written to the database.
 */
public class LettersAdapter extends ArrayAdapter<LetterItem> {

    Context context;
    boolean selectLetterGame;
    List<LetterItem> letters; // letters shown in the grid
    /**
     * Kept in step with the database only through the click handler below, so it assumes nothing
     * else changes active flags while this adapter lives.
     */
    int letterCount = 5; // number of active letters, loaded from db on start
    AlefDatabaseHelper preferences; // helper class to get values from db
    View parentView; // parent view for error messages
    public SoundPool soundPool;
    public int soundId;
    public boolean soundLoaded = false;
    public boolean musicEnabled = false;
    public AudioManager audioManager;
    public float currentVolume, maxVolume, volume;

    public LettersAdapter(Context context, View parentView, boolean isSelectLetterGame, List<LetterItem> letters,  SoundPool soundPool, int soundId,
                          boolean soundLoaded, boolean musicEnabled, AudioManager audioManager, float currentVolume, float maxVolume, float volume) {
        super(context, 0, letters);
        this.context = context;
        selectLetterGame = isSelectLetterGame;
        this.letters = letters;
        this.parentView = parentView;
        // For the game's letter selection the starting count comes from the active consonant
        // count, otherwise from the active letter count.
        preferences = new AlefDatabaseHelper(context);
        // get active count from db
        if (selectLetterGame)
            letterCount = preferences.getActiveConsonantCount();
        else
            letterCount = preferences.getActiveLetterCount();

        this.soundPool = soundPool;
        this.soundId = soundId;
        this.soundLoaded = soundLoaded;
        this.musicEnabled = musicEnabled;
        this.audioManager = audioManager;
        this.currentVolume = currentVolume;
        this.maxVolume = maxVolume;
        this.volume = volume;
    }

    // holder for grid item
    private class LetterViewHolder {
        MagicTextView letterView;
        ImageView lockIcon;
        TextView titleView;
    }

    // get item view
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LetterViewHolder holder;

        // create view if not exists
        if (convertView == null) {
            holder = new LetterViewHolder();

            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated without a parent, so the root's layout params from XML are dropped. That is
            // why they are set explicitly below.
            convertView = inflater.inflate(R.layout.layout_letter_item, null);
            // set item height
            float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.letters_grid_item_height), context.getResources().getDisplayMetrics());
            // getDimension already returns pixels, so applyDimension with COMPLEX_UNIT_PX leaves
            // the value unchanged. The cast then truncates it, e.g. 120.7 becomes 120.
            convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int) height));

            holder.letterView = (MagicTextView) convertView.findViewById(R.id.tvLetter);
            holder.lockIcon = (ImageView) convertView.findViewById(R.id.ivLock);
            holder.titleView = (TextView) convertView.findViewById(R.id.tvTitle);
            convertView.setTag(holder);
        } else {
            holder = (LetterViewHolder) convertView.getTag();
        }

        final LetterItem item = letters.get(position);

        // set view components
        holder.letterView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        int shadowDx = context.getResources().getInteger(R.integer.letter_text_border);
        holder.letterView.setStroke(shadowDx, context.getResources().getColor(R.color.white));
        holder.letterView.setText(Html.fromHtml(item.getHtml()));
        holder.titleView.setText(item.getName());
        if (item.isEnabled())
            holder.lockIcon.setVisibility(View.GONE);
        else
            holder.lockIcon.setVisibility(View.VISIBLE);

        // extra top padding for vowels, except ids 39 and 41
        if (item.isVowel() && item.getId() != 39 && item.getId() != 41)
            holder.letterView.setPadding(0, context.getResources().getInteger(R.integer.letter_vowel_padding), 0, 0);
        else
            holder.letterView.setPadding(0, 0, 0, 0);

        // update colors based on state
        if (item.isActive()) {
            holder.letterView.setTextColor(context.getResources().getColor(R.color.active_text_color));
            holder.titleView.setTextColor(context.getResources().getColor(R.color.active_text_color));
        } else {
            holder.letterView.setTextColor(context.getResources().getColor(R.color.in_active_text_color));
            holder.titleView.setTextColor(context.getResources().getColor(R.color.in_active_text_color));
        }
        // shadow for the letter
        holder.letterView.setShadowLayer(3.5f, shadowDx, shadowDx, context.getResources().getColor(R.color.text_shadow_color));

        // Only enabled items get a toggle listener. isEnabled() blocks only the grid's own item
        // click, so a reused cell drops the listener it held for another letter.
        if (item.isEnabled())
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (musicEnabled && soundLoaded)
                        soundPool.play(soundId, volume, volume, 1, 0, 1f);
                    // The new state is the inverse of the current one. The count is checked before
                    // anything is changed.
                    final boolean active = !item.isActive();
                    if (active) {
                        // currently inactive, increase active count as this will be active
                        letterCount ++;
                    } else {
                        // currently active, decrease active count as this will be inactive
                        // minimum active count should be 5
                        if (letterCount <= 5) {
                            AppUtils.showSnackbar(context, parentView, context.getString(R.string.min_letters, 5));
                            return;
                        }
                        letterCount --;
                    }
                    // Order matters: the model is updated, then the database, then the grid is
                    // redrawn from the model.
                    item.setActive(active);
                    preferences.setLetterActive(active, item.getId());
                    // notify data changed
                    notifyDataSetChanged();
                }
            });
        else
            convertView.setOnClickListener(null);

        return convertView;
    }

    // can't click on disabled item
    @Override
    public boolean areAllItemsEnabled () {
        // Returning false makes the list ask isEnabled() for each position.
        return false;
    }

    // check if items are enabled
    @Override
    public boolean isEnabled(int position) {
        return letters.get(position).isEnabled();
    }

    // total item count
    @Override
    public int getCount() {
        return letters.size();
    }

    public void setSoundLoaded(boolean soundLoaded) {
        this.soundLoaded = soundLoaded;
    }
    public void setCurrentVolume(float currentVolume) {
        this.currentVolume = currentVolume;
    }
    public void setMaxVolume(float maxVolume) {
        this.maxVolume = maxVolume;
    }
    public void setVolume(float vol) {
        this.volume = vol;
    }
}
