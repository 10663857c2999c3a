/*
 * Builds an entry screen from the fragment arguments and shared configuration. onCreateView copies
 * the two picture addresses and the header texts from the arguments into fields, and
 * onViewCreated, which runs after it, uses them. onViewCreated colours the background, sets the
 * header through GlobalMethods, loads a background and a primary image through the view model's
 * image loader, then styles four buttons from the layout config and shows, labels and wires each
 * button the content config array names. All configuration comes from a GlobalViewModel scoped to
 * the main activity, the same instance the list fragment obtains, and the shared progress bar is
 * hidden once setup ends.
 */
package com.drarorio.android.rothkoetter_stallapp;

import android.arch.lifecycle.ViewModelProviders;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import java.util.Objects;

import org.json.JSONException;

public class FragmentEntryView extends Fragment {

    /**
     * Activity-scoped view model holding the layout config, content config, image loader and
     * progress bar read during onViewCreated.
     */
    private GlobalViewModel globalViewModel;
    private GlobalMethods globalMethods;

    /**
     * Filled in onCreateView from the arguments; any key that is missing leaves its field null.
     */
    private String picture;
    private String picture_primary;
    private String headerTitle;
    private String headerTextButtonRight;

    public FragmentEntryView() {
        // The constructor runs before the fragment is attached, so the activity comes from the
        // static accessor rather than getActivity(); an instance must only be created while that
        // activity exists.
        globalViewModel = ViewModelProviders.of(MainActivity.getMainActivityInstance()).get(GlobalViewModel.class);
        globalMethods = new GlobalMethods();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle bundle = getArguments();
        // Arguments are required: a fragment created without a bundle throws NullPointerException
        // here.
        picture = Objects.requireNonNull(bundle).getString("picture");
        picture_primary = bundle.getString("picture_primary");
        headerTitle = bundle.getString("header_title");
        headerTextButtonRight = bundle.getString("header_textbutton_right");

        return inflater.inflate(R.layout.fragment_entry_view, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // Guard for the view returned by onCreateView; without it no styling or wiring happens.
        if (getView() != null) {

            // The colour string must be at least seven characters, since substring(0,7) keeps only
            // the "#RRGGBB" part, e.g. "#1A2B3C80" becomes "#1A2B3C".
            if (!globalViewModel.getJsonLayoutConfig().optString("background_color").equals("")) {
                getView().setBackgroundColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("background_color").substring(0,7)));
            }

            globalMethods.setHeaderTitleAndButton(headerTitle, headerTextButtonRight);

            // BACKGROUND IMAGE
            ImageView imageView = view.findViewById(R.id.backgroundImage);
            // Both images share the same display options from the view model.
            globalViewModel.getImageLoader().displayImage(picture, imageView, globalViewModel.getDisplayImageOptions());

            // PRIMARY IMAGE
            ImageView imageViewPrimary = view.findViewById(R.id.primaryImage);
            globalViewModel.getImageLoader().displayImage(picture_primary, imageViewPrimary, globalViewModel.getDisplayImageOptions());

            // Locate the Buttons in fragment_entry_view.xml
            Button btn1 = view.findViewById(R.id.button1);
            Button btn2 = view.findViewById(R.id.button2);
            Button btn3 = view.findViewById(R.id.button3);
            Button btn4 = view.findViewById(R.id.button4);

            // Background color, rounded corners, background alpha colors
            GradientDrawable shape =  (GradientDrawable)btn1.getBackground();
            GradientDrawable shape2 =  (GradientDrawable)btn2.getBackground();
            GradientDrawable shape3 =  (GradientDrawable)btn3.getBackground();
            GradientDrawable shape4 =  (GradientDrawable)btn4.getBackground();
            // Without a "#RRGGBB" button colour the buttons keep their own background colour.
            if (globalViewModel.getJsonLayoutConfig().optString("button_background_color").length() >= 7) {
                // The same colour string is parsed for each of the four buttons; an invalid hex
                // value throws IllegalArgumentException.
                shape.setColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("button_background_color").substring(0,7)));
                shape2.setColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("button_background_color").substring(0,7)));
                shape3.setColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("button_background_color").substring(0,7)));
                shape4.setColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("button_background_color").substring(0,7)));
            }
            // Width is the configured size times three, e.g. "2" gives a 6-pixel stroke;
            // "button_line_color" must then also hold at least seven characters, and a non-integer
            // size throws NumberFormatException.
            if (!globalViewModel.getJsonLayoutConfig().optString("button_line_size").equals("")) {
                shape.setStroke(Integer.valueOf(globalViewModel.getJsonLayoutConfig().optString("button_line_size"))*3, Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("button_line_color").substring(0,7)));
                shape2.setStroke(Integer.valueOf(globalViewModel.getJsonLayoutConfig().optString("button_line_size"))*3, Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("button_line_color").substring(0,7)));
                shape3.setStroke(Integer.valueOf(globalViewModel.getJsonLayoutConfig().optString("button_line_size"))*3, Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("button_line_color").substring(0,7)));
                shape4.setStroke(Integer.valueOf(globalViewModel.getJsonLayoutConfig().optString("button_line_size"))*3, Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("button_line_color").substring(0,7)));
            }
            if (!globalViewModel.getJsonLayoutConfig().optString("button_line_radius").equals("")) {
                // Radius is likewise scaled by three, e.g. "5" gives 15 pixels.
                shape.setCornerRadius(Integer.valueOf(globalViewModel.getJsonLayoutConfig().optString("button_line_radius"))*3);
                shape2.setCornerRadius(Integer.valueOf(globalViewModel.getJsonLayoutConfig().optString("button_line_radius"))*3);
                shape3.setCornerRadius(Integer.valueOf(globalViewModel.getJsonLayoutConfig().optString("button_line_radius"))*3);
                shape4.setCornerRadius(Integer.valueOf(globalViewModel.getJsonLayoutConfig().optString("button_line_radius"))*3);
            }
            // A longer string such as "#RRGGBBAA" carries opacity; only lengths accepted by
            // Color.parseColor (seven or nine) parse without an exception.
            if (globalViewModel.getJsonLayoutConfig().optString("button_background_color").length() > 7) {
                // Parsed whole, a nine-character string is read as #AARRGGBB, so its blue channel
                // is its last two hex digits: "#33669980" gives 0x80, i.e. alpha 128, about half
                // opacity.
                int alpha = Color.blue(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("button_background_color"))); // USE BLUE VALUE FOR ALPHA
                shape.setAlpha(alpha);
                shape2.setAlpha(alpha);
                shape3.setAlpha(alpha);
                shape4.setAlpha(alpha);
            }

            btn1.refreshDrawableState();
            btn2.refreshDrawableState();
            btn3.refreshDrawableState();
            btn4.refreshDrawableState();

            // The shared style string is applied after the drawable changes above, once per
            // button.
            globalMethods.setCSS(globalViewModel.getCssButtonStyleString(), btn1, getContext());
            globalMethods.setCSS(globalViewModel.getCssButtonStyleString(), btn2, getContext());
            globalMethods.setCSS(globalViewModel.getCssButtonStyleString(), btn3, getContext());
            globalMethods.setCSS(globalViewModel.getCssButtonStyleString(), btn4, getContext());

            // Each content entry whose "type" is "button1" to "button4" makes that button visible,
            // sets its label from "name" and its click handler from the whole entry; other types
            // are ignored, and if two entries name the same button the later one wins.
            for (int j = 0; j < globalViewModel.getJsonContentConfigArray().length(); j++) {
                try {
                    switch(globalViewModel.getJsonContentConfigArray().getJSONObject(j).optString("type")) {
                        case "button1":
                            btn1.setVisibility(View.VISIBLE);
                            btn1.setText(globalViewModel.getJsonContentConfigArray().getJSONObject(j).optString("name"));
                            btn1.setOnClickListener(globalMethods.getOnClickListener(globalViewModel.getJsonContentConfigArray().getJSONObject(j)));
                            break;
                        case "button2":
                            btn2.setVisibility(View.VISIBLE);
                            btn2.setText(globalViewModel.getJsonContentConfigArray().getJSONObject(j).optString("name"));
                            btn2.setOnClickListener(globalMethods.getOnClickListener(globalViewModel.getJsonContentConfigArray().getJSONObject(j)));
                            break;
                        case "button3":
                            btn3.setVisibility(View.VISIBLE);
                            btn3.setText(globalViewModel.getJsonContentConfigArray().getJSONObject(j).optString("name"));
                            btn3.setOnClickListener(globalMethods.getOnClickListener(globalViewModel.getJsonContentConfigArray().getJSONObject(j)));
                            break;
                        case "button4":
                            btn4.setVisibility(View.VISIBLE);
                            btn4.setText(globalViewModel.getJsonContentConfigArray().getJSONObject(j).optString("name"));
                            btn4.setOnClickListener(globalMethods.getOnClickListener(globalViewModel.getJsonContentConfigArray().getJSONObject(j)));
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Setup is finished, so the activity-wide loading indicator is hidden.
            globalViewModel.getProgressBar().setVisibility(View.GONE);
        }
    }
}
