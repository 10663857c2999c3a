/*
 * Robolectric tests for MainActivity's navigation. They cover the back stack, the tabbar and its
 * colours, per-tab option menus and the right toolbar button, the map's location option, search,
 * reloading the config, the account list, and row actions in a settings list. Every test starts on
 * tab 1 through TestApp and drives the activity through its click handlers or the page bridge.
 * Because screens load asynchronously, each test waits on the current fragment's tag or type and
 * on the list's row names before it asserts on toolbar, tabbar and spinner visibility or on
 * recorded intents and preferences.
 */
package com.drarorio.android.rothkoetter_stallapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * The label TextView is the tab view's second child; its current text colour shows whether the
     * tab is selected.
     */
    private static int labelColor(MainActivity activity, int tabId) {
        return ((TextView) ((RelativeLayout) activity.findViewById(tabId)).getChildAt(1)).getCurrentTextColor();
    }

    /**
     * The condition holds only when the current fragment has the given tag and the row names match
     * exactly, in order. The rows are included in the description so they show in a failure
     * message.
     */
    private static void waitForList(MainActivity activity, String tag, String... rows) {
        TestApp.waitFor(tag + " " + Arrays.toString(rows), () -> tag.equals(TestApp.current(activity).getTag())
                && TestApp.rowNames(TestApp.listView(activity)).equals(Arrays.asList(rows)));
    }

    @Test
    public void backShowsThePreviousScreenWithItsContentAndNoSpinner() {
        MainActivity activity = TestApp.startOnTab1();
        TestApp.tapRow(activity, "Hofladen geöffnet");
        TestApp.page(activity);
        // The detail view with parent_id main is pushed as a second page on top of the first.
        new JavaScriptInterface(activity).CBnextviewtype("nextviewtype:detail,name:Seite 2,content:<p>Zweite Seite</p>,parent_id:main");
        TestApp.waitFor("the second page", () -> TestApp.page(activity).contains("Zweite Seite"));

        // The toolbar back button returns to the first page. The spinner is hidden, and the back
        // button stays visible because this page is still not a tab root.
        activity.onToolbarBackButtonClick(null);
        TestApp.waitFor("the first page", () -> TestApp.page(activity).contains("Unser Hofladen"));
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbarBackButton).getVisibility());

        // System back from the first page reaches the tab root. There the back button is hidden
        // and the tabbar is shown again.
        activity.onBackPressed();
        TestApp.waitFor("tab 1", () -> "main_root".equals(TestApp.current(activity).getTag())
                && !TestApp.rowNames(TestApp.listView(activity)).isEmpty());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.toolbarBackButton).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabbar).getVisibility());
    }

    @Test
    public void tabbarShowsEachTabRootWithItsSelectedColour() throws Exception {
        MainActivity activity = TestApp.startOnTab1();
        activity.onTabbarMenu3Click(null);
        TestApp.waitFor("tab 3", () -> TestApp.current(activity) instanceof FragmentCalendar);
        assertEquals("t3_root", TestApp.current(activity).getTag());
        // The selected tab's label takes one colour and every other tab's label another; after
        // switching tabs the colours swap.
        assertEquals(Color.parseColor("#2E7D32"), labelColor(activity, R.id.tabbarMenu3));
        assertEquals(Color.parseColor("#757575"), labelColor(activity, R.id.tabbarMenu1));

        activity.onTabbarMenu1Click(null);
        TestApp.waitFor("tab 1", () -> TestApp.current(activity) instanceof FragmentList);
        assertEquals(Color.parseColor("#2E7D32"), labelColor(activity, R.id.tabbarMenu1));
        // On tab 1 the option menu button shows the ti_menu glyph.
        assertEquals(activity.getString(R.string.ti_menu), ((TextView) activity.findViewById(R.id.toolbarOptionMenuButton)).getText().toString());
    }

    @Test
    public void optionMenusAndTheRightToolbarButtonOpenTheirEntries() throws Exception {
        MainActivity activity = TestApp.startOnTab1();
        activity.onToolbarOptionMenuClick(null);
        // Tab 1's option list has the tag "mo", and tab 2's option list has the tag "t2"; each tab
        // lists its own entries.
        waitForList(activity, "mo", "Favoriten", "Downloads", "Einstellungen", "Foto hinzufügen");

        activity.onTabbarMenu2Click(null);
        activity.onToolbarOptionMenuClick(null);
        waitForList(activity, "t2", "Öffnungszeiten", "Anfahrt");

        // the tab's plain root shows the button named by configuration_tab1_option_right
        activity.onTabbarMenu1Click(null);
        TextView right = activity.findViewById(R.id.toolbarButton);
        // The right button's text arrives asynchronously, so the test waits for "Info" before
        // clicking.
        TestApp.waitFor("the right button", () -> "Info".equals(right.getText().toString()));
        right.performClick();
        TestApp.waitFor("the info page", () -> TestApp.current(activity) instanceof FragmentDetail
                && TestApp.page(activity).contains("Hofladen Stallapp, Hauptstraße 1."));
    }

    @Test
    public void mapOptionMovesTheCameraToTheUsersLocation() throws Exception {
        MainActivity activity = TestApp.startOnTab1();
        // The location permission is granted and the GPS provider is enabled with a last known fix
        // before the map tab opens.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) activity.getSystemService(LocationManager.class);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.5);
        here.setLongitude(13.4);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        activity.onTabbarMenu4Click(null);
        TestApp.waitFor("the map", () -> !TestApp.current(activity).getChildFragmentManager().getFragments().isEmpty());
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) TestApp.current(activity).getChildFragmentManager().getFragments().get(0)).getMapAsync(m -> map[0] = m);
        // Three markers from the tab's content have to be placed before the option is used.
        TestApp.waitFor("the markers", () -> map[0].getMarkers().size() == 3);

        // On the map tab, the option menu button moves the camera to the user's location.
        activity.onToolbarOptionMenuClick(null);

        assertEquals(52.5, map[0].getCameraPosition().target.latitude, 1e-6);
        // The camera ends on that location's latitude at zoom level 12.
        assertEquals(12f, map[0].getCameraPosition().zoom, 0f);
        // leaving the map stops waiting for a fix
        activity.onTabbarMenu1Click(null);
        TestApp.waitFor("tab 1", () -> TestApp.current(activity) instanceof FragmentList);
        // Switching tabs must remove every location update listener the map registered.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void searchReloadsTheTabWithTheQueryAndCancelRestoresIt() {
        MainActivity activity = TestApp.startOnTab1();
        EditText search = activity.findViewById(R.id.editTextSearch);
        // Opening the search bar shows the input and the cancel button and hides the tabbar.
        activity.onSearchbarClick(null);
        assertEquals(View.VISIBLE, search.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewCancel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tabbar).getVisibility());

        search.setText("Er");
        // Typing "Er" and then "Erd" reloads the tab; only the final query decides the rows,
        // leaving "Erdbeeren".
        search.setText("Erd");
        waitForList(activity, "main_root", "Erdbeeren");
        // The search action on the keyboard brings the tabbar back while the results stay.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabbar).getVisibility());
        // Reset clears the text and hides its own icon.
        activity.onResetClick(null);
        assertEquals("", search.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.reset_icon).getVisibility());

        search.setText("web");
        waitForList(activity, "main_root", "Hofladen online");
        activity.onCancelClick(null);
        // Cancel reloads the whole tab, which has 10 rows, and hides the search input.
        TestApp.waitFor("the whole tab", () -> TestApp.rowNames(TestApp.listView(activity)).size() == 10);
        assertEquals(View.GONE, search.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabbar).getVisibility());
    }

    @Test
    public void reloadLoadsTheConfigAgainFromThePlatform() throws Exception {
        MainActivity activity = TestApp.startOnTab1();
        String stale = "[{\"type\":\"configuration_main\",\"name\":\"Alt\",\"nextviewtype\":\"list\",\"interface\":\"\"}]";
        // A stale cached config is written first so that only a real download can produce tab 2's
        // label and a configuration_tab2 entry.
        activity.getSharedPreferences("YOUR_AUTHCODE_appContentConfig", 0).edit().putString("YOUR_AUTHCODE_appContentConfig", stale).commit();

        activity.onToolbarReloadButtonClick(null);

        TestApp.waitFor("the fresh config", () -> "Farm".equals(((TextView) ((RelativeLayout) activity.findViewById(R.id.tabbarMenu2)).getChildAt(1)).getText().toString())
                && activity.getSharedPreferences("YOUR_AUTHCODE_appContentConfig", 0).getString("YOUR_AUTHCODE_appContentConfig", "").contains("configuration_tab2"));
    }

    @Test
    public void accountListShowsTheAppsAndACheckaccountRowOpensOne() throws Exception {
        MainActivity activity = TestApp.startOnTab1();
        activity.onToolbarLoadApplistButtonClick(null);
        waitForList(activity, "applist", "Hofladen Stallapp", "Wochenmarkt");
        // The account list shows the reload button.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbarReloadButton).getVisibility());

        TestApp.tapRow(activity, "Wochenmarkt");
        // Tapping an app in the list opens that app's own main root, which here shows its
        // placeholder row.
        waitForList(activity, "main_root", "Noch keine Marktstände");
    }

    /**
     * Returns -1 when the fragment's content array is empty, since there is then no row to
     * inspect. Otherwise it returns the visibility of the checkbox in the first visible row.
     */
    private static int checkbox(MainActivity activity) {
        android.widget.ListView list = TestApp.listView(activity);
        if (((FragmentList) TestApp.current(activity)).getJSONContentArray().length() == 0) return -1;
        return list.getChildAt(0).findViewById(R.id.checkbox).getVisibility();
    }

    @Test
    public void rowActionsStartTheirIntentsAndStoreSettings() throws Exception {
        MainActivity activity = TestApp.startOnTab1();
        TestApp.tapRow(activity, "Einstellungen");
        TestApp.waitFor("settings", () -> TestApp.rowNames(TestApp.listView(activity)).contains("Anrufen"));

        TestApp.tapRow(activity, "Anrufen");
        // In the settings list, call, mail, video and website rows each start their intent from
        // values in the row.
        assertEquals("tel:+495411234567", shadowOf(activity).getNextStartedActivity().getDataString());
        TestApp.tapRow(activity, "E-Mail schreiben");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("info@platform.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        TestApp.tapRow(activity, "Hofvideo");
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertTrue(video.getBooleanExtra("force_fullscreen", false));
        TestApp.tapRow(activity, "Webseite");
        assertEquals("https://www.platform.example/pages/shop.html", shadowOf(activity).getNextStartedActivity().getDataString());

        // an input value is stored as given, plus and percent signs too
        ((FragmentList) TestApp.current(activity)).getJSONContentArray().getJSONObject(TestApp.rowNames(TestApp.listView(activity)).indexOf("Name: ")).put("value", "Gast+1 (50%)");
        TestApp.tapRow(activity, "Name: ");
        // Tapping "Aktualisieren" stores the value and reloads the list, so the row's name becomes
        // the label followed by the stored value.
        TestApp.tapRow(activity, "Aktualisieren");
        TestApp.waitFor("the stored name", () -> TestApp.rowNames(TestApp.listView(activity)).contains("Name: Gast+1 (50%)"));

        // the checkbox toggles between value_selected and value_unselected, and the row reloads
        TestApp.tapRow(activity, "Benachrichtigungen");
        // The first tap sets the setting and reloads; the wait ends once the checkbox is visible.
        TestApp.waitFor("the checked box", () -> checkbox(activity) == View.VISIBLE);
        ViewGroup row = (ViewGroup) TestApp.listView(activity).getChildAt(0);
        // The reloaded row must leave room for both its title and the checkbox.
        TestApp.assertRoomFor(row, row.findViewById(R.id.listTitle), row.findViewById(R.id.checkbox));
        // Settings are kept as one JSON object in preferences; a checked box stores its selected
        // value under the field name.
        assertEquals("{\"push\":\"1\"}", activity.getSharedPreferences("YOUR_AUTHCODE_settings", 0).getString("YOUR_AUTHCODE_settings", ""));
        TestApp.tapRow(activity, "Benachrichtigungen");
        // A second tap stores the unselected value, and the checkbox is hidden again.
        TestApp.waitFor("the cleared box", () -> checkbox(activity) == View.GONE);

        TestApp.tapRow(activity, "Zurück");
        TestApp.waitFor("tab 1", () -> "main_root".equals(TestApp.current(activity).getTag()));
    }
}
