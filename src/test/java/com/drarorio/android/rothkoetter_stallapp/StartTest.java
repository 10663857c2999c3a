/*
 * Robolectric tests for how MainActivity starts up. On the first start the app config is loaded
 * and cached in preferences, the toolbar and the four tabs are built with translated labels, and
 * tab 1's list is shown. A second start builds from the cache at once. An XML config for another
 * app is read and cached under that app's key. Edited cached entries with missing or unknown icons
 * and loose translation lines still set the app up when the config is read again from preferences.
 */
package com.drarorio.android.rothkoetter_stallapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The tab's label is its second child view.
     */
    private static String tabLabel(MainActivity activity, int id) {
        return ((TextView) ((RelativeLayout) activity.findViewById(id)).getChildAt(1)).getText().toString();
    }

    @Test
    public void startLoadsAndCachesTheConfigBuildsTheTabsAndShowsTab1() {
        MainActivity activity = TestApp.startOnTab1();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabbar).getVisibility());
        assertTrue(activity.findViewById(R.id.content_frame).isShown());
        // the translation entry renames entries for the device language (English here)
        assertEquals("Home", tabLabel(activity, R.id.tabbarMenu1));
        assertEquals("Farm", tabLabel(activity, R.id.tabbarMenu2));
        assertEquals("Events", tabLabel(activity, R.id.tabbarMenu3));
        assertEquals("Map", tabLabel(activity, R.id.tabbarMenu4));
        assertEquals("main_root", TestApp.current(activity).getTag());
        assertEquals("Hofladen geöffnet", TestApp.rowNames(TestApp.listView(activity)).get(0));
        // The config is cached under a key formed from the app code plus "_appContentConfig".
        assertTrue(activity.getSharedPreferences("YOUR_AUTHCODE_appContentConfig", 0)
                .getString("YOUR_AUTHCODE_appContentConfig", "").contains("configuration_main"));
    }

    @Test
    public void secondStartBuildsToolbarAndTabsFromTheCacheAtOnce() {
        TestApp.startOnTab1();

        // The second activity is checked right after setup, without waiting, so the toolbar and
        // tabs must come from the cache.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Farm", tabLabel(second, R.id.tabbarMenu2));
        assertEquals(View.VISIBLE, second.findViewById(R.id.tabbar).getVisibility());
        assertTrue(TestApp.current(second) instanceof FragmentList);
    }

    @Test
    public void anXmlContentConfigIsReadThroughParseXml() {
        MainActivity activity = TestApp.startOnTab1();

        // Reading the layout config for the app code "MARKET" loads that app's XML config and
        // replaces the current app's screens.
        new GlobalMethods().readLayoutConfig("MARKET");

        TestApp.waitFor("the XML app", () -> TestApp.rowNames(TestApp.listView(activity)).contains("Noch keine Marktstände"));
        assertEquals("Wochenmarkt", tabLabel(activity, R.id.tabbarMenu1));
        // The tabbar is hidden for this app.
        assertEquals(View.GONE, activity.findViewById(R.id.tabbar).getVisibility());
        assertTrue(activity.getSharedPreferences("MARKET_appContentConfig", 0)
                .getString("MARKET_appContentConfig", "").contains("configuration_main"));
    }

    @Test
    public void iconNoneUnknownIconNamesAndLooseTranslationLinesStillSetUpTheApp() throws Exception {
        MainActivity activity = TestApp.startOnTab1();
        String key = "YOUR_AUTHCODE_appContentConfig";
        // The cached config is edited to give icons the value "none" or an unknown name, and a
        // translation with an empty line and a line without fields.
        JSONArray config = new JSONArray(activity.getSharedPreferences(key, 0).getString(key, ""));
        for (int i = 0; i < config.length(); i++) {
            JSONObject entry = config.getJSONObject(i);
            switch (entry.optString("type")) {
                case "configuration_tab2": entry.put("tabbar_icon", "none"); break;
                case "configuration_main_option": entry.put("icon", "none"); break;
                case "configuration_tab1_option_right": entry.put("icon", "no-such-glyph"); break;
                case "translation": entry.put("content", "\nHof|en|Farm\nKarte"); break;
                default:
            }
        }
        GlobalMethods global = new GlobalMethods();
        // The edited array is written back to the cache, and then readContentConfig with an empty
        // first argument rebuilds the app from that key.
        global.storeJSONArrayToPreferences(key, config);

        global.readContentConfig("", key);

        assertEquals("Farm", tabLabel(activity, R.id.tabbarMenu2));
        // Tab 2 still gets its English label. The loose line supplies no English name for tab 4,
        // so it shows "Karte".
        assertEquals("Karte", tabLabel(activity, R.id.tabbarMenu4));
        // With icon "none", the option menu button falls back to the ti_menu glyph.
        assertEquals(activity.getString(R.string.ti_menu), TestApp.model(activity).getToolbarOptionMenuButton().getText().toString());
        activity.onTabbarMenu1Click(null);
        // An unknown icon name makes the right button fall back to the ti_themify_logo glyph. The
        // button only shows on tab 1's root, so the test waits after the tab click.
        TestApp.waitFor("the right button's fallback glyph", () -> TestApp.model(activity).getToolbarButtonThemify().isShown()
                && activity.getString(R.string.ti_themify_logo).equals(TestApp.model(activity).getToolbarButtonThemify().getText().toString()));
    }
}
