/*
 * Holds the views of one grid cell and turns a tap on it into navigation, based on the JSON item
 * the adapter bound to it. The constructor finds the image, background, icon, title and subtitle
 * views by id and registers the holder as the cell's click listener. onBindViewHolder must set
 * jsonObject before a click is handled.
 */
package com.drarorio.android.rothkoetter_stallapp;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

class StaggeredGridHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private GlobalViewModel globalViewModel;
    private GlobalMethods globalMethods;

    public ImageView image;
    /**
     * Background view that receives the colorize style and the cell height.
     */
    View backgroundColor;
    public TextView icon;
    public TextView title;
    public TextView subtitle;
    JSONObject jsonObject;

    StaggeredGridHolder(View layoutView) {
        super(layoutView);
        globalViewModel = ViewModelProviders.of(MainActivity.getMainActivityInstance()).get(GlobalViewModel.class);
        globalMethods = new GlobalMethods();

        layoutView.setOnClickListener(this);
        image = layoutView.findViewById(R.id.gridImage);
        backgroundColor =  layoutView.findViewById(R.id.listBackgroundColor);
        icon = layoutView.findViewById(R.id.gridIcon);
        title = layoutView.findViewById(R.id.gridTitle);
        subtitle = layoutView.findViewById(R.id.gridSubtitle);
    }

    @Override
    public void onClick(View v) {
        // The search field's soft keyboard is hidden before any navigation.
        globalViewModel.getImm().hideSoftInputFromWindow(globalViewModel.getEditTextSearch().getWindowToken(), 0);
        try {
            // An empty nextviewtype makes the tap do nothing; getString throws when a key is
            // absent, and the catch below turns that into a logged no-op.
            if (!jsonObject.getString("nextviewtype").equals("")) {
                if (jsonObject.getString("nextviewtype").equals("external_url")) {
                    Uri webpage = Uri.parse(jsonObject.getString("target"));
                    Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                    MainActivity.getMainActivityInstance().startActivity(intent);
                } else {
                    // A non-empty parent_id of the item is passed on; otherwise the parent id
                    // comes from getParentParentID.
                    if (jsonObject.has("parent_id") && !jsonObject.getString("parent_id").equals("")) {
                        globalMethods.showFragment(globalMethods.getFragmentForElement(jsonObject), jsonObject.getString("parent_id"));
                    } else {
                        globalMethods.showFragment(globalMethods.getFragmentForElement(jsonObject), globalMethods.getParentParentID());
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
