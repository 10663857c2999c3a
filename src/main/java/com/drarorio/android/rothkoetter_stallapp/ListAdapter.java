/*
 * Feeds a list view from an array of JSON row objects, picking a row layout from each object's
 * "tableview_style" and filling it through a ViewHolder. getView styles text with CSS strings
 * passed to GlobalMethods and shows a thumbnail, picture or font icon. For collection rows it
 * loads a nested horizontal list over HTTP. Media rows switch between download, cancel and open
 * states using the downloading IDs map and the downloaded objects array held in the shared
 * GlobalViewModel. A download started through download() registers a completion receiver, which
 * moves finished items into the download list and then either rebuilds the current fragment or
 * updates the row in place, unregistering once none of this adapter's downloads runs.
 */
package com.drarorio.android.rothkoetter_stallapp;

import android.Manifest;
import android.app.DownloadManager;
import android.arch.lifecycle.ViewModelProviders;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows are addressed by their index in jsonListItemArray, and this class only ever appends to that
 * array, so a row keeps its index until the adapter is rebuilt.
 */
public class ListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Field initializers run before the constructor body, so MainActivity's static instance must
     * already exist when an adapter is created; ViewModelProviders returns the same instance for
     * the same activity, which is how download, CSS and fragment state is shared.
     */
    private GlobalViewModel globalViewModel = ViewModelProviders.of(MainActivity.getMainActivityInstance()).get(GlobalViewModel.class);
    private GlobalMethods globalMethods = new GlobalMethods();
    private LayoutInflater layoutInflater;
    /**
     * Row objects in display order; getCount, getItem and getView all read from this array.
     */
    private JSONArray jsonListItemArray = new JSONArray();
    /**
     * Holders whose downloads this adapter started. The completion receiver matches
     * DownloadManager rows against their downloadId, and download() registers the receiver only
     * when this list is empty.
     */
    private List<ViewHolder> downloadViewHolders = new ArrayList<>();
    /**
     * Overwritten whenever a row enters the open state; each row keeps its own listener instance,
     * so this field only holds the most recent one.
     */
    private OpenFileOnClickListener openFileOnClickListener;
    private BroadcastReceiver onDownloadComplete;


    /**
     * The context given here inflates rows, builds dialogs, is passed to the CSS helper and
     * unregisters the receiver.
     */
    ListAdapter(Context context) {
        this.context = context;
        // One receiver per adapter instance, registered while a download of this adapter runs
        // (see download). It scans the full DownloadManager table on each completion broadcast,
        // not only the download named in the intent.
        onDownloadComplete = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // The query has no id filter, so the cursor lists every download the manager
                // returns to the app, and rows are then matched to holders by id.
                DownloadManager.Query query = new DownloadManager.Query();
                Cursor c = globalViewModel.getDownloadManager().query(query);
                if (c.moveToFirst()) {
                    do {
                        // For each cursor row every holder is compared, so the work grows with
                        // downloads times holders.
                        for (ViewHolder fHolder : downloadViewHolders) {
                            // Compared with the id that download() stored on the holder when the
                            // download was queued.
                            long downloadId = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
                            if (fHolder.downloadId == downloadId) {
                                if (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) ==
                                        DownloadManager.STATUS_SUCCESSFUL) {
                                    // Only a successful download whose id is still in the
                                    // downloading map is handled, so an item removed from the map,
                                    // for example by a cancel, is not added to the download list.
                                    if (isFileDownloading(fHolder.jsonObject.optString("id"))) {
                                        // The object goes into the downloaded array before its id
                                        // leaves the downloading map; getView checks the
                                        // downloaded array first, so a rebind in between already
                                        // shows it as downloaded.
                                        globalMethods.addObjectToDownloadList(fHolder.jsonObject);
                                        globalMethods.removeDownloadingIDsFromHashMap(fHolder.jsonObject.optString("id"));

                                        // Detaching and attaching the current fragment in one
                                        // transaction recreates its views, so every row is bound
                                        // again from the updated state.
                                        if (globalViewModel.getDownloadViewReloaded()) {
                                            MainActivity.getMainActivityInstance().getSupportFragmentManager()
                                                    .beginTransaction()
                                                    .detach(globalViewModel.getCurrentFragment())
                                                    .attach(globalViewModel.getCurrentFragment())
                                                    .commit();
                                        } else {
                                            // In-place update: the row takes the same open state
                                            // that getView gives an already downloaded media item,
                                            // with the open listener on both the icon and the
                                            // whole row.
                                            fHolder.rightIcon.setText(R.string.ti_eye);
                                            openFileOnClickListener = new OpenFileOnClickListener(fHolder);
                                            fHolder.rightIcon.setOnClickListener(openFileOnClickListener);
                                            fHolder.convertView.setOnClickListener(openFileOnClickListener);
                                            fHolder.progressBarDownload.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            }
                        }

                    } while (c.moveToNext());
                }
                // Closed before the receiver may unregister itself below.
                c.close();
                // Once none of this adapter's downloads runs any more, its receiver goes.
                for (ViewHolder fHolder : downloadViewHolders) {
                    if (isFileDownloading(fHolder.jsonObject.optString("id"))) return;
                }
                // With the list empty, the next download() call registers the receiver again.
                downloadViewHolders.clear();
                context.unregisterReceiver(this);
            }
        };
        // A fresh adapter reloads the fragment on completion until a download click in this
        // adapter resets the flag to false.
        globalViewModel.setDownloadViewReloaded(true);
        // Used by getView for every newly created row layout.
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    /**
     * Appends without any duplicate check and notifies the list so that it binds the new row.
     */
    void addItem(JSONObject jsonObject) {
        jsonListItemArray.put(jsonObject);
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return jsonListItemArray.length();
    }


    @Override
    public Object getItem(int i) {
        try {
            // JSONArray.get throws JSONException for an index outside 0 to length minus 1, which
            // is turned into a null result here.
            return jsonListItemArray.get(i);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }


    @Override
    public long getItemId(int i) {
        // The id is just the position, so it follows the row's place in the list rather than the
        // row object.
        return i;
    }


    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        View convertView = view;
        ViewHolder holder;
        String cssString;

        final JSONObject jsonObject;

        try {
            // If this lookup throws, control jumps to the catch at the end and the incoming view
            // is returned unchanged, because convertView still holds it.
            jsonObject = jsonListItemArray.getJSONObject(position);
            // Only "media" rows reuse the recycled view and its tag, and only a view of another media
            // row. Every other style inflates a new layout each time, because the recycled view may
            // come from a different layout.
            if (view != null && jsonObject.optString("tableview_style").equals("media")
                    && ((ViewHolder) view.getTag()).jsonObject.optString("tableview_style").equals("media")) {
                convertView = view;
                holder = (ViewHolder) view.getTag();
            } else {
                /////////////////////////////////////////////////////////////////////////
                // Zellenstil bestimmen
                //
                if (jsonObject.optString("tableview_style").equals("standard") ||
                        jsonObject.optString("tableview_style").equals("teaser") ||
                        jsonObject.optString("tableview_style").equals("option") ||
                        (jsonObject.optString("tableview_style").equals("") && jsonObject.optString("subline").equals("")) ||
                        jsonObject.optString("tableview_style").equals("media")) {
                    // passende List Item View laden
                    convertView = layoutInflater.inflate(R.layout.list_item_standard, viewGroup, false);
                } else if (jsonObject.optString("tableview_style").equals("news") ||
                        (jsonObject.optString("tableview_style").equals("") && !jsonObject.optString("subline").equals(""))) {
                    // passende List Item View laden
                    convertView = layoutInflater.inflate(R.layout.list_item_news, viewGroup, false);
                } else if (jsonObject.optString("tableview_style").equals("circle")) {
                    // passende List Item View laden
                    convertView = layoutInflater.inflate(R.layout.list_item_circle, viewGroup, false);
                } else if (jsonObject.optString("tableview_style").equals("picture")) {
                    // passende List Item View laden
                    convertView = layoutInflater.inflate(R.layout.list_item_picture, viewGroup, false);
                } else if (jsonObject.optString("tableview_style").equals("center_small")) {
                    // passende List Item View laden
                    convertView = layoutInflater.inflate(R.layout.list_item_note, viewGroup, false);
                } else if (jsonObject.optString("tableview_style").equals("segment")) {
                    // passende List Item View laden
                    convertView = layoutInflater.inflate(R.layout.list_item_segment, viewGroup, false);
                } else if (jsonObject.optString("tableview_style").equals("collection")) {
                    // passende List Item View laden
                    convertView = layoutInflater.inflate(R.layout.fragment_staggered_grid, viewGroup, false);
                } else {
                    // A style outside the known set keeps the recycled view as it is and gives it
                    // a new holder below; when there is no recycled view, requireNonNull throws
                    // NullPointerException.
                    convertView = view;
                }

            // All layouts are searched for the same set of ids; findViewById returns null for an
            // id the inflated layout lacks, so that holder field stays null for this style.
            holder = new ViewHolder();
            holder.color = Objects.requireNonNull(convertView).findViewById(R.id.listColor);
            holder.image = convertView.findViewById(R.id.listImage);
            holder.backgroundColor = convertView.findViewById(R.id.listBackgroundColor);
            holder.icon = convertView.findViewById(R.id.listIcon);
            holder.date = convertView.findViewById(R.id.listDate);
            holder.title = convertView.findViewById(R.id.listTitle);
            holder.subtitle = convertView.findViewById(R.id.listSubtitle);
            holder.checkbox = convertView.findViewById(R.id.checkbox);
            holder.rightIcon = convertView.findViewById(R.id.rightArrow);
            holder.progressBarDownload = convertView.findViewById(R.id.progressBarDownload);
            holder.recyclerView = convertView.findViewById(R.id.recycler_view);
            // The tag is what the media check above reads back when this view is recycled.
            convertView.setTag(holder);
            }

        /////////////////////////////////////////////////////////////////////////
        // CSS einlesen
        //
        holder.convertView = convertView;
        // From here on the holder points at this position's object, which the listeners created
        // below read when they fire.
        holder.jsonObject = jsonObject;
        // The row's "css" string is split further below into subtitle, title and colorize parts.
        cssString = holder.jsonObject.optString("css");

            // getCSSString returns the part for the named selector at index 0 and the remaining
            // string at index 1. The subtitle part is taken first, the title part from what is
            // left, and the colorize part from what is left after that.
            String[] subtitleStyleArray = globalMethods.getCSSString("subtitle", cssString);
            String subtitleStyle = subtitleStyleArray[0];
            String restCSSString = subtitleStyleArray[1];
            String[] titleStyleArray = globalMethods.getCSSString("title", restCSSString);
            String titleStyle = titleStyleArray[0];
            restCSSString = titleStyleArray[1];

            String[] colorizeStyleArray = globalMethods.getCSSString("colorize", restCSSString);
            String colorizeStyle = colorizeStyleArray[0];

            // Favourite rows keep their layout height. Other rows get "tableview_height" scaled by
            // 5/2, so "40" gives 40 * 5 / 2 = 100 pixels; the value has to parse as a float.
            if (!holder.jsonObject.optString("tableview_height").equals("") && !holder.jsonObject.optString("type").equals("favourite")) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        (int) (Float.parseFloat(holder.jsonObject.optString("tableview_height")) * 5 / 2));
                holder.convertView.setLayoutParams(params);
            }

        /////////////////////////////////////////////////////////////////////////
        // Color Code
        //
            if (!holder.jsonObject.optString("colorcode").equals("")) {
                RelativeLayout relativeLayout = holder.convertView.findViewById(R.id.listColorImage);
                // The colour image container is made as wide as its child at index 1.
                relativeLayout.getLayoutParams().width = relativeLayout.getChildAt(1).getLayoutParams().width;
                // Color.parseColor accepts forms such as "#RRGGBB" and throws
                // IllegalArgumentException for a string it cannot read.
                holder.color.setBackgroundColor(Color.parseColor(holder.jsonObject.optString("colorcode")));
            }

        /////////////////////////////////////////////////////////////////////////
        // Überschriften hinzufügen
        //
            holder.title.setVisibility(View.VISIBLE);
            // The name is read as legacy-mode HTML, so inline tags in it render as styling rather
            // than text.
            holder.title.setText(Html.fromHtml(holder.jsonObject.optString("name"), Html.FROM_HTML_MODE_LEGACY));
            // Styles are applied one after another on the same view: the global heading style for
            // non-option rows or the body style for option rows, then the body style again for
            // center_small and segment rows, then the row's own title part last.
            if(globalViewModel.getCssH1StyleString() != null && !jsonObject.optString("tableview_style").equals("option")) {
                this.globalMethods.setCSS(globalViewModel.getCssH1StyleString(), holder.title, context);
            } else if(globalViewModel.getCssBodyStyleString() != null && jsonObject.optString("tableview_style").equals("option")) {
                this.globalMethods.setCSS(globalViewModel.getCssBodyStyleString(), holder.title, context);
            }
            if(globalViewModel.getCssBodyStyleString() != null && jsonObject.optString("tableview_style").equals("center_small")) {
                this.globalMethods.setCSS(globalViewModel.getCssBodyStyleString(), holder.title, context);
            }
            if(globalViewModel.getCssBodyStyleString() != null && jsonObject.optString("tableview_style").equals("segment")) {
                this.globalMethods.setCSS(globalViewModel.getCssBodyStyleString(), holder.title, context);
            }
            if (!titleStyle.equals("")) {
                this.globalMethods.setCSS(titleStyle, holder.title, context);
            }

            // Collection rows skip everything down to the else branch, which only sets up and
            // loads their nested list.
            if(!holder.jsonObject.optString("tableview_style").equals("collection")) {

        /////////////////////////////////////////////////////////////////////////
        // Bild, Image oder Icon hinzufügen
        //
            if (!holder.jsonObject.optString("thumb").equals("") || !holder.jsonObject.optString("icon").equals("") ||
                    !holder.jsonObject.optString("picture").equals("")) {

                // Layout des Pictures anpassen
                RelativeLayout relativeLayout = holder.convertView.findViewById(R.id.listColorImage);
                // For these styles the image box is made square: its height may first come from
                // tableview_height, and its width is then set equal to that height.
                if (holder.jsonObject.optString("tableview_style").equals("standard") ||
                        holder.jsonObject.optString("tableview_style").equals("teaser") ||
                        holder.jsonObject.optString("tableview_style").equals("option") ||
                        holder.jsonObject.optString("tableview_style").equals("news") ||
                        holder.jsonObject.optString("tableview_style").equals("media") ||
                        holder.jsonObject.optString("tableview_style").equals("")) {
                    if (!holder.jsonObject.optString("tableview_height").equals("") && !holder.jsonObject.optString("type").equals("favourite")) {
                        // With "40" the height becomes 100 pixels, and the line after it makes the
                        // width 100 as well.
                        relativeLayout.getLayoutParams().height = (int) (Float.parseFloat(holder.jsonObject.optString("tableview_height")) * 5 / 2);
                    }
                    relativeLayout.getLayoutParams().width = relativeLayout.getLayoutParams().height;
                }
                if (!holder.jsonObject.optString("tableview_height").equals("") && !holder.jsonObject.optString("type").equals("favourite")) {
                    holder.image.getLayoutParams().height = (int) (Float.parseFloat(holder.jsonObject.optString("tableview_height")) * 5 / 2);
                }

                // Source priority: thumb first, then picture only when there is no icon, otherwise
                // the icon, so a row with both picture and icon shows the icon.
                if (!holder.jsonObject.optString("thumb").equals("")) {
                    // Both image paths go through the view model's image loader with its display
                    // options.
                    globalViewModel.getImageLoader().displayImage(holder.jsonObject.optString("thumb"), holder.image, globalViewModel.getDisplayImageOptions());
                } else if ((!holder.jsonObject.optString("picture").equals("")) && (holder.jsonObject.optString("icon").equals(""))) {
                    globalViewModel.getImageLoader().displayImage(holder.jsonObject.optString("picture"), holder.image, globalViewModel.getDisplayImageOptions());
                } else if (!holder.jsonObject.optString("icon").equals("")) {
                    Typeface typeface;
                    String prefix = "";
                    // The icon name's prefix picks the font asset; a name without one of the three
                    // known prefixes uses the themify font and gets "ti_" prepended.
                    if (holder.jsonObject.optString("icon").startsWith("fa-")) {
                        typeface = Typeface.createFromAsset(MainActivity.getMainActivityInstance().getAssets(), "fonts/fontawesome-webfont.ttf");
                    } else if (holder.jsonObject.optString("icon").startsWith("et-")) {
                        typeface = Typeface.createFromAsset(MainActivity.getMainActivityInstance().getAssets(), "fonts/entypo.ttf");
                    } else if (holder.jsonObject.optString("icon").startsWith("gi-")) {
                        typeface = Typeface.createFromAsset(MainActivity.getMainActivityInstance().getAssets(), "fonts/glyphicons-halflings-regular.ttf");
                    } else {
                        typeface = Typeface.createFromAsset(MainActivity.getMainActivityInstance().getAssets(), "fonts/themify.ttf");
                        prefix = "ti_";
                    }
                    holder.icon.setTypeface(typeface);
                    // Dashes become underscores to form a string resource name, so "fa-home" looks
                    // up fa_home and "arrow-left" looks up ti_arrow_left; that resource's text is
                    // drawn in the chosen font.
                    String iconString = prefix + holder.jsonObject.optString("icon").replace("-","_");
                    // getIdentifier returns 0 when no string resource of that name exists in the
                    // app package.
                    int resourceID = MainActivity.getMainActivityInstance().getResources().getIdentifier(iconString, "string", MainActivity.getMainActivityInstance().getPackageName());
                    holder.icon.setText(resourceID);

                    // Layout des Icons anpassen
                    relativeLayout = holder.convertView.findViewById(R.id.listText);
                    // When an icon is shown, the text block's start margin is set to 0.
                    RelativeLayout.LayoutParams textLayoutParams = (RelativeLayout.LayoutParams) relativeLayout.getLayoutParams();
                    textLayoutParams.setMarginStart(0);
                    relativeLayout.setLayoutParams(textLayoutParams);

                    // The icon gets the same heading and title styles as the title text, in the
                    // same order, so the two match.
                    if (globalViewModel.getCssH1StyleString() != null && !jsonObject.optString("tableview_style").equals("option")) {
                        this.globalMethods.setCSS(globalViewModel.getCssH1StyleString(), holder.icon, context);
                    }
                    if (!titleStyle.equals("")) {
                        this.globalMethods.setCSS(titleStyle, holder.icon, context);
                    }
                }
            }

        /////////////////////////////////////////////////////////////////////////
        // Favorit löschen, bei Long Click
        //
            if (holder.jsonObject.optString("type").equals("favouriteDetail")) {
                // Stored because DeleteFavouriteOnClickListener removes entries by position.
                holder.position = position;
                holder.convertView.setOnLongClickListener(new DeleteFavouriteOnClickListener(holder));
                holder.convertView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // A plain click goes to the global item handler with the position captured
                        // when this row was bound.
                        globalMethods.onListItemClickGlobal(position);
                    }
                });
            }

        /////////////////////////////////////////////////////////////////////////
        // Download öffnen oder auf long click löschen
        //
            if (holder.jsonObject.optString("nextviewtype").equals("")) {
                // Media rows have three states checked in this order: already downloaded,
                // downloading, not downloaded; an id found in both the downloaded array and the
                // downloading map shows as downloaded.
                if (holder.jsonObject.optString("tableview_style").equals("media")) {
                    if (isFileAlreadyThere(holder.jsonObject.optString("id"))) {
                        holder.rightIcon.setText(R.string.ti_eye);
                        holder.progressBarDownload.setVisibility(View.GONE);
                        openFileOnClickListener = new OpenFileOnClickListener(holder);
                        holder.rightIcon.setOnClickListener(openFileOnClickListener);
                        holder.convertView.setOnClickListener(openFileOnClickListener);

                        // Only media rows of type "favourite" get the long click that deletes the
                        // file and its entry at this position.
                        if (holder.jsonObject.optString("type").equals("favourite")) {
                            holder.position = position;
                            holder.convertView.setOnLongClickListener(new DeleteFileOnClickListener(holder));
                        }
                    } else if (isFileDownloading(holder.jsonObject.optString("id"))) {
                        // Same look and cancel listener that download() sets when a download
                        // starts, so a rebind during a download keeps the row in that state.
                        holder.rightIcon.setText(R.string.ti_na);
                        holder.rightIcon.setOnClickListener(new DownloadCancelOnClickListener(holder));
                        holder.progressBarDownload.setVisibility(View.VISIBLE);
                    } else {
                        holder.rightIcon.setText(R.string.ti_download);
                        holder.rightIcon.setOnClickListener(new DownloadFileOnClickListener(holder));
                        // Before the item is downloaded, tapping the row only shows a notice; the
                        // download starts from the right icon.
                        holder.convertView.setOnClickListener(new AlertDialogOnClickListener(holder));
                        holder.progressBarDownload.setVisibility(View.GONE);
                    }
                } else {
                    // A non-media row without a next view has nothing to open, so its arrow is
                    // hidden.
                    holder.convertView.findViewById(R.id.rightArrow).setVisibility(View.GONE);
                }
            }

        /////////////////////////////////////////////////////////////////////////
        // Datum hinzufügen
        //
            if (!holder.jsonObject.optString("subline").equals("") &&
                    (jsonObject.optString("tableview_style").equals("news") ||
                            jsonObject.optString("tableview_style").equals(""))) {
                // Uses the same rule that chose the news layout for unstyled rows that have a
                // subline.
                holder.date.setText(holder.jsonObject.optString("subline"));
            }

        /////////////////////////////////////////////////////////////////////////
        // Beschreibungstext hinzufügen
        //
            if (!holder.jsonObject.optString("subtitle").equals("")) {
                if (holder.jsonObject.optString("tableview_style").equals("circle") ||
                        holder.jsonObject.optString("tableview_style").equals("picture") ||
                        holder.jsonObject.optString("tableview_style").equals("standard") ||
                        holder.jsonObject.optString("tableview_style").equals("teaser") ||
                        (holder.jsonObject.optString("tableview_style").equals("") && holder.jsonObject.optString("subline").equals(""))) {
                    // Heights are in pixels: 55 for these styles, 100 with two lines for media, 40
                    // for option; other styles keep the layout's height.
                    holder.subtitle.getLayoutParams().height = 55;
                } else if (holder.jsonObject.optString("tableview_style").equals("media")) {
                    holder.subtitle.getLayoutParams().height = 100;
                    holder.subtitle.setLines(2);
                } else if (holder.jsonObject.optString("tableview_style").equals("option")) {
                    holder.subtitle.getLayoutParams().height = 40;
                }
                // The global body style is applied first and the row's own subtitle part after it.
                holder.subtitle.setText(Html.fromHtml(holder.jsonObject.optString("subtitle"), Html.FROM_HTML_MODE_LEGACY));
                if (globalViewModel.getCssBodyStyleString() != null) {
                    this.globalMethods.setCSS(globalViewModel.getCssBodyStyleString(), holder.subtitle, context);
                }
                if (!subtitleStyle.equals("")) {
                    this.globalMethods.setCSS(subtitleStyle, holder.subtitle, context);
                }
            }

        /////////////////////////////////////////////////////////////////////////
        // Formulare
        //
            if (jsonObject.optString("form_type").equals("checkbox")) {
                // The check mark shows only when "value" equals "value_selected"; optString gives
                // "" for a missing key, so a row missing both keys also shows it.
                holder.checkbox.setVisibility(View.GONE);
                if (jsonObject.optString("value").equals(jsonObject.optString("value_selected"))) holder.checkbox.setVisibility(View.VISIBLE);
            }

        /////////////////////////////////////////////////////////////////////////
        // Hintergrundfarbe
        //
            if (!colorizeStyle.equals("")) {
                // Like the image, the background is 2.5 times tableview_height. This path is not
                // skipped for favourites.
                if (!holder.jsonObject.optString("tableview_height").equals("")) {
                    // Scaled like the row, so "40" gives a 100 pixel background; the value has to
                    // parse as a float.
                    holder.backgroundColor.getLayoutParams().height = (int) (Float.parseFloat(holder.jsonObject.optString("tableview_height")) * 5 / 2);
                }
                // The colorize part taken from the row's css string styles the background view.
                this.globalMethods.setCSS(colorizeStyle, holder.backgroundColor, context);
            }
        } else {
                // One horizontal row of items; GAP_HANDLING_NONE keeps the layout manager from
                // moving items around to fill gaps.
                StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);
                layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);

                holder.recyclerView.setLayoutManager(layoutManager);
                // New RelativeLayout params copy the current width and height so that only the top
                // margin changes.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(holder.recyclerView.getLayoutParams().width, holder.recyclerView.getLayoutParams().height);
                // The fixed top margin leaves room above the nested list.
                params.topMargin = 85;
                holder.recyclerView.setLayoutParams(params);

                // A final copy is needed because the anonymous handler below reads the holder
                // later, after the response arrives.
                final ViewHolder finalHolder = holder;
                AsyncHttpClient client = new AsyncHttpClient();
                // Each bind of a collection row sends a new request to its "interface" URL; only a
                // JSON array response reaches this onSuccess overload.
                client.get(holder.jsonObject.optString("interface"), new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray json) {
                        // A fresh nested adapter is built for every response, replacing whatever
                        // the recycler view showed before.
                        StaggeredGridAdapter adapter = new StaggeredGridAdapter(context);

                        for (int i = 0; i < json.length(); i++) {
                            try {
                                // Items whose "showInApp" is "No" are left out; a missing key
                                // gives "" and the item is kept. An element that is not an object
                                // is logged and skipped.
                                if(!json.getJSONObject(i).optString("showInApp").equals("No"))
                                    adapter.addItem(json.getJSONObject(i));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Set on the holder captured at bind time, which is the holder of
                        // whichever row uses that view when the response arrives.
                        finalHolder.recyclerView.setAdapter(adapter);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                        // Failure is only logged; the nested list keeps whatever adapter it had,
                        // or none.
                        Log.i("JSON", "onFailure: "+statusCode+" "+throwable.getMessage());
                    }
                });

            }

        } catch (JSONException e) {
            // Any JSON failure after the object was read leaves the row partly filled and still
            // returns it.
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * The receiver is registered only when no download of this adapter is tracked, so one
     * registration covers all of them. The download is queued through GlobalMethods, its id is
     * kept on the holder for the receiver, and the row switches to the cancel state.
     */
    public void download(ViewHolder holder) {
        if (downloadViewHolders.isEmpty()) {
            IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            MainActivity.getMainActivityInstance().registerReceiver(onDownloadComplete, intentFilter);
        }
        // The id stored here is what the completion receiver compares with the DownloadManager id
        // column.
        holder.downloadId = globalMethods.download(holder.jsonObject);
        // The list is cleared only once none of this adapter's downloads runs, so one holder can
        // appear more than once if the same row is downloaded again.
        downloadViewHolders.add(holder);
        // Same cancel state that getView shows while the id is in the downloading map.
        holder.rightIcon.setText(R.string.ti_na);
        holder.rightIcon.setOnClickListener(new DownloadCancelOnClickListener(holder));
        holder.progressBarDownload.setVisibility(View.VISIBLE);
    }

    /**
     * Ids are compared as numbers, so "07" matches the key "7"; both the map keys and the id must
     * be integer strings or parseInt throws NumberFormatException.
     */
    private boolean isFileDownloading(String id) {
        for (String key : this.globalViewModel.getHashMapOfDownloadingIDs().keySet()) {
            if (Integer.parseInt(key) == Integer.parseInt(id)) return true;
        }
        return false;
    }

    /**
     * Same numeric id comparison over every object in the downloaded array; a missing "id" gives
     * "" and makes parseInt throw.
     */
    private boolean isFileAlreadyThere(String id) throws JSONException {
        for (int i = 0; i < this.globalViewModel.getArrayOfDownloadedObjects().length(); i++) {
            if (Integer.parseInt(this.globalViewModel.getArrayOfDownloadedObjects().getJSONObject(i).optString("id")) == Integer.parseInt(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shown when a media row that is not yet downloaded is tapped; the message asks the user to
     * download first.
     */
    public class AlertDialogOnClickListener implements View.OnClickListener {

        ViewHolder fHolder;

        AlertDialogOnClickListener(ViewHolder fHolder) {
            this.fHolder = fHolder;
        }

        public void onClick(View v) {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Hinweis");
            builder.setMessage("Bitte erst herunterladen");
            // Not cancelable, so the dialog closes only through its OK button, whose handler does
            // nothing else.
            builder.setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Cancels the running download of a media row and puts the row back into its download state.
     */
    public class DownloadCancelOnClickListener implements View.OnClickListener {

        ViewHolder fHolder;

        DownloadCancelOnClickListener(ViewHolder fHolder) {
            this.fHolder = fHolder;
        }

        public void onClick(View v) {
            // The id is read from the downloading map rather than from the holder, so a row bound
            // again after the download started still cancels the right download.
            this.fHolder.downloadId = globalViewModel.getHashMapOfDownloadingIDs().get(this.fHolder.jsonObject.optString("id"));
            if (this.fHolder.downloadId != -1) {
                // The unfinished download is not in the download list yet: its manager entry is
                // removed and the row is reset to the download state.
                globalMethods.removeDownloadingIDsFromHashMap(this.fHolder.jsonObject.optString("id"));
                // DownloadManager.remove stops the download and drops its entry, so the completion
                // receiver no longer finds it as successful.
                globalViewModel.getDownloadManager().remove(this.fHolder.downloadId);
                this.fHolder.progressBarDownload.setVisibility(View.GONE);
                this.fHolder.rightIcon.setText(R.string.ti_download);
                this.fHolder.rightIcon.setOnClickListener(new DownloadFileOnClickListener(this.fHolder));
            }
        }
    }

    /**
     * Long click on a favourites detail row asks for confirmation, then removes that favourite and
     * rebuilds the current fragment.
     */
    public class DeleteFavouriteOnClickListener implements View.OnLongClickListener {
        ViewHolder fHolder;

        DeleteFavouriteOnClickListener(ViewHolder fHolder) {
            this.fHolder = fHolder;
        }

        @Override
        public boolean onLongClick(View v) {
            // The choice is recognised by comparing the label text with "OK", so only the second
            // item deletes.
            final CharSequence[] items = {"Abbrechen", "OK"};
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("\"" + fHolder.jsonObject.optString("name") + "\" aus den Favoriten löschen?");
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    if (items[item].equals("OK")) {
                        // The favourite list and the fragment's list are both shortened at the
                        // same position, so the two must hold entries in the same order.
                        globalMethods.removeObjectFromFavouriteList(fHolder.position);
                        ((FragmentList) globalViewModel.getCurrentFragment()).removeItem(fHolder.position);
                        // When the last favourite is gone, a single placeholder row with a notice
                        // text is added so the list is not empty.
                        if(globalViewModel.getArrayOfFavouriteObjects().length() == 0) {
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("name", "Keine Favoriten vorhanden");
                                jsonObject.put("subtitle", "Sie haben noch keinen Inhalt als Favorit markiert.");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            ((FragmentList) globalViewModel.getCurrentFragment()).addItem(jsonObject);
                        }
                        // Detach and attach recreate the fragment's views so the list is bound
                        // again from the changed data.
                        MainActivity.getMainActivityInstance().getSupportFragmentManager()
                                .beginTransaction()
                                .detach(globalViewModel.getCurrentFragment())
                                .attach(globalViewModel.getCurrentFragment())
                                .commit();
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
            return true;
        }
    }

    /**
     * Long click on a downloaded favourite media row asks for confirmation, then deletes the file
     * and its entry and rebuilds the current fragment.
     */
    public class DeleteFileOnClickListener implements View.OnLongClickListener {
        ViewHolder fHolder;

        DeleteFileOnClickListener(ViewHolder fHolder) {
            this.fHolder = fHolder;
        }

        @Override
        public boolean onLongClick(View v) {
            final CharSequence[] items = {"Abbrechen", "OK"};
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("\"" + fHolder.jsonObject.optString("name") + "\" löschen?");
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    if (items[item].equals("OK")) {
                        // The entry leaves the downloaded array before the file is deleted, so it
                        // is gone from the list even when the delete fails.
                        globalMethods.removeObjectFromDownloadList(fHolder.position);
                        String sdCard = Environment.getExternalStorageDirectory().getAbsolutePath();
                        // Same folder and "download_name" that OpenFileOnClickListener opens.
                        File file = new File(sdCard + "/App_Download", fHolder.jsonObject.optString("download_name"));
                        // A failed delete is only printed; nothing is undone.
                        if (!file.delete()) {
                            System.out.println("File not deleted.");
                        }
                        ((FragmentList) globalViewModel.getCurrentFragment()).removeItem(fHolder.position);
                        // When no downloads remain, a placeholder row with a notice text is added
                        // so the list is not empty.
                        if(globalViewModel.getArrayOfDownloadedObjects().length() == 0) {
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("name", "Keine Downloads vorhanden");
                                jsonObject.put("subtitle", "Sie haben noch kein Medium heruntergeladen.");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            ((FragmentList) globalViewModel.getCurrentFragment()).addItem(jsonObject);
                        }
                        MainActivity.getMainActivityInstance().getSupportFragmentManager()
                                .beginTransaction()
                                .detach(globalViewModel.getCurrentFragment())
                                .attach(globalViewModel.getCurrentFragment())
                                .commit();
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
            return true;
        }
    }

    /**
     * Static, so it needs no adapter and can be created from the receiver as well as from getView.
     */
    public static class OpenFileOnClickListener implements View.OnClickListener {

        ViewHolder fHolder;

        OpenFileOnClickListener(ViewHolder fHolder) {
            this.fHolder = fHolder;
        }

        public void onClick(View v) {
            String sdCard = Environment.getExternalStorageDirectory().getAbsolutePath();
            // The file is expected under App_Download on external storage with the row's
            // "download_name".
            File file = new File(sdCard + "/App_Download/" + this.fHolder.jsonObject.optString("download_name"));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // FileProvider returns a content URI for the file; the authority string must match a
            // provider the app declares.
            Uri uri = FileProvider.getUriForFile(MainActivity.getMainActivityInstance(), "com.drarorio.android.rothkoetter_stallapp.fileProvider", file);
            // The MIME type comes from "download_type"; any other type sets neither data nor type
            // on the intent.
            switch (this.fHolder.jsonObject.optString("download_type")) {
                case "pdf":
                    intent.setDataAndType(uri, "application/pdf");
                    break;
                case "epub":
                    intent.setDataAndType(uri, "application/epub+zip");
                    break;
                case "mp4":
                    intent.setDataAndType(uri, "video/*");
                    break;
            }
            // NO_HISTORY keeps the viewer activity out of the back stack, and the read grant lets
            // the receiving app open the content URI.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            MainActivity.getMainActivityInstance().startActivity(intent);
        }
    }

    /**
     * Starts a download for a media row, first checking the connection and the storage permission.
     */
    private class DownloadFileOnClickListener implements View.OnClickListener {

        ViewHolder downloadViewHolder;

        DownloadFileOnClickListener(ViewHolder downloadViewHolder) {
            this.downloadViewHolder = downloadViewHolder;
        }

        public void onClick(View v) {

            // Without a connection the click does nothing.
            if (globalMethods.isConnectedToInternet()) {
                // Set to false so the completion receiver updates the row in place instead of
                // rebuilding the fragment.
                globalViewModel.setDownloadViewReloaded(false);
                // The holder and this adapter are stored in the view model before the permission
                // check, so they are kept there even when only the permission request is made.
                globalViewModel.setDownloadViewHolder(this.downloadViewHolder);
                globalViewModel.setCurrentListAdapter(ListAdapter.this);
                if (MainActivity.getMainActivityInstance().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    download(downloadViewHolder);
                } else {
                    Log.v("DOWNLOAD", "Permission is revoked");
                    // When the permission is missing, only the request with code 1 is made here
                    // and download() is not called.
                    ActivityCompat.requestPermissions(MainActivity.getMainActivityInstance(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            }
        }
    }

    /**
     * position is set only for rows that get a delete listener, and downloadId only by download()
     * or the cancel listener; other fields are filled when a row layout is created.
     */
    static class ViewHolder {
        View convertView;
        View color;
        ImageView image;
        View backgroundColor;
        TextView icon;
        TextView date;
        TextView title;
        TextView subtitle;
        TextView checkbox;
        TextView rightIcon;
        ProgressBar progressBarDownload;
        long downloadId;
        JSONObject jsonObject;
        int position;
        RecyclerView recyclerView;
    }
}
