package com.drarorio.android.rothkoetter_stallapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.arch.lifecycle.ViewModelProviders;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the app against the platform stand-in and waits for its answers, as a user would. */
final class TestApp {
    private TestApp() {
    }

    /** The last started activity's controller, to play the host's part in its lifecycle. */
    static ActivityController<MainActivity> controller;

    static MainActivity start() {
        // the image loader is a process-wide singleton: each start gets it with its own cache
        if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().destroy();
        // setup() takes the activity through create, start and resume, so it is resumed and
        // visible when this returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    static GlobalViewModel model(MainActivity activity) {
        // This is the same per-activity store the app itself uses, so the test reads the app's own
        // GlobalViewModel.
        return ViewModelProviders.of(activity).get(GlobalViewModel.class);
    }

    static Fragment current(MainActivity activity) {
        return model(activity).getCurrentFragment();
    }

    /** Runs the main looper until the condition holds (network answers arrive on it). */
    static void waitFor(String what, Callable<Boolean> condition) {
        // The deadline is in wall-clock time because answers come in over the network while the
        // looper is only idled.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // A condition that throws counts as not yet true and is retried until the deadline.
            // This covers a cast or a null while another fragment is still current.
            try {
                if (Boolean.TRUE.equals(condition.call())) return;
                // The short sleep gives other threads time to deliver before the next idle.
                Thread.sleep(25);
            } catch (Exception e) {
                // not there yet
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Lets the main looper run for a while, for delayed work such as the calendar's. */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    static ListView listView(MainActivity activity) {
        return ((FragmentList) current(activity)).getListView();
    }

    static List<String> rowNames(ListView listView) {
        List<String> names = new ArrayList<>();
        // With no adapter set yet, the list counts as empty, so waitFor keeps polling.
        if (listView.getAdapter() == null) return names;
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            // Each item must be a JSONObject. A row without a name gives an empty string.
            names.add(((JSONObject) listView.getAdapter().getItem(i)).optString("name"));
        }
        return names;
    }

    /** Waits for the shown list's rows and taps the row with that name. */
    static void tapRow(MainActivity activity, String name) {
        waitFor("row " + name, () -> rowNames(listView(activity)).contains(name));
        ListView listView = listView(activity);
        int position = rowNames(listView).indexOf(name);
        // getView builds a fresh row view for the click, and the row id passed is the position.
        listView.performItemClick(listView.getAdapter().getView(position, null, listView), position, position);
        // This runs the work the click posted, such as a fragment change, before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the shown detail page and returns the HTML loaded into its WebView. */
    static String page(MainActivity activity) {
        // webView is null until the detail fragment's view exists, and a cast that fails while the
        // list is still current is retried.
        TestApp.waitFor("the page", () -> ((FragmentDetail) TestApp.current(activity)).webView != null
                && shadowOf(((FragmentDetail) TestApp.current(activity)).webView).getLastLoadDataWithBaseURL() != null);
        return shadowOf(((FragmentDetail) TestApp.current(activity)).webView).getLastLoadDataWithBaseURL().data;
    }

    /** Starts the app and waits until tab 1's list shows its rows. */
    static MainActivity startOnTab1() {
        MainActivity activity = start();
        waitFor("tab 1", () -> current(activity) instanceof FragmentList && !rowNames(listView(activity)).isEmpty());
        return activity;
    }

    /** Asserts that the laid-out row or cell holds the whole text, clear of the icon when that shows. */
    static void assertRoomFor(ViewGroup cell, View text, View icon) {
        Rect textBounds = new Rect(0, 0, text.getWidth(), text.getHeight());
        // This moves the text's bounds into the cell's coordinates, so both rectangles are
        // compared in one space.
        cell.offsetDescendantRectToMyCoords(text, textBounds);
        assertTrue(textBounds + " in " + cell.getWidth() + "x" + cell.getHeight(), !textBounds.isEmpty()
                && new Rect(0, 0, cell.getWidth(), cell.getHeight()).contains(textBounds));
        // A hidden or gone icon takes no room, so only overlap with a visible icon fails.
        if (icon.getVisibility() != View.VISIBLE) return;
        Rect iconBounds = new Rect(0, 0, icon.getWidth(), icon.getHeight());
        cell.offsetDescendantRectToMyCoords(icon, iconBounds);
        assertFalse(textBounds + " over " + iconBounds, Rect.intersects(textBounds, iconBounds));
    }
}
