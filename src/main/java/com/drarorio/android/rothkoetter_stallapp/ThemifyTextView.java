/*
 * Text view that loads fonts/themify.ttf from the assets and sets it as the typeface in each
 * constructor, whether it is created in code or from XML.
 */
package com.drarorio.android.rothkoetter_stallapp;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class ThemifyTextView extends AppCompatTextView {

    public ThemifyTextView(Context context) {
        // Null attributes here, so only defaults apply before the font is set.
        super(context,null);

        // Each instance creates its own Typeface from the asset.
        Typeface tf = Typeface.createFromAsset(context.getAssets(),"fonts/themify.ttf");
        setTypeface(tf);
    }

    public ThemifyTextView(Context context, AttributeSet attrs){
        super(context, attrs);

        Typeface tf = Typeface.createFromAsset(context.getAssets(),"fonts/themify.ttf");
        setTypeface(tf);
    }

    public ThemifyTextView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);

        Typeface tf = Typeface.createFromAsset(context.getAssets(),"fonts/themify.ttf");
        setTypeface(tf);
    }
}
