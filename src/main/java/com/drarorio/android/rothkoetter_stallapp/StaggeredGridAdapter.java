/*
 * Shows a growing list of JSON items as a staggered grid, choosing one of ten view types per item
 * from its collectionview_style and collectionview_size fields. getItemViewType maps each item to
 * a type code, onCreateViewHolder inflates one of three layouts for that code and sizes the cell
 * once, just before it is first drawn. onBindViewHolder then fills the holder from the item's
 * fields and its css string. Items enter only through addItem, which appends and refreshes the
 * whole grid. The shared GlobalViewModel supplies the display width, image loader and global text
 * styles, while GlobalMethods extracts and applies the css fragments.
 */
package com.drarorio.android.rothkoetter_stallapp;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StaggeredGridAdapter extends RecyclerView.Adapter<StaggeredGridHolder> {

    /**
     * Obtained through ViewModelProviders for the main activity, so the adapter and its holders
     * read the same instance.
     */
    private GlobalViewModel globalViewModel;
    private GlobalMethods globalMethods;

    private Context context;
    /**
     * Backing list; grid positions are indices into this array, and only addItem adds to it.
     */
    private JSONArray jsonGridItemArray;

    /**
     * Type codes returned by getItemViewType and switched on in onCreateViewHolder; the four
     * standard codes use the standard layout, the four news codes the news layout and the two icon
     * codes the icon layout.
     */
    private static final int TYPE_STANDARD = 0;
    private static final int TYPE_STANDARD_SQUARE = 1;
    private static final int TYPE_STANDARD_FULL = 2;
    private static final int TYPE_STANDARD_FULLSQUARE = 3;
    private static final int TYPE_NEWS = 4;
    private static final int TYPE_NEWS_SQUARE = 5;
    private static final int TYPE_NEWS_FULL = 6;
    private static final int TYPE_NEWS_FULLSQUARE = 7;
    private static final int TYPE_ICON = 8;
    private static final int TYPE_ICON_SQUARE = 9;

    StaggeredGridAdapter(Context context){
        globalViewModel = ViewModelProviders.of(MainActivity.getMainActivityInstance()).get(GlobalViewModel.class);
        globalMethods = new GlobalMethods();

        this.context = context;
        jsonGridItemArray = new JSONArray();
    }

    /**
     * Appends at the end; notifyDataSetChanged rebinds every visible cell, so adding n items one
     * by one triggers n full refreshes.
     */
    void addItem(JSONObject jsonGridItem){
        jsonGridItemArray.put(jsonGridItem);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public StaggeredGridHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType){
        // The standard layout is the default and is replaced only for news and icon codes.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_standard, parent, false);
        switch (viewType) {
            case TYPE_NEWS_FULL:
            case TYPE_NEWS_SQUARE:
            case TYPE_NEWS_FULLSQUARE:
            case TYPE_NEWS:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_news, parent, false);
                break;
            case TYPE_ICON:
            case TYPE_ICON_SQUARE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_icon, parent, false);
                break;
        }
        final View layoutView = view;
        final StaggeredGridHolder staggeredGridHolder = new StaggeredGridHolder(layoutView);

        // Size the cell once the layout manager's dimensions are known, then stop listening
        layoutView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The parent is the RecyclerView, and the cast fails unless its layout manager is
                // a StaggeredGridLayoutManager; requireNonNull throws if none is set.
                StaggeredGridLayoutManager lm = (StaggeredGridLayoutManager) ((RecyclerView) parent).getLayoutManager();
                // Existing span assignments are dropped so items are placed again under the span
                // count set below.
                Objects.requireNonNull(lm).invalidateSpanAssignments();
                if (lm.canScrollVertically()) {
                    // Vertical grids get two columns, or three when the display is wider than
                    // 1080, e.g. a 1440-wide display gets 3.
                    lm.setSpanCount(2);
                    if(globalViewModel.getDisplayWidth()  > 1080)   lm.setSpanCount(3);
                }
                ViewGroup.LayoutParams vlp = layoutView.getLayoutParams();
                if (vlp instanceof StaggeredGridLayoutManager.LayoutParams) {
                    StaggeredGridLayoutManager.LayoutParams lp = (StaggeredGridLayoutManager.LayoutParams) vlp;
                    // Full span is cleared first and only the full and fullsquare cases turn it
                    // back on.
                    lp.setFullSpan(false);

                    // In a horizontal grid each cell is as wide as the layout manager is tall, and
                    // its image and background take that size as their height, e.g. a 600-high
                    // strip gives 600-wide cells.
                    if (lm.canScrollHorizontally()) {
                        lp.width = lm.getHeight();
                        staggeredGridHolder.image.getLayoutParams().height = lp.width;
                        staggeredGridHolder.backgroundColor.getLayoutParams().height = lp.width;
                    }

                    switch (viewType) {
                        case TYPE_NEWS_SQUARE:
                        case TYPE_STANDARD_SQUARE:
                            if (lm.canScrollVertically()) {
                                // Square cells are one column wide and equally tall, e.g. 1080
                                // wide with 2 spans gives 540.
                                lp.height = lm.getWidth() / lm.getSpanCount();
                                staggeredGridHolder.image.getLayoutParams().height = lp.height;
                                staggeredGridHolder.backgroundColor.getLayoutParams().height = lp.height;
                            }
                            break;
                        case TYPE_NEWS_FULL:
                        case TYPE_STANDARD_FULL:
                            if (lm.canScrollVertically()) {
                                // Spans all columns and is half as tall as the layout manager,
                                // e.g. 1600 high gives 800.
                                lp.setFullSpan(true);
                                lp.height = lm.getHeight() / 2;
                                staggeredGridHolder.image.getLayoutParams().height = lp.height;
                                staggeredGridHolder.backgroundColor.getLayoutParams().height = lp.height;
                            }
                            break;
                        case TYPE_NEWS_FULLSQUARE:
                        case TYPE_STANDARD_FULLSQUARE:
                            if (lm.canScrollVertically()) {
                                lp.setFullSpan(true);
                                // Spans all columns and is as tall as the grid is wide, which
                                // makes it square.
                                lp.height = lm.getWidth();
                                staggeredGridHolder.image.getLayoutParams().height = lp.height;
                                staggeredGridHolder.backgroundColor.getLayoutParams().height = lp.height;
                            }
                            break;
                        case TYPE_ICON:
                            // 20-pixel margins on every side; the image gets half and the
                            // background all of the cell height measured at pre-draw time.
                            lp.setMargins(20,20,20,20);
                            if (lm.canScrollVertically()) {
                                staggeredGridHolder.image.getLayoutParams().height = layoutView.getHeight() / 2;
                                staggeredGridHolder.backgroundColor.getLayoutParams().height = layoutView.getHeight() ;
                            }
                            staggeredGridHolder.image.setAdjustViewBounds(true);
                            break;
                        case TYPE_ICON_SQUARE:
                            lp.setMargins(20,20,20,20);
                            if (lm.canScrollVertically()) {
                                // Same square height as the other square types.
                                lp.height = lm.getWidth() / lm.getSpanCount();
                                staggeredGridHolder.backgroundColor.getLayoutParams().height = lp.height;
                            }
                            // Image and icon become a square of two fifths of the cell height,
                            // multiplied before the integer division, e.g. 540 gives 216; outside
                            // a vertical grid lp.height is whatever the params already held.
                            staggeredGridHolder.image.getLayoutParams().height = lp.height * 2 / 5;
                            staggeredGridHolder.image.getLayoutParams().width = lp.height * 2 / 5;
                            staggeredGridHolder.icon.getLayoutParams().height = lp.height * 2 / 5;
                            staggeredGridHolder.icon.getLayoutParams().width = lp.height * 2 / 5;
                            staggeredGridHolder.icon.setPadding(0,0,0,0);
                            break;
                    }
                    // Writing the params back applies the new size and span setting.
                    layoutView.setLayoutParams(lp);
                }
                // Removing the listener makes this sizing run only on the view's first pre-draw;
                // returning true lets that draw proceed.
                layoutView.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });

        return staggeredGridHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull StaggeredGridHolder holder, int position) {

        try {
            // The holder keeps its item so its click handler can read the navigation fields.
            holder.jsonObject = jsonGridItemArray.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // optString gives an empty string when the item has no css field.
        String cssString = holder.jsonObject.optString("css");
        String cssSubtitleStyleString = "";
        String cssTitleStyleString = "";
        String cssIconStyleString = "";
        String cssBackgroundColorStyleString = "";

        // Each getCSSString call returns the style for one key at index 0 and the rest of the css
        // string at index 1, which feeds the next lookup in the order subtitle, title, icon,
        // colorize.
        String[] cssReturnValues = globalMethods.getCSSString("subtitle",cssString);
        cssSubtitleStyleString = cssReturnValues[0];
        cssString = cssReturnValues[1];
        cssReturnValues = globalMethods.getCSSString("title",cssString);
        cssTitleStyleString = cssReturnValues[0];
        cssString = cssReturnValues[1];
        cssReturnValues = globalMethods.getCSSString("icon",cssString);
        cssIconStyleString = cssReturnValues[0];
        cssString = cssReturnValues[1];
        cssReturnValues = globalMethods.getCSSString("colorize",cssString);
        cssBackgroundColorStyleString = cssReturnValues[0];

        // The thumbnail is requested for every item, including those that show an icon instead.
        globalViewModel.getImageLoader().displayImage(holder.jsonObject.optString("thumb"), holder.image, globalViewModel.getDisplayImageOptions());

        // A non-empty icon name hides the image and shows a font glyph, with the name's prefix
        // choosing the font asset.
        if (!holder.jsonObject.optString("icon").equals("")) {
            holder.image.setVisibility(View.GONE);
            holder.icon.setVisibility(View.VISIBLE);
            Typeface typeface;
            String prefix;
            if (holder.jsonObject.optString("icon").startsWith("fa-")) {
                typeface = Typeface.createFromAsset(MainActivity.getMainActivityInstance().getAssets(), "fonts/fontawesome-webfont.ttf");
                prefix = "";
            } else if (holder.jsonObject.optString("icon").startsWith("et-")) {
                typeface = Typeface.createFromAsset(MainActivity.getMainActivityInstance().getAssets(), "fonts/entypo.ttf");
                prefix = "";
            } else if (holder.jsonObject.optString("icon").startsWith("gi-")) {
                typeface = Typeface.createFromAsset(MainActivity.getMainActivityInstance().getAssets(), "fonts/glyphicons-halflings-regular.ttf");
                prefix = "";
            } else {
                typeface = Typeface.createFromAsset(MainActivity.getMainActivityInstance().getAssets(), "fonts/themify.ttf");
                // Names without a known prefix use the themify font and get ti_ in front, e.g.
                // home is looked up as ti_home, while fa-home is looked up as fa_home.
                prefix = "ti_";
            }
            holder.icon.setTypeface(typeface);
            // Resource name is the icon name with dashes turned into underscores; if no such
            // string exists, getIdentifier returns 0 and the themify logo glyph is shown.
            int resID = MainActivity.getMainActivityInstance().getResources().getIdentifier(prefix + holder.jsonObject.optString("icon").replace("-", "_"), "string", MainActivity.getMainActivityInstance().getPackageName());
            holder.icon.setText(resID != 0 ? resID : R.string.ti_themify_logo);
            if (!cssIconStyleString.equals("")) {
                globalMethods.setCSS(cssIconStyleString, holder.icon, context);
            }
        } else {
            // a recycled holder of an icon item shows its thumbnail again
            holder.image.setVisibility(View.VISIBLE);
            holder.icon.setVisibility(View.GONE);
        }

        // The global h1 style is applied first and the item's own title style after it.
        holder.title.setText(holder.jsonObject.optString("name"));
        if (globalViewModel.getCssH1StyleString() != null) globalMethods.setCSS(globalViewModel.getCssH1StyleString(), holder.title, context);
        if (!cssTitleStyleString.equals("")) {
            globalMethods.setCSS(cssTitleStyleString, holder.title, context);
        }
        // Subtitle text is written only for news items; other styles never touch the subtitle
        // view.
        if (holder.jsonObject.has("subtitle")) {
            if (holder.jsonObject.optString("collectionview_style").equals("news")) {
                holder.subtitle.setText(holder.jsonObject.optString("subtitle"));
                if (globalViewModel.getCssBodyStyleString() != null) globalMethods.setCSS(globalViewModel.getCssBodyStyleString(), holder.subtitle, context);

                if (!cssSubtitleStyleString.equals("")) {
                    globalMethods.setCSS(cssSubtitleStyleString, holder.subtitle, context);
                }
            }
        } else if (holder.jsonObject.optString("collectionview_style").equals("news")) {
            // a recycled news holder drops the subtitle of its earlier item
            holder.subtitle.setText("");
        }
        // The colorize style goes onto the background view.
        if (!cssBackgroundColorStyleString.equals("")) {
            globalMethods.setCSS(cssBackgroundColorStyleString, holder.backgroundColor, context);
        }
    }

    @Override
    public int getItemCount() {
        return jsonGridItemArray.length();
    }


    /**
     * Missing fields read as empty strings through optString, so an item with no style takes the
     * standard branch; e.g. news with size full gives TYPE_NEWS_FULL, and news with no size gives
     * TYPE_NEWS.
     */
    @Override
    public int getItemViewType(int position){

        try {
            switch (jsonGridItemArray.getJSONObject(position).optString("collectionview_style")) {
                case "standard":
                case "":
                case "picture":
                    switch (jsonGridItemArray.getJSONObject(position).optString("collectionview_size")) {
                        case "square":
                            return TYPE_STANDARD_SQUARE;
                        case "full":
                            return TYPE_STANDARD_FULL;
                        case "fullsquare":
                            return TYPE_STANDARD_FULLSQUARE;
                        default:
                            return TYPE_STANDARD;
                    }
                case "news":
                    // For news, an unlisted size such as wide falls back to TYPE_STANDARD and the
                    // standard layout, not to TYPE_NEWS.
                    if (jsonGridItemArray.getJSONObject(position).has("collectionview_size") && !jsonGridItemArray.getJSONObject(position).optString("collectionview_size").equals("")) {
                        switch (jsonGridItemArray.getJSONObject(position).optString("collectionview_size")) {
                            case "full":
                                return TYPE_NEWS_FULL;
                            case "square":
                                return TYPE_NEWS_SQUARE;
                            case "fullsquare":
                                return TYPE_NEWS_FULLSQUARE;
                            default:
                                return TYPE_STANDARD;
                        }
                    } else {
                        return TYPE_NEWS;
                    }
                case "icon":
                case "product":
                    // Icon and product items with no size get TYPE_ICON; square is the only size
                    // recognised, and any other size maps to TYPE_STANDARD.
                    if (jsonGridItemArray.getJSONObject(position).has("collectionview_size") && !jsonGridItemArray.getJSONObject(position).optString("collectionview_size").equals("")) {
                        switch (jsonGridItemArray.getJSONObject(position).optString("collectionview_size")) {
                            case "square":
                                return TYPE_ICON_SQUARE;
                            default:
                                return TYPE_STANDARD;
                        }
                    } else {
                        return TYPE_ICON;
                    }

                default:
                    return TYPE_STANDARD;

            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A position whose entry cannot be read as an object is logged and treated as
            // standard.
            return TYPE_STANDARD;
        }
    }
}
