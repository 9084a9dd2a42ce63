/*
 * Shows one letter card inside the learning activity's pager and flips it between a sign side and
 * a detail side. newInstance stores the letter id in the arguments, and onCreateView reads it
 * back, binds the views, fills them through showLetter and may start a guided tour of the screen.
 * A flip runs in two stages: startFlip disables the activity's flip button and plays the first
 * animation, then onAnimationEnd swaps the visible side and plays the second. When the second
 * ends, it re-enables the button, toggles the letter's revealed flag and notifies the pager
 * adapter. The fragment reads and writes several LearnActivity fields directly, and the cast in
 * onCreateView requires the host to be that activity.
 */
package com.calnedex;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnedex.db.AlefDatabaseHelper;
import com.calnedex.model.LetterItem;
import com.calnedex.widget.CurvedTextView;
import com.calnedex.widget.MagicTextView;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;
import uk.co.deanwild.materialshowcaseview.shape.CircleShape;
import uk.co.deanwild.materialshowcaseview.shape.RectangleShape;

public class LetterFragment extends Fragment implements Animation.AnimationListener {

    Context context;
    AlefDatabaseHelper prefs;
    LearnActivity activity;
    RelativeLayout titleLayout;
    RelativeLayout letterLayout;
    RelativeLayout signLayout;
    RelativeLayout detailLayout;
    RelativeLayout rootLayout;
    TextView letterText;
    MagicTextView bigLetterText;
    TextView descriptionText;
    CurvedTextView vowelTitle;
    CurvedTextView title;
    ImageView cartoonImage;
    Typeface typeface;
    LetterItem letter;

    MaterialShowcaseSequence showcaseSequence;

    private Animation toMiddleAnim;
    private Animation fromMiddleAnim;

    /**
     * Default only; onCreateView always overwrites it with the id from the arguments.
     */
    int letterId = 1;

