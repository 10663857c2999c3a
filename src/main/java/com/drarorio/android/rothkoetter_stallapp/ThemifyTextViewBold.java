/*
 * Text view that loads fonts/themify.ttf from the assets in each constructor and sets it with bold
 * style.
 */
package com.drarorio.android.rothkoetter_stallapp;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class ThemifyTextViewBold extends AppCompatTextView {

    public ThemifyTextViewBold(Context context) {
        // Null attributes here, so only defaults apply before the font is set.
        super(context,null);

        Typeface tf = Typeface.createFromAsset(context.getAssets(),"fonts/themify.ttf");
        // Passing a style asks for bold; when the font has no bold face, the text view fakes bold
        // in its paint.
        setTypeface(tf, Typeface.BOLD);
    }

    public ThemifyTextViewBold(Context context, AttributeSet attrs){
        super(context, attrs);

        Typeface tf = Typeface.createFromAsset(context.getAssets(),"fonts/themify.ttf");
        setTypeface(tf, Typeface.BOLD);
    }

    public ThemifyTextViewBold(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);

        Typeface tf = Typeface.createFromAsset(context.getAssets(),"fonts/themify.ttf");
        setTypeface(tf, Typeface.BOLD);
    }
}
