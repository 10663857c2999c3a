/*
 * Robolectric tests of the content screens, each starting on tab 1: the list's row styles, hidden
 * rows, refresh and recycled views; the HTML detail page with template filling and webapp mode;
 * spinners stopped after failed or empty answers; late answers after going back; the entry view's
 * buttons; the collection grid's cell types; the calendar's dots, selection and event list; and
 * the map's markers, camera, reloads and info window. Small helpers find a row's view by name,
 * reach the last grid row, pick a calendar day through its private click method and wait for the
 * map's three markers.
 */
package com.drarorio.android.rothkoetter_stallapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class ContentScreensTest {

    private static View row(ListView listView, String name) {
        // indexOf gives -1 for an unknown name, so the name must be one of the adapter's rows.
        int position = TestApp.rowNames(listView).indexOf(name);
        // Built fresh from the adapter with no recycled view, so rows scrolled off the screen can
        // be checked too.
        return listView.getAdapter().getView(position, null, listView);
    }

    /** The horizontal grid of the last laid-out row. */
    private static RecyclerView collection(ListView listView) {
        // Only the last laid-out child is read, so the caller must first scroll the collection row
        // to the bottom, as setSelection does below.
        return listView.getChildAt(listView.getChildCount() - 1).findViewById(R.id.recycler_view);
    }

    @Test
    public void listShowsStyledRowsLeavesOutHiddenOnesFillsSettingsAndRefreshesOnPull() throws Exception {
        MainActivity activity = TestApp.startOnTab1();
        ListView list = TestApp.listView(activity);

        // Hidden rows are left out of the adapter, so "Intern" never shows among the names.
        assertFalse(TestApp.rowNames(list).contains("Intern"));
        assertEquals("12.06.2026", ((TextView) row(list, "Erdbeeren").findViewById(R.id.listDate)).getText().toString());
        assertEquals(activity.getString(R.string.ti_download), ((TextView) row(list, "Hofprospekt").findViewById(R.id.rightArrow)).getText().toString());
        assertEquals(View.GONE, row(list, "Sonntags geschlossen").findViewById(R.id.rightArrow).getVisibility());
        // Scrolls until the collection row is laid out as the last child that collection() reads.
        list.setSelection(TestApp.rowNames(list).indexOf("Produkte"));
        TestApp.waitFor("the collection row's sized cells", () -> collection(list).getAdapter().getItemCount() == 3
                && collection(list).getChildAt(1).getWidth() == collection(list).getHeight());
        ViewGroup news = (ViewGroup) collection(list).getChildAt(1);
        TestApp.assertRoomFor(news, news.findViewById(R.id.gridTitle), news.findViewById(R.id.gridIcon));

        // The stored user name is what the refreshed list greets as "Hallo Anna".
        activity.getSharedPreferences("username", 0).edit().putString("username", "Anna").commit();
        // The listener is read from SwipeRefreshLayout's private field mListener, so a refresh
        // runs without a swipe gesture.
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(activity.findViewById(R.id.swipe_refresh_content), "mListener");
        pull.onRefresh();
        TestApp.waitFor("the refreshed rows", () -> TestApp.rowNames(TestApp.listView(activity)).contains("Hallo Anna"));
        // refreshes neither add the request parameters to the link again nor leave download receivers behind
        assertFalse(((String) ReflectionHelpers.getField(TestApp.current(activity), "interfaceLink")).contains("&cbos="));
        // No receiver for finished downloads may stay registered once the refresh is done.
        assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)));

        // a media row handed the recycled view of another style gets its own layout
        ListView shown = TestApp.listView(activity);
        View media = shown.getAdapter().getView(TestApp.rowNames(shown).indexOf("Hofprospekt"), row(shown, "Produkte"), shown);
        // Handing over the Produkte row's view as convertView still yields the download label of a
        // media row.
        assertEquals(activity.getString(R.string.ti_download), ((TextView) media.findViewById(R.id.rightArrow)).getText().toString());
        // an image row with a decimal height is sized by it
        ListAdapter adapter = new ListAdapter(activity);
        adapter.addItem(new JSONObject().put("name", "Spargel").put("thumb", "https://www.platform.example/images/thumb.png").put("tableview_height", "40.5"));
        // The height arrives as the string "40.5" and still takes effect, giving 101 pixels on
        // this test's screen.
        assertEquals(101, adapter.getView(0, null, shown).findViewById(R.id.listColorImage).getLayoutParams().height);

        // a row after the hidden one opens its own item
        TestApp.tapRow(activity, "Erdbeeren");
        assertTrue(TestApp.page(activity).contains("Ab sofort gibt es Erdbeeren vom Feld."));
    }

    @Test
    public void detailShowsTheFetchedItemWithTheLayoutCssAndTheBridge() {
        MainActivity activity = TestApp.startOnTab1();
        TestApp.tapRow(activity, "Hofladen geöffnet");

        String page = TestApp.page(activity);
        // The page joins the item's heading, the layout config's CSS, the fetched text and a
        // JavaScript function that forwards CBfavourite to the Android bridge.
        assertTrue(page.contains("<h1>Hofladen geöffnet</h1>"));
        assertTrue(page.contains("h1{color:#1B5E20;font-family:themify;font-size:18px;}"));
        assertTrue(page.contains("Unser Hofladen hat montags bis samstags"));
        assertTrue(page.contains("function CBfavourite(nextviewtype) { Android.CBfavourite(nextviewtype); }"));
        // The spinner must be hidden once the page has loaded.
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        FragmentDetail detail = (FragmentDetail) TestApp.current(activity);
        // Mixed content is never allowed, so plain http resources on an https page are not loaded.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, detail.webView.getSettings().getMixedContentMode());

        // refreshes do not add the request parameters to the link again
        detail.refreshContent();
        detail.refreshContent();
        // "&cbos=" marks the appended request parameters; after two refreshes the stored link must
        // still lack them.
        assertFalse(((String) ReflectionHelpers.getField(detail, "interfaceLink")).contains("&cbos="));
    }

    @Test
    public void detailTemplateFillsKeysAndKeepsOnlyTheMatchingBlocks() throws Exception {
        MainActivity activity = TestApp.startOnTab1();
        TestApp.tapRow(activity, "Erdbeeren");

        String page = TestApp.page(activity);
        // Template blocks are kept or dropped by the item's data: the subtitle block stays, the
        // price block goes, of each pair of texts only one survives, and no ### marker remains.
        assertTrue(page.contains("<h1>Erdbeeren</h1>"));
        assertTrue(page.contains("<p class='subtitle'>Die Saison beginnt</p>"));
        assertFalse(page.contains("class='price'"));
        assertTrue(page.contains("Aus unserem Hof"));
        assertFalse(page.contains("Vom Wochenmarkt"));
        assertTrue(page.contains("Fresh from the farm"));
        assertFalse(page.contains("Frisch vom Hof"));
        assertFalse(page.contains("###"));

        // a numeric field is filled in, and an unpaired marker is dropped
        GlobalMethods global = new GlobalMethods();
        // The element goes through getFragmentForElement and showFragment, as a tapped row does,
        // into the "main" target.
        global.showFragment(global.getFragmentForElement(new JSONObject().put("name", "Kürbis").put("nextviewtype", "detail")
                .put("template", "producttemplate").put("price", 2.5).put("content", "<p>Kürbisse ab Oktober</p>###")), "main");
        TestApp.waitFor("the pumpkin page", () -> TestApp.page(activity).contains("<h1>Kürbis</h1>"));
        assertTrue(TestApp.page(activity).contains("<p class='price'>2.5</p>"));
        assertFalse(TestApp.page(activity).contains("###"));
    }

    @Test
    public void failedOrEmptyAnswersStopTheSpinners() throws Exception {
        MainActivity activity = TestApp.startOnTab1();
        View progressBar = activity.findViewById(R.id.progressBar);
        // Each link is this base plus an interface name; "missing" and "places&id=none" stand for
        // a failed and an empty answer.
        String base = "https://www.platform.example/accounts/designer/appbase/?interface=";
        GlobalMethods global = new GlobalMethods();

        global.showFragment(global.getFragmentForElement(new JSONObject().put("nextviewtype", "detail").put("interface", base + "missing")), "main");
        // Checked visible first, so the wait below proves that the failed answer stopped it.
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        TestApp.waitFor("the detail's spinner to stop", () -> progressBar.getVisibility() == View.GONE);
        SwipeRefreshLayout pulled = TestApp.current(activity).getView().findViewById(R.id.swipe_refresh_content);
        // A pull's own spinner is set by hand and must be cleared by the failing refresh.
        pulled.setRefreshing(true);
        ((FragmentDetail) TestApp.current(activity)).refreshContent();
        TestApp.waitFor("the pull's spinner to stop", () -> !pulled.isRefreshing());

        for (String link : new String[]{base + "missing", base + "places&id=none"}) {
            global.showFragment(global.getFragmentForElement(new JSONObject().put("nextviewtype", "CBMapView").put("interface", link)), "t4");
            // The map's child fragment must exist before the spinner counts, so a spinner that was
            // never shown cannot pass the wait.
            TestApp.waitFor("the map's spinner to stop for " + link, () -> TestApp.current(activity) instanceof FragmentMap
                    && !TestApp.current(activity).getChildFragmentManager().getFragments().isEmpty() && progressBar.getVisibility() == View.GONE);
        }
    }

    @Test
    public void detailInWebappModeLoadsItsLinkAndOfflineSaysSo() {
        MainActivity activity = TestApp.startOnTab1();
        TestApp.tapRow(activity, "Hofladen online");
        assertTrue(TestApp.page(activity).contains("Bestellen Sie Erdbeeren und Spargel online."));

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(ConnectivityManager.class);
        // With no active network, refreshContent must show a dialog instead of loading the link.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ((FragmentDetail) TestApp.current(activity)).refreshContent();
        TestApp.waitFor("the offline dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void answersAndTimersThatComeAfterTheUserWentBackAreDropped() throws Exception {
        MainActivity activity = TestApp.startOnTab1();
        ListView list = TestApp.listView(activity);
        int settings = TestApp.rowNames(list).indexOf("Einstellungen");
        // executePendingTransactions makes the settings list current at once, so it can be
        // captured before going back.
        list.performItemClick(list.getAdapter().getView(settings, null, list), settings, settings);
        activity.getSupportFragmentManager().executePendingTransactions();
        FragmentList left = (FragmentList) TestApp.current(activity);
        activity.onBackPressed();
        // The wait ends only when the left fragment's answer has arrived, so the late answer has
        // run after the back press.
        TestApp.waitFor("the list's late answer", () -> left.getJSONContentArray().length() > 0);

        // the calendar selects today 1250 ms after it shows
        activity.onTabbarMenu3Click(null);
        activity.getSupportFragmentManager().executePendingTransactions();
        activity.onBackPressed();
        // 1300 ms is past the 1250 ms delay, so the calendar's timer has fired after going back,
        // and the list must still be current.
        TestApp.idleFor(1300);
        assertTrue(TestApp.current(activity) instanceof FragmentList);
    }

    @Test
    public void entryViewShowsImagesAndConfiguredButtonsThatOpenTheirEntries() throws Exception {
        MainActivity activity = TestApp.startOnTab1();
        activity.onTabbarMenu2Click(null);
        // Both images must show before the buttons are checked, so the entry's data has fully
        // loaded.
        TestApp.waitFor("the entry view", () -> TestApp.current(activity) instanceof FragmentEntryView
                && ((ImageView) activity.findViewById(R.id.backgroundImage)).getDrawable() != null
                && ((ImageView) activity.findViewById(R.id.primaryImage)).getDrawable() != null);

        Button button4 = activity.findViewById(R.id.button4);
        assertEquals("Events", ((Button) activity.findViewById(R.id.button1)).getText().toString());
        assertEquals("Anrufen", button4.getText().toString());
        assertEquals(View.VISIBLE, button4.getVisibility());
        // The colour is read back from the button's GradientDrawable background.
        assertEquals(Color.parseColor("#2E7D32"), ((GradientDrawable) button4.getBackground()).getColor().getDefaultColor());

        button4.performClick();
        // Anrufen starts a dial intent with the configured number, not a direct call.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+495411234567", dial.getDataString());
        activity.findViewById(R.id.button1).performClick();
        // The Events button leads to tab 3's calendar.
        TestApp.waitFor("tab 3", () -> TestApp.current(activity) instanceof FragmentCalendar);

        // without a button colour in the layout config the buttons keep their own
        TestApp.model(activity).getJsonLayoutConfig().remove("button_background_color");
        activity.onTabbarMenu2Click(null);
        // Rebuilding the view without the key must still show the buttons with their labels.
        TestApp.waitFor("the entry view again", () -> TestApp.current(activity) instanceof FragmentEntryView
                && "Anrufen".equals(((Button) activity.findViewById(R.id.button4)).getText().toString()));
    }

    @Test
    public void collectionGridShowsItsCellTypesAndOpensAnItem() throws Exception {
        MainActivity activity = TestApp.startOnTab1();
        TestApp.tapRow(activity, "Produkte");
        TestApp.waitFor("the grid", () -> TestApp.current(activity) instanceof FragmentStaggeredGrid
                && ((RecyclerView) activity.findViewById(R.id.recycler_view)).getChildCount() == 3);

        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        // A full-size cell takes half the grid's height.
        TestApp.waitFor("the full cell's size", () -> grid.getChildAt(1).getHeight() == grid.getHeight() / 2);
        // The adapter's view types for the three served items are 1, 6 and 8.
        assertEquals(1, grid.getAdapter().getItemViewType(0));
        assertEquals(6, grid.getAdapter().getItemViewType(1));
        assertEquals(8, grid.getAdapter().getItemViewType(2));
        assertEquals(View.VISIBLE, grid.getChildAt(2).findViewById(R.id.gridIcon).getVisibility());
        for (int i = 1; i < 3; i++) {
            ViewGroup cell = (ViewGroup) grid.getChildAt(i);
            TestApp.assertRoomFor(cell, cell.findViewById(R.id.gridTitle), cell.findViewById(R.id.gridIcon));
        }

        // recycled cells: an unknown icon name shows the logo glyph, an item without icon its
        // thumbnail, a news item without subtitle none
        StaggeredGridAdapter recycling = new StaggeredGridAdapter(activity);
        recycling.addItem(new JSONObject().put("name", "Milch").put("collectionview_style", "icon").put("icon", "no-such-glyph"));
        recycling.addItem(new JSONObject().put("name", "Käse").put("collectionview_style", "icon").put("thumb", "https://www.platform.example/images/thumb.png"));
        recycling.addItem(new JSONObject().put("name", "Spargel").put("subtitle", "Weiß und grün").put("collectionview_style", "news"));
        recycling.addItem(new JSONObject().put("name", "Salat").put("collectionview_style", "news"));
        // Each holder is bound twice in a row, so the second bind must undo what the first item
        // set.
        StaggeredGridHolder icon = recycling.onCreateViewHolder(grid, recycling.getItemViewType(0));
        recycling.onBindViewHolder(icon, 0);
        assertEquals(activity.getString(R.string.ti_themify_logo), icon.icon.getText().toString());
        recycling.onBindViewHolder(icon, 1);
        assertEquals(View.VISIBLE, icon.image.getVisibility());
        assertEquals(View.GONE, icon.icon.getVisibility());
        StaggeredGridHolder news = recycling.onCreateViewHolder(grid, recycling.getItemViewType(2));
        recycling.onBindViewHolder(news, 2);
        recycling.onBindViewHolder(news, 3);
        assertEquals("", news.subtitle.getText().toString());

        // Tapping the first cell opens its item's detail page.
        grid.getChildAt(0).performClick();
        TestApp.waitFor("the item", () -> TestApp.current(activity) instanceof FragmentDetail);
        assertTrue(TestApp.page(activity).contains("Erdbeeren, 500 g"));
    }

    @Test
    public void calendarSelectsTodayListsTheEventsOfAPickedDayAndOpensOne() throws Exception {
        MainActivity activity = TestApp.startOnTab1();
        activity.onTabbarMenu3Click(null);
        TestApp.waitFor("the calendar", () -> TestApp.current(activity) instanceof FragmentCalendar);
        MaterialCalendarView calendar = activity.findViewById(R.id.calendarView);
        // jsonContentArrayAll is private and read by reflection; the wait ends when all three
        // events have loaded.
        TestApp.waitFor("events", () -> ((org.json.JSONArray) ReflectionHelpers.getField(TestApp.current(activity), "jsonContentArrayAll")).length() == 3);
        // Lets the 1250 ms selection timer fire before today is checked.
        TestApp.idleFor(1300);
        assertEquals(CalendarDay.today(), calendar.getSelectedDate());

        // every day an event spans gets a dot
        java.util.List<com.prolificinteractive.materialcalendarview.DayViewDecorator> decorators = ReflectionHelpers.getField(calendar, "dayViewDecorators");
        // Days 10 to 14 lie inside the events' spans and get a dot; day 15 lies after them and
        // gets none.
        for (int day : new int[]{10, 11, 12, 13, 14}) assertTrue(decorators.get(0).shouldDecorate(CalendarDay.from(2026, 5, day)));
        assertFalse(decorators.get(0).shouldDecorate(CalendarDay.from(2026, 5, 15)));

        ListView events = activity.findViewById(R.id.calendarDatesList);
        pick(calendar, CalendarDay.from(2026, 5, 12));
        // On day 12 two events overlap and both are listed; by day 14 only Spargelwoche remains.
        assertEquals("[Hoffest, Spargelwoche]", TestApp.rowNames(events).toString());
        pick(calendar, CalendarDay.from(2026, 5, 14));
        assertEquals("[Spargelwoche]", TestApp.rowNames(events).toString());

        // Position 0 is the only event of the picked day, Spargelwoche.
        events.performItemClick(null, 0, 0);
        TestApp.waitFor("the event", () -> TestApp.current(activity) instanceof FragmentDetail);
        assertTrue(TestApp.page(activity).contains("Spargelwoche"));
    }

    private static void pick(MaterialCalendarView calendar, CalendarDay day) {
        // The private onDateClicked is called with selected true, as a user's tap would.
        ReflectionHelpers.callInstanceMethod(calendar, "onDateClicked",
                ClassParameter.from(CalendarDay.class, day), ClassParameter.from(boolean.class, true));
    }

    private static Marker marker(GoogleMap map, String title) {
        // Returns null when no marker has the title.
        for (Marker marker : map.getMarkers()) if (marker.getTitle().equals(title)) return marker;
        return null;
    }

    /** Opens tab 4 and returns its map once it shows the three places. */
    private static GoogleMap openMap(MainActivity activity) throws Exception {
        activity.onTabbarMenu4Click(null);
        TestApp.waitFor("the map", () -> TestApp.current(activity) instanceof FragmentMap
                && !TestApp.current(activity).getChildFragmentManager().getFragments().isEmpty());
        // getMapAsync hands the map to a callback, and the array carries it out of the lambda.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) TestApp.current(activity).getChildFragmentManager().getFragments().get(0)).getMapAsync(m -> map[0] = m);
        TestApp.waitFor("three markers", () -> map[0].getMarkers().size() == 3);
        return map[0];
    }

    @Test
    public void mapShowsMarkersFitsTheCameraAndOpensAnItemFromItsInfoWindow() throws Exception {
        MainActivity activity = TestApp.startOnTab1();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GoogleMap map = openMap(activity);

        Marker shop = marker(map, "Hofladen");
        // The shop's position must match its served latitude to 1e-9.
        assertEquals(52.2984, shop.getPosition().latitude, 1e-9);
        assertEquals(40, shop.getIcon().getBitmap().getWidth()); // the default marker image, scaled 2/7
        assertEquals(120, marker(map, "Feldstand").getIcon().getBitmap().getWidth()); // the item's annotation image
        assertEquals(40, marker(map, "Hofcafé").getIcon().getBitmap().getWidth()); // its own image fails to load
        assertTrue(map.isMyLocationEnabled());
        double latitude = map.getCameraPosition().target.latitude;
        // The camera target must lie between the shop's latitude and 52.31, so the camera was
        // fitted around the places.
        assertTrue(latitude > 52.2984 && latitude < 52.31);

        // with map_update_moving 1 a move reloads the markers around the new camera target, in place of the old ones
        map.getOnCameraMoveStartedListener().onCameraMoveStarted(GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);
        // A gesture start followed by idle is the camera sequence that triggers the reload.
        map.getOnCameraIdleListener().onCameraIdle();
        // The old shop marker is gone while three remain, so the markers were replaced, not added.
        TestApp.waitFor("reloaded markers", () -> !map.getMarkers().contains(shop) && map.getMarkers().size() == 3);

        // markers cleared while the app is paused come back when it resumes
        TestApp.controller.pause();
        // Pausing clears every marker from the map.
        assertTrue(map.getMarkers().isEmpty());
        TestApp.controller.resume();
        TestApp.waitFor("the markers after resuming", () -> map.getMarkers().size() == 3);

        Marker reloaded = marker(map, "Hofladen");
        reloaded.showInfoWindow();
        assertEquals("Hauptstraße 1", ((TextView) reloaded.getInfoWindowView().findViewById(R.id.markerInfoSubtitle)).getText().toString());
        // Clicking the info window opens the place's detail page.
        map.getOnInfoWindowClickListener().onInfoWindowClick(reloaded);
        TestApp.waitFor("the place", () -> TestApp.current(activity) instanceof FragmentDetail);
        assertTrue(TestApp.page(activity).contains("Hofladen, Hauptstraße 1"));
    }

    @Test
    public void mapWithoutADefaultMarkerImageInTheLayoutConfigShowsTheBundledOne() throws Exception {
        MainActivity activity = TestApp.startOnTab1();
        // The key is removed before the map opens, so the markers fall back to the bundled image,
        // as wide as the default one above.
        TestApp.model(activity).getJsonLayoutConfig().remove("map_annotation_image");

        assertEquals(40, marker(openMap(activity), "Hofladen").getIcon().getBitmap().getWidth());
    }
}