    /**
     * The id is stored under the "itemId" key, and onCreateView reads the same key, so the two
     * must change together. Arguments are kept by the framework when the fragment is recreated,
     * unlike plain fields.
     */
    public static LetterFragment newInstance(int letterId) {
        LetterFragment fragment = new LetterFragment();
        Bundle args = new Bundle();
        args.putInt("itemId", letterId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View instance = null;
        Bundle bundle = getArguments();
        context = getActivity();
        prefs = new AlefDatabaseHelper(context);
        activity = (LearnActivity) getActivity();
        // getArguments returns null unless the fragment was created with setArguments, as
        // newInstance does, so this fragment must be built through newInstance.
        letterId = bundle.getInt("itemId");

        typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/TaameyFrankCLM-Bold.ttf");

        instance = inflater.inflate(R.layout.fragment_learn, container, false);

        // bindViews must run before showLetter, because showLetter writes into the bound views and
        // relies on the big letter's typeface and stroke being set there first.
        bindViews(instance);
        showLetter(letterId);

        // Enable the flip button
        activity.flipButton.setEnabled(true);

        // The tour runs on only one card. If the activity has not marked it as in progress, that
        // card is the one whose id matches the last active letter. If the activity has marked it,
        // the card is the one matching the saved letter id. The first branch reads index count
        // minus one, so it assumes at least one active letter.
        if ((!activity.showcaseShown && letterId == prefs.getActiveLetters().get(prefs.getActiveLetterCount() - 1).getId()) ||
                (activity.showcaseShown && letterId == activity.savedLetterId)) {
            showShowcase();
        }

        return instance;
    }

    private void bindViews(View instance) {
        rootLayout = (RelativeLayout) instance.findViewById(R.id.layoutRootView);
        titleLayout = (RelativeLayout) instance.findViewById(R.id.layoutTitle);
        signLayout = (RelativeLayout) instance.findViewById(R.id.layoutSign);
        detailLayout = (RelativeLayout) instance.findViewById(R.id.layoutDetail);
        vowelTitle = (CurvedTextView) instance.findViewById(R.id.ctvVowelTitle);
        descriptionText = (TextView) instance.findViewById(R.id.tvDescription);
        title = (CurvedTextView) instance.findViewById(R.id.ctvTitle);
        titleLayout = (RelativeLayout) instance.findViewById(R.id.layoutTitle);
        cartoonImage = (ImageView) instance.findViewById(R.id.ivLetterCartoon);
        letterLayout = (RelativeLayout) instance.findViewById(R.id.layoutLetter);
        letterText = (TextView) instance.findViewById(R.id.tvLetter);
        bigLetterText = (MagicTextView) instance.findViewById(R.id.tvLetterBig);
        bigLetterText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Both animations report to this fragment, and onAnimationEnd tells them apart by
        // identity, so startFlip and onAnimationEnd must start these same instances.
        toMiddleAnim = AnimationUtils.loadAnimation(context, R.anim.to_middle);
        toMiddleAnim.setAnimationListener(this);
        fromMiddleAnim = AnimationUtils.loadAnimation(context, R.anim.from_middle);
        fromMiddleAnim.setAnimationListener(this);

        // On the KITKAT and KITKAT_WATCH API levels, the big letter gets a stroke of width 0 and
        // colour 0. On every other level, the stroke width comes from an integer resource and the
        // colour is white.
        int osVersion = Build.VERSION.SDK_INT;
        if(osVersion != Build.VERSION_CODES.KITKAT && osVersion != Build.VERSION_CODES.KITKAT_WATCH) {
            bigLetterText.setStroke(getContext().getResources().getInteger(R.integer.learn_large_text_border), context.getResources().getColor(R.color.white));
        } else {
            bigLetterText.setStroke(0f, 0);
        }
        bigLetterText.setTypeface(typeface, Typeface.BOLD);
    }

    /**
     * The button stays disabled until the second animation ends, so repeated presses cannot start
     * overlapping flips. clearAnimation drops any animation still attached before the first one
     * starts.
     */
    public void startFlip() {
        activity.flipButton.setEnabled(false);
        rootLayout.clearAnimation();
        rootLayout.setAnimation(toMiddleAnim);
        rootLayout.startAnimation(toMiddleAnim);
    }

    /**
     * Loads the letter through the activity's settings object and fills the views from its HTML
     * fields. The cartoon is looked up by drawable name, so id 12 looks for ic_cartoon_12.
     * getIdentifier returns 0 when no drawable has that name.
     */
    public void showLetter(int id) {
        letter = activity.settings.getLetter(id);
        letterText.setText(Html.fromHtml(letter.getHtml()));
        bigLetterText.setText(Html.fromHtml(letter.getHtml()));
        title.setCurvedText(letter.getName());
        descriptionText.setText(Html.fromHtml(letter.getResultText()));

        int cartoonResId = getActivity().getResources().getIdentifier("ic_cartoon_" + letter.getId(), "drawable", getContext().getPackageName());
        cartoonImage.setImageResource(cartoonResId);
        letterText.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
        // Vowels other than ids 39 and 41 are shifted down by fixed margins from integer
        // resources. Every other letter is positioned by measuring its glyph against a reference
        // glyph.
        if (letter.isVowel() && letter.getId() != 39 && letter.getId() != 41) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bigLetterText.getLayoutParams();
            params.setMargins(0, getActivity().getResources().getInteger(R.integer.learn_big_letter_vowel_margin), 0, 0);
            bigLetterText.setLayoutParams(params);
            letterText.setPadding(0, getActivity().getResources().getInteger(R.integer.learn_letter_vowel_margin), 0, 0);
        } else {
            // The reference glyph's height at the current paint size is used as the space a letter
            // is expected to fill. Only the first character of the shown text is measured next, so
            // the text must have at least one character.
            Rect tempLetterBounds = new Rect();
            letterText.getPaint().getTextBounds(Html.fromHtml("&#1488;").toString(), 0, 1, tempLetterBounds);
            int availableSpaceHeight = tempLetterBounds.height();

            letterText.getPaint().getTextBounds(letterText.getText().toString(), 0, 1, tempLetterBounds);

            // Ids 6 and 21 get fixed paddings from dimension resources, and the measurement is not
            // used for them.
            if (letter.getId() == 6) {
                letterText.setPadding(0, (int) getResources().getDimension(R.dimen.learn_letters_padding_top), (int) getResources().getDimension(R.dimen.hay_letter_padding_right), 0);
            } else if (letter.getId() == 21) {
                letterText.setPadding(0, (int) getResources().getDimension(R.dimen.ayin_letter_padding_top), 0, 0);
            } else if (tempLetterBounds.height() > availableSpaceHeight) {
                // Rect bottom is measured from the baseline. For a glyph 120 px tall with bottom
                // 30 and a reference of 100 px, this gives 20/2 = 10, minus 30, so -20 before the
                // extra resource padding is added. The result can be negative.
                int topAmount = ((int)((tempLetterBounds.height() - availableSpaceHeight) / 2f)) - tempLetterBounds.bottom;
                topAmount += getResources().getInteger(R.integer.learn_letters_extra_top_padding);
                letterText.setPadding(0, topAmount, (int) getResources().getDimension(R.dimen.learn_letters_padding_right), 0);
            }

            // The same measurement is repeated for the big letter. This time there is no special
            // case for ids 6 or 21, no extra padding and no right padding.
            Rect bigTextBounds = new Rect();
            bigLetterText.getPaint().getTextBounds(Html.fromHtml("&#1488;").toString(), 0, 1, bigTextBounds);
            int bigAvailableSpaceHeight = bigTextBounds.height();

            bigLetterText.getPaint().getTextBounds(bigLetterText.getText().toString(), 0, 1, bigTextBounds);
            if (bigTextBounds.height() > bigAvailableSpaceHeight) {
                int topAmount = ((int)((bigTextBounds.height() - bigAvailableSpaceHeight) / 2f)) - bigTextBounds.bottom;
                bigLetterText.setPadding(0, topAmount, 0, 0);
            }
        }

        // The starting face follows the activity-wide isFlipped flag. A flip in onAnimationEnd
        // chooses the face from the letter's own revealed flag instead.
        if (activity.isFlipped) {
            signLayout.setVisibility(View.VISIBLE);
            detailLayout.setVisibility(View.GONE);
        } else {
            signLayout.setVisibility(View.GONE);
            detailLayout.setVisibility(View.VISIBLE);
        }

        // The vowel heading is shown for every vowel, including ids 39 and 41, which are excluded
        // from the margin shift above.
        if(letter.isVowel() ) {
            vowelTitle.setCurvedText(getString(R.string.vowels_nekudot));
            vowelTitle.setVisibility(View.VISIBLE);
        } else {
            vowelTitle.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The first animation has ended, so the face is switched here. A revealed letter shows
        // details, and any other letter shows the sign. The second animation then plays on the
        // same root layout.
        if (animation == toMiddleAnim) {
            if (letter.isRevealed()) {
                signLayout.setVisibility(View.GONE);
                detailLayout.setVisibility(View.VISIBLE);

            } else {
                signLayout.setVisibility(View.VISIBLE);
                detailLayout.setVisibility(View.GONE);
            }
            rootLayout.clearAnimation();
            rootLayout.setAnimation(fromMiddleAnim);
            rootLayout.startAnimation(fromMiddleAnim);
        } else {
            // The second animation has ended. The revealed flag is toggled only now, after the
            // face choice above has already used its old value.
            activity.flipButton.setEnabled(true);
            letter.setRevealed(!letter.isRevealed());

            activity.pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    /**
     * Builds the tour under the key "Letters" and does nothing if hasFired reports it already ran
     * for that key. Four items are added in order: the letter area, the flip and sound wrapper,
     * the hint button and the settings button. The first two items set a rectangle sized from the
     * tab layout and adjusted to each target. The circle config is applied after the first three
     * items are added and before the settings item.
     */
    private void showShowcase() {
        try {
            showcaseSequence = new MaterialShowcaseSequence(activity, "Letters");

            if (!showcaseSequence.hasFired()) {
                // config for next button and prompt
                RectangleShape rectangleShape = new RectangleShape(activity.tabLayout.getWidth(), activity.tabLayout.getHeight());
                rectangleShape.setAdjustToTarget(true);
                ShowcaseConfig showcaseConfig = new ShowcaseConfig();
                showcaseConfig.setShape(rectangleShape);
                showcaseConfig.setDelay(100L);

                showcaseSequence.setConfig(showcaseConfig);

                MaterialShowcaseView letterShowcase = new MaterialShowcaseView.Builder(activity)
                        .setTarget(letterLayout)
                        .setContentText(Html.fromHtml(getString(R.string.showcase_letters_screen)))
                        .setDismissText(getString(R.string.next))
                        .setShape(rectangleShape)
                        .build();
                showcaseSequence.addSequenceItem(letterShowcase);

                showcaseSequence.addSequenceItem(activity.findViewById(R.id.layoutFlipSoundWrapper), getString(R.string.showcase_flip_sound), getString(R.string.next));

                MaterialShowcaseView hintShowcase = new MaterialShowcaseView.Builder(activity)
                        .setTarget(activity.hintButton)
                        .setContentText(getString(R.string.showcase_hint))
                        .setDismissText(getString(R.string.next))
                        .setShape(rectangleShape)
                        .build();
                showcaseSequence.addSequenceItem(hintShowcase);
                showcaseConfig.setShape(new CircleShape());
                showcaseSequence.setConfig(showcaseConfig);

                showcaseSequence.addSequenceItem(activity.settingButton, getString(R.string.showcase_settings), getString(R.string.got_it));

                showcaseSequence.start();

                // When the item at index 4 is dismissed while the activity's tour flag is set, the
                // flag is cleared and the saved position and letter id are reset to -1. This
                // listener is registered after start().
                showcaseSequence.setOnItemDismissedListener(new MaterialShowcaseSequence.OnSequenceItemDismissedListener() {
                    @Override
                    public void onDismiss(MaterialShowcaseView materialShowcaseView, int i) {
                        if (i == 4 && activity != null && activity.showcaseShown) {
                            activity.showcaseShown = false;
                            activity.savedPosition = -1;
                            activity.savedLetterId = -1;
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
