/*
 * Shows one content entry in a WebView inside a pull-to-refresh layout and serves the page's file
 * uploads. The entry sits in jsonContentObject: it is either rendered as it is, replaced by the
 * first element of a JSON array fetched from the interface link, or, in "webapp" mode, skipped in
 * favour of raw HTML loaded from the entry's link. setContent builds the HTML page from view-model
 * styles, the entry's fields and an optional template with ### placeholders and <notempty>,
 * <equal> and <language> blocks. addJSFunctionDefinitions then adds script wrappers that forward
 * calls to the "Android" interface. onShowFileChooser stores the page's callback and starts a
 * chooser, and onActivityResult answers that callback. webView and mSwipeRefreshLayout are set in
 * onViewCreated, and refreshContent and setContent use both.
 */
package com.drarorio.android.rothkoetter_stallapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the {@link Fragment} for single content.
 * Contains a {@link SwipeRefreshLayout} and a {@link WebView} which shows the HTML content.
 */
public class FragmentDetail extends Fragment {

    /**
     * Stays null until onViewCreated finds it in the inflated layout, so refreshContent must not
     * run before the view exists.
     */
    public WebView webView;

    private static final String TAG = MainActivity.class.getSimpleName();
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private String interfaceLink;
    private String interfaceParameter;
    /**
     * Checked only for the substring "norefresh", which keeps pull-to-refresh off; stays null when
     * the fragment has no arguments.
     */
    private String nextviewtypeConfiguration;

    /**
     * Scoped to the main activity, so every fragment gets the same instance; it supplies the
     * progress bar, layout and content configuration, fonts, image loader and device id.
     */
    private GlobalViewModel globalViewModel;
    private GlobalMethods globalMethods;

    /**
     * Public so a caller can fill it before the view exists; if it already has "content",
     * onViewCreated renders it without a request.
     */
    public JSONObject jsonContentObject;

    /**
     * Set by onShowFileChooser and answered in onActivityResult, with either URIs or null.
     */
    private ValueCallback<Uri[]> fileChooserCallback;
    /**
     * The chooser is started with this code, and only results carrying it are turned into file
     * URIs.
     */
    private static final int file_req_code = 1;
    /**
     * MIME type for the content-selection intent, so the document picker lists images only.
     */
    private static String file_type = "image/*";

    /**
     * "file:" URI string of the camera's temp file; used as the result when the returned intent
     * carries neither clip data nor a data string.
     */
    private String cam_file_data = null;

    /**
     * Kept in a field so onDestroyView can remove the same listener instance.
     */
    private ViewTreeObserver.OnScrollChangedListener scrollChangedListener;

    public FragmentDetail() {
        // Needs MainActivity's static instance to exist before the fragment is constructed.
        this.globalViewModel = ViewModelProviders.of(MainActivity.getMainActivityInstance()).get(GlobalViewModel.class);
        this.globalMethods = new GlobalMethods();
        // Starts empty, so has("content") is false and the first onViewCreated calls
        // refreshContent.
        this.jsonContentObject = new JSONObject();
    }

