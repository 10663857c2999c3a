/*
 * Builds and runs a configurable app shell. readLayoutConfig and readContentConfig load a
 * per-authcode layout config and content config from SharedPreferences, or else over HTTP, with
 * XML as a fallback for content. setUpConfig then turns them into header styling, CSS style
 * strings, translated names, icons, tab fragments and option menus, all held in the
 * GlobalViewModel of MainActivity. getFragmentForElement builds a fragment from an entry's
 * "nextviewtype", and showFragment puts it on the back stack under a tag.
 * setCurrentFragmentToolbarTabbar reads that tag to set the toolbar and tab bar. Click handlers
 * route entries to fragments, intents or settings writes.
 */
package com.drarorio.android.rothkoetter_stallapp;

import android.app.DownloadManager;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Its only fields are the view-model reference and four tab listeners. Every view, resource,
 * window and preference access goes through the static MainActivity instance, so that instance
 * must exist before any method here runs.
 */
public class GlobalMethods {
    /**
     * This is the one GlobalViewModel that all GlobalMethods objects created for the same
     * MainActivity share. Every tab fragment, JSON config, flag and view reference used below is
     * read from and written to it.
     */
    private GlobalViewModel globalViewModel;

    public GlobalMethods() {
        // ViewModelProviders hands back the same ViewModel instance for the same activity while it
        // is alive. So constructing several GlobalMethods objects does not split state, but
        // getMainActivityInstance() must already return the live activity here.
        globalViewModel = ViewModelProviders.of(MainActivity.getMainActivityInstance()).get(GlobalViewModel.class);
    }

    // Class Variables
    private View.OnClickListener tab1ClickListener = new View.OnClickListener() {
        // The tab listeners read the fragment from the view model at click time, not when the
        // listener is created. A click therefore shows whatever fragment setUpConfig last stored
        // for that tab. The "_root" tag selects the root branch of
        // setCurrentFragmentToolbarTabbar.
        public void onClick(View v) {
            showFragment(globalViewModel.getFragment1(), "main_root");
        }
    };

    /**
     * The tab 2 listener works like the tab 1 listener, with tag "t2_root". That tag makes the
     * toolbar show tab 2's search bar and option button when they are configured.
     */
    private View.OnClickListener tab2ClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            showFragment(globalViewModel.getFragment2(), "t2_root");
        }
    };

    private View.OnClickListener tab3ClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            showFragment(globalViewModel.getFragment3(), "t3_root");
        }
    };

    private View.OnClickListener tab4ClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            showFragment(globalViewModel.getFragment4(), "t4_root");
        }
    };

    // region Layout & Content Config (Read Config - set Values)
    void readLayoutConfig(String authcode) {
        // The layout config is cached under "<authcode>_appLayoutConfig". A missing key reads back
        // as "[]", so a length of 0 means nothing has been stored yet and the config is fetched
        // over the network.
        JSONArray jsonLayoutConfigArrayLocal = getJSONArrayFromPreferences(authcode + "_appLayoutConfig");
        if (jsonLayoutConfigArrayLocal.length() == 0) {
            Log.i("APP LAYOUT CONFIG", "onItemClick: NOCH NICHT EINGELESEN");
            // The HTTP call is asynchronous, so readLayoutConfig returns before anything is
            // loaded. The content-config step is chained from onSuccess rather than run after this
            // method.
            AsyncHttpClient client = new AsyncHttpClient();
            String url = "https://www.config-service.example/accounts/app-designer/appbase/?interface=authenticate&authcode=" + authcode;
            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    Log.i("APP LAYOUT CONFIG", "onItemClick: JETZT EINGELESEN");
                    // The layout array is stored before readContentConfig runs because that method
                    // reads it back from preferences and needs its element 0. apply() updates the
                    // in-memory preferences at once, so the read-back sees the new value even
                    // before the disk write finishes.
                    storeJSONArrayToPreferences(authcode + "_appLayoutConfig", response);
                    try {
                        // The content URL is the first layout element's "interface_data" with
                        // "&mode=json" appended. A missing field leaves just "&mode=json". The key
                        // "<authcode>_appContentConfig" also carries the authcode on to
                        // readContentConfig.
                        readContentConfig(response.getJSONObject(0).optString("interface_data") + "&mode=json", authcode + "_appContentConfig");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    // A failed layout request is only logged. No content config is loaded, and the
                    // tab bar keeps its earlier state.
                    Log.i("JSON", "onFailure: " + statusCode + " " + throwable.getMessage());
                }
            });
        } else {
            Log.i("APP LAYOUT CONFIG", "onItemClick: WAR SCHON EINGELESEN");
            try {
                // With a cached layout config, the content-config step runs at once on the calling
                // thread with the same URL and key that the network path would build.
                readContentConfig(jsonLayoutConfigArrayLocal.getJSONObject(0).optString("interface_data") + "&mode=json", authcode + "_appContentConfig");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The key argument is the preferences key, i.e. "<authcode>_appContentConfig". The plain
     * authcode is recovered by removing that suffix, for example "abc_appContentConfig" becomes
     * "abc".
     */
    void readContentConfig(String url, String contentConfigKey) throws JSONException {
        // All four tab buttons are hidden and all four search flags are cleared first. A tab that
        // the new content config does not define therefore stays hidden, and setUpConfig turns
        // back on only the tabs it finds.
        globalViewModel.getTabbarMenu1().setVisibility(View.GONE);
        globalViewModel.getTabbarMenu2().setVisibility(View.GONE);
        globalViewModel.getTabbarMenu3().setVisibility(View.GONE);
        globalViewModel.getTabbarMenu4().setVisibility(View.GONE);
        globalViewModel.setFragment1SearchActive(false);
        globalViewModel.setFragment2SearchActive(false);
        globalViewModel.setFragment3SearchActive(false);
        globalViewModel.setFragment4SearchActive(false);
        globalViewModel.setCurrentAppAuthcode(contentConfigKey.replace("_appContentConfig", ""));

        // Downloads and favourites are kept per authcode under "<authcode>_storedDownloads" and
        // "<authcode>_storedFavourites". Switching authcode swaps both in-memory arrays.
        globalViewModel.setArrayOfDownloadedObjects(getJSONArrayFromPreferences(globalViewModel.getCurrentAppAuthcode() + "_storedDownloads"));
        globalViewModel.setArrayOfFavouriteObjects(getJSONArrayFromPreferences(globalViewModel.getCurrentAppAuthcode() + "_storedFavourites"));
        // storeStringToPreferences URL-decodes the value before storing it. A plain key such as
        // "abc_appContentConfig" is stored unchanged, but a "+" or a "%xx" sequence would be
        // altered.
        storeStringToPreferences("currentContentConfig", contentConfigKey);

        //GET LAYOUT CONFIG FOR BETTER STYLING
        globalViewModel.setJsonLayoutConfig(getJSONArrayFromPreferences(globalViewModel.getCurrentAppAuthcode() + "_appLayoutConfig").getJSONObject(0));
        // The layout config must already be stored when this runs, because getJSONObject(0) on an
        // empty array throws JSONException out of readContentConfig. The content config is then
        // read from preferences, and an empty array means it still has to be fetched.
        globalViewModel.setJsonContentConfigArray(getJSONArrayFromPreferences(contentConfigKey));
        //GET CONTENT CONFIG
        if (globalViewModel.getJsonContentConfigArray().length() == 0) {
            // The content config is fetched once per key. After a successful JSON or XML load it
            // is stored under contentConfigKey, and later calls take the cached branch below.
            AsyncHttpClient client = new AsyncHttpClient();
            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // A body that is not JSON (JSON arrives parsed later, after onFinish) is read
                    // again from the same URL as XML.
                    if (globalViewModel.getJsonContentConfigArray().length() == 0) {
                        // parseXML appends elements into the view model's content array, so a
                        // fresh empty array is put in place before the XML request starts.
                        globalViewModel.setJsonContentConfigArray(new JSONArray());
                        parseXML(url, contentConfigKey);
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    // A JSON array body is taken as the full content config, stored under
                    // contentConfigKey, and applied straight away by setUpConfig.
                    globalViewModel.setJsonContentConfigArray(response);
                    storeJSONArrayToPreferences(contentConfigKey, globalViewModel.getJsonContentConfigArray());
                    setUpConfig();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    // A JSON error body is only logged. The tabs hidden at the top of this method
                    // stay hidden.
                    Log.i("JSON", "onFailure: " + statusCode + " " + throwable.getMessage());
                }
            });
        } else {
            setUpConfig();
        }
    }

    /**
     * Requests url again as raw bytes and turns flat XML into JSON objects. Each <element> start
     * tag begins a new JSONObject, and each other child tag except <structure> becomes a string
     * property holding its text. Each </element> appends the object to the view model's content
     * array. For example, <element><type>configuration_tab2</type><name>News</name></element>
     * becomes {"type":"configuration_tab2","name":"News"}.
     */
    private void parseXML(String url, final String contentConfigKey) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    XmlPullParser xml = factory.newPullParser();
                    // The body is always decoded as UTF-8, whatever charset the response headers
                    // declare.
                    String xmlData = new String(responseBody, StandardCharsets.UTF_8);
                    xml.setInput(new StringReader(xmlData));

                    int eventType = xml.getEventType();
                    JSONObject currentElement = null;
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        // getName() gives a tag name only for START_TAG and END_TAG events. Text
                        // and other events fall through the switch without using it.
                        String name = xml.getName();
                        switch (eventType) {
                            case XmlPullParser.START_TAG:
                                if (name.equals("element")) {
                                    currentElement = new JSONObject();
                                } else if (!name.equals("structure")) {
                                    // nextText() reads the child's text and leaves the parser on
                                    // that child's end tag. The loop's next() then steps past it,
                                    // so only </element> and </structure> end tags ever reach the
                                    // END_TAG case.
                                    Objects.requireNonNull(currentElement).put(name, xml.nextText());
                                }
                                break;
                            case XmlPullParser.END_TAG:
                                if (name.equals("element")) {
                                    // The completed object is appended in document order, so the
                                    // content array keeps the order of the <element> blocks.
                                    globalViewModel.getJsonContentConfigArray().put(currentElement);
                                }
                                break;
                        }
                        eventType = xml.next();
                    }
                } catch (XmlPullParserException | JSONException | IOException e) {
                    // A parse error ends the loop. Elements completed before it stay in the array,
                    // and they are still stored and applied below.
                    e.printStackTrace();
                }
                // The stored array is whatever was parsed, possibly empty or partial. Because it
                // is then non-empty or "[]", a later readContentConfig call may take the cached
                // path or fetch again.
                storeJSONArrayToPreferences(contentConfigKey, globalViewModel.getJsonContentConfigArray());
                setUpConfig();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    /**
     * Scans the content array in order and returns the first entry whose "type" equals type, or
     * null when none does. An element that is not a JSON object is logged and skipped.
     */
    private JSONObject getEntryWithTypeOfGlobalArrData(String type) {
        for (int i = 0; i < globalViewModel.getJsonContentConfigArray().length(); i++) {
            try {
                if (globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("type").equals(type)) {
                    return globalViewModel.getJsonContentConfigArray().getJSONObject(i);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * First applies the layout config: logo, header, status bar, tab bar colour and the H1, body
     * and button CSS strings. It then renames entries through the translation entry and walks the
     * content array once. For each entry it picks an icon and, by "type", sets up the option menu,
     * tab fragments, searches, empty-data entries, option buttons, the scanner and push templates.
     * Order matters: the "_option_right" cases change the object stored by their tab's entry, and
     * "configuration_tab2" reads tab 1's object and button text.
     */
    private void setUpConfig() {
        //setup Design Header
        globalViewModel.getImageLoader().displayImage(globalViewModel.getJsonLayoutConfig().optString("header_logo"), globalViewModel.getToolbarLogo(), globalViewModel.getDisplayImageOptions());
        // By default the logo is centre-cropped with 45 px of bottom padding. The width checks
        // below may replace that padding.
        globalViewModel.getToolbarLogo().setScaleType(ImageView.ScaleType.CENTER_CROP);
        globalViewModel.getToolbarLogo().setPadding(0, 0, 0, 45);
        Toolbar.LayoutParams lp = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT);
        // The padding depends on display width. At 480 or less it is (0,0,90,5), and up to 720 it
        // is (0,0,120,25); wider displays keep (0,0,0,45). For example, a width of 600 gives a
        // right padding of 120 and a bottom padding of 25.
        if (globalViewModel.getDisplayWidth() <= 480) {
            globalViewModel.getToolbarLogo().setPadding(0, 0, 90, 5);
        } else if (globalViewModel.getDisplayWidth() <= 720) {
            globalViewModel.getToolbarLogo().setPadding(0, 0, 120, 25);
        }

        // "center" centres the logo horizontally. "right" aligns it to the end and drops the right
        // padding while keeping the bottom one. Any other value only applies the new layout
        // params.
        if (globalViewModel.getJsonLayoutConfig().optString("header_logo_position").equals("center")) {
            lp.gravity = Gravity.CENTER_HORIZONTAL;
        } else if (globalViewModel.getJsonLayoutConfig().optString("header_logo_position").equals("right")) {
            lp.gravity = Gravity.END;
            globalViewModel.getToolbarLogo().setPadding(0, 0, 0, globalViewModel.getToolbarLogo().getPaddingBottom());
        }
        globalViewModel.getToolbarLogo().setLayoutParams(lp);
        // Color.parseColor throws IllegalArgumentException for an empty or malformed string, so
        // "header_background_color", and "tabbar_background_color" below, must be valid colours.
        // The same colour is used for the toolbar and the status bar.
        globalViewModel.getToolbar().setBackgroundColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("header_background_color")));
        MainActivity.getMainActivityInstance().getWindow().setStatusBarColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("header_background_color")));
        // setSystemUiVisibility replaces all UI flags. "dark" sets only the light-status-bar flag,
        // which gives dark status icons. "light" resets the flags to SYSTEM_UI_FLAG_VISIBLE, which
        // is 0. Any other value leaves the flags as they were.
        if (globalViewModel.getJsonLayoutConfig().optString("status_color").equals("dark")) {
            MainActivity.getMainActivityInstance().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else if (globalViewModel.getJsonLayoutConfig().optString("status_color").equals("light")) {
            MainActivity.getMainActivityInstance().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }

        // "header_item_color" is optional. When it is empty, the four toolbar buttons keep their
        // current text colour.
        if (!globalViewModel.getJsonLayoutConfig().optString("header_item_color").equals("")) {
            int color = Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("header_item_color"));
            globalViewModel.getToolbarOptionMenuButton().setTextColor(color);
            globalViewModel.getToolbarBackButton().setTextColor(color);
            globalViewModel.getToolbarLoadApplistButton().setTextColor(color);
            globalViewModel.getToolbarReloadButton().setTextColor(color);
        }
        //setup Configuration Header
        if (!globalViewModel.getJsonLayoutConfig().optString("item_color").equals("")) {
            globalViewModel.getTextViewCancel().setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("item_color")));
        }
        // setup Configuration tabbar
        globalViewModel.getTabbar().setBackgroundColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_background_color")));
        // setup Tabbar Space
        globalViewModel.getSpaceTabbarMenu1().setVisibility(View.GONE);
        // The three spacers between tab buttons start hidden. The configuration_tab2, tab3 and
        // tab4 cases show them one by one as more tabs appear.
        globalViewModel.getSpaceTabbarMenu2().setVisibility(View.GONE);
        globalViewModel.getSpaceTabbarMenu3().setVisibility(View.GONE);
        // setup Font Size H1
        int headlineFontSize = 18;
        // The headline size defaults to 18, otherwise it is the configured value minus 2; for
        // example "20" gives 18. Integer.valueOf needs a plain integer string.
        if (!globalViewModel.getJsonLayoutConfig().optString("headline_font_size").equals("")) {
            headlineFontSize = Integer.valueOf(globalViewModel.getJsonLayoutConfig().optString("headline_font_size")) - 2;
        }
        // setup Font H1
        globalViewModel.setFontH1(globalViewModel.getJsonLayoutConfig().optString("headline_font").replace(".ttf", "").replace(".otf", ""));
        // The font name loses ".ttf" or ".otf" because setCSS appends ".ttf" when it loads from
        // assets/fonts. With the default size the result reads like
        // "color:#333333;font-family:Roboto;font-size:18px;". setHeaderTitleAndButton applies this
        // string to the toolbar title.
        globalViewModel.setCssH1StyleString("color:" + globalViewModel.getJsonLayoutConfig().optString("headline_font_color") + ";" + "font-family:" + globalViewModel.getFontH1() + ";" + "font-size:" + headlineFontSize + "px;");

        // Body Font Settings
        //setup Font Size Body
        int copyFontSize = 12;
        // The body size defaults to 12, otherwise it is the configured value minus 2; for example
        // "14" gives 12.
        if (!globalViewModel.getJsonLayoutConfig().optString("copy_font_size").equals("")) {
            copyFontSize = Integer.valueOf(globalViewModel.getJsonLayoutConfig().optString("copy_font_size")) - 2;
        }
        // setup Font Body
        globalViewModel.setFontBody(globalViewModel.getJsonLayoutConfig().optString("copy_font").replace(".ttf", "").replace(".otf", ""));
        // The body CSS string has the same shape as the H1 string. setHeaderTitleAndButton applies
        // it to the toolbar text button and the icon button.
        globalViewModel.setCssBodyStyleString("color:" + globalViewModel.getJsonLayoutConfig().optString("copy_font_color") + ";" + "font-family:" + globalViewModel.getFontBody() + ";" + "font-size:" + copyFontSize + "px;");
