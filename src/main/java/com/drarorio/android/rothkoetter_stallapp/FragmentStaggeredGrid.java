/*
 * Fetches a JSON array from the configured link and shows its entries in a RecyclerView laid out
 * by a one-column vertical staggered grid manager. onCreateView reads the link, parameters and
 * header texts from the arguments. onViewCreated applies the background and header, sets up the
 * layout manager and starts the request. Its success handler stores the array and calls
 * filterGridItems to build a new adapter, and the shared progress bar is hidden when the request
 * ends either way.
 */
package com.drarorio.android.rothkoetter_stallapp;

import android.arch.lifecycle.ViewModelProviders;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Shows a staggered grid (pinterest style).
 */
public class FragmentStaggeredGrid extends ListFragment {

    private String interfaceLink;
    private String interfaceParameter;
    private String headerTitle;
    private String headerTextButtonRight;
    private RecyclerView recyclerView;
    private GlobalViewModel globalViewModel = ViewModelProviders.of(MainActivity.getMainActivityInstance()).get(GlobalViewModel.class);
    private GlobalMethods globalMethods = new GlobalMethods();
    /**
     * Holds the latest response; filterGridItems reads it.
     */
    private JSONArray jsonContentArray = new JSONArray();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        interfaceLink = "";
        interfaceParameter = "";
        headerTitle = "";
        headerTextButtonRight = "";
        if (getArguments() != null) {
            Bundle args = getArguments();
            interfaceLink = args.getString("interface");
            interfaceParameter = args.getString("interface_parameter");
            headerTitle = args.getString("header_title");
            headerTextButtonRight = args.getString("header_textbutton_right");
        }
        return inflater.inflate(R.layout.fragment_staggered_grid, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {

        if (getView() != null) {
            // Set the background color.
            if (!globalViewModel.getJsonLayoutConfig().optString("background_color").equals("")) {
                // Only the first seven characters, "#RRGGBB", are parsed, so a value such as
                // "#1A2B3CFF" becomes "#1A2B3C".
                getView().setBackgroundColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("background_color").substring(0,7)));
            }

            globalMethods.setHeaderTitleAndButton(headerTitle, headerTextButtonRight);

            recyclerView = getView().findViewById(R.id.recycler_view);
            StaggeredGridLayoutManager staggeredGridLayoutManager =
                    new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
            // With a single span the grid behaves like a list; GAP_HANDLING_NONE stops the manager
            // from moving items to close gaps.
            staggeredGridLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
            recyclerView.setLayoutManager(staggeredGridLayoutManager);

            // onCreateView resets interfaceLink from the arguments for each new view, so this
            // suffix is appended only once per view.
            interfaceLink = interfaceLink + globalMethods.getInterfaceParameterString(interfaceParameter);

            AsyncHttpClient client = new AsyncHttpClient();
            client.get(interfaceLink, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

                    jsonContentArray = response;
                    filterGridItems();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONArray response) {
                    Log.i("JSON", "onFailure: " + statusCode + " " + e.getMessage());
                }

                @Override
                public void onFinish() {
                    // also after a failed request, so the progress bar does not keep turning
                    globalViewModel.getProgressBar().setVisibility(View.GONE);
                }
            });

            // If the search field still has focus when this view appears, the keyboard is shown
            // for it again.
            if (globalViewModel.getEditTextSearch().isFocused()) {
                globalViewModel.getImm().showSoftInput(globalViewModel.getEditTextSearch(), InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    // Fill the grid with the elements that are shown in the app.
    private void filterGridItems() {

        // A new adapter is built on each call. The comparison with "No" is case-sensitive, so "no"
        // or a missing key still shows the item.
        StaggeredGridAdapter customAdapter = new StaggeredGridAdapter(getContext());

        // Add every json object to the adapter unless "showInApp" is "No"
        for (int i = 0; i < jsonContentArray.length(); i++) {
            try {
                if (!jsonContentArray.getJSONObject(i).optString("showInApp").equals("No")) {
                    customAdapter.addItem(jsonContentArray.getJSONObject(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        recyclerView.setAdapter(customAdapter);
        globalViewModel.getProgressBar().setVisibility(View.GONE);
    }
}