    /**
     * Turns the chooser's result into a Uri array and passes it to the WebView's stored callback.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Stays null for a RESULT_OK with another request code, and that null is passed on as "no
        // file".
        Uri[] results = null;

        //Check if response is positive
        if(resultCode== Activity.RESULT_OK){
            if(requestCode==file_req_code){
                if (fileChooserCallback == null) {
                    return;
                }

                ClipData clipData;
                String stringData;
                // A null intent makes these calls throw; the catch sets both values to null so the
                // camera branch below can still apply.
                try {
                    clipData = intent.getClipData();
                    stringData = intent.getDataString();
                } catch (Exception e) {
                    clipData = null;
                    stringData = null;
                }
                // A camera capture writes to EXTRA_OUTPUT and returns no data, so the stored temp
                // file path becomes the single result.
                if (clipData == null && stringData == null && cam_file_data != null) {
                    results = new Uri[]{Uri.parse(cam_file_data)};
                } else {
                    if (clipData != null) { // checking if multiple files selected or not
                        // Several picked files arrive as ClipData items; each item's URI fills one
                        // array slot.
                        final int numSelectedFiles = clipData.getItemCount();
                        results = new Uri[numSelectedFiles];
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            results[i] = clipData.getItemAt(i).getUri();
                        }
                    } else {
                        // Single selection: the data string is parsed into a one-element array.
                        results = new Uri[]{Uri.parse(stringData)};
                    }
                }
            }
        }else if(resultCode== Activity.RESULT_CANCELED && requestCode==file_req_code){
            // A cancelled chooser still answers the callback with null, so the page's file input
            // stops waiting and can open the chooser again.
            fileChooserCallback.onReceiveValue(null);
            return;
        }
        fileChooserCallback.onReceiveValue(results);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        interfaceLink = "";
        interfaceParameter = "";

        if (getArguments() != null) {
            Bundle bundle = this.getArguments();
            // All three keys are read from the same bundle; the empty-string defaults above only
            // hold when there are no arguments.
            interfaceLink = bundle.getString("interface");
            interfaceParameter = bundle.getString("interface_parameter");
            nextviewtypeConfiguration = bundle.getString("nextviewtype_configuration");
        }

        return inflater.inflate(R.layout.fragment_detail, container, false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        Log.i("INTERFACE LINK", "onViewCreated: " + interfaceLink);
        if(getView() != null) {
            /* -------------------------------------------------------------------------------------------------- */
            /* SWIPE TO REFRESH */
            mSwipeRefreshLayout = getView().findViewById(R.id.swipe_refresh_content);
            // A pull gesture reloads through refreshContent, the same path as the first load.
            mSwipeRefreshLayout.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            refreshContent();
                        }
                    }
            );

            // Re-evaluated on every scroll: pulling reloads only when the WebView is scrolled to
            // the top and the configuration lacks "norefresh"; otherwise the gesture scrolls the
            // page.
            mSwipeRefreshLayout.getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    if (webView.getScrollY() == 0 && (nextviewtypeConfiguration == null || !nextviewtypeConfiguration.contains("norefresh"))) {
                        mSwipeRefreshLayout.setEnabled(true);
                    } else {
                        mSwipeRefreshLayout.setEnabled(false);
                    }
                }
            });

            // Applies "norefresh" at once, because the scroll listener only runs after a scroll.
            if (nextviewtypeConfiguration != null) {
                if (nextviewtypeConfiguration.contains("norefresh")) {
                    mSwipeRefreshLayout.setEnabled(false);
                }
            }
            /* -------------------------------------------------------------------------------------------------- */

            webView = getView().findViewById(R.id.detailContent);

            final WebSettings webSettings = webView.getSettings();
            // JavaScript must be on for the "Android" bridge that the injected CB* wrappers call.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.addJavascriptInterface(new JavaScriptInterface(getContext()), "Android");
            // Pages from file URLs get no universal or cross-file access, while plain file access
            // stays on so asset stylesheets, fonts and images can load.
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            webView.getSettings().setAllowFileAccessFromFileURLs(false);

            webSettings.setAllowFileAccess(true);
            // Mixed content is refused, so http resources are blocked on https pages.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);

            /** Prompt for File and Camera access if not yet granted */
            file_permission();

            /** Handles file selection requests from the WebView, offering the camera for images */
            webView.setWebChromeClient(new WebChromeClient() {
                public boolean onShowFileChooser(
                        WebView webView, ValueCallback<Uri[]> filePathCallback,
                        WebChromeClient.FileChooserParams fileChooserParams) {
                    // Without both permissions it returns false and leaves the request unhandled;
                    // the user must try again once access is granted.
                    if (!file_permission()) {
                        return false;
                    }

                    // Stored before the chooser starts so onActivityResult can answer it.
                    fileChooserCallback = filePathCallback;
                    Intent takePictureIntent = null;

                    boolean captureImage = false;

                    for (String acceptTypes : fileChooserParams.getAcceptTypes()) {

                        String[] splitTypes = acceptTypes.split(", ?+"); // mixed with spaces and ","

                        for (String acceptType : splitTypes) {
                            if ("image/*".equals(acceptType)) {
                                captureImage = true;
                            }
                        }
                    }

                    // An empty accept list means any type is allowed, so the camera is offered as
                    // well.
                    if (fileChooserParams.getAcceptTypes().length == 0) {
                        captureImage = true;
                    }

                    if (captureImage) {
                        takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The camera intent is kept only when some app can handle it.
                        if (takePictureIntent.resolveActivity(MainActivity.getMainActivityInstance().getPackageManager()) != null) {
                            File photoFile = null;

                            try {
                                photoFile = create_image();
                                takePictureIntent.putExtra("PhotoPath", cam_file_data);
                            } catch (IOException ex) {
                                Log.e(TAG, "Image file creation failed", ex);
                            }
                            if (photoFile != null) {
                                // On success the temp file becomes both the camera's output target
                                // and the fallback result string; if creation fails, the camera is
                                // dropped from the chooser.
                                cam_file_data = "file:" + photoFile.getAbsolutePath();
                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));

                            } else {
                                cam_file_data = null;
                                takePictureIntent = null;
                            }
                        }
                    }

                    // The document picker is the chooser's main intent, limited to file_type.
                    Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    contentSelectionIntent.setType(file_type);

                    Intent[] intentArray;
                    if (takePictureIntent != null) {
                        intentArray = new Intent[]{takePictureIntent};
                    } else {
                        intentArray = new Intent[0];
                    }

                    // The camera intent, if any, is added as an extra entry next to the picker.
                    Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                    chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                    chooserIntent.putExtra(Intent.EXTRA_TITLE, "Dateiauswahl");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                    // on select image call onActivityResult method of activity
                    startActivityForResult(chooserIntent, file_req_code);
                    // Returning true tells the WebView the request is handled, which means the
                    // callback must be answered later.
                    return true;
                }

            });

            /* -------------------------------------------------------------------------------------------------- */

            if (!globalViewModel.getJsonLayoutConfig().optString("background_color").equals("")) {
                // Only the first seven characters are parsed as a colour, so "#FF0000AA" becomes
                // "#FF0000".
                webView.setBackgroundColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("background_color").substring(0, 7)));
            }

            /* -------------------------------------------------------------------------------------------------- */

            /* if no content is present then load content, otherwise skip that as content is already loaded */
            if (!jsonContentObject.has("content")) {
                // A recreated view with content already present is rendered again without a
                // network request.
                refreshContent();
            }
            else {
                setContent();
            }
        }

    }

    @Override
    public void onDestroyView() {
        // the listener sits on the window's observer, which outlives this view
        mSwipeRefreshLayout.getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
        // The listener is removed first, while mSwipeRefreshLayout still refers to this view.
        super.onDestroyView();
    }

    /**
     * Picks one of three paths while online: webapp link, interface request or local rendering;
     * when offline it shows a dialog instead.
     */
    public void refreshContent() {
        if (globalMethods.isConnectedToInternet()) {
            if (jsonContentObject.optString("webviewmode").equals("webapp")) {
                // Any link containing ".pdf" is loaded directly by the WebView, and
                // pull-to-refresh is turned off for it.
                if (jsonContentObject.optString("link").contains(".pdf")) {
                    webView.loadUrl(jsonContentObject.optString("link"));
                    mSwipeRefreshLayout.setEnabled(false);
                }
                else {
                    AsyncHttpClient httpClient = new AsyncHttpClient();
                    // Other webapp links are fetched as HTML and get the JS wrappers; the asset
                    // base URL makes relative asset links resolve.
                    httpClient.get(jsonContentObject.optString("link"), new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            String htmlContent = new String(responseBody, StandardCharsets.UTF_8);
                            htmlContent = addJSFunctionDefinitions(htmlContent);

                            webView.loadDataWithBaseURL("file:///android_asset/", htmlContent, "text/html", "UTF-8", null);
                        }

                        // A failed fetch loads nothing, so the WebView keeps whatever it already
                        // shows.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                        }
                    });
                }
                // Runs as soon as the request is started, not when it finishes, so the spinners
                // stop before the page arrives.
                globalViewModel.getProgressBar().setVisibility(View.GONE);
                mSwipeRefreshLayout.setRefreshing(false);
            }
            else {
                // With no interface link, the entry already in jsonContentObject is rendered.
                if (!interfaceLink.equals("")) {
                    // the parameters go on the request only, so a refresh does not add them again
                    String link = interfaceLink + globalMethods.getInterfaceParameterString(interfaceParameter);

                    final AsyncHttpClient jsonHttpClient = new AsyncHttpClient();
                    // The server session cookie is the device id, so the server sees the same
                    // session for this device.
                    jsonHttpClient.addHeader("Cookie", "PHPSESSID=" + globalViewModel.getDeviceId());
                    jsonHttpClient.setTimeout(552894464);
                    jsonHttpClient.get(link, new JsonHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                            try {
                                // Only the first array element is used; if it cannot be read, the
                                // previous object stays and setContent renders it again.
                                jsonContentObject = response.getJSONObject(0);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            setContent();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                            // A failed request is only logged; onFinish still stops the spinners.
                            Log.i("JSON", "onFailure: " + statusCode + " " + throwable.getMessage());
                        }

                        @Override
                        public void onFinish() {
                            // also after a failed request, so the spinners do not keep turning
                            globalViewModel.getProgressBar().setVisibility(View.GONE);
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    });
                }
                else {
                    setContent();
                }
            }
        }
        else {
            // setCancelable(false) forces a choice: "OK" runs refreshContent again, which shows
            // this dialog again if still offline, and the neutral button opens the Wi-Fi settings.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.getMainActivityInstance());
            alertDialogBuilder.setTitle("Hinweis");
            alertDialogBuilder.setMessage("Es besteht anscheindend keine Verbindung zum Internet.");

            alertDialogBuilder.setNeutralButton("Einstellungen", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    MainActivity.getMainActivityInstance().startActivity(intent);
                }
            });

            alertDialogBuilder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog,int id) {
                    refreshContent();
                }
            });

            final AlertDialog dialog = alertDialogBuilder.create();
            dialog.show();
        }
    }

    /**
     * Builds the HTML page for jsonContentObject and loads it into the WebView, with the asset
     * folder as base URL.
     */
    private void setContent() {
        // an answer that comes after the view is gone is shown when the view is made again
        if (getView() == null) return;
        try {
            ImageView landscapeImage = null;
            // A non-empty "picture" goes into a separate ImageView through the shared image
            // loader; landscapeImage stays null otherwise.
            if (jsonContentObject.has("picture")) {
                if (!jsonContentObject.get("picture").equals("")) {
                    landscapeImage = getView().findViewById(R.id.detailImage);
                    globalViewModel.getImageLoader().displayImage(jsonContentObject.getString("picture"), landscapeImage, globalViewModel.getDisplayImageOptions());
                }
            }

            // HTML content of the entry
            String content = jsonContentObject.getString("content");

            String cssStyle = "@font-face{font-family:'"+ globalViewModel.getFontH1() +"';src:url('file:///android_asset/fonts/"+ globalViewModel.getFontH1() +".ttf');}@font-face{font-family:'"+ globalViewModel.getFontBody() +"';src:url('file:///android_asset/fonts/"+ globalViewModel.getFontBody() +".ttf');}h1{"+ globalViewModel.getCssH1StyleString() +"}body{"+ globalViewModel.getCssBodyStyleString() +"}";
            // The default page: relative stylesheet links resolve against the asset base URL, and
            // the entry's "name" becomes the heading.
            String contentClean = "<link href='bootstrap.min.css' rel='stylesheet'><link href='bootstrap-theme.min.css' rel='stylesheet'><link href='themify-icons.css' rel='stylesheet'><link href='style.css' rel='stylesheet'><style type='text/css'>"+ cssStyle +"</style><h1>"+ jsonContentObject.getString("name") +"</h1><body style='margin-left:15px;margin-right:15px;margin-top:15px;'>" + content + "</body>";

            String leftHeaderTitle = "";
            String rightHeaderTextButton = "";

            if (jsonContentObject.has("header_title")) {
                leftHeaderTitle = jsonContentObject.getString("header_title");
            }

            if (jsonContentObject.has("header_textbutton_right")) {
                rightHeaderTextButton = jsonContentObject.getString("header_textbutton_right");
            }

            // Missing header fields are passed on as empty strings.
            globalMethods.setHeaderTitleAndButton(leftHeaderTitle, rightHeaderTextButton);

            CharSequence currentToolbarTitle = globalViewModel.getToolbarTitle().getText();
            // When the toolbar already shows a title, the exact "<h1>name</h1>" is removed so the
            // title is not shown twice.
            if (!currentToolbarTitle.equals("")) {
                contentClean = contentClean.replace("<h1>"+ jsonContentObject.getString("name") +"</h1>", "");
            }

            // Applies to the default page; a matching template replaces this result and is passed
            // through parseInterfaceParameter again later.
            contentClean = globalMethods.parseInterfaceParameter(contentClean);

            if (jsonContentObject.has("template")) {
                JSONArray contentTemplatesArray = globalViewModel.getJsonContentConfigArray();

                for (int i = 0; i < contentTemplatesArray.length(); i++) {
                    // The first configured template whose "id" equals the entry's "template"
                    // replaces the default page completely; if none matches, the default page is
                    // kept.
                    if (contentTemplatesArray.getJSONObject(i).optString("id").equals(jsonContentObject.optString("template"))) {
                        contentClean = contentTemplatesArray.getJSONObject(i).optString("content");

                        // Only one of the two CSS markers is filled; the second is checked only
                        // when the first is absent.
                        if (contentClean.contains("###CSS###")) {
                            contentClean = contentClean.replace("###CSS###", cssStyle);
                        }
                        else if (contentClean.contains("###cDEVss###")) {
                            contentClean = contentClean.replace("###cDEVss###", cssStyle);
                        }

                        // Each key fills both "###key###" and "###element_key###"; for example
                        // "name" = "Stall 3" turns "###name###" into "Stall 3". Empty values leave
                        // the placeholder for the <notempty> and final passes.
                        for (Iterator<String> it = jsonContentObject.keys(); it.hasNext(); ) {
                            final String jsonKey = it.next();
                            try {
                                final String jsonValue = jsonContentObject.getString(jsonKey);
                                if (contentClean.contains("###" + jsonKey + "###") || contentClean.contains("###element_" + jsonKey + "###")) {
                                    if (!jsonValue.equals("")) {
                                        contentClean = contentClean.replace("###" + jsonKey + "###", jsonValue);
                                        contentClean = contentClean.replace("###element_" + jsonKey + "###", jsonValue);

                                        // A template that shows the picture itself hides the
                                        // separate image view.
                                        if (jsonKey.equals("picture")) {
                                            landscapeImage.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                Log.i("JSONException", "setContent: " + e.toString());
                            }
                        }

                        contentClean = globalMethods.parseInterfaceParameter(contentClean);

                        // <notempty> blocks that still contain unfilled placeholders are collected for removal
                        ArrayList<String> notEmptyBlocks = new ArrayList<>();

                        try {
                            // The text is read line by line only to find tags; all positions are
                            // taken from the whole string with indexOf.
                            final BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(contentClean.getBytes())));
                            String line;
                            int blockStart = 0;
                            int searchFrom = 0;
                            String end = "</notempty>";
                            while ((line = reader.readLine()) != null) {
                                if (line.contains("<notempty")) {
                                    // blockStart is the first "<notempty" at or after searchFrom,
                                    // which moves past each closed block so one block is never
                                    // found twice.
                                    blockStart = contentClean.indexOf("<notempty", searchFrom);
                                }
                                if (line.contains("</notempty>")) {
                                    // The block runs from its opening tag to the end of the next
                                    // closing tag; for example
                                    // "<notempty><p>###phone###</p></notempty>" with an empty
                                    // phone still holds "###" and is collected.
                                    int blockEnd = contentClean.indexOf(end, blockStart) + end.length();
                                    String found = contentClean.substring(blockStart, blockEnd);
                                    if (found.contains("###")) {
                                        notEmptyBlocks.add(found);
                                        // A dropped block that held an image shows the separate
                                        // image view again as a fallback.
                                        if (found.contains("<img")) {
                                            if (landscapeImage != null) {
                                                landscapeImage.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    }
                                    searchFrom = blockEnd + 1;
                                    blockStart = blockEnd;
                                }
                            }
                        } catch (final Exception e) {
                            System.out.println("Error: " + e);
                        }

                        // Blocks are removed only after the scan, so the indices used during the
                        // scan stay valid; replace drops every identical copy.
                        for (int j = 0; j < notEmptyBlocks.size(); j++) {
                            contentClean = contentClean.replace(notEmptyBlocks.get(j), "");
                        }

                        /* BEGIN PARSE EQUAL */
                        System.out.println("PARSE EQUAL ++++++++++++++++++++++++++++++++++++++");
                        // <equal element="key" value="v">inner</equal> becomes inner when the
                        // entry's value for key is exactly v, and nothing otherwise; lazy groups
                        // end each block at the first </equal>.
                        String regex = "<equal\\selement=\"(.*?)\"\\svalue=\"(.*?)\">(.*?)</equal>";
                        Pattern parsePattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
                        // The matcher keeps scanning the text it was created with, so each replace
                        // uses the matched original text while contentClean changes.
                        Matcher parseMatcher = parsePattern.matcher(contentClean);

                        while(parseMatcher.find()) {

                            System.out.println(parseMatcher.group(1));
                            try {
                                final String jsonValue = jsonContentObject.getString(parseMatcher.group(1));
                                System.out.println(jsonValue + " -- " + parseMatcher.group(2));
                                if (jsonValue.equals(parseMatcher.group(2))) {
                                    System.out.println("EQUAL");
                                    contentClean = contentClean.replace(parseMatcher.group(0), parseMatcher.group(3));
                                }
                                else {
                                    System.out.println("not equal");
                                    contentClean = contentClean.replace(parseMatcher.group(0), "");
                                }
                            }
                            catch (JSONException e) {
                                Log.i("JSONException", "setContent: " + e.toString());
                                // A key missing from the entry removes the whole block.
                                contentClean = contentClean.replace(parseMatcher.group(0), "");
                            }
                        }
                        /* END PARSE EQUAL */

                        /* BEGIN TRANSLATION */
                        String language = Locale.getDefault().getLanguage();
                        System.out.println("PARSE LANGUAGE ++++++++++++++++++++++++++++++++++++++" + language);
                        String languageRegex = "<language\\sid=\"(.*?)\">(.*?)</language>";
                        Pattern languagePattern = Pattern.compile(languageRegex, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
                        Matcher languageMatcher = languagePattern.matcher(contentClean);
                        while(languageMatcher.find()) {
                            System.out.println(languageMatcher.group(0));
                            System.out.println(languageMatcher.group(1));
                            System.out.println(languageMatcher.group(2));
                            if (language.equals(languageMatcher.group(1))) {
                                System.out.println("LANGUAGE");
                                contentClean = contentClean.replace(languageMatcher.group(0), languageMatcher.group(2));
                            }
                            else {
                                System.out.println("not language");
                                contentClean = contentClean.replace(languageMatcher.group(0), "");
                            }
                        }
                        /* END TRANSLATION */

                        while (contentClean.contains("###")) {
                            // Any leftover placeholder is cut from one "###" through the next, so
                            // "a ###x### b" becomes "a  b"; each pass removes at least one marker,
                            // so the loop ends.
                            int startReplacement = contentClean.indexOf("###");
                            int endReplacement = contentClean.indexOf("###", startReplacement + 1);
                            // an unpaired marker is removed on its own
                            String replaceMe = endReplacement < 0 ? "###" : contentClean.substring(startReplacement, endReplacement + 3);

                            contentClean = contentClean.replace(replaceMe, "");
                        }

                        // Only the first matching template is applied.
                        break;
                    }
                }
            }

            // Both the default page and template pages get the bridge wrappers before loading.
            contentClean = addJSFunctionDefinitions(contentClean);

            /* Pass content to WebView */
            webView.loadDataWithBaseURL("file:///android_asset/", contentClean, "text/html", "UTF-8", null);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs after loading and after a JSON error, so the spinners stop either way.
        globalViewModel.getProgressBar().setVisibility(View.GONE);
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /* Checks storage and camera permission; if not both granted, requests them via the main activity */
    public boolean file_permission() {
        // requireNonNull throws when the fragment is not attached to a context.
        if ((ContextCompat.checkSelfPermission(Objects.requireNonNull(getContext()), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {

            return true;
        } else {
            ActivityCompat.requestPermissions(MainActivity.getMainActivityInstance(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 1);
            return false;
        }
    }

    //Creating image file for upload
    private File create_image() throws IOException {
        @SuppressLint("SimpleDateFormat")
        String file_name = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String new_name = "img_" + file_name + "_";
        File sd_directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(new_name, ".jpg", sd_directory);
    }


    /**
     * Renaming the page's own definitions to "...Old" keeps them from overriding the wrappers. The
     * wrapper script is then placed before every "<script" tag, so a page with no script tag gets
     * no wrappers.
     */
    private String addJSFunctionDefinitions(String contentClean) {
        /*
         * Existing JS function definitions are renamed and replaced by functions
         * that forward the calls to the Android WebView interface.
         */
        contentClean = contentClean.replace("function CBcall", "function CBcallOld");
        contentClean = contentClean.replace("function CBmail", "function CBmailOld");
        contentClean = contentClean.replace("function CBwebsite", "function CBwebsiteOld");
        contentClean = contentClean.replace("function CBroute", "function CBrouteOld");
        contentClean = contentClean.replace("function CBcalendar", "function CBcalendarOld");
        contentClean = contentClean.replace("function CBnextviewtype", "function CBnextviewtypeOld");
        contentClean = contentClean.replace("function CBaction", "function CBactionOld");
        contentClean = contentClean.replace("function CBfavourite", "function CBfavouriteOld");
        contentClean = contentClean.replace("function CBvideo", "function CBvideoOld");
        contentClean = contentClean.replace("<script", "<script>function CBvideo(videoURL) { Android.CBvideo(videoURL); }function CBfavourite(nextviewtype) { Android.CBfavourite(nextviewtype); }function CBaction(action) { Android.CBaction(action); }function CBcalendar(eventLocation) { Android.CBcalendar(eventLocation); }function CBroute(address) { Android.CBroute(address); }function CBwebsite(url) { Android.CBwebsite(url); }function CBmail(recipients) { Android.CBmail(recipients); }function CBcall(number) { Android.CBcall(number); }function CBnextviewtype(nextviewtype) { Android.CBnextviewtype(nextviewtype); }function CBdownloadItem(config) { Android.CBdownloadItem(config); }</script> <script");

        return contentClean;
    }

}
