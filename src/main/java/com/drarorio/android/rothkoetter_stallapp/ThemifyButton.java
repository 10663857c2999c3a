/*
 * Button whose every constructor loads fonts/themify.ttf from the app assets and sets it as the
 * typeface, so its text renders as glyphs of that font.
 */
package com.drarorio.android.rothkoetter_stallapp;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

public class ThemifyButton extends AppCompatButton {

    public ThemifyButton(Context context) {
        // Passing null attributes means no XML attributes apply before the font is set.
        super(context,null);

        Typeface tf = Typeface.createFromAsset(context.getAssets(),"fonts/themify.ttf");
        setTypeface(tf);
    }

    public ThemifyButton(Context context, AttributeSet attrs){
        super(context, attrs);

        Typeface tf = Typeface.createFromAsset(context.getAssets(),"fonts/themify.ttf");
        setTypeface(tf);
    }

    public ThemifyButton(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);

        Typeface tf = Typeface.createFromAsset(context.getAssets(),"fonts/themify.ttf");
        setTypeface(tf);
    }
}