//        Button Font Settings
        globalViewModel.setCssButtonStyleString("color:" + globalViewModel.getJsonLayoutConfig().optString("button_text_color") + ";" + "font-family:" + globalViewModel.getJsonLayoutConfig().optString("button_font") + ";");
        // The button string keeps the font name with its extension, which setCSS strips when
        // loading. "button_font_size" is appended exactly as configured, with no "px" added.
        // "button_font_style" is appended raw, so it must already be CSS text ending in ";" for
        // any later key to parse.
        if (!globalViewModel.getJsonLayoutConfig().optString("button_font_size").equals("")) {
            globalViewModel.setCssButtonStyleString(globalViewModel.getCssButtonStyleString() + "font-size:" + globalViewModel.getJsonLayoutConfig().optString("button_font_size") + ";");
        }
        if (!globalViewModel.getJsonLayoutConfig().optString("button_font_style").equals("")) {
            globalViewModel.setCssButtonStyleString(globalViewModel.getCssButtonStyleString() + globalViewModel.getJsonLayoutConfig().optString("button_font_style"));
        }

        //setup Designer Translation
        if(getEntryWithTypeOfGlobalArrData("translation")!=null) {
            // The translation entry's "content" holds lines of the form "key|language|text". Only
            // lines whose language equals the device language go into the map. Each content entry
            // whose "name" is a key is then renamed. For example, "Home|fr|Accueil" on a French
            // device renames an entry named "Home" to "Accueil".
            JSONObject jsonObjectTranslation = getEntryWithTypeOfGlobalArrData("translation");
            Map<String, String> mapTranslation;
            System.out.println("jsonObjectTranslation: " + jsonObjectTranslation);
            System.out.println("Locale.getDefault().getLanguage(): " + Locale.getDefault().getLanguage());
            // optString returns "" rather than null for a missing field, so this branch runs
            // whenever a translation entry exists. Missing content yields a single empty line,
            // which is then skipped.
            if (Objects.requireNonNull(jsonObjectTranslation).optString("content") != null) {
                String content = jsonObjectTranslation.optString("content");
                // The split is on runs of CR and LF, so blank lines and Windows line endings give
                // no empty elements between lines.
                String[] arrLines = content.split("[\\r\\n]+");
                mapTranslation = new HashMap<>();
                for (String arrLine : arrLines) {
                    System.out.println("arrLines: " + arrLine);
                    // split() drops trailing empty strings, so "key|fr|" gives two fields and is
                    // skipped. Fields after the third are ignored.
                    String[] arrTmp = arrLine.split("\\|");
                    // An empty line or one with fewer than three "|" fields is skipped.
                    if (arrTmp.length < 3) continue;
                    System.out.println("0: " + arrTmp[0] + " 1: " + arrTmp[1] + " 2: " + arrTmp[2]);
                    if (arrTmp[1].equals(Locale.getDefault().getLanguage())) {
                        // If a key appears more than once for the same language, the later line
                        // wins.
                        mapTranslation.put(arrTmp[0], arrTmp[2]);
                    }
                }
                System.out.println("mapTranslation: " + mapTranslation);

                for (int i = 0; i < globalViewModel.getJsonContentConfigArray().length(); i++) {
                    try {
                        JSONObject jsonContentObject = globalViewModel.getJsonContentConfigArray().getJSONObject(i);
                        // Renaming happens before the main loop below, so tab labels and
                        // option-menu items built from "name" show the translated text.
                        if (mapTranslation.get(jsonContentObject.optString("name")) != null) {
                            System.out.println("mapTranslation---: " + mapTranslation.get(jsonContentObject.optString("name")));
                            jsonContentObject.put("name", mapTranslation.get(jsonContentObject.optString("name")));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        for (int i = 0; i < globalViewModel.getJsonContentConfigArray().length(); i++) {
            try {

                // An entry's "tabbar_icon" takes precedence over its "icon". An entry with neither
                // keeps an empty icon string.
                String currentIconString = "";
                //setup Buttons Icons and Config Options
                if (!globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("tabbar_icon").equals("")) {
                    currentIconString = globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("tabbar_icon");
                } else if (!globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("icon").equals("")) {
                    currentIconString = globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("icon");
                }

                int iconID = 0;
                if (!currentIconString.equals("")) {
                    // Themify glyphs are looked up with the "ti_" prefix. Icons starting with
                    // "fa-", "et-" or "gi-" use no prefix and their own font. The chosen Typeface
                    // is stored in the shared view model, so each entry with an icon replaces the
                    // font that later code reads through getFont().
                    String namespace = "ti_";
                    // check type of icon and set fallback font-style and icon-namespace
                    if (currentIconString.startsWith("fa-")) {
                        namespace = "";
                        globalViewModel.setFont(Typeface.createFromAsset(MainActivity.getMainActivityInstance().getAssets(),
                                "fonts/fontawesome-webfont.ttf"));
                    } else if (currentIconString.startsWith("et-")) {
                        namespace = "";
                        globalViewModel.setFont(Typeface.createFromAsset(MainActivity.getMainActivityInstance().getAssets(),
                                "fonts/entypo.ttf"));
                    } else if (currentIconString.startsWith("gi-")) {
                        namespace = "";
                        globalViewModel.setFont(Typeface.createFromAsset(MainActivity.getMainActivityInstance().getAssets(),
                                "fonts/glyphicons-halflings-regular.ttf"));
                    } else {
                        globalViewModel.setFont(Typeface.createFromAsset(MainActivity.getMainActivityInstance().getAssets(),
                                "fonts/themify.ttf"));
                    }

                    // Resource names cannot contain "-", so dashes become underscores before the
                    // lookup. For example, "fa-home" is looked up as string "fa_home" and "home"
                    // as "ti_home". getIdentifier returns 0 when no such string resource exists.
                    currentIconString = currentIconString.replace("-", "_");
                    iconID = MainActivity.getMainActivityInstance().getResources().getIdentifier(namespace + currentIconString, "string", MainActivity.getMainActivityInstance().getPackageName());
                }

                // Any entry without a resolved icon, including one with no icon at all, gets the
                // "ti_themify_logo" id. Only "none" with no matching "ti_none" resource leaves
                // iconID at 0.
                if (iconID == 0 && !currentIconString.equals("none")) {
                    iconID = MainActivity.getMainActivityInstance().getResources().getIdentifier("ti_themify_logo", "string", MainActivity.getMainActivityInstance().getPackageName());
                }

                // show button in the header
                if (globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("type").equals("configuration_main_option") || globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("type").equals("configuration_option")) {
                    // The themify logo id and "none" mark "no real icon". In that case the option
                    // button shows the menu glyph instead.
                    if (iconID != 0 && iconID != MainActivity.getMainActivityInstance().getResources().getIdentifier("ti_themify_logo", "string", MainActivity.getMainActivityInstance().getPackageName())) {
                        globalViewModel.getToolbarOptionMenuButton().setTypeface(globalViewModel.getFont());
                        globalViewModel.getToolbarOptionMenuButton().setText(iconID);
                        // The font and id are saved together so setCurrentFragmentToolbarTabbar
                        // can restore the option button's glyph whenever the "main_root" screen is
                        // shown again.
                        globalViewModel.setFontToolbarIconID(globalViewModel.getFont());
                        globalViewModel.setToolbarIconID(iconID);
                    } else {
                        globalViewModel.getToolbarOptionMenuButton().setText(R.string.ti_menu);
                        globalViewModel.setFontToolbarIconID(globalViewModel.getFont());
                        globalViewModel.setToolbarIconID(R.string.ti_menu);
                    }
                    // Both option types set the entry's "nextviewtype" to "list" before building
                    // it, so getFragmentForElement creates a FragmentList. Every entry whose
                    // parent_id is "mo" or "main_option" then becomes an item in it. A later
                    // option entry replaces this fragment.
                    globalViewModel.getToolbarOptionMenuButton().setVisibility(View.VISIBLE);
                    globalViewModel.getJsonContentConfigArray().getJSONObject(i).put("nextviewtype", "list");
                    globalViewModel.setFragmentOptionMenu(getFragmentForElement(globalViewModel.getJsonContentConfigArray().getJSONObject(i)));
                    for (int a = 0; a < globalViewModel.getJsonContentConfigArray().length(); a++) {
                        if (globalViewModel.getJsonContentConfigArray().getJSONObject(a).optString("parent_id").equals("mo") || globalViewModel.getJsonContentConfigArray().getJSONObject(a).optString("parent_id").equals("main_option")) {
                            ((FragmentList) globalViewModel.getFragmentOptionMenu()).addItem(globalViewModel.getJsonContentConfigArray().getJSONObject(a));
                        }
                    }
                }

                switch (globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("type")) {
                    case "configuration_main":
                        // "configuration_main" defines tab 1: its interface, its JSON object and
                        // its fragment. The fragment is shown at once under "main_root", so the
                        // first screen appears while the loop is still running.
                        globalViewModel.setFragment1Interface(globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("interface"));
                        globalViewModel.setFragment1jsonObject(globalViewModel.getJsonContentConfigArray().getJSONObject(i));
                        globalViewModel.setFragment1(getFragmentForElement(globalViewModel.getFragment1jsonObject()));
                        showFragment(globalViewModel.getFragment1(), "main_root");
                        // if button view add in tabbar
                        if (iconID != 0) {
                            globalViewModel.getTabbar().setVisibility(View.GONE);
                            globalViewModel.setShowTabbar(false);

                            globalViewModel.getTabbarMenu1().setVisibility(View.VISIBLE);
                            ((TextView) globalViewModel.getTabbarMenu1().getChildAt(0)).setTypeface(globalViewModel.getFont());
                            ((TextView) globalViewModel.getTabbarMenu1().getChildAt(0)).setText(iconID);
                            ((TextView) globalViewModel.getTabbarMenu1().getChildAt(1)).setText(globalViewModel.getFragment1jsonObject().optString("name"));
                        }
                        // For tab 1 the option object is the main entry itself, unlike tabs 2 to
                        // 4, which take it from their own "_option" entries.
                        globalViewModel.setFragment1jsonOptionObject(globalViewModel.getJsonContentConfigArray().getJSONObject(i));
                        break;
                    case "configuration_main_search":
                        // Enabling search re-shows tab 1 under "main_root" so
                        // setCurrentFragmentToolbarTabbar reads the new flag and shows the search
                        // bar. This adds another back-stack entry with the same tag.
                        globalViewModel.setFragment1SearchActive(true);
                        globalViewModel.setFragment1SearchInterface(globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("interface"));
                        globalViewModel.setFragment1SearchInterfaceParameter(globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("interface_parameter"));
                        showFragment(globalViewModel.getFragment1(), "main_root");
                        break;
                    case "configuration_tab1_data_empty":
                        // The flag is read on "main_root". When tab 1's list has no items, the
                        // stored entry, which is the first of this type, is put into it as a
                        // placeholder row.
                        globalViewModel.setFragment1DataEmpty();
                        globalViewModel.setFragment1EmptyJsonObject(getEntryWithTypeOfGlobalArrData("configuration_tab1_data_empty"));
                        break;
                    case "configuration_tab1_option_right": {
                        // The tab 1 object is the same instance that sits in the content array, so
                        // the put also changes that entry. getFragmentForElement copies
                        // "header_textbutton_right" into the bundle when a fragment is built from
                        // this object.
                        JSONObject tempJson = globalViewModel.getFragment1jsonObject();
                        tempJson.put("header_textbutton_right", globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("id"));
                        globalViewModel.setFragment1jsonObject(tempJson);
                        break;
                    }
                    case "configuration_tab2":
                        globalViewModel.setFragment2Interface(globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("interface"));
                        globalViewModel.setFragment2jsonObject(globalViewModel.getJsonContentConfigArray().getJSONObject(i));
                        globalViewModel.setFragment2(getFragmentForElement(globalViewModel.getFragment2jsonObject()));
                        // The tab bar is made visible unless tab 1's "nextviewtype_configuration"
                        // contains "hideTabbar". showTabbar is set either way, so later navigation
                        // shows the bar again unless a branch hides it.
                        if (!globalViewModel.getFragment1jsonObject().optString("nextviewtype_configuration").contains("hideTabbar")) {
                            globalViewModel.getTabbar().setVisibility(View.VISIBLE);
                        }
                        globalViewModel.setShowTabbar(true);
                        globalViewModel.getTabbarMenu2().setVisibility(View.VISIBLE);
                        ((TextView) globalViewModel.getTabbarMenu2().getChildAt(0)).setTypeface(globalViewModel.getFont());
                        // The typeface is always set, but the glyph only when iconID is non-zero.
                        // With "none", tab button 2 shows just its name.
                        if (iconID != 0) ((TextView) globalViewModel.getTabbarMenu2().getChildAt(0)).setText(iconID);
                        ((TextView) globalViewModel.getTabbarMenu2().getChildAt(1)).setText(globalViewModel.getFragment2jsonObject().optString("name"));
                        //show space when second button is shown
                        if (!((TextView) globalViewModel.getTabbarMenu1().getChildAt(0)).getText().equals("")) {
                            // Spacer 1 appears only when tab button 1 has glyph text, and then the
                            // tab bar's weight sum becomes 4. Tabs 3 and 4 raise the sum to 6 and
                            // 9.
                            globalViewModel.getSpaceTabbarMenu1().setVisibility(View.VISIBLE);
                            globalViewModel.getTabbar().setWeightSum(4);
                        }
                        break;
                    case "configuration_tab2_search":
                        globalViewModel.setFragment2SearchActive(true);
                        globalViewModel.setFragment2SearchInterface(globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("interface"));
                        globalViewModel.setFragment2SearchInterfaceParameter(globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("interface_parameter"));
                        break;
                    case "configuration_tab2_data_empty":
                        globalViewModel.setFragment2DataEmpty();
                        globalViewModel.setFragment2EmptyJsonObject(getEntryWithTypeOfGlobalArrData("configuration_tab2_data_empty"));
                        break;
                    case "configuration_tab2_option":
                        // A real icon is saved with its font for tab 2's option button. A missing
                        // icon or the themify-logo fallback gives the menu glyph instead. The
                        // flag, option fragment and option object are read by the "t2_root" branch
                        // of setCurrentFragmentToolbarTabbar.
                        if (iconID != 0 && iconID != MainActivity.getMainActivityInstance().getResources().getIdentifier("ti_themify_logo", "string", MainActivity.getMainActivityInstance().getPackageName())) {
                            globalViewModel.setFontToolbar2IconID(globalViewModel.getFont());
                            globalViewModel.setToolbar2IconID(iconID);
                        } else {
                            globalViewModel.setToolbar2IconID(R.string.ti_menu);
                        }
                        globalViewModel.setFragment2Option();
                        globalViewModel.setFragment2OptionMenu(getFragmentForElement(globalViewModel.getJsonContentConfigArray().getJSONObject(i)));
                        globalViewModel.setFragment2jsonOptionObject(globalViewModel.getJsonContentConfigArray().getJSONObject(i));
                        break;
                    case "configuration_tab2_option_right": {
                        JSONObject tempJson = globalViewModel.getFragment2jsonObject();
                        tempJson.put("header_textbutton_right", globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("id"));
                        globalViewModel.setFragment2jsonObject(tempJson);
                        break;
                    }
                    case "configuration_tab3":
                        globalViewModel.setFragment3Interface(globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("interface"));
                        globalViewModel.setFragment3jsonObject(globalViewModel.getJsonContentConfigArray().getJSONObject(i));
                        globalViewModel.setFragment3(getFragmentForElement(globalViewModel.getFragment3jsonObject()));
                        // Tab 3 works like tab 2 but does not touch the tab bar's visibility or
                        // showTabbar. It always shows spacer 2 without checking the previous
                        // button.
                        globalViewModel.getTabbarMenu3().setVisibility(View.VISIBLE);
                        ((TextView) globalViewModel.getTabbarMenu3().getChildAt(0)).setTypeface(globalViewModel.getFont());
                        if (iconID != 0) ((TextView) globalViewModel.getTabbarMenu3().getChildAt(0)).setText(iconID);
                        ((TextView) globalViewModel.getTabbarMenu3().getChildAt(1)).setText(globalViewModel.getFragment3jsonObject().optString("name"));
                        //show space when third button is shown
                        globalViewModel.getSpaceTabbarMenu2().setVisibility(View.VISIBLE);
                        globalViewModel.getTabbar().setWeightSum(6);
                        break;
                    case "configuration_tab3_search":
                        globalViewModel.setFragment3SearchActive(true);
                        globalViewModel.setFragment3SearchInterface(globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("interface"));
                        globalViewModel.setFragment3SearchInterfaceParameter(globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("interface_parameter"));
                        break;
                    case "configuration_tab3_data_empty":
                        globalViewModel.setFragment3DataEmpty();
                        globalViewModel.setFragment3EmptyJsonObject(getEntryWithTypeOfGlobalArrData("configuration_tab3_data_empty"));
                        break;
                    case "configuration_tab3_option":
                        // The tab 3 option is set up the same way as the tab 2 option and is read
                        // by the "t3_root" branch.
                        if (iconID != 0 && iconID != MainActivity.getMainActivityInstance().getResources().getIdentifier("ti_themify_logo", "string", MainActivity.getMainActivityInstance().getPackageName())) {
                            globalViewModel.setFontToolbar3IconID(globalViewModel.getFont());
                            globalViewModel.setToolbar3IconID(iconID);
                        } else {
                            globalViewModel.setToolbar3IconID(R.string.ti_menu);
                        }
                        globalViewModel.setFragment3Option();
                        globalViewModel.setFragment3OptionMenu(getFragmentForElement(globalViewModel.getJsonContentConfigArray().getJSONObject(i)));
                        globalViewModel.setFragment3jsonOptionObject(globalViewModel.getJsonContentConfigArray().getJSONObject(i));
                        break;
                    case "configuration_tab3_option_right": {
                        JSONObject tempJson = globalViewModel.getFragment3jsonObject();
                        tempJson.put("header_textbutton_right", globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("id"));
                        globalViewModel.setFragment3jsonObject(tempJson);
                        break;
                    }
                    case "configuration_tab4":
                        globalViewModel.setFragment4Interface(globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("interface"));
                        globalViewModel.setFragment4jsonObject(globalViewModel.getJsonContentConfigArray().getJSONObject(i));
                        globalViewModel.setFragment4(getFragmentForElement(globalViewModel.getFragment4jsonObject()));
                        globalViewModel.getTabbarMenu4().setVisibility(View.VISIBLE);
                        ((TextView) globalViewModel.getTabbarMenu4().getChildAt(0)).setTypeface(globalViewModel.getFont());
                        if (iconID != 0) ((TextView) globalViewModel.getTabbarMenu4().getChildAt(0)).setText(iconID);
                        ((TextView) globalViewModel.getTabbarMenu4().getChildAt(1)).setText(globalViewModel.getFragment4jsonObject().optString("name"));
                        //show space when fourth button is shown
                        globalViewModel.getSpaceTabbarMenu3().setVisibility(View.VISIBLE);
                        globalViewModel.getTabbar().setWeightSum(9);
                        break;
                    case "configuration_tab4_search":
                        globalViewModel.setFragment4SearchActive(true);
                        globalViewModel.setFragment4SearchInterface(globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("interface"));
                        globalViewModel.setFragment4SearchInterfaceParameter(globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("interface_parameter"));
                        break;
                    case "configuration_tab4_data_empty":
                        globalViewModel.setFragment4DataEmpty();
                        globalViewModel.setFragment4EmptyJsonObject(getEntryWithTypeOfGlobalArrData("configuration_tab4_data_empty"));
                        break;
                    case "configuration_tab4_option":
                        // The tab 4 option is set up the same way as the tab 2 option and is read
                        // by the "t4_root" branch.
                        if (iconID != 0 && iconID != MainActivity.getMainActivityInstance().getResources().getIdentifier("ti_themify_logo", "string", MainActivity.getMainActivityInstance().getPackageName())) {
                            globalViewModel.setFontToolbar4IconID(globalViewModel.getFont());
                            globalViewModel.setToolbar4IconID(iconID);
                        } else {
                            globalViewModel.setToolbar4IconID(R.string.ti_menu);
                        }
                        globalViewModel.setFragment4Option();
                        globalViewModel.setFragment4OptionMenu(getFragmentForElement(globalViewModel.getJsonContentConfigArray().getJSONObject(i)));
                        globalViewModel.setFragment4jsonOptionObject(globalViewModel.getJsonContentConfigArray().getJSONObject(i));
                        break;
                    case "configuration_tab4_option_right": {
                        JSONObject tempJson = globalViewModel.getFragment4jsonObject();
                        tempJson.put("header_textbutton_right", globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("id"));
                        globalViewModel.setFragment4jsonObject(tempJson);
                        break;
                    }
                    case "configuration_scanner":
                        globalViewModel.setScannerjsonObject(globalViewModel.getJsonContentConfigArray().getJSONObject(i));
                        // getString throws JSONException when "interface" is missing. The catch
                        // below then ends the work for this entry only.
                        globalViewModel.setScannerInterface(globalViewModel.getScannerjsonObject().getString("interface"));
                        break;
                    case "configuration_push":
                        // Each run of setUpConfig appends every "configuration_push" entry to the
                        // view-model array. Nothing here clears that array first.
                        addConfigurationToPushTemplateArray(globalViewModel.getJsonContentConfigArray().getJSONObject(i));
                        break;
                }

            } catch (JSONException e) {
                // A JSON error ends the handling of the current entry only, and the loop goes on
                // with the next one.
                e.printStackTrace();
            }
        }
    }



    private void addConfigurationToPushTemplateArray(JSONObject jsonContentObject) {
        globalViewModel.getArrayOfPushTemplates().put(jsonContentObject);
    }
    // endregion Layout & Content Config (Read Config - set Values)

    Fragment getFragmentForElement(JSONObject jsonContentObject) throws JSONException {
        // Chooses a fragment class from the entry's "nextviewtype" and passes entry fields as
        // string arguments. Missing fields become "" through optString. Returns null only when a
        // class found by the default branch cannot be instantiated.
        Fragment resultFragment = null;
        Log.i("_jsonElement", "getFragmentForElement: " + jsonContentObject);
        Bundle bundle = new Bundle();
        // These five fields go into every bundle, but the bundle is attached only in the branches
        // that call setArguments.
        bundle.putString("id", jsonContentObject.optString("id"));
        bundle.putString("parent_id", jsonContentObject.optString("parent_id"));
        bundle.putString("header_title", jsonContentObject.optString("header_title"));
        bundle.putString("header_textbutton_right", jsonContentObject.optString("header_textbutton_right"));
        bundle.putString("interface_parameter", jsonContentObject.optString("interface_parameter"));
        String nextViewType = jsonContentObject.optString("nextviewtype");
        switch (nextViewType) {
            case "list":
            case "CBListView":
            case "downloadlist":
            case "CBMediaListView":
            case "CBFavouriteListView":
            case "CBFavouriteDetailListView":
                resultFragment = new FragmentList();
                // A "CBFavouriteListView" list is filled from the downloaded-objects array, with
                // each object tagged type "favourite". When that array is empty, the list gets a
                // single entry with a fixed name and subtitle instead.
                if (jsonContentObject.optString("nextviewtype").equals("CBFavouriteListView")) {
                    if (globalViewModel.getArrayOfDownloadedObjects().length() == 0) {
                        JSONObject jsonElement = new JSONObject();
                        try {
                            jsonElement.put("name", "Keine Downloads vorhanden");
                            jsonElement.put("subtitle", "Sie haben noch kein Medium heruntergeladen.");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        ((FragmentList) resultFragment).addItem(jsonElement);
                    } else {
                        JSONObject downloadedObject;
                        for (int i = 0; i < globalViewModel.getArrayOfDownloadedObjects().length(); i++) {
                            downloadedObject = globalViewModel.getArrayOfDownloadedObjects().getJSONObject(i);
                            try {
                                // put() changes the objects held in the view-model array itself,
                                // so their "type" stays changed for every other reader of that
                                // array.
                                downloadedObject.put("type", "favourite");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            ((FragmentList) resultFragment).addItem(downloadedObject);
                        }
                    }
                }
                // A "CBFavouriteDetailListView" list is filled from the favourites array, with
                // items tagged "favouriteDetail", and gets no "interface" argument. Every other
                // list type gets one.
                if (jsonContentObject.optString("nextviewtype").equals("CBFavouriteDetailListView")) {
                    if (globalViewModel.getArrayOfFavouriteObjects().length() == 0) {
                        JSONObject jsonElement = new JSONObject();
                        try {
                            jsonElement.put("name", "Keine Favoriten vorhanden");
                            jsonElement.put("subtitle", "Sie haben noch keinen Inhalt als Favorit markiert.");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        ((FragmentList) resultFragment).addItem(jsonElement);
                    } else {
                        JSONObject favouriteObject;
                        for (int i = 0; i < globalViewModel.getArrayOfFavouriteObjects().length(); i++) {
                            favouriteObject = globalViewModel.getArrayOfFavouriteObjects().getJSONObject(i);
                            try {
                                favouriteObject.put("type", "favouriteDetail");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            ((FragmentList) resultFragment).addItem(favouriteObject);
                        }
                    }
                } else {
                    // The device language is appended to the list interface. For example,
                    // "list.php?id=3" on an English device becomes "list.php?id=3&cbl=en".
                    bundle.putString("interface", jsonContentObject.optString("interface") + "&cbl=" + Locale.getDefault().getLanguage());
                }
                resultFragment.setArguments(bundle);
                break;
            case "detail":
            case "CBDetailView":
                resultFragment = new FragmentDetail();

                // A detail view loads through its "interface" argument only when the entry has no
                // inline "content", has a non-empty "interface" and its "webviewmode" is not
                // "webapp". Otherwise the entry object is handed over directly and no arguments
                // are set.
                if (jsonContentObject.optString("content").equals("") && !jsonContentObject.optString("interface").equals("") && !jsonContentObject.optString("webviewmode").equals("webapp")) {
                    bundle.putString("nextviewtype_configuration", jsonContentObject.optString("nextviewtype_configuration"));
                    bundle.putString("interface", jsonContentObject.optString("interface"));
                    resultFragment.setArguments(bundle);
                } else {
                    ((FragmentDetail) resultFragment).jsonContentObject = jsonContentObject;
                }
                break;

            case "CBEntryView":
                // The entry view gets both picture fields on top of the common bundle fields, but
                // no "interface".
                resultFragment = new FragmentEntryView();
                bundle.putString("picture", jsonContentObject.optString("picture"));
                bundle.putString("picture_primary", jsonContentObject.optString("picture_primary"));
                resultFragment.setArguments(bundle);
                break;
            case "map":
            case "CBMapView":
                resultFragment = new FragmentMap();
                bundle.putString("interface", jsonContentObject.optString("interface"));
                resultFragment.setArguments(bundle);
                break;

            case "collection":
            case "CBCollectionView":
                resultFragment = new FragmentStaggeredGrid();
                bundle.putString("interface", jsonContentObject.optString("interface"));
                resultFragment.setArguments(bundle);
                break;
            case "CBCalendarView":
                resultFragment = new FragmentCalendar();
                bundle.putString("interface", jsonContentObject.optString("interface"));
                bundle.putString("css", jsonContentObject.optString("css"));
                bundle.putString("weekdays", jsonContentObject.optString("weekdays"));
                resultFragment.setArguments(bundle);
                break;
            case "add2photo":
                resultFragment = new FragmentAdd2photo();
                bundle.putString("interface", jsonContentObject.optString("interface"));
                bundle.putString("scale", jsonContentObject.optString("scale"));
                resultFragment.setArguments(bundle);
                break;
            default:
                // any other view type is looked up as a fragment class of this package
                boolean existing = true;
                // Any other "nextviewtype" is treated as a class name inside the app package,
                // instantiated through its no-argument constructor.
                try {
                    resultFragment = (Fragment) Class.forName(MainActivity.getMainActivityInstance().getPackageName() + "." + jsonContentObject.optString("nextviewtype")).newInstance();
                } catch (InstantiationException | IllegalAccessException e) {
                    existing = false;
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    // When no such class exists, a FragmentDetail shows a message naming the
                    // unknown type. The message is written into the entry's own "content", and no
                    // bundle is attached.
                    existing = false;
                    resultFragment = new FragmentDetail();
                    ((FragmentDetail) resultFragment).jsonContentObject = jsonContentObject;
                    jsonContentObject.put("content", "Der Inhaltstyp " + jsonContentObject.optString("nextviewtype") + " ist nicht definiert");
                }
                // Only a class that was actually created gets the bundle, with "interface" added.
                if (existing) {
                    bundle.putString("interface", jsonContentObject.optString("interface"));
                    resultFragment.setArguments(bundle);
                }
        }
        // The caller passes this straight to showFragment, so a null result reaches
        // FragmentTransaction.replace.
        return resultFragment;
    }

    void showFragment(Fragment fragment, String tag) {
        // runOnUiThread runs at once when already on the UI thread and is posted otherwise. The
        // progress bar is turned on before the transaction.
        MainActivity.getMainActivityInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // show the progress bar while the fragment loads
                globalViewModel.getProgressBar().setVisibility(View.VISIBLE);
            }
        });
        // Each call replaces the content frame and pushes an entry named tag. getParentParentID
        // later scans these names to find the tab a nested screen belongs to.
        FragmentManager fragmentManager = MainActivity.getMainActivityInstance().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, fragment, tag);
        fragmentTransaction.addToBackStack(tag);
        // commit() is asynchronous, so the fragment is attached later, while the toolbar state
        // below is set right away.
        fragmentTransaction.commit();
        setCurrentFragmentToolbarTabbar(fragment, tag);
    }

    void setCurrentFragmentToolbarTabbar(Fragment fragment, String tag) {
        // Starts from a baseline: the current fragment is recorded, full screen is off, the
        // toolbar is visible, all its buttons and the search bar are hidden, and the tab colours
        // are reset. The tag branch below then turns on only what that screen needs.
        globalViewModel.setCurrentFragment(fragment);
        globalViewModel.getFullscreenOptionMenuButton().setVisibility(View.GONE);
        globalViewModel.getFullscreenReloadButton().setVisibility(View.GONE);
        MainActivity.getMainActivityInstance().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        globalViewModel.getToolbar().setVisibility(View.VISIBLE);
        globalViewModel.getToolbarOptionMenuButton().setVisibility(View.GONE);
        globalViewModel.getToolbarReloadButton().setVisibility(View.GONE);
        globalViewModel.getToolbarBackButton().setVisibility(View.GONE);
        globalViewModel.getToolbarLoadApplistButton().setVisibility(View.GONE);

        globalViewModel.getSearchbar().setVisibility(View.GONE);



        // The tab bar comes back only after a "configuration_tab2" entry has set showTabbar. The
        // branches below can still hide it again.
        if (globalViewModel.getShowTabbar()) {
            globalViewModel.getTabbar().setVisibility(View.VISIBLE);
        }
        // All eight tab texts take "tabbar_normal_color" when it is set, otherwise the
        // R.color.tabbarText resource. The branch for the active tab then recolours its two texts
        // with "tabbar_selected_color".
        if (globalViewModel.getJsonLayoutConfig() != null && !globalViewModel.getJsonLayoutConfig().optString("tabbar_normal_color").equals("")) {
            ((TextView) globalViewModel.getTabbarMenu1().getChildAt(0)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_normal_color")));
            ((TextView) globalViewModel.getTabbarMenu1().getChildAt(1)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_normal_color")));
            ((TextView) globalViewModel.getTabbarMenu2().getChildAt(0)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_normal_color")));
            ((TextView) globalViewModel.getTabbarMenu2().getChildAt(1)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_normal_color")));
            ((TextView) globalViewModel.getTabbarMenu3().getChildAt(0)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_normal_color")));
            ((TextView) globalViewModel.getTabbarMenu3().getChildAt(1)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_normal_color")));
            ((TextView) globalViewModel.getTabbarMenu4().getChildAt(0)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_normal_color")));
            ((TextView) globalViewModel.getTabbarMenu4().getChildAt(1)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_normal_color")));
        } else {
            ((TextView) globalViewModel.getTabbarMenu1().getChildAt(0)).setTextColor(ResourcesCompat.getColor(MainActivity.getMainActivityInstance().getResources(), R.color.tabbarText, null));
            ((TextView) globalViewModel.getTabbarMenu1().getChildAt(1)).setTextColor(ResourcesCompat.getColor(MainActivity.getMainActivityInstance().getResources(), R.color.tabbarText, null));
            ((TextView) globalViewModel.getTabbarMenu2().getChildAt(0)).setTextColor(ResourcesCompat.getColor(MainActivity.getMainActivityInstance().getResources(), R.color.tabbarText, null));
            ((TextView) globalViewModel.getTabbarMenu2().getChildAt(1)).setTextColor(ResourcesCompat.getColor(MainActivity.getMainActivityInstance().getResources(), R.color.tabbarText, null));
            ((TextView) globalViewModel.getTabbarMenu3().getChildAt(0)).setTextColor(ResourcesCompat.getColor(MainActivity.getMainActivityInstance().getResources(), R.color.tabbarText, null));
            ((TextView) globalViewModel.getTabbarMenu3().getChildAt(1)).setTextColor(ResourcesCompat.getColor(MainActivity.getMainActivityInstance().getResources(), R.color.tabbarText, null));
            ((TextView) globalViewModel.getTabbarMenu4().getChildAt(0)).setTextColor(ResourcesCompat.getColor(MainActivity.getMainActivityInstance().getResources(), R.color.tabbarText, null));
            ((TextView) globalViewModel.getTabbarMenu4().getChildAt(1)).setTextColor(ResourcesCompat.getColor(MainActivity.getMainActivityInstance().getResources(), R.color.tabbarText, null));
        }
        // Tags ending in "_root" are tab root screens. "main" and "mo" are nested tab 1 screens,
        // "t2"/"tab2", "t3"/"tab3" and "t4"/"tab4" are nested tab screens, and "applist" is the
        // app list. Any other tag is resolved through the back stack.
        switch (tag) {
            case "applist":
                globalViewModel.getToolbarReloadButton().setVisibility(View.VISIBLE);
                globalViewModel.getTabbar().setVisibility(View.GONE);
                break;
            case "mo":
                // A nested tab 1 screen gets a back button and tab 1 highlighting.
                globalViewModel.getToolbarBackButton().setVisibility(View.VISIBLE);
                // The authcode "-1" enables the app-list button.
                if(globalViewModel.getAuthcode().equals("-1")) globalViewModel.getToolbarLoadApplistButton().setVisibility(View.VISIBLE);
                ((TextView) globalViewModel.getTabbarMenu1().getChildAt(0)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_selected_color")));
                ((TextView) globalViewModel.getTabbarMenu1().getChildAt(1)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_selected_color")));
                // In the "mo" and "main" branches, "hideHeader" switches the window to full screen
                // but keeps the toolbar visible. Only "main_root" also hides the toolbar.
                if (globalViewModel.getFragment1jsonObject().optString("nextviewtype_configuration").contains("hideHeader")) {
                    MainActivity.getMainActivityInstance().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                if (globalViewModel.getFragment1jsonObject().optString("nextviewtype_configuration").contains("hideTabbar")) {
                    globalViewModel.getTabbar().setVisibility(View.GONE);
                }
                break;
            case "main":
                globalViewModel.getToolbarBackButton().setVisibility(View.VISIBLE);
                ((TextView) globalViewModel.getTabbarMenu1().getChildAt(0)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_selected_color")));
                ((TextView) globalViewModel.getTabbarMenu1().getChildAt(1)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_selected_color")));
                if (globalViewModel.getFragment1jsonObject().optString("nextviewtype_configuration").contains("hideHeader")) {
                    MainActivity.getMainActivityInstance().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                if (globalViewModel.getFragment1jsonObject().optString("nextviewtype_configuration").contains("hideTabbar")) {
                    globalViewModel.getTabbar().setVisibility(View.GONE);
                }
                break;
            case "main_root":
                // The tab 1 root screen is the only place where the reload button, the search bar,
                // the data-empty placeholder and the tab 1 option glyph are applied together.
                if(globalViewModel.getAuthcode().equals("-1")) globalViewModel.getToolbarReloadButton().setVisibility(View.VISIBLE);
                if (globalViewModel.getFragment1SearchActive()) {
                    globalViewModel.getSearchbar().setVisibility(View.VISIBLE);
                }
                // When the current fragment is a FragmentList with no rows yet and tab 1 is marked
                // data-empty, the stored empty entry is added as its only row. The check runs
                // right after commit, before the fragment has loaded anything.
                if (globalViewModel.getCurrentFragment().getClass().getSimpleName().equals("FragmentList") && globalViewModel.getFragment1DataEmpty()) {
                    if (((FragmentList) globalViewModel.getCurrentFragment()).getJSONContentArray().length() == 0) {
                        ((FragmentList) globalViewModel.getCurrentFragment()).getJSONContentArray().put(globalViewModel.getFragment1EmptyJsonObject());
                    }
                }
                // A toolbar icon id of 0 means setUpConfig found no option entry, and the option
                // button then stays hidden.
                if (globalViewModel.getToolbarIconID() != 0) {
                    globalViewModel.getToolbarOptionMenuButton().setVisibility(View.VISIBLE);
                    globalViewModel.getToolbarOptionMenuButton().setTypeface(globalViewModel.getFontToolbarIconID());
                    globalViewModel.getToolbarOptionMenuButton().setText(globalViewModel.getToolbarIconID());
                }
                if (globalViewModel.getJsonLayoutConfig() != null) {
                    ((TextView) globalViewModel.getTabbarMenu1().getChildAt(0)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_selected_color")));
                    ((TextView) globalViewModel.getTabbarMenu1().getChildAt(1)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_selected_color")));
                }
                // "hideHeader" on the root screen goes full screen and also hides the toolbar.
                // "viewstyle_header_item_color", if set, colours the full-screen option and reload
                // buttons.
                if (globalViewModel.getFragment1jsonObject().optString("nextviewtype_configuration").contains("hideHeader")) {
                    MainActivity.getMainActivityInstance().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    globalViewModel.getToolbar().setVisibility(View.GONE);
                    if (globalViewModel.getAuthcode().equals("-1")) globalViewModel.getFullscreenReloadButton().setVisibility(View.VISIBLE);
                    if (!globalViewModel.getFragment1jsonObject().optString("viewstyle_header_item_color").equals("")) {
                        int iColor = Color.parseColor(globalViewModel.getFragment1jsonObject().optString("viewstyle_header_item_color"));
                        globalViewModel.getFullscreenOptionMenuButton().setTextColor(iColor);
                        globalViewModel.getFullscreenReloadButton().setTextColor(iColor);
                    }
                }
                if (globalViewModel.getFragment1jsonObject().optString("nextviewtype_configuration").contains("hideTabbar")) {
                    globalViewModel.getTabbar().setVisibility(View.GONE);
                }
                break;
            case "t2_root":
                if (globalViewModel.getFragment2SearchActive()) {
                    globalViewModel.getSearchbar().setVisibility(View.VISIBLE);
                }
                if (globalViewModel.getCurrentFragment().getClass().getSimpleName().equals("FragmentList") && globalViewModel.getFragment2DataEmpty()) {
                    if (((FragmentList) globalViewModel.getCurrentFragment()).getJSONContentArray().length() == 0) {
                        ((FragmentList) globalViewModel.getCurrentFragment()).getJSONContentArray().put(globalViewModel.getFragment2EmptyJsonObject());
                    }
                }
                // The option button appears on the tab 2 root only after a
                // "configuration_tab2_option" entry has set the flag. The saved glyph is used when
                // its id is non-zero.
                if (globalViewModel.getFragment2Option()) {
                    globalViewModel.getToolbarOptionMenuButton().setVisibility(View.VISIBLE);
                    if (globalViewModel.getToolbar2IconID() != 0) {
                        globalViewModel.getToolbarOptionMenuButton().setTypeface(globalViewModel.getFontToolbar2IconID());
                        globalViewModel.getToolbarOptionMenuButton().setText(globalViewModel.getToolbar2IconID());
                    }
                }
                ((TextView) globalViewModel.getTabbarMenu2().getChildAt(0)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_selected_color")));
                ((TextView) globalViewModel.getTabbarMenu2().getChildAt(1)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_selected_color")));
                break;
            // Both short and long tag names for nested tab 2 screens get a back button and tab 2
            // highlighting.
            case "t2":
            case "tab2":
                globalViewModel.getToolbarBackButton().setVisibility(View.VISIBLE);
                ((TextView) globalViewModel.getTabbarMenu2().getChildAt(0)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_selected_color")));
                ((TextView) globalViewModel.getTabbarMenu2().getChildAt(1)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_selected_color")));
                break;
            case "t3_root":
                if (globalViewModel.getFragment3SearchActive()) {
                    globalViewModel.getSearchbar().setVisibility(View.VISIBLE);
                }
                if (globalViewModel.getCurrentFragment().getClass().getSimpleName().equals("FragmentList") && globalViewModel.getFragment3DataEmpty()) {
                    if (((FragmentList) globalViewModel.getCurrentFragment()).getJSONContentArray().length() == 0) {
                        ((FragmentList) globalViewModel.getCurrentFragment()).getJSONContentArray().put(globalViewModel.getFragment3EmptyJsonObject());
                    }
                }
                if (globalViewModel.getFragment3Option()) {
                    globalViewModel.getToolbarOptionMenuButton().setVisibility(View.VISIBLE);
                    if (globalViewModel.getToolbar3IconID() != 0) {
                        globalViewModel.getToolbarOptionMenuButton().setTypeface(globalViewModel.getFontToolbar3IconID());
                        globalViewModel.getToolbarOptionMenuButton().setText(globalViewModel.getToolbar3IconID());
                    }
                }
                ((TextView) globalViewModel.getTabbarMenu3().getChildAt(0)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_selected_color")));
                ((TextView) globalViewModel.getTabbarMenu3().getChildAt(1)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_selected_color")));
                break;
            case "t3":
            case "tab3":
                globalViewModel.getToolbarBackButton().setVisibility(View.VISIBLE);
                ((TextView) globalViewModel.getTabbarMenu3().getChildAt(0)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_selected_color")));
                ((TextView) globalViewModel.getTabbarMenu3().getChildAt(1)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_selected_color")));
                break;
            case "t4_root":
                if (globalViewModel.getFragment4SearchActive()) {
                    globalViewModel.getSearchbar().setVisibility(View.VISIBLE);
                }
                if (globalViewModel.getCurrentFragment().getClass().getSimpleName().equals("FragmentList") && globalViewModel.getFragment4DataEmpty()) {
                    if (((FragmentList) globalViewModel.getCurrentFragment()).getJSONContentArray().length() == 0) {
                        ((FragmentList) globalViewModel.getCurrentFragment()).getJSONContentArray().put(globalViewModel.getFragment4EmptyJsonObject());
                    }
                }
                if (globalViewModel.getFragment4Option()) {
                    globalViewModel.getToolbarOptionMenuButton().setVisibility(View.VISIBLE);
                    if (globalViewModel.getToolbar4IconID() != 0) {
                        globalViewModel.getToolbarOptionMenuButton().setTypeface(globalViewModel.getFontToolbar4IconID());
                        globalViewModel.getToolbarOptionMenuButton().setText(globalViewModel.getToolbar4IconID());
                    }
                }
                ((TextView) globalViewModel.getTabbarMenu4().getChildAt(0)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_selected_color")));
                ((TextView) globalViewModel.getTabbarMenu4().getChildAt(1)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_selected_color")));
                break;
            case "t4":
            case "tab4":
                globalViewModel.getToolbarBackButton().setVisibility(View.VISIBLE);
                ((TextView) globalViewModel.getTabbarMenu4().getChildAt(0)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_selected_color")));
                ((TextView) globalViewModel.getTabbarMenu4().getChildAt(1)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_selected_color")));
                break;
            default:
                // An unknown tag resolves to the nearest known tag on the back stack, with "_root"
                // stripped, and the method runs again with it. That tag is always one handled
                // above, so the recursion ends after one step. For example, "main_root" under it
                // gives "main".
                setCurrentFragmentToolbarTabbar(globalViewModel.getCurrentFragment(), getParentParentID());
        }

        // If none of the three toolbar buttons ended up visible, the option button is shown with
        // empty text.
        if (globalViewModel.getToolbarOptionMenuButton().getVisibility() == View.GONE && globalViewModel.getToolbarBackButton().getVisibility() == View.GONE && globalViewModel.getToolbarReloadButton().getVisibility() == View.GONE) {
            globalViewModel.getToolbarOptionMenuButton().setVisibility(View.VISIBLE);
            globalViewModel.getToolbarOptionMenuButton().setText("");
        }
    }

    String getParentParentID() {
        String tag;
        // Starts at the top of the back stack (offset 1) and walks down to the first entry whose
        // name is one of the known tab tags. At least one such entry must be on the stack, and
        // every entry scanned must have a name, or the lookup throws.
        int offsetFromTop = 1;
        do {
            FragmentManager.BackStackEntry backEntry = MainActivity.getMainActivityInstance().getSupportFragmentManager().getBackStackEntryAt(MainActivity.getMainActivityInstance().getSupportFragmentManager().getBackStackEntryCount() - offsetFromTop);
            tag = backEntry.getName();
            offsetFromTop++;
        } while (Objects.requireNonNull(tag).equals("") || (!tag.equals("applist") && !tag.equals("mo") && !tag.equals("main") && !tag.equals("main_root") && !tag.equals("t2") && !tag.equals("tab2") && !tag.equals("t2_root") && !tag.equals("t3") && !tag.equals("tab3") && !tag.equals("t3_root") && !tag.equals("t4") && !tag.equals("tab4") && !tag.equals("t4_root")));
        // A root tag becomes the matching nested tag. For example, with names [main_root, detail7]
        // from bottom to top, "detail7" is skipped, "main_root" matches and "main" is returned.
        if (tag.contains("_root")) {
            tag = tag.substring(0, tag.indexOf("_root"));
        }
        return tag;
    }

    void setHeaderTitleAndButton(String title, String buttonId) {
        globalViewModel.getToolbarTitle().setText(title);
        // The H1 CSS is applied first, so a set "header_item_color" overrides its colour on the
        // title.
        setCSS(globalViewModel.getCssH1StyleString(), globalViewModel.getToolbarTitle(), MainActivity.getMainActivityInstance());
        if (globalViewModel.getJsonLayoutConfig() != null && !globalViewModel.getJsonLayoutConfig().optString("header_item_color").equals("")) {
            int iColor = Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("header_item_color"));
            globalViewModel.getToolbarTitle().setTextColor(iColor);
        }
        // A non-empty title replaces the logo. An empty title shows the logo and hides the title.
        if (!title.equals("")) {
            globalViewModel.getToolbarLogo().setVisibility(View.GONE);
            globalViewModel.getToolbarTitle().setVisibility(View.VISIBLE);
        } else {
            globalViewModel.getToolbarLogo().setVisibility(View.VISIBLE);
            globalViewModel.getToolbarTitle().setVisibility(View.GONE);
        }

        // The right-hand button comes from the first content entry whose "id" equals buttonId. Its
        // name, icon, body CSS, header colour and click listener are applied. An empty buttonId
        // clears the text and hides the icon button.
        if (!buttonId.equals("")) {
            for (int i = 0; i < globalViewModel.getJsonContentConfigArray().length(); i++) {
                try {
                    if (globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("id").equals(buttonId)) {
                        // getString throws when the matched entry has no "name". The catch below
                        // logs it, and the loop goes on to later entries.
                        globalViewModel.getToolbarButton().setText(globalViewModel.getJsonContentConfigArray().getJSONObject(i).getString("name"));
                        if (!globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("icon").equals("") && !globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("icon").equals("none")) {
                            // The icon font is chosen by prefix as in setUpConfig, but only "icon"
                            // is read, never "tabbar_icon".
                            String namespace = "ti_";
                            Typeface iconTypeface;
                            if (globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("icon").startsWith("fa-")) {
                                namespace = "";
                                iconTypeface = Typeface.createFromAsset(MainActivity.getMainActivityInstance().getAssets(), "fonts/fontawesome-webfont.ttf");
                            } else if (globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("icon").startsWith("et-")) {
                                iconTypeface = Typeface.createFromAsset(MainActivity.getMainActivityInstance().getAssets(), "fonts/entypo.ttf");
                                namespace = "";
                            } else if (globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("icon").startsWith("gi-")) {
                                iconTypeface = Typeface.createFromAsset(MainActivity.getMainActivityInstance().getAssets(), "fonts/glyphicons-halflings-regular.ttf");
                                namespace = "";
                            } else {
                                iconTypeface = Typeface.createFromAsset(MainActivity.getMainActivityInstance().getAssets(), "fonts/themify.ttf");
                            }
                            globalViewModel.getToolbarButtonThemify().setTypeface(iconTypeface);
                            int buttonIconID = MainActivity.getMainActivityInstance().getResources().getIdentifier(namespace + globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("icon").replace("-", "_"), "string", MainActivity.getMainActivityInstance().getPackageName());
                            // An unknown icon name falls back to the themify logo glyph, as in setUpConfig.
                            globalViewModel.getToolbarButtonThemify().setText(buttonIconID != 0 ? buttonIconID : R.string.ti_themify_logo);
                            globalViewModel.getToolbarButtonThemify().setVisibility(View.VISIBLE);
                        } else if (!globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("icon").equals("none")) {
                            globalViewModel.getToolbarButtonThemify().setVisibility(View.VISIBLE);
                        }
                        // setCSS skips font-family on a view whose class is ThemifyTextView, so
                        // the icon typeface set above survives the body CSS on such a view.
                        setCSS(globalViewModel.getCssBodyStyleString(), globalViewModel.getToolbarButton(), MainActivity.getMainActivityInstance());
                        setCSS(globalViewModel.getCssBodyStyleString(), globalViewModel.getToolbarButtonThemify(), MainActivity.getMainActivityInstance());
                        // An entry with an empty name gets a 16 sp icon, overriding the font size
                        // from the CSS.
                        if (globalViewModel.getJsonContentConfigArray().getJSONObject(i).getString("name").equals("")) {
                            globalViewModel.getToolbarButtonThemify().setTextSize(16);
                        }
                        if (!globalViewModel.getJsonLayoutConfig().optString("header_item_color").equals("")) {
                            int iColor = Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("header_item_color"));
                            globalViewModel.getToolbarButton().setTextColor(iColor);
                            globalViewModel.getToolbarButtonThemify().setTextColor(iColor);
                        }
                        // getOnClickListener returns null for an entry with no nextviewtype and no
                        // known action, which removes any listener left from an earlier button.
                        globalViewModel.getToolbarButton().setOnClickListener(getOnClickListener(globalViewModel.getJsonContentConfigArray().getJSONObject(i)));
                        globalViewModel.getToolbarButtonThemify().setOnClickListener(getOnClickListener(globalViewModel.getJsonContentConfigArray().getJSONObject(i)));
                        // Only the first matching entry is used.
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            globalViewModel.getToolbarButton().setText("");
            globalViewModel.getToolbarButtonThemify().setVisibility(View.GONE);
        }

    }

    void setCSS(String cssString, View targetView, Context context) {
        // Shadow settings are collected over the whole string and applied once at the end. The
        // defaults are offset 0, radius 0 and white.
        boolean setShadow = false;
        float xOffset = 0, yOffset = 0, radius = 0;
        String shadowColor = "#FFFFFF";
        // The string is split on ";" into "key:value" pairs. Unknown keys and empty pieces match
        // no case and are ignored. Every handled key except background-color and the three numeric
        // shadow keys casts targetView to TextView.
        String[] splitString = cssString.split(";");
        for (String aSplitString : splitString) {
            // The key is trimmed, but most cases below trim the value separately. A value that
            // itself contains ":" keeps only the part before the second colon.
            String[] splitDeep = aSplitString.split(":");
            splitDeep[0] = splitDeep[0].trim();
            switch (splitDeep[0]) {
                case "font":
                case "font-family":
                    // If the font cannot be loaded, the view's text is set to red and the error is
                    // logged, and parsing goes on with the next pair.
                    try {
                        Typeface myTypeface;
                        // A view whose simple class name is "ThemifyTextView" keeps its icon font,
                        // and font-family is skipped for it.
                        if (!targetView.getClass().getSimpleName().equals("ThemifyTextView")) {
                            // The font always loads as assets/fonts/<name>.ttf. For example,
                            // "Roboto.otf" and "Roboto" both load "fonts/Roboto.ttf".
                            myTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + splitDeep[1].replace(".ttf", "").replace(".otf", "").trim() + ".ttf");
                            ((TextView) targetView).setTypeface(myTypeface);
                        }
                    } catch (Exception e) {
                        ((TextView) targetView).setTextColor(Color.parseColor("#ff0000"));
                        Log.e("Exception", "Unable to load typeface: " + e.getMessage());
                    }
                    break;
                case "color":
                    // A value that is 4 characters long after trimming, such as "#abc", is
                    // lengthened to 7 characters before parsing.
                    if (splitDeep[1].trim().length() == 4) {
                        String trimmed = splitDeep[1].trim();
                        // Three-digit colors are lengthened digit by digit, for example "#abc"
                        // becomes "#aabbcc".
                        splitDeep[1] = trimmed.replaceAll("#(.)(.)(.)", "#$1$1$2$2$3$3");
                    }
                    // A value without "#" gets one in front. For example, "ff0000" becomes
                    // "#ff0000".
                    if (!splitDeep[1].contains("#")) {
                        splitDeep[1] = "#" + splitDeep[1].trim();
                    }
                    ((TextView) targetView).setTextColor(Color.parseColor(splitDeep[1].trim()));
                    break;
                case "background-color":
                    if (splitDeep[1].trim().length() == 4) {
                        String trimmed = splitDeep[1].trim();
                        splitDeep[1] = trimmed.replaceAll("#(.)(.)(.)", "#$1$1$2$2$3$3");
                    }
                    // The background colour always takes the first 7 characters as #RRGGBB. For
                    // example, "#11223380" gives a background of "#112233".
                    targetView.setBackgroundColor(Color.parseColor(splitDeep[1].trim().substring(0, 7)));
                    // The alpha is then computed from the full 9-character value. In "#11223380"
                    // the last byte is 0x80, which gives 128/255, about 0.50.
                    if (splitDeep[1].trim().length() > 7) {
                        targetView.setAlpha((float) Color.blue(Color.parseColor(splitDeep[1].trim())) / 255.0f);// this takes the BLUE field as the alpha value
                    }
                    break;
                case "font-size":

                    float size;
                    if (splitDeep[1].contains("px")) {
                        // A size ending in "px" or "%" keeps only the number before it, so "14px"
                        // gives 14 and "120%" gives 120. setTextSize(float) takes the number in
                        // sp.
                        size = Float.valueOf(splitDeep[1].trim().substring(0, splitDeep[1].trim().indexOf("px")));
                    } else if (splitDeep[1].contains("%")) {
                        size = Float.valueOf(splitDeep[1].trim().substring(0, splitDeep[1].trim().indexOf("%")));
                    } else {
                        size = Float.valueOf(splitDeep[1].trim());
                    }
                    ((TextView) targetView).setTextSize(size);
                    break;
                case "text-transform":
                    // The value is compared untrimmed, so "uppercase" must follow the colon with
                    // no space to take effect.
                    if (splitDeep[1].equals("uppercase")) {
                        ((TextView) targetView).setAllCaps(true);
                    }
                    break;
                case "shadow-offset-x":
                    xOffset = Float.parseFloat(splitDeep[1].trim());
                    setShadow = true;
                    break;
                case "shadow-offset-y":
                    yOffset = Float.parseFloat(splitDeep[1].trim());
                    setShadow = true;
                    break;
                case "shadow-color":
                    shadowColor = splitDeep[1].trim();
                    setShadow = true;
                    break;
                case "shadow-radius":
                    // The radius needs a "px" suffix, as in "3px", while the two offsets are plain
                    // numbers such as "2".
                    radius = Float.parseFloat(splitDeep[1].trim().substring(0, splitDeep[1].trim().indexOf("px")));
                    setShadow = true;
                    break;
            }
        }
        // Any shadow key turns the shadow on, and the missing parts use the defaults set at the
        // top.
        if (setShadow) {
            ((TextView) targetView).setShadowLayer(radius, xOffset, yOffset, Color.parseColor(shadowColor));
        }
    }


    String getInterfaceParameterString(String interfaceParameter) {

        StringBuilder interfaceParameterString = new StringBuilder();
        // Each line of the parameter block becomes an "&"-prefixed query part. For example,
        // "a=1\nb=2" becomes "&a=1&b=2", and its ###settings_...### placeholders are then filled
        // in.
        if (!interfaceParameter.equals("")) {
            // Besides real newlines, a literal backslash-n and an encoded "%0A" also count as line
            // breaks.
            interfaceParameter = interfaceParameter.replace("\\n", "\n");
            interfaceParameter = interfaceParameter.replace("%0A", "\n");
            String[] splitter = interfaceParameter.split("\n");
            for (String aSplitter : splitter) {
                // Lines are trimmed, and an empty line still adds a bare "&".
                interfaceParameterString.append("&").append(aSplitter.trim());
            }
            System.out.println("interfaceParameterString -- " + interfaceParameterString.toString().trim());
            interfaceParameterString = new StringBuilder(parseInterfaceParameter(interfaceParameterString.toString()));
        }
        // These five parameters are appended even when interfaceParameter is empty. cbw is two
        // fifths of the display width with integer division, so a width of 1080 gives 432.
        interfaceParameterString.append("&cbw=").append(globalViewModel.getDisplayWidth() * 2 / 5);
        interfaceParameterString.append("&cbl=").append(Locale.getDefault().getLanguage());
        interfaceParameterString.append("&cbd=").append(globalViewModel.getDeviceName());
        interfaceParameterString.append("&cbv=").append(globalViewModel.getVersionName());
        interfaceParameterString.append("&cbos=android");
        Log.i("INTERFACE PARAMETER", "getInterfaceParameterString: " + interfaceParameterString);

        return interfaceParameterString.toString();
    }

    String parseInterfaceParameter(String text) {
        System.out.println("parseInterfaceParameter START -- " + text);
        // Matches ###settings_KEY### anywhere, case-insensitively. The lazy group stops at the
        // first closing "###", and DOTALL lets KEY span line breaks.
        Pattern regex = Pattern.compile("###settings_(.*?)###", Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
        Matcher m = regex.matcher(text);
        String replacement, placeholder, key;

        // The matcher keeps scanning the original string while the replacements go into text. A
        // placeholder that occurs twice is found twice, and the second replace finds nothing left
        // to change.
        while (m.find()) {
            placeholder = m.group(0);
            System.out.println("all -- " + placeholder);
            key = m.group(1);
            System.out.println("key -- " + key);
            replacement = "";
            // The replacement is the preference stored under the name KEY. A field KEY in the
            // "<authcode>_settings" object overrides it. With neither, the placeholder becomes "".
            // For example, "&u=###settings_user###" with user=42 gives "&u=42".
            if (!getStringFromPreferences(key).equals("")) {
                replacement = getStringFromPreferences(key);
            }
            JSONObject jsonObject = getJSONObjectFromPreferences(globalViewModel.getCurrentAppAuthcode() + "_settings");
            System.out.println("jsonObject-------------- " + jsonObject);
            // getJSONObjectFromPreferences returns null only when the stored settings text is not
            // a JSON object. A missing key reads as "{}".
            if (Objects.requireNonNull(jsonObject).has(key)) {
                replacement = jsonObject.optString(key);
            }
            System.out.println("replace -- " + replacement);
            // String.replace changes every occurrence of the placeholder at once.
            text = text.replace(placeholder, replacement);
        }
        System.out.println("parseInterfaceParameter END -- " + text);
        return text;
    }

    String[] getCSSString(String stringToSearch, String cssString) {
        //return stringToSearch: stringToSearch = css attributes of searched stringToSearch and cssString = cutted css string without searched stringToSearch
        String stringFound;
        // Returns the inner text of the first block that starts at stringToSearch and ends at the
        // next "}", together with cssString with that block removed. For example, ".title" in
        // ".title{color:#fff;}.x{a:b;}" gives ["color:#fff;", ".x{a:b;}"]. When the selector is
        // absent it gives ["", cssString].
        if (cssString.contains(stringToSearch)) {
            int startDesign = cssString.indexOf(stringToSearch);
            int endDesign = cssString.indexOf("}", cssString.indexOf(stringToSearch));
            stringFound = cssString.substring(startDesign, endDesign + 1);
            // replace removes every identical copy of the found block, not only the first.
            cssString = cssString.replace(stringFound, "");
            stringToSearch = stringFound.replace(stringToSearch, "");
            stringToSearch = stringToSearch.replace("{", "");
            stringToSearch = stringToSearch.replace("}", "");
        } else {
            stringToSearch = "";
        }
        return new String[]{stringToSearch, cssString};
    }

    // Actions and Clicks
    private class AnyViewClickListener implements View.OnClickListener {

        /**
         * The entry is kept so the fragment is built at click time, from the entry's state at that
         * moment.
         */
        JSONObject jsonObject;

        AnyViewClickListener(JSONObject jsonObject) {
            this.jsonObject = jsonObject;
        }

        @Override
        public void onClick(View v) {
            try {
                // A non-empty parent_id becomes the back-stack tag. Without one, the new screen
                // joins the tab found by getParentParentID.
                if (jsonObject.has("parent_id") && !jsonObject.getString("parent_id").equals("")) {
                    showFragment(getFragmentForElement(jsonObject), jsonObject.getString("parent_id"));
                } else {
                    showFragment(getFragmentForElement(jsonObject), getParentParentID());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private class QRCodeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // A QR-code click starts ScanActivity and passes no data with it.
            Intent intent = new Intent(MainActivity.getMainActivityInstance(), ScanActivity.class);
            MainActivity.getMainActivityInstance().startActivity(intent);
        }
    }

    private class CallClickListener implements View.OnClickListener {
        String phoneNumber;

        CallClickListener(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        @Override
        public void onClick(View v) {
            // ACTION_DIAL opens the dialer with the number filled in. It does not place the call.
            Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
            phoneIntent.setData(Uri.parse("tel:" + phoneNumber));
            MainActivity.getMainActivityInstance().startActivity(phoneIntent);
        }
    }

    private class MailClickListener implements View.OnClickListener {
        JSONObject jsonObject;

        MailClickListener(JSONObject jsonObject) {
            this.jsonObject = jsonObject;
        }

        @Override
        public void onClick(View v) {
            // The recipient array holds the entry's "target" plus an empty second address. The
            // subject comes from "name" and the body from "subtitle".
            String[] recipients = new String[]{jsonObject.optString("target"), ""};
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, jsonObject.optString("name"));
            emailIntent.putExtra(Intent.EXTRA_TEXT, jsonObject.optString("subtitle"));
            emailIntent.setType("text/plain");
            MainActivity.getMainActivityInstance().startActivity(emailIntent);
        }
    }

    private class ExternalLinkClickListener implements View.OnClickListener {
        String url;

        ExternalLinkClickListener(String url) {
            this.url = url;
        }

        @Override
        public void onClick(View v) {
            // The URL is opened with ACTION_VIEW, so any app that handles the scheme may take it.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            MainActivity.getMainActivityInstance().startActivity(intent);
        }
    }

    View.OnClickListener getOnClickListener(JSONObject jsonElement) {
        View.OnClickListener aListener;

        // "tab1" to "tab4" reuse the shared tab listeners. "external_url" opens "target". An empty
        // value selects by "action". Any other value builds and shows a fragment for the entry.
        switch (jsonElement.optString("nextviewtype")) {
            case "tab1":
                aListener = tab1ClickListener;
                break;
            case "tab2":
                aListener = tab2ClickListener;
                break;
            case "tab3":
                aListener = tab3ClickListener;
                break;
            case "tab4":
                aListener = tab4ClickListener;
                break;
            case "external_url":
                aListener = new ExternalLinkClickListener(jsonElement.optString("target"));
                break;
            case "":
                aListener = null;
                // Only an exact "doCall", "doMail" or "doScanner" gives a listener. Any other
                // action leaves null.
                if (jsonElement.optString("action").equals("doCall")) aListener = new CallClickListener(jsonElement.optString("target"));
                if (jsonElement.optString("action").equals("doMail")) aListener = new MailClickListener(jsonElement);
                if (jsonElement.optString("action").equals("doScanner")) aListener = new QRCodeClickListener();
                break;
            default:
                aListener = new AnyViewClickListener(jsonElement);
        }
        return aListener;

    }

    void onListItemClickGlobal(int position) {
        // The keyboard is hidden and the tab bar restored before the row is handled.
        globalViewModel.getImm().hideSoftInputFromWindow(globalViewModel.getEditTextSearch().getWindowToken(), 0);
        if (globalViewModel.getShowTabbar()) {
            globalViewModel.getTabbar().setVisibility(View.VISIBLE);
        }
        try {
            JSONArray jArr = null;
            // Rows come only from a FragmentList or a FragmentCalendar. For any other current
            // fragment jArr stays null and the click does nothing.
            if(globalViewModel.getCurrentFragment().getClass().getSimpleName().equals("FragmentList")){
                jArr = ((FragmentList) globalViewModel.getCurrentFragment()).getJSONContentArray();
            }else if(globalViewModel.getCurrentFragment().getClass().getSimpleName().equals("FragmentCalendar")){
                jArr = ((FragmentCalendar) globalViewModel.getCurrentFragment()).getJSONContentArray();
            }
            // getString("nextviewtype") throws when a row lacks the field, and the catch at the
            // end then skips the click. "checkaccount" loads the app config for the authcode in
            // the row's "value".
            if (jArr != null && jArr.getJSONObject(position).getString("nextviewtype").equals("checkaccount")) {
                readLayoutConfig(jArr.getJSONObject(position).getString("value"));

            } else {
                if (jArr != null && !jArr.getJSONObject(position).getString("nextviewtype").equals("")) {
                    if (jArr.getJSONObject(position).getString("nextviewtype").equals("external_url")) {
                        Uri uri = Uri.parse(jArr.getJSONObject(position).getString("target"));
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        MainActivity.getMainActivityInstance().startActivity(intent);
                    } else {
                        // Navigation follows the same parent_id rule as AnyViewClickListener.
                        if (jArr.getJSONObject(position).has("parent_id") && !jArr.getJSONObject(position).getString("parent_id").equals("")) {
                            showFragment(getFragmentForElement(jArr.getJSONObject(position)), jArr.getJSONObject(position).getString("parent_id"));
                        } else {
                            showFragment(getFragmentForElement(jArr.getJSONObject(position)), getParentParentID());

                        }
                    }

                } else {
                    // A row with an empty nextviewtype is handled by its "action". doCall, doMail
                    // and doVideo need an exact match. The setting, goBack and refreshView checks
                    // use contains, so one action string such as "actionSetPrivateSetting goBack"
                    // runs several steps in order.
                    if (jArr != null && jArr.getJSONObject(position).optString("action").equals("doCall")) {
                        Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
                        phoneIntent.setData(Uri.parse("tel:" + jArr.getJSONObject(position).optString("target")));
                        MainActivity.getMainActivityInstance().startActivity(phoneIntent);
                    }
                    if (jArr != null && jArr.getJSONObject(position).optString("action").equals("doMail")) {
                        // getting the desired  email text
                        String[] recipients = new String[]{jArr.getJSONObject(position).optString("target"), ""};
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, jArr.getJSONObject(position).optString("name"));
                        emailIntent.putExtra(Intent.EXTRA_TEXT, jArr.getJSONObject(position).optString("subtitle"));
                        emailIntent.setType("text/plain");
                        MainActivity.getMainActivityInstance().startActivity(emailIntent);
                    }
                    // The video link opens with ACTION_VIEW plus a "force_fullscreen" extra for
                    // whichever player handles it.
                    if (jArr != null && jArr.getJSONObject(position).optString("action").equals("doVideo")) {
                        Intent videoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(jArr.getJSONObject(position).optString("link")));
                        videoIntent.putExtra("force_fullscreen", true);
                        MainActivity.getMainActivityInstance().startActivity(videoIntent);
                    }
                    // An input row stores its "value" under the preference named by "field". The
                    // URLEncoder round trip with storeStringToPreferences leaves the text as it
                    // was.
                    if (jArr != null && jArr.getJSONObject(position).optString("action").contains("actionSetPrivateSetting")) {
                        if(jArr.getJSONObject(position).optString("form_type").equals("input")){
                            // encoded like the checkbox value, as storeStringToPreferences decodes it
                            storeStringToPreferences(jArr.getJSONObject(position).optString("field"), URLEncoder.encode(jArr.getJSONObject(position).optString("value"), "UTF-8"));
                        } else if(jArr.getJSONObject(position).optString("form_type").equals("checkbox")){
                            storeStringToPreferences(jArr.getJSONObject(position).optString("field"), URLEncoder.encode(jArr.getJSONObject(position).optString("value"), "UTF-8"));

                            // The checkbox first stores the value from before the toggle under
                            // "field". It also stores "value_selected" under a preference named by
                            // the current value itself.
                            storeStringToPreferences(jArr.getJSONObject(position).optString("value"), jArr.getJSONObject(position).optString("value_selected"));
                            JSONObject jsonObject = getJSONObjectFromPreferences(globalViewModel.getCurrentAppAuthcode() + "_settings");
                            System.out.println("jsonObject-------------- " + jsonObject);
                            // The toggle defaults to "1" for selected and "" for unselected unless
                            // the row overrides them. A current value equal to the selected value
                            // flips to unselected, and any other value flips to selected. For
                            // example, "1" becomes "" and "" becomes "1".
                            String valueSelected = "1";
                            String valueUnselected = "";
                            if (!jArr.getJSONObject(position).optString("value_selected").equals("")) {
                                valueSelected = jArr.getJSONObject(position).optString("value_selected");
                            }
                            if (!jArr.getJSONObject(position).optString("value_unselected").equals("")) {
                                valueUnselected = jArr.getJSONObject(position).optString("value_unselected");
                            }
                            System.out.println("valueSelected-------------- " + valueSelected);
                            System.out.println("valueUnselected-------------- " + valueUnselected);
                            String currentValue = jArr.getJSONObject(position).optString("value");
                            System.out.println("currentValue-------------- " + currentValue);
                            if (currentValue.equals(valueSelected)) {
                                currentValue = valueUnselected;
                            } else {
                                currentValue = valueSelected;
                            }
                            System.out.println("currentValue new-------------- " + currentValue);
                            Objects.requireNonNull(jsonObject).put(jArr.getJSONObject(position).optString("field"), currentValue);
                            System.out.println("jsonObject-------------- " + jsonObject);
                            // The new value is written back into the row so the next tap flips it
                            // again.
                            jArr.getJSONObject(position).put("value", currentValue);
                            // Saving to "<authcode>_settings" makes the value visible to
                            // parseInterfaceParameter, where it overrides the plain preference of
                            // the same name.
                            storeJSONObjectToPreferences(globalViewModel.getCurrentAppAuthcode() + "_settings", jsonObject);
                        }
                    }
                    // goBack and refreshView run after any settings write in the same click.
                    // onRefreshView casts the current fragment to FragmentList.
                    if (jArr != null && jArr.getJSONObject(position).optString("action").contains("goBack")) {
                        MainActivity.getMainActivityInstance().onBackPressed();
                    }
                    if (jArr != null && jArr.getJSONObject(position).optString("action").contains("refreshView")) {
                        onRefreshView();
                    }

                }
            }
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    // region Favourites and Downloads Methods and Area
    void storeJSONArrayToPreferences(String name, JSONArray jArray) {
        // Each key gets its own SharedPreferences file with the same name as the key. apply()
        // updates memory at once and writes to disk in the background.
        SharedPreferences prefs = MainActivity.getMainActivityInstance().getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(name, jArray.toString());
        edit.apply();
    }

    private void storeJSONObjectToPreferences(String name, JSONObject jObject) {
        SharedPreferences prefs = MainActivity.getMainActivityInstance().getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(name, jObject.toString());
        edit.apply();
    }

    void storeStringToPreferences(String name, String string) {
        // The value is URL-decoded before storing, so "a%20b" is stored as "a b" and "+" becomes a
        // space. Callers that pass raw text therefore get it decoded.
        String strContent = "";
        try {
            strContent = java.net.URLDecoder.decode(string, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        SharedPreferences prefs = MainActivity.getMainActivityInstance().getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(name, strContent);
        edit.apply();
    }

    // per-installation id, created once and kept in the app's files
    public static synchronized String id(Context context) {
        // The id lives in the file "INSTALLATION" in internal storage. It is written with a random
        // UUID on the first call and read back on every call. The method is static synchronized,
        // so concurrent first calls cannot both create the file.
        File installation = new File(context.getFilesDir(), "INSTALLATION");
        try {
            if (!installation.exists())
                writeInstallationFile(installation);
            return readInstallationFile(installation);
        } catch (Exception e) {
            // Any I/O failure is rethrown unchecked, so callers get an id or an exception, never
            // null.
            throw new RuntimeException(e);
        }
    }

    private static String readInstallationFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        // The whole file is read, its length cast to int, and decoded with the platform default
        // charset.
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    private static void writeInstallationFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        // A random UUID in its 36-character text form is written with the default charset. Nothing
        // else writes to this file.
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
    }

    JSONArray getJSONArrayFromPreferences(String name) {
        SharedPreferences prefs = MainActivity.getMainActivityInstance().getSharedPreferences(name, Context.MODE_PRIVATE);
        try {
            // A missing key reads as "[]" and gives an empty array. Stored text that is not a JSON
            // array gives null.
            return new JSONArray(prefs.getString(name, "[]"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private JSONObject getJSONObjectFromPreferences(String name) {
        SharedPreferences prefs = MainActivity.getMainActivityInstance().getSharedPreferences(name, Context.MODE_PRIVATE);
        try {
            // A missing key reads as "{}" and gives an empty object. Stored text that is not a
            // JSON object gives null.
            return new JSONObject(prefs.getString(name, "{}"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    String getStringFromPreferences(String name) {
        SharedPreferences prefs = MainActivity.getMainActivityInstance().getSharedPreferences(name, Context.MODE_PRIVATE);
        // A missing key gives "". Values stored through storeStringToPreferences are already
        // URL-decoded.
        return prefs.getString(name, "");
    }

    void addObjectToFavouriteList(JSONObject jsonObject) {
        // These four list methods change only the in-memory arrays in the view model. None of them
        // writes to preferences.
        globalViewModel.getArrayOfFavouriteObjects().put(jsonObject);
    }

    void removeObjectFromFavouriteList(int index) {
        // JSONArray.remove shifts later items down by one. An index out of range removes nothing
        // and returns null.
        globalViewModel.getArrayOfFavouriteObjects().remove(index);
    }


    void addObjectToDownloadList(JSONObject jsonObject) {
        globalViewModel.getArrayOfDownloadedObjects().put(jsonObject);
    }

    void removeObjectFromDownloadList(int index) {
        globalViewModel.getArrayOfDownloadedObjects().remove(index);
    }

    private void addDownloadingIDsToHashMap(String id, Long downloadID) {
        // Maps an entry "id" to its DownloadManager reference. A second download with the same id
        // replaces the earlier reference.
        globalViewModel.getHashMapOfDownloadingIDs().put(id, downloadID);
    }

    void removeDownloadingIDsFromHashMap(String id) {
        globalViewModel.getHashMapOfDownloadingIDs().remove(id);
    }

    public long download(JSONObject jsonObject) {
        Log.v("DOWNLOAD", "Permission is granted");
        Long reference;
        // The request downloads the entry's "download" URL and shows "name" and "subtitle" as its
        // title and description.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(jsonObject.optString("download")));
        request.setDescription(jsonObject.optString("subtitle"));
        request.setTitle(jsonObject.optString("name"));

        File downloadDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/App_Download");
        // mkdirs also returns false when the directory already exists, so this message alone does
        // not mean the directory is missing.
        if(!downloadDir.mkdirs()){
            System.out.println("Directory not created.");
        }
        String downloadName = jsonObject.optString("download_name");
        // "download_name" must resolve inside App_Download. For example, "song.mp3" passes, while
        // "../song.mp3" and "" fail and throw IllegalArgumentException before anything is queued.
        if (!isInsideDirectory(downloadDir, downloadName)) {
            throw new IllegalArgumentException("Invalid download name: " + downloadName);
        }
        request.setDestinationInExternalPublicDir("/App_Download", downloadName);
        // Both Wi-Fi and mobile data are allowed, including roaming.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setAllowedOverRoaming(true);
        reference = globalViewModel.getDownloadManager().enqueue(request);
        // The reference is recorded under the entry's id so removeDownloadingIDsFromHashMap can
        // drop it by id later.
        addDownloadingIDsToHashMap(jsonObject.optString("id"), reference);
        return reference;

    }

    private static boolean isInsideDirectory(File baseDir, String subPath) {
        try {
            // The trailing separator keeps a sibling such as ".../App_Download2/x" from passing
            // the prefix test. A name that resolves to the directory itself also fails it.
            String basePath = baseDir.getCanonicalPath() + File.separator;
            return new File(baseDir, subPath).getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    boolean isConnectedToInternet() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) MainActivity.getMainActivityInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        assert connectivityManager != null;
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Returns true whenever an active network is reported, without checking whether that
        // network is actually connected.
        return activeNetworkInfo != null;
    }

    // endregion Favourites and Downloads Methods and Area

    public void onRefreshView() {
        System.out.println("onRefreshView ");
        // The first visible position and the top child's pixel offset are handed to
        // refreshContent. The offset is 0 when the list has no children. The current fragment must
        // be a FragmentList.
        int index = ((FragmentList) globalViewModel.getCurrentFragment()).getListView().getFirstVisiblePosition();

        View v = ((FragmentList) globalViewModel.getCurrentFragment()).getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        ((FragmentList) globalViewModel.getCurrentFragment()).refreshContent(index, top);
    }
}
