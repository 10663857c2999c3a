/*
 * Shows a list of JSON items, taken either from a server or from an array handed in through
 * setJSONContentArray or addItem. onCreateView reads the interface link, its parameter and the
 * header texts from the arguments, onViewCreated hooks up swipe-to-refresh and the header, and
 * onResume and each swipe call refreshContent. For a link containing "http", refreshContent
 * discards the held array and fetches a new one, otherwise it reuses it; either way
 * filterListItems then hides rows marked "showInApp": "No", expands placeholders, builds the
 * adapter and shrinks the array to the shown rows. Clicks hand only the row position to
 * GlobalMethods, which relies on that shrunken array order.
 */
package com.drarorio.android.rothkoetter_stallapp;

import android.arch.lifecycle.ViewModelProviders;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentList extends ListFragment implements AdapterView.OnItemClickListener {

    private GlobalViewModel globalViewModel;
    private GlobalMethods globalMethods;

    private String interfaceLink;
    private String interfaceParameter;
    private String headerTitle;
    private String headerTextButtonRight;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Holds the caller's items or the last server response; after filtering it holds exactly the
     * shown rows in display order.
     */
    private JSONArray jsonContentArray;

    public FragmentList() {
        globalViewModel = ViewModelProviders.of(MainActivity.getMainActivityInstance()).get(GlobalViewModel.class);
        globalMethods = new GlobalMethods();
        jsonContentArray = new JSONArray();
    }

    /**
     * For an "http" link anything added here is discarded on the next refresh, since the array is
     * rebuilt from the server.
     */
    public void addItem(JSONObject addJSON) {
        jsonContentArray.put(addJSON);
    }

    public void removeItem(int position) {
        // Later items move down one index, so row positions shift after a removal.
        jsonContentArray.remove(position);
    }

    public void setJSONContentArray(JSONArray jsonContentArray) {
        this.jsonContentArray = jsonContentArray;
    }

    public JSONArray getJSONContentArray() {
        return jsonContentArray;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Defaults for a fragment without arguments; getString can still yield null for a missing
        // key, which is why refreshContent checks interfaceLink for null.
        interfaceLink = "";
        interfaceParameter = "";
        headerTitle = "";
        headerTextButtonRight = "";
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            interfaceLink = bundle.getString("interface");
            interfaceParameter = bundle.getString("interface_parameter");
            headerTitle = bundle.getString("header_title");
            headerTextButtonRight = bundle.getString("header_textbutton_right");
        }

        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        if (getView() != null) {
            // SwipeRefreshLayout
            mSwipeRefreshLayout =  getView().findViewById(R.id.swipe_refresh_content);
            mSwipeRefreshLayout.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            // A pull-to-refresh always scrolls back to the top row.
                            refreshContent(0,0);
                        }
                    }
            );

            // Unlike the entry screen, a missing layout config is tolerated here; a set colour
            // still needs at least seven characters.
            if (globalViewModel.getJsonLayoutConfig() != null && !globalViewModel.getJsonLayoutConfig().optString("background_color").equals("")) {
                getView().setBackgroundColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("background_color").substring(0,7)));
            }

            globalMethods.setHeaderTitleAndButton(headerTitle, headerTextButtonRight);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every return to this screen reloads or refilters, starting at the top.
        refreshContent(0,0);

        // Re-opens the keyboard if the shared search field still has focus.
        if (globalViewModel.getEditTextSearch().isFocused()) globalViewModel.getImm().showSoftInput(globalViewModel.getEditTextSearch(), InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * position is the row index and top the pixel offset from the list's top edge, both passed
     * through to setSelectionFromTop.
     */
    public void refreshContent(final int position, final int top) {
        if (interfaceLink != null && interfaceLink.contains("http")) jsonContentArray = new JSONArray(); // INITIALIZE EVERY TIME WHEN http
        // After the reset above, an "http" link always takes this branch; null or non-http links
        // go to filtering the array already held.
        if (jsonContentArray.length() == 0 && interfaceLink != null && interfaceLink.contains("http")) {
            // When offline no request is made and the current adapter is left in place.
            if (globalMethods.isConnectedToInternet()) {
                // GET CONTENT FROM SERVER
                String link = interfaceLink + globalMethods.getInterfaceParameterString(interfaceParameter);
                Log.i("_interfaceLink", "refreshContent: " + link);
                AsyncHttpClient client = new AsyncHttpClient();
                client.get(link, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

                        jsonContentArray = response;
                        // Account lists are also saved under the "accountlist" preference key.
                        if (interfaceLink.contains("accountlist")) {
                            globalMethods.storeJSONArrayToPreferences("accountlist", jsonContentArray);
                        }
                        filterListItems(position, top);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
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
        } else {
            // OR FILTER CONTENT
            filterListItems(position, top);
        }
    }

    private void filterListItems(int position, int top) {
        // an answer that arrives after the user has left this screen has no list to fill
        if (getContext() == null) return;
        // CONTENT FILTERING
        ListAdapter adapter = new ListAdapter(getContext());
        JSONArray visibleItems = new JSONArray();
        for (int j = 0; j < jsonContentArray.length(); j++) {
            try {

                // EXCLUDE ITEMS WITH "showInApp": "No"
                if (jsonContentArray.getJSONObject(j).optString("showInApp").equals("No")) continue;

                // PARSE INTERFACE PARAMETERS
                jsonContentArray.getJSONObject(j).put("name", globalMethods.parseInterfaceParameter(jsonContentArray.getJSONObject(j).optString("name")));
                jsonContentArray.getJSONObject(j).put("subtitle", globalMethods.parseInterfaceParameter(jsonContentArray.getJSONObject(j).optString("subtitle")));
                jsonContentArray.getJSONObject(j).put("subline", globalMethods.parseInterfaceParameter(jsonContentArray.getJSONObject(j).optString("subline")));
                jsonContentArray.getJSONObject(j).put("value", globalMethods.parseInterfaceParameter(jsonContentArray.getJSONObject(j).optString("value")));

                adapter.addItem(jsonContentArray.getJSONObject(j));
                // The same object goes to the adapter and to the shown list, keeping both in step,
                // e.g. items A, B marked "No" and C give rows [A, C], and row 1 is C.
                visibleItems.put(jsonContentArray.getJSONObject(j));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // the rows' positions index the content array from here on
        jsonContentArray = visibleItems;

        // CONNECT ADAPTER WITH LISTVIEW
        if (getView() != null) {
            getListView().setAdapter(adapter);
            getListView().setOnItemClickListener(this); // Capture listview menu item click
            // SET POSITION AFTER LOADING
            getListView().setSelectionFromTop(position, top);
        }

        // This needs onViewCreated to have set mSwipeRefreshLayout, which holds because refreshing
        // starts from onResume or a swipe.
        globalViewModel.getProgressBar().setVisibility(View.GONE);
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the position is passed on; it indexes the content array, which holds the shown rows.
        globalMethods.onListItemClickGlobal(position);
    }

}
