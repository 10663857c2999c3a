/*
 * Connects the page shown in a WebView to Android. Each @JavascriptInterface method takes one
 * string from the script, usually a comma-separated list of key:value pairs that
 * getNextViewtypeJSON turns into a JSONObject, and acts on it by starting an intent, swapping
 * fragments or storing data. Work on fragments, dialogs or activities is posted to the main
 * looper, because the WebView calls these methods on its own background thread. State is shared
 * through MainActivity's GlobalViewModel, which holds the tab fragments, the current fragment, the
 * favourite list and the pending download. CBaction splits its input on "|" and passes any
 * view-type segment on to CBnextviewtype.
 */
package com.drarorio.android.rothkoetter_stallapp;

import android.Manifest;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main Class which has all instructions for java script interface methods.
 * Java script interface is the communication between the webview and the android operating system.
 */
public class JavaScriptInterface {
    /**
     * Context that starts every external intent (dialer, mail, browser, maps, calendar, video).
     */
    private Context mContext;
    /**
     * ViewModelProviders.of(activity) gives back the same GlobalViewModel for that activity, so
     * this field shares state with other code scoped to MainActivity; MainActivity's instance must
     * exist when this object is built.
     */
    private GlobalViewModel globalViewModel = ViewModelProviders.of(MainActivity.getMainActivityInstance()).get(GlobalViewModel.class);
    private GlobalMethods globalMethods = new GlobalMethods();

    /**
     * JavaScriptInterface Constructor
     */
    JavaScriptInterface(Context c) {
        mContext = c;
    }


    /**
     * Opens the dialer call window with pre defined number.
     *
     * @param s call string.
     */
    @JavascriptInterface
    public void CBcall(String s) {
        Log.i("_number", "CBcall: " + s);
        // ACTION_DIAL only opens the dialer with the number filled in and leaves placing the call
        // to the user.
        Intent dial = new Intent(Intent.ACTION_DIAL);
        // The script's string is used as given, so "0541 123" becomes the URI "tel:0541 123".
        dial.setData(Uri.parse("tel:" + s));
        mContext.startActivity(dial);
    }


    /**
     * Opens the email client with pre defined address, subject and message.
     *
     * @param s mail string.
     */
    @JavascriptInterface
    public void CBmail(String s) {
        String[] recipients = new String[]{s, ""};
        Intent myIntent = new Intent(Intent.ACTION_SEND);
        myIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
        // The cast assumes the current fragment is a FragmentDetail; the "name" of its content
        // JSON becomes the subject, and a missing key gives an empty subject through optString.
        myIntent.putExtra(Intent.EXTRA_SUBJECT, ((FragmentDetail) globalViewModel.getCurrentFragment()).jsonContentObject.optString("name"));
        // The "subtitle" value holds HTML, so it is rendered to styled text before it goes into
        // the mail body.
        myIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(((FragmentDetail) globalViewModel.getCurrentFragment()).jsonContentObject.optString("subtitle"), Html.FROM_HTML_MODE_LEGACY));

