package com.calnedex.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.calnedex.R;
import com.calnedex.model.AnswerRecord;
import com.calnedex.db.AlefDatabaseHelper;
import com.calnedex.widget.MagicTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the logged answers of one test run, colored by whether each was correct.
 */
public class ResultAdapter extends RecyclerView.Adapter {

    Context context;
    List<AnswerRecord> results = new ArrayList<>(); // answered letters
    AlefDatabaseHelper preferences; // helper class to get values from db
    float textSize, borderWidth;
    Rect bounds;
    int baselineHeight = 0;

    // constructor to init members
    public ResultAdapter(Context context, int gameId, float textSize, float borderWidth) {
        this.context = context;
        preferences = new AlefDatabaseHelper(context);
        // load answer logs for the given test run
        results = preferences.getQuestionLogs(gameId);
        this.textSize = textSize;
        this.borderWidth = borderWidth;
        bounds = new Rect();
    }

    // Create new views (invoked by the layout manager)
    public ResultViewHolder createResultViewHolder(ViewGroup parent,
                                                int viewType) {
        // Create a new view.
        View layoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_grid_item_result, parent, false);

        return new ResultViewHolder(layoutView);
    }

    // Replace the contents of a view (invoked by the layout manager)
    public void bindResult(final ResultViewHolder holder,
                              int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        if (baselineHeight == 0) {
            holder.letterView.getPaint().getTextBounds(Html.fromHtml("&#1488;").toString(), 0, 1, bounds);
            baselineHeight = bounds.height();
        }


        holder.letterView.setText(Html.fromHtml(results.get(position).getLetterUnicode()));
        // Only the first character is measured, so each record's HTML must produce at least one
        // character.
        holder.letterView.getPaint().getTextBounds(holder.letterView.getText().toString(), 0,1, bounds);

        if (bounds.height() > baselineHeight) {
            // Taller glyphs are pushed down by half the extra height, minus their part below the
            // baseline. For example, height 60, baseline 40 and bottom 4 give 10 - 4 = 6. The
            // result can be negative.
            int topMargin = (int) ((bounds.height() - baselineHeight) / 2.0f);
            topMargin -= bounds.bottom;
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.letterView.getLayoutParams();
            params.setMargins(0,topMargin,0,0);
            holder.letterView.setLayoutParams(params);
        } else {
            // Recycled holders keep their old params, so the margin is reset explicitly.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.letterView.getLayoutParams();
            params.setMargins(0,0,0,0);
            holder.letterView.setLayoutParams(params);
        }




        if (results.get(position).isRight())
            holder.letterView.setTextColor(context.getResources().getColor(R.color.right_letter_color));
        else
            holder.letterView.setTextColor(context.getResources().getColor(R.color.wrong_letter_color));
        holder.letterView.setStroke(borderWidth, context.getResources().getColor(R.color.white));

    }

    // total item count
    @Override
    public int getItemCount() {
        return results.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createResultViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindResult((ResultViewHolder) holder, position);
    }

    class ResultViewHolder extends RecyclerView.ViewHolder {

        MagicTextView letterView;
        public ResultViewHolder(View view) {
            super(view);
            letterView = (MagicTextView) view.findViewById(R.id.tvLetter);
            // Uses the adapter's textSize, which the baseline measurement also depends on.
            letterView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
    }
}
