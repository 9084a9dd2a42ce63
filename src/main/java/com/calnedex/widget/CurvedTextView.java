/*
 * Draws a string in white, upper-cased and centred along an arc in the lower part of the view.
 * setCurvedText only stores the text. onDraw derives the arc's horizontal margin, its angles and
 * the font size from the text length, and treats one string resource as a special case.
 */
package com.calnedex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.calnedex.R;

public class CurvedTextView extends View {
	Context context;
	AttributeSet attr;
	String text = "";
	
	public CurvedTextView(Context context){
	    super(context);
	    this.context = context;
	}

	public CurvedTextView(Context context, AttributeSet attrs){
	    super(context, attrs);
	    this.context = context;
	    this.attr = attrs;
	}
	
	public CurvedTextView(Context context, AttributeSet attrs, int defStyle){
	    super(context, attrs, defStyle);
	    this.context = context;
	    this.attr = attrs;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		if (!text.isEmpty()) {
			// Shorter texts get wider margins and so a narrower arc. At width 500 a five-character
			// text gets margin 135, so the arc spans x 135 to 365. Texts longer than ten
			// characters keep 0.18.
			double margin = getWidth() * 0.18;
			if (text.equals(getResources().getString(R.string.vowels_nekudot)))
				margin = getWidth() * 0.2;
			else if (text.length() <= 4)
				margin = getWidth() * 0.3;
			else if (text.length() <= 6)
				margin = getWidth() * 0.27;
			else if (text.length() <= 8)
				margin = getWidth() * 0.24;
			else if (text.length() <= 10)
				margin = getWidth() * 0.20;
			
			// define the path
			Path path = new Path();
			// The arc's bounding box runs from height/2.6 down to the bottom edge.
			RectF r = new RectF((float)margin, (int)(getHeight()/2.6), (float)(getWidth() - margin), getHeight());
			
			// set path starting angle
			if (text.equals(getResources().getString(R.string.vowels_nekudot)))
				path.addArc(r, -165, 150);
			else if (text.length() <= 6)
				path.addArc(r, context.getResources().getInteger(R.integer.small_arc_start_angle), context.getResources().getInteger(R.integer.small_arc_sweep_angle));
			else if (text.length() <= 10)
				path.addArc(r, context.getResources().getInteger(R.integer.med_arc_start_angle), context.getResources().getInteger(R.integer.med_arc_sweep_angle));
			else
				path.addArc(r, -165, 150);
	 
			// setup paint
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			p.setStyle(Paint.Style.FILL_AND_STROKE);
			p.setColor(Color.WHITE);
			
			// set correct font size
			if (text.length() <= 10)
				p.setTextSize(getResources().getDimension(R.dimen.learn_letters_title_text_size));
			else
				p.setTextSize(getResources().getDimension(R.dimen.learn_letters_title_small_text_size));
			
			p.setTextAlign(Paint.Align.CENTER);
			
			// set font type
		    Typeface typeface = Typeface.createFromAsset(getContext().getAssets(),getContext().getString(R.string.font_letter_title));
		    
		    p.setTypeface(typeface);
			
			// draw text
			canvas.drawTextOnPath(text.toUpperCase(), path, 0, 0, p);
				    
			// Requesting another draw here makes onDraw run again and again while the text is
			// non-empty, which also shows later setCurvedText calls. Empty text neither draws nor
			// asks for a redraw.
			invalidate();
		}
	}
	
	public void setCurvedText(String text) {
		
		this.text = text;
	}
}
