/*
 * Hosts the app's navigation shell: it wires the search field, initialises the shared image loader
 * once, then picks a start path, either loading the layout config for a set authcode, restoring
 * the stored content config, or falling back to the account list. Shared state lives in a
 * GlobalViewModel and a GlobalMethods helper held in static fields, and the static instance lets
 * other code reach the activity currently in front. Toolbar, search and tabbar handlers read the
 * current fragment's tag ("main_root", "t2_root", "t3_root", "t4_root") to pick one of four
 * per-tab JSON objects, change its "interface" value and hand a new fragment to showFragment. Push
 * extras and scanner results are routed to a fragment the same way. Downloads and favourites are
 * saved to preferences under keys prefixed with the current app authcode.
 */
package com.drarorio.android.rothkoetter_stallapp;

import android.annotation.SuppressLint;
import android.arch.lifecycle.ViewModelProviders;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Static so that code holding only the class can reach the same ViewModel and helper; both are
     * replaced on every onCreate.
     */
    private static GlobalViewModel globalViewModel;
    private static GlobalMethods globalMethods;
    private CardView resetIcon;
    private TextView searchIcon;
    /**
     * Assigned in both onCreate and onResume, so it refers to the activity instance most recently
     * created or resumed.
     */
    @SuppressLint("StaticFieldLeak")
    private static MainActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must run before any findViewById below, or the search and reset icons
        // would be null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        instance = MainActivity.this;

        //*************** Initialisierung des ViewModels und dessen Variablen *************//

        globalViewModel = ViewModelProviders.of(MainActivity.this).get(GlobalViewModel.class);
        // The ViewModel is scoped to this activity and survives configuration changes.
        // GlobalMethods is built fresh on every onCreate, and both are kept in static fields of
        // this activity.
        globalMethods = new GlobalMethods();

        /** Auslesen der Resolution */
        DisplayMetrics metrics = new DisplayMetrics();
        // requireNonNull turns a missing window service into an immediate NullPointerException
        // instead of a later failure while reading metrics.
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Objects.requireNonNull(wm).getDefaultDisplay().getMetrics(metrics);
        // Only the width in pixels is stored; the height from the same metrics is not used here.
        globalViewModel.setDisplayWidth(metrics.widthPixels);

        /** OnTextChange Listener für Eingabefeld bei der Suche */
        globalViewModel.getEditTextSearch().addTextChangedListener(new EditTextChangeListener());

        /** Listener für die Return-Taste der Softwaretastatur */
        globalViewModel.getEditTextSearch().setOnEditorActionListener(new OnEditorActionListener());

        /** Variablen initialisieren */
        searchIcon = findViewById(R.id.search_icon);
        // The two search icons are kept as activity fields rather than in the ViewModel and are
        // used by the search bar methods below.
        resetIcon = findViewById(R.id.reset_icon);

        /** ImageLoader mit Cache-Konfiguration initialisieren */
        File cacheDir = StorageUtils.getCacheDirectory(this);
        // Decoded images are capped at 1440 by 2560 in memory and on disc; disc copies are PNG at
        // quality 100 in the app cache directory, with no size limit on the disc cache.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .memoryCacheExtraOptions(1440, 2560) // default = device screen dimensions
                .discCacheExtraOptions(1440, 2560, Bitmap.CompressFormat.PNG, 100)
                .discCache(new UnlimitedDiscCache(cacheDir))
                .build();
        // The ImageLoader is a process-wide singleton, so a recreated activity skips init and
        // reuses the loader configured the first time.
        if(!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(config);
        }
        globalViewModel.setImageLoader(ImageLoader.getInstance());

        //*************** Prüfung der Daten *************//

        if(!globalViewModel.getAuthcode().equals("-1")) {
            globalMethods.readLayoutConfig(globalViewModel.getAuthcode());
        } else {
            // Without an authcode the stored "currentContentConfig" string is parsed into an
            // array; an empty array leads to the account list, anything else is passed again as
            // the raw string to readContentConfig with an empty first argument.
            globalViewModel.setJsonContentConfigArray(globalMethods.getJSONArrayFromPreferences(globalMethods.getStringFromPreferences( "currentContentConfig")));
            try {
                if(globalViewModel.getJsonContentConfigArray().length() == 0) {
                    readAccountlist();
                } else {
                    globalMethods.readContentConfig("", globalMethods.getStringFromPreferences("currentContentConfig"));
                }
            } catch (JSONException e) {
                // A JSONException from either start path is only logged, so the activity may start
                // with no fragment shown.
                e.printStackTrace();
            }

        }

        //*************** Weiterleitung auf die Main View aus einem Push *************//

        if(getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            String template = "";
            String id = "";
            Log.i("_custom", "onCreate: " + bundle.get("custom"));
            if(bundle.get("custom") != null) {
                if(bundle.get("custom") != "") {
                    String[] split = Objects.requireNonNull(bundle.get("custom")).toString().split(":");
                    // With no colon the split has one element, template and id stay empty, and the
                    // loop below compares each push template id against "".
                    if (split.length > 1) {
                        template = split[0];
                        id = split[1];
                    }

                    Log.i("_template", "onCreate: " + template);
                    Log.i("_id", "onCreate: " + id);
                    try {
                        // The loop stops at the first push template whose "id" equals the
                        // template; its "###ID###" placeholder is replaced, e.g.
                        // "detail?item=###ID###" with id 42 becomes "detail?item=42", and the
                        // result is written back into that same template object before its
                        // fragment is shown under "parent_id".
                        for (int i = 0; i < globalViewModel.getArrayOfPushTemplates().length(); i++) {
                            if (globalViewModel.getArrayOfPushTemplates().getJSONObject(i).get("id").equals(template)) {
                                JSONObject currentElement = globalViewModel.getArrayOfPushTemplates().getJSONObject(i);
                                String updateInterface = currentElement.getString("interface").replace("###ID###", id);
                                currentElement.put("interface", updateInterface);
                                globalMethods.showFragment(globalMethods.getFragmentForElement(currentElement), currentElement.getString("parent_id"));
                                break;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reassigned here as well, so getMainActivityInstance points at the activity that is in
        // front after returning from another screen.
        instance = MainActivity.this;

        //*************** Sende CTracker Eintrag *************//

        if (!globalViewModel.getTrackingID().equals("-1")) {
            // The HTTP call runs on its own thread because Android forbids network access on the
            // main thread.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        sendCTrackerCounter();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            thread.start();
        }

        //*************** Wenn ScannerInputwert vorhanden, gehe in Hauptnavigation und verarbeite Daten entsprechend *********//

        if(!globalViewModel.getScannerParameter().equals("")) {
            try {
                globalViewModel.getScannerjsonObject().put("interface", globalViewModel.getScannerInterface().replace("###result###", globalViewModel.getScannerParameter()));
                globalMethods.showFragment(globalMethods.getFragmentForElement(globalViewModel.getScannerjsonObject()), globalMethods.getParentParentID());
                // the scan result is handled once
                globalViewModel.setScannerParameter("");
            } catch (JSONException e) {
                // When put throws, the parameter is left set, so the same result is tried again on
                // the next resume.
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        //*************** Downloads und Favoriten speichern *************//
        globalMethods.storeJSONArrayToPreferences(globalViewModel.getCurrentAppAuthcode() + "_storedDownloads", globalViewModel.getArrayOfDownloadedObjects());
        globalMethods.storeJSONArrayToPreferences(globalViewModel.getCurrentAppAuthcode() + "_storedFavourites", globalViewModel.getArrayOfFavouriteObjects());
    }

    /**
     * Returnt die MainActivity-Instanz
     * @return  MainActivity-Instanz
     */
    public static MainActivity getMainActivityInstance(){
        // Null until the first onCreate has run.
        return instance;
    }

    /**
     * Zählt die Starts der App und sendet sie an den CTracker
     */
    private void sendCTrackerCounter() {
        // Each authcode has its own preferences file whose name is also used as the key; the count
        // is read, raised by one and saved with apply, e.g. a stored 4 is saved and sent as 5.
        SharedPreferences launchCounter = this.getSharedPreferences(globalViewModel.getCurrentAppAuthcode() + "_launchCounter", Context.MODE_PRIVATE);
        int alreadyExistingLaunches = launchCounter.getInt(globalViewModel.getCurrentAppAuthcode() + "_launchCounter", 0);
        alreadyExistingLaunches = alreadyExistingLaunches + 1;
        SharedPreferences.Editor editor = launchCounter.edit();
        editor.putInt(globalViewModel.getCurrentAppAuthcode() + "_launchCounter", alreadyExistingLaunches);
        // The counter is saved before the request, so it rises even when sending fails.
        editor.apply();
        // ContentValues only serves as a key-value holder; every pair ends up in the query string.
        ContentValues values = new ContentValues();
        values.put("tracking_id", globalViewModel.getTrackingID());
        values.put("cbin", globalViewModel.getDeviceId());
        values.put("type", "android");
        values.put("os", Build.VERSION.RELEASE);
        values.put("language", Locale.getDefault().getLanguage());
        values.put("name", globalViewModel.getDeviceName());
        values.put("counter", alreadyExistingLaunches);
        values.put("app_id", getString(R.string.app_name));
        values.put("version", globalViewModel.getVersionName());

        StringBuilder responseBody = new StringBuilder();
        try {
            URL ctrackerUrl = new URL("https://www.platform.example/accounts/tracker/analytics/index.php?" + getParameterString(values));
            Log.i("CTRACKER EINTRAG: ", "https://www.platform.example/accounts/tracker/analytics/index.php?" + getParameterString(values));
            // All parameters travel in the query string; the POST carries no request body.
            HttpURLConnection conn = (HttpURLConnection) ctrackerUrl.openConnection();
            conn.setRequestProperty("User-Agent", "");
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.connect();

            // getInputStream throws an IOException for HTTP error statuses, which the catch below
            // logs like any other network failure.
            InputStream is = conn.getInputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(is));
            String line = null;
            while ((line = in.readLine()) != null) {
                responseBody.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Erzeugt den Query-String aus ContentValues
     * @param params                    ContentValues die in einen Parameterstring umgewandelt werden sollen
     * @return                          Übergabeparameter als String
     * @throws UnsupportedEncodingException
     */
    private String getParameterString(ContentValues params) throws UnsupportedEncodingException {
        // Builds "key=value" pairs joined by "&"; an empty ContentValues yields "".
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Map.Entry<String, Object> entry : params.valueSet()) {
            // The flag puts "&" only between pairs, never in front of the first one.
            if (first)
                first = false;
            else
                result.append("&");

            // URLEncoder uses form encoding, so a device name such as "Pixel 3" is sent as
            // "Pixel+3".
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            // A null value stored in the ContentValues would throw a NullPointerException at
            // toString.
            result.append(URLEncoder.encode(entry.getValue().toString(), "UTF-8")); // String umwandeln, weil Integer hier auch sein könnte...
        }

        return result.toString();
    }

    /********************************* Accountliste *********************************/

    /**
     * Lesen der Appliste
     * @throws JSONException
     */
    private void readAccountlist() throws JSONException {
        // An empty authcode marks account list mode; the reload button, onStop and the download
        // keys all rely on this value.
        globalViewModel.setCurrentAppAuthcode("");
        // Setze Logodefault
        globalViewModel.getToolbarLogo().setImageResource(R.drawable.logo);
        globalViewModel.getToolbarLogo().setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        globalViewModel.getToolbarLogo().setPadding(0, 0, 0, 0);

        // Set custom size for image
        Toolbar.LayoutParams params = new Toolbar.LayoutParams(700, ActionBar.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        globalViewModel.getToolbarLogo().setLayoutParams(params);

        // Setze Initial Toolbar default CSS
        globalViewModel.getToolbar().setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.toolbarBackground, null));
        this.getWindow().setStatusBarColor(ResourcesCompat.getColor(getResources(), R.color.toolbarBackground, null));
        // Asks for dark status bar icons on the toolbar background color set just above.
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        globalViewModel.getToolbarReloadButton().setTextColor(ResourcesCompat.getColor(getResources(), R.color.toolbarIcon, null));
        // Search state, tabbar and the CSS strings are reset so the account list does not keep the
        // look of the app opened before.
        globalViewModel.setFragment1SearchActive(false);
        globalViewModel.getTabbar().setVisibility(View.GONE);
        globalViewModel.setCssH1StyleString("");
        globalViewModel.setCssBodyStyleString("");

        // The JSON element describes a list view fed by the account list interface;
        // getFragmentForElement builds the matching fragment from it.
        JSONObject content = new JSONObject();
        try {
            // Gehe immer auf List-View
            content.put("nextviewtype", "list");
            content.put("interface", "https://www.platform.example/accounts/designer/appbase/?interface=accountlist");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Because nextviewtype is "list", the fragment is cast to FragmentList below to hand it
        // cached data.
        Fragment fragment = globalMethods.getFragmentForElement(content);
        JSONArray accountArray = globalMethods.getJSONArrayFromPreferences("accountlist");
        // With no cached account list the fragment loads from its interface; otherwise the cached
        // array is given to it before showing, and both cases use the tag "applist".
        if(accountArray.length() == 0) {
            Log.i("RELOAD", "readAccountlist: Accountliste wird NEU geladen");
            globalMethods.showFragment(fragment, "applist");
        } else {
            Log.i("RELOAD", "readAccountlist: Accountliste wird NICHT NEU geladen");
            ((FragmentList) fragment).setJSONContentArray(accountArray);
            globalMethods.showFragment(fragment, "applist");
        }
    }

    /******************************** Toolbar *****************************************/

    // Back-Taste wird abgefangen
    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {

        // The hardware back key is consumed here and never passed on to super.
        if (keycode == KeyEvent.KEYCODE_BACK) {
            Log.e("back key pressed", "Back key pressed");
            return true;
        }

        return super.onKeyDown(keycode, event);
    }

    @Override
    public void onBackPressed() {
        // With more than one back-stack entry the top one is popped; with one or none the activity
        // finishes, so the container is never emptied by popping. For example, a stack of two pops
        // back to the first entry.
        if(getSupportFragmentManager().getBackStackEntryCount() > 1) {
            super.onBackPressed(); // Vorhergehendes Fragment angezeigt
            // Vorhergehendes Tag wird geholt und Toolbar und Tabbar entsprechend gesetzt
            int position = getSupportFragmentManager().getBackStackEntryCount() - 1;
            // Reading the count after super.onBackPressed() makes count - 1 the index of the entry
            // now on top; its back-stack name is then looked up as a fragment tag, so the two must
            // match.
            String tag = getSupportFragmentManager().getBackStackEntryAt(position).getName();
            Fragment newFragment = getSupportFragmentManager().findFragmentByTag(tag);
            // The previous fragment's view is created anew and loads its own content.
            globalMethods.setCurrentFragmentToolbarTabbar(newFragment, tag);
        } else {
            finish();
        }
    }

    /**
     * Back-Button der Toolbar
     */
    public void onToolbarBackButtonClick(View view) {
        // The toolbar back button takes the same path as onBackPressed, including finishing at the
        // last entry.
        onBackPressed();
    }

    /**
     * onToolbarOptionMenuClick
     * Ist nextviewtype der Option leer, wird die Action geprüft (actionSetUserPosition),
     * ansonsten wird das Optionsmenü des aktiven Tabs angezeigt
     * @param view   View
     */
    public void onToolbarOptionMenuClick(View view) {
        // Each block handles one tab root tag and its own option JSON; an empty nextviewtype means
        // the option is an action, and only actionSetUserPosition is handled, assuming the current
        // fragment is a FragmentMap. A fragment without a tag throws at this first check, and tags
        // that are not tab roots match no block.
        if(Objects.requireNonNull(globalViewModel.getCurrentFragment().getTag()).equals("main_root")) {
            if(globalViewModel.getFragment1jsonOptionObject().optString("nextviewtype").equals("")) {
                if(globalViewModel.getFragment1jsonOptionObject().optString("action").equals("actionSetUserPosition")) {
                    ((FragmentMap) globalViewModel.getCurrentFragment()).animateToOwnLocation();
                }
            } else {
                // A non-empty nextviewtype opens that tab's option menu fragment, tagged "mo" for
                // the main tab and "t2" to "t4" for the others.
                globalMethods.showFragment(globalViewModel.getFragmentOptionMenu(), "mo");
            }
        }

        if(globalViewModel.getCurrentFragment().getTag().equals("t2_root")) {
            if(globalViewModel.getFragment2jsonOptionObject().optString("nextviewtype").equals("")) {
                if(globalViewModel.getFragment2jsonOptionObject().optString("action").equals("actionSetUserPosition")) {
                    ((FragmentMap) globalViewModel.getCurrentFragment()).animateToOwnLocation();
                }
            } else {
                globalMethods.showFragment(globalViewModel.getFragment2OptionMenu(), "t2");
            }
        }

        if(globalViewModel.getCurrentFragment().getTag().equals("t3_root")) {
            if(globalViewModel.getFragment3jsonOptionObject().optString("nextviewtype").equals("")) {
                if(globalViewModel.getFragment3jsonOptionObject().optString("action").equals("actionSetUserPosition")) {
                    ((FragmentMap) globalViewModel.getCurrentFragment()).animateToOwnLocation();
                }
            } else {
                globalMethods.showFragment(globalViewModel.getFragment3OptionMenu(), "t3");
            }
        }

        if(globalViewModel.getCurrentFragment().getTag().equals("t4_root")) {
            if(globalViewModel.getFragment4jsonOptionObject().optString("nextviewtype").equals("")) {
                if(globalViewModel.getFragment4jsonOptionObject().optString("action").equals("actionSetUserPosition")) {
                    ((FragmentMap) globalViewModel.getCurrentFragment()).animateToOwnLocation();
                }
            } else {
                globalMethods.showFragment(globalViewModel.getFragment4OptionMenu(), "t4");
            }
        }
    }

    /**
     *  Bei Klick auf Reload-Button wird hier die Appliste neu geladen
     *  Sofern der Nutzer im Applistenmodus ist, wird der Applistenwert ausgelesen
     *  Ist der Nutzer in einer Apps ist und klickt auf Reload, wird die App durch den
     *  Authcode ausgelesen
     */
    public void onToolbarReloadButtonClick(final View view) throws JSONException {
        // Offline, the click does nothing; online, both image caches are emptied first so images
        // are fetched again.
        if(globalMethods.isConnectedToInternet()) {
            globalViewModel.getImageLoader().clearDiscCache();
            globalViewModel.getImageLoader().clearMemoryCache();


            /** Prüfe, ob es sich um eine App oder die Accountliste handelt */
            if(globalViewModel.getCurrentAppAuthcode().equals("")) {
                // Clear Accountlist Preferences
                Log.i("ACCOUNTLIST", "onToolbarReloadButtonClick: ");
                // In account list mode the "accountlist" preferences file is cleared before the
                // list is read again.
                getSharedPreferences("accountlist", Context.MODE_PRIVATE).edit().clear().apply();
                // Reload Accountlist
                readAccountlist();
            } else {
                // Clear App Preferences
                Log.i("APP", "onToolbarReloadButtonClick: " + globalViewModel.getCurrentAppAuthcode());
                // Inside an app, the layout and content config preference files for that authcode
                // are cleared before the layout config is read again.
                getSharedPreferences(globalViewModel.getCurrentAppAuthcode() + "_appLayoutConfig", Context.MODE_PRIVATE).edit().clear().apply();
                getSharedPreferences(globalViewModel.getCurrentAppAuthcode() + "_appContentConfig", Context.MODE_PRIVATE).edit().clear().apply();
                // Reload App
                globalMethods.readLayoutConfig(globalViewModel.getCurrentAppAuthcode());
            }
        }
    }

    public void onToolbarLoadApplistButtonClick(View view) throws JSONException {
        // Saved before readAccountlist resets the authcode to "", since onStop would afterwards
        // write to the "_" keys instead of this app's keys.
        globalMethods.storeJSONArrayToPreferences(globalViewModel.getCurrentAppAuthcode() + "_storedDownloads", globalViewModel.getArrayOfDownloadedObjects());
        globalMethods.storeJSONArrayToPreferences(globalViewModel.getCurrentAppAuthcode() + "_storedFavourites", globalViewModel.getArrayOfFavouriteObjects());
        readAccountlist();
    }

    /******************************** Suchleiste *****************************************/

    /**
     *  Klick auf suchen -> Toolbar bekommt Searchbar-Eigenschaften
     *  globalViewModel.getEditTextSearch() wird sichtbar geschaltet
     *  oder wenn String im Suchfeld ist, dann kann die Suche gecancelt werden
     *  Der Suchen-Button wird nach links verschoben
     *  und der Tabbar wird ausgeblendet
     */
    public void onSearchbarClick(View view) {
        globalViewModel.getEditTextSearch().setVisibility(View.VISIBLE);
        // The reset icon only appears if text is still in the field from an earlier search.
        if (globalViewModel.getEditTextSearch().getText().length() > 0) {
            resetIcon.setVisibility(View.VISIBLE);
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) searchIcon.getLayoutParams();
        // The search icon moves to the left edge with a start margin of 21 pixels;
        // hideSearchBarFunctions undoes both.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.setMarginStart(21);
        searchIcon.setLayoutParams(layoutParams);
        globalViewModel.getTextViewCancel().setVisibility(View.VISIBLE);
        globalViewModel.getEditTextSearch().requestFocus();
        // Focus is requested first so the soft keyboard attaches to the search field.
        globalViewModel.getImm().showSoftInput(globalViewModel.getEditTextSearch(), InputMethodManager.SHOW_IMPLICIT);

        /** Tabbar während der Suche ausblenden */
        globalViewModel.getTabbar().setVisibility(View.GONE);

        /** Bei Kalenderansicht wird der Suchmodus vermerkt */
        if(globalViewModel.getCurrentFragment().getClass().getSimpleName().equals("FragmentCalendar")) {
            globalViewModel.setFragmentCalenderSearchActive(true);
        }
    }

    /**
     * OnEditTextClick-Listener für Eingabefeld der Suche
     * Der Tabbar muss initial ausgeblendet werden
     * */
    public void onEditTextClick(View view) {
        // Tapping the field hides the tabbar again even when the search bar is already open.
        globalViewModel.getTabbar().setVisibility(View.GONE);
    }

    /**
     * OnTextChange Listener für das Eingabefeld der Suche
     * Gesucht wird ab 3 Zeichen
     */
    private class EditTextChangeListener implements TextWatcher {
        /**
         * Every change rebuilds the active tab's fragment, so each keystroke from the third
         * character on starts a new search.
         */
        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Search starts at three characters: "ab" does nothing, "abc" sets the interface to
            // the tab's search interface plus "&search=abc"; spaces are form-encoded, so "a b c"
            // is sent as "a+b+c".
            if (globalViewModel.getEditTextSearch().getText().length() > 2) {
                try {
                    String urlSearchParameterFormated = URLEncoder.encode(String.valueOf(globalViewModel.getEditTextSearch().getText()), "utf-8");
                    // Search String für das Fragment des aktiven Tabs aktualisieren
                    if(Objects.requireNonNull(globalViewModel.getCurrentFragment().getTag()).equals("main_root")) {
                        // The interface is rebuilt from the stored search interface each time, so
                        // earlier search terms never pile up in the URL.
                        globalViewModel.getFragment1jsonObject().put("interface", globalViewModel.getFragment1SearchInterface() + "&search=" + urlSearchParameterFormated);
                        globalViewModel.getFragment1jsonObject().put("interface_parameter", globalViewModel.getFragment1SearchInterfaceParameter());
                        globalMethods.showFragment(globalMethods.getFragmentForElement(globalViewModel.getFragment1jsonObject()), "main_root");
                    }
                    if(globalViewModel.getCurrentFragment().getTag().equals("t2_root")) {
                        globalViewModel.getFragment2jsonObject().put("interface", globalViewModel.getFragment2SearchInterface() + "&search=" + urlSearchParameterFormated);
                        globalViewModel.getFragment2jsonObject().put("interface_parameter", globalViewModel.getFragment2SearchInterfaceParameter());
                        globalMethods.showFragment(globalMethods.getFragmentForElement(globalViewModel.getFragment2jsonObject()), "t2_root");
                    }
                    if(globalViewModel.getCurrentFragment().getTag().equals("t3_root")) {
                        globalViewModel.getFragment3jsonObject().put("interface", globalViewModel.getFragment3SearchInterface() + "&search=" + urlSearchParameterFormated);
                        globalViewModel.getFragment3jsonObject().put("interface_parameter", globalViewModel.getFragment3SearchInterfaceParameter());
                        globalMethods.showFragment(globalMethods.getFragmentForElement(globalViewModel.getFragment3jsonObject()), "t3_root");
                    }
                    if(globalViewModel.getCurrentFragment().getTag().equals("t4_root")) {
                        globalViewModel.getFragment4jsonObject().put("interface", globalViewModel.getFragment4SearchInterface() + "&search=" + urlSearchParameterFormated);
                        globalViewModel.getFragment4jsonObject().put("interface_parameter", globalViewModel.getFragment4SearchInterfaceParameter());
                        globalMethods.showFragment(globalMethods.getFragmentForElement(globalViewModel.getFragment4jsonObject()), "t4_root");
                    }
                } catch (JSONException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // The tabbar is hidden after each search update while a search is running.
                globalViewModel.getTabbar().setVisibility(View.GONE);
            }

            // The reset icon follows the text length, so clearing the field through setText("")
            // hides it again.
            if (globalViewModel.getEditTextSearch().getText().length() != 0){
                resetIcon.setVisibility(View.VISIBLE);
            } else{
                resetIcon.setVisibility(View.GONE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }

    /**
     * OnEditorActionListener-Klasse
     * Die Tastatur wird ausgeblendet
     * Der Tabbar wird anschließend wieder eingeblendet
     */
    private class OnEditorActionListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            // Any editor action hides the keyboard; returning true consumes the action.
            globalViewModel.getImm().hideSoftInputFromWindow(globalViewModel.getEditTextSearch().getWindowToken(), 0);
            // The tabbar is shown again only when the ViewModel allows a tabbar at all.
            if (globalViewModel.getShowTabbar()) {
                globalViewModel.getTabbar().setVisibility(View.VISIBLE);
            }
            return true;
        }
    }

    /**
     * Klick auf Reset -> Text aus Eingabefeld für Suche löschen
     * */
    public void onResetClick(View view){
        // Clearing the text fires the change listener with length 0, which hides the reset icon
        // and starts no search.
        globalViewModel.getEditTextSearch().setText("");
    }

    /******************************** TABBAR *****************************************/

    /**
     * Lädt das Fragment des Tabs neu und zeigt es an
     */
    public void onTabbarMenu1Click(View view) throws JSONException {
        // The interface is reset to the tab's base value, dropping any "&search" part; the new
        // fragment is stored as Fragment1 so a later cancel can show it again.
        globalViewModel.getFragment1jsonObject().put("interface", globalViewModel.getFragment1Interface());
        // Running this before the fragment is built clears the search field, and since the text is
        // then empty the change listener starts no search.
        hideSearchBarFunctions();
        globalViewModel.setFragment1(globalMethods.getFragmentForElement(globalViewModel.getFragment1jsonObject()));
        globalMethods.showFragment(globalViewModel.getFragment1(), "main_root");
    }

    /**
     * Same steps as the first tab, using the second tab's JSON and the tag "t2_root".
     */
    public void onTabbarMenu2Click(View view) throws JSONException {
        globalViewModel.getFragment2jsonObject().put("interface", globalViewModel.getFragment2Interface());
        hideSearchBarFunctions();
        globalViewModel.setFragment2(globalMethods.getFragmentForElement(globalViewModel.getFragment2jsonObject()));
        globalMethods.showFragment(globalViewModel.getFragment2(), "t2_root");
    }

    /**
     * Same steps as the first tab, using the third tab's JSON and the tag "t3_root".
     */
    public void onTabbarMenu3Click(View view) throws JSONException {
        globalViewModel.getFragment3jsonObject().put("interface", globalViewModel.getFragment3Interface());
        hideSearchBarFunctions();
        globalViewModel.setFragment3(globalMethods.getFragmentForElement(globalViewModel.getFragment3jsonObject()));
        globalMethods.showFragment(globalViewModel.getFragment3(), "t3_root");
    }

    /**
     * Same steps as the first tab, using the fourth tab's JSON and the tag "t4_root".
     */
    public void onTabbarMenu4Click(View view) throws JSONException {
        globalViewModel.getFragment4jsonObject().put("interface", globalViewModel.getFragment4Interface());
        hideSearchBarFunctions();
        globalViewModel.setFragment4(globalMethods.getFragmentForElement(globalViewModel.getFragment4jsonObject()));
        globalMethods.showFragment(globalViewModel.getFragment4(), "t4_root");
    }

    /**
     * Klick auf Abbrechen -> wird erkannt, welches Fragment gerade aktiv ist, alle Elemente für Suche werden ausgeblendet und die TabbarMenuPunkte wieder angezeigt
     */
    public void onCancelClick(View view) {
        /** Suchmodus des Kalenders beenden */
        globalViewModel.setFragmentCalenderSearchActive(false);

        // The stored tab fragment from the last tab click is shown again, not one rebuilt from the
        // JSON whose interface may still carry the search term.
        if(Objects.requireNonNull(globalViewModel.getCurrentFragment().getTag()).equals("main_root")) {
            globalMethods.showFragment(globalViewModel.getFragment1(), "main_root");
        }
        if(globalViewModel.getCurrentFragment().getTag().equals("t2_root")) {
            globalMethods.showFragment(globalViewModel.getFragment2(), "t2_root");
        }
        if(globalViewModel.getCurrentFragment().getTag().equals("t3_root")) {
            globalMethods.showFragment(globalViewModel.getFragment3(), "t3_root");
        }
        if(globalViewModel.getCurrentFragment().getTag().equals("t4_root")) {
            globalMethods.showFragment(globalViewModel.getFragment4(), "t4_root");
        }

        // Called after the fragment switch; its setText("") then runs the listener with an empty
        // field, so no new search starts.
        hideSearchBarFunctions();
    }

    /**
     * Tabbar wird wieder eingeblendet
     * Elemente in Suche werden ausgeblendet und der Inhalt des Texts wird gelöscht
     */
    private void hideSearchBarFunctions(){
        // Reverses onSearchbarClick: hides the cancel text, clears and hides the field and the
        // reset icon, and hides the keyboard.
        globalViewModel.getTextViewCancel().setVisibility(View.GONE);
        globalViewModel.getEditTextSearch().setText("");
        globalViewModel.getEditTextSearch().setVisibility(View.GONE);
        resetIcon.setVisibility(View.GONE);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) searchIcon.getLayoutParams();
        // Removing the rule and zeroing the margin returns the search icon to its place from the
        // layout.
        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.setMarginStart(0);
        searchIcon.setLayoutParams(layoutParams);
        globalViewModel.getImm().hideSoftInputFromWindow(globalViewModel.getEditTextSearch().getWindowToken(), 0);
        if(globalViewModel.getShowTabbar()){
            globalViewModel.getTabbar().setVisibility(View.VISIBLE);
        }
    }

    /************************* Berechtigungen *********************************/

    /**
     * Returns Information ALLOW/DENY after permission request; used whenever permission is needed
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only request code 1 is handled; results for any other code are logged and ignored.
        Log.i("REQUEST CODE", "onRequestPermissionsResult: " + requestCode);
        switch (requestCode) {
            case 1:
                // An empty grantResults array, as after a cancelled request, is treated as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // On grant, the action waiting for the permission is resumed based on the
                    // current fragment's class name: camera, map location, list download or detail
                    // download.
                    if (globalViewModel.getCurrentFragment().getClass().getSimpleName().equals("FragmentAdd2photo")) {
                        ((FragmentAdd2photo) globalViewModel.getCurrentFragment()).openCamera();
                    }
                    if (globalViewModel.getCurrentFragment().getClass().getSimpleName().equals("FragmentMap")) {
                        // The map's animate flag chooses between moving the camera to the own
                        // position and only showing it.
                        if(((FragmentMap) globalViewModel.getCurrentFragment()).animate) {
                            ((FragmentMap) globalViewModel.getCurrentFragment()).animateToOwnLocation();
                        } else {
                            ((FragmentMap) globalViewModel.getCurrentFragment()).showOwnLocation();
                        }
                    }
                    if (globalViewModel.getCurrentFragment().getClass().getSimpleName().equals("FragmentList")) {
                        // The list download uses the view holder kept in the ViewModel when the
                        // permission was first requested.
                        globalViewModel.getCurrentListAdapter().download(globalViewModel.getDownloadViewHolder());
                    }
                    if (globalViewModel.getCurrentFragment().getClass().getSimpleName().equals("FragmentDetail")) {
                        // The page's download (CBdownloadItem) that was waiting for the permission
                        // is started and then cleared.
                        if (globalViewModel.getDownloadJSONObject() != null) {
                            globalMethods.download(globalViewModel.getDownloadJSONObject());
                            globalViewModel.setDownloadJSONObject(null);
                        }
                    }
                } else {
                    // On denial only the photo fragment records it; the map, list and detail
                    // fragments get no signal.
                    if (globalViewModel.getCurrentFragment().getClass().getSimpleName().equals("FragmentAdd2photo")) {
                        ((FragmentAdd2photo) globalViewModel.getCurrentFragment()).permissionDenied = true;
                    }
                }
        }
    }
}