        myIntent.setType("text/plain");
        mContext.startActivity(myIntent);
    }


    /**
     * Open a new website with pre defined string location or opens it in an new browser.
     *
     * @param s url string.
     */
    @JavascriptInterface
    public void CBwebsite(String s) {
        System.out.println("url:" + s);
        String scheme = Uri.parse(s).getScheme();
        if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")))
            s = "http://" + s;

        Uri uri = Uri.parse(s);
        System.out.println("uri:" + uri);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        mContext.startActivity(intent);
    }


    /**
     * Opens the google maps navigation app with a pre defined location.
     *
     * @param s position string.
     */
    @JavascriptInterface
    public void CBroute(String s) {
        // The query is "an+" followed by the raw string, so the string must already be in a form
        // the navigation URI accepts.
        Uri gmmIntentUri = Uri.parse("google.navigation:q=" + "an+" + s);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mContext.startActivity(mapIntent);
    }


    /**
     * Creates new entry in the calender app with pre defined information.
     * (title, location, beginTime, endTime).
     *
     * @param s calendar string.
     */
    @JavascriptInterface
    public void CBcalendar(String s) {
        // The input is parsed with the same key:value rules as the view-type strings.
        JSONObject nextJSON = getNextViewtypeJSON(s);

        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setType("vnd.android.cursor.item/event");
        intent.putExtra("title", nextJSON.optString("name"));
        intent.putExtra("eventLocation", nextJSON.optString("data_event_place"));
        // event_date_start holds seconds, and appending "000" turns it into the milliseconds the
        // calendar expects: "1500000000" becomes 1500000000000. It must be a plain digit string,
        // or Long.valueOf throws.
        intent.putExtra("beginTime", Long.valueOf(nextJSON.optString("event_date_start") + "000"));
        // The end is fixed at two hours (7200 s) after the start: 1500000000 + 7200 = 1500007200,
        // then "000" gives 1500007200000.
        intent.putExtra("endTime", Long.valueOf(Long.valueOf(nextJSON.optString("event_date_start")) + 7200 + "000"));
        mContext.startActivity(intent);
    }


    /**
     * Opens the next pre defined view type.
     * Could be an different tabbar tab, or go deeper in stack hierarchy.
     *
     * @param s next string.
     */
    @JavascriptInterface
    public void CBnextviewtype(String s) {
        final JSONObject nextJSON;
        // Values cannot carry a literal "|", because CBaction splits on it, so the script writes
        // "PIPE" and it is turned back into "|" here before parsing.
        s = s.replace("PIPE", "|");
        nextJSON = getNextViewtypeJSON(s);

        // Fragment changes must run on the UI thread, and this method is called on the WebView's
        // bridge thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        // "tab1" to "tab4" rebuild that tab's root fragment from the JSON kept in the view model
        // and show it under its root tag. Any other value builds a fragment from the parsed JSON
        // itself.
        switch (nextJSON.optString("nextviewtype")) {
            case "tab1":
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // If building the fragment throws, the exception is only printed and
                            // showFragment below still runs with whatever fragment the view model
                            // already held.
                            globalViewModel.setFragment1(globalMethods.getFragmentForElement(globalViewModel.getFragment1jsonObject()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        globalMethods.showFragment(globalViewModel.getFragment1(), "main_root");
                    }
                });
                break;
            case "tab2":
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            globalViewModel.setFragment2(globalMethods.getFragmentForElement(globalViewModel.getFragment2jsonObject()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        globalMethods.showFragment(globalViewModel.getFragment2(), "t2_root");
                    }
                });
                break;
            case "tab3":
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            globalViewModel.setFragment3(globalMethods.getFragmentForElement(globalViewModel.getFragment3jsonObject()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        globalMethods.showFragment(globalViewModel.getFragment3(), "t3_root");
                    }
                });
                break;
            case "tab4":
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            globalViewModel.setFragment4(globalMethods.getFragmentForElement(globalViewModel.getFragment4jsonObject()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        globalMethods.showFragment(globalViewModel.getFragment4(), "t4_root");
                    }
                });
                break;
            default:
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The new fragment is shown under the container named by "parent_id",
                            // which drills down within the current stack.
                            globalMethods.showFragment(globalMethods.getFragmentForElement(nextJSON), nextJSON.optString("parent_id"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
        }
    }


    /**
     * Executes one or more actions, separated by "|".
     *
     * @param s action string.
     */
    @JavascriptInterface
    public void CBaction(String s) {
        // String.split takes a regex, where "|" is alternation and would split between every
        // character, so the pipes are first swapped for the plain token "XXX".
        s = s.replace("|", "XXX");
        for(String string : s.split("XXX")) {
            // Any segment containing "nextviewtype" anywhere is routed as navigation, whatever its
            // other keys. The other segments are read for an "action" key.
            if(string.contains("nextviewtype")){
                CBnextviewtype(string);
            } else {
                final JSONObject actionJSON = getNextViewtypeJSON(string);
                Handler mainHandler = new Handler(Looper.getMainLooper());

                // An unknown or missing action matches no case and does nothing.
                switch (actionJSON.optString("action")) {
                    case "actionSetPrivateSetting":
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (actionJSON.optString("form_type").equals("input")) {
                                    try {
                                        // A text input stores its URL-encoded value under the key
                                        // named by "field".
                                        globalMethods.storeStringToPreferences(actionJSON.optString("field"), URLEncoder.encode(actionJSON.optString("value"), "UTF-8"));
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                } else if (actionJSON.optString("form_type").equals("checkbox")) {
                                    try {
                                        globalMethods.storeStringToPreferences(actionJSON.optString("field"), URLEncoder.encode(actionJSON.optString("value"), "UTF-8"));
                                        // A checkbox also stores "value_selected" under a key
                                        // equal to the raw, unencoded "value". Form types other
                                        // than input and checkbox store nothing.
                                        globalMethods.storeStringToPreferences(actionJSON.optString("value"), actionJSON.optString("value_selected"));
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                        break;
                    case "doScanner":

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The scanner is started from MainActivity's instance rather than
                                // mContext.
                                Intent intent = new Intent(MainActivity.getMainActivityInstance(), ScanActivity.class);
                                MainActivity.getMainActivityInstance().startActivity(intent);
                            }
                        });
                        break;
                    case "goBack":
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.getMainActivityInstance().onBackPressed();
                            }
                        });
                        break;
                    case "refreshView":
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The refresh is chosen by the runtime class name. Fragments of
                                // any other class are not refreshed.
                                if (globalViewModel.getCurrentFragment().getClass().getSimpleName().equals("FragmentList")) {
                                    globalMethods.onRefreshView();
                                } else if (globalViewModel.getCurrentFragment().getClass().getSimpleName().equals("FragmentDetail")) {
                                    ((FragmentDetail) globalViewModel.getCurrentFragment()).refreshContent();
                                }
                            }
                        });
                        break;
                }
            }
        }
    }


    /**
     * Adds an element of a detail page to the favourite list.
     *
     * @param s favourite string.
     */
    @JavascriptInterface
    public void CBfavourite(String s) {
        final JSONObject nextJSON;
        // The script sends the text "undefined" when it has no argument. In that case the current
        // detail page's content becomes the favourite.
        if (!s.equals("undefined")) {
            nextJSON = getNextViewtypeJSON(s);
        } else {
            nextJSON = null;
        }
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean add;
                if (nextJSON == null) {
                    // This branch casts the current fragment to FragmentDetail, so it relies on a
                    // detail page being shown.
                    if (!isFavouriteAlreadyStored(((FragmentDetail) globalViewModel.getCurrentFragment()).jsonContentObject)) {
                        globalMethods.addObjectToFavouriteList(((FragmentDetail) globalViewModel.getCurrentFragment()).jsonContentObject);
                        add = true;
                    } else
                        add = false;
                } else {
                    if (!isFavouriteAlreadyStored(nextJSON)) {
                        globalMethods.addObjectToFavouriteList(nextJSON);
                        add = true;
                    } else
                        add = false;
                }

                // The dialog needs an activity context, so it uses MainActivity's instance instead
                // of mContext.
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.getMainActivityInstance());

                if(add) {
                    dialogBuilder.setTitle("Als Favorit markiert");
                    dialogBuilder.setMessage("Der Artikel wurde erfolgreich auf Ihre Favoritenliste gesetzt.");
                } else {
                    dialogBuilder.setTitle("Hinweis");
                    dialogBuilder.setMessage("Der Artikel wurde bereits auf Ihre Favoritenliste gesetzt.");
                }

                // The dialog cannot be dismissed by tapping outside it; the OK button just closes
                // it.
                dialogBuilder.setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

                AlertDialog alertDialog = dialogBuilder.create();
                alertDialog.show();
            }
        });

    }

    /**
     * Compares "id" strings against each stored favourite and stops at the first match.
     */
    private boolean isFavouriteAlreadyStored(JSONObject object) {
        boolean result = false;
        for (int i = 0; i < globalViewModel.getArrayOfFavouriteObjects().length(); i++) {
            try {
                // An entry without "id", or an object without one, throws JSONException; it is
                // printed and the scan moves on. So an object lacking "id" always yields false and
                // can be added again.
                if (globalViewModel.getArrayOfFavouriteObjects().getJSONObject(i).getString("id").equals(object.getString("id"))) {
                    result = true;
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }


    /**
     * Opens the video url in a viewer app in fullscreen.
     *
     * @param s video url string
     */
    @JavascriptInterface
    public void CBvideo(String s) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(s));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // Clearing the component and selector removes any explicit target, so the system resolves
        // the VIEW intent by the URI alone.
        intent.setComponent(null);
        intent.setSelector(null);
        // The receiving app may read this extra; the system does not act on it.
        intent.putExtra("force_fullscreen", true);
        mContext.startActivity(intent);
    }


    /**
     * Downloads an item if storage permission is granted, otherwise requests the permission.
     *
     * @param s download action string
     */
    @JavascriptInterface
    public void CBdownloadItem(String s) {
        JSONObject downloadItemJSON = getNextViewtypeJSON(s);
        // The item goes into the view model before the permission check, so it is held there
        // whether the download starts now or not.
        globalViewModel.setDownloadJSONObject(downloadItemJSON);
        // Without WRITE_EXTERNAL_STORAGE, this call only asks for the permission and does not
        // download.
        if (MainActivity.getMainActivityInstance().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            globalMethods.download(downloadItemJSON);
        } else {
            Log.v("DOWNLOAD", "Permission is revoked");
            // The permission request uses request code 1 and goes through MainActivity, whose
            // permission callback receives the answer.
            ActivityCompat.requestPermissions(MainActivity.getMainActivityInstance(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }


    private JSONObject getNextViewtypeJSON(String s) {
        s = s.replace("https:", "httpsDOUBLEPOINT").replace("http:", "httpDOUBLEPOINT");
        JSONObject jsonObject = new JSONObject();
        for (String pair : s.split(",")) {
            try {
                // the value is all after the first colon, so it may hold colons itself
                if (pair.split(":", 2).length > 1 && !pair.split(":", 2)[1].equals("\"\"")) {
                    // The key is the text before the first colon and is kept verbatim, including
                    // any quotes or spaces around it.
                    jsonObject.put(pair.split(":")[0], pair.split(":", 2)[1].replace("DOUBLEPOINT", ":"));
                } else {
                    // A pair with no colon, such as "foo", and a value that is exactly "" (two
                    // quote marks) both store an empty string under the key.
                    jsonObject.put(pair.split(":")[0], "");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.i("NEXTJSON", "getNextViewtypeJSON: " + jsonObject);
        return jsonObject;
    }
}
