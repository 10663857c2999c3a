/*
 * Robolectric tests that drive MainActivity and the JavaScriptInterface page bridge end to end.
 * They cover favourites added from a page, media downloads gated by the storage permission, the
 * check on download names, and the intents and actions the bridge starts. Each test starts on tab
 * 1 through TestApp and acts through the activity's click handlers or the bridge callbacks. It
 * then waits on, or asserts against, the list rows, dialogs, the model's download collections and
 * the intents Robolectric recorded. Survival across restarts is checked by pausing and stopping
 * TestApp.controller and starting a new activity, so the state has to live outside the old
 * activity. The LegacyStorageRequest shadow lets download requests write to a public folder of any
 * name.
 */
package com.drarorio.android.rothkoetter_stallapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LegacyStorageRequest.class)
public class FavouritesDownloadsBridgeTest {

    /**
     * Returns the title text of the most recently shown dialog, read from the appcompat alertTitle
     * view that AlertDialog fills.
     */
    private static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    /**
     * Tapping tab 1 first puts the activity on tab 1's root. This matters because the option menu
     * lists different entries per tab, so "Favoriten" or "Downloads" are only found from tab 1.
     */
    private static void openOption(MainActivity activity, String row) throws Exception {
        activity.onTabbarMenu1Click(null);
        activity.onToolbarOptionMenuClick(null);
        TestApp.tapRow(activity, row);
    }

    /** Long-presses the row and picks OK in the dialog that asks. */
    private static void deleteRow(MainActivity activity, String name) {
        // The row view is built from the adapter at the name's index rather than taken from the
        // list's children, so the row does not have to be laid out on screen to receive the long
        // press.
        ListView list = TestApp.listView(activity);
        list.getAdapter().getView(TestApp.rowNames(list).indexOf(name), null, list).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Deletion is checked by waiting until the row name disappears from a freshly read list,
        // not by inspecting the old view.
        TestApp.waitFor(name + " deleted", () -> !TestApp.rowNames(TestApp.listView(activity)).contains(name));
    }

    @Test
    public void favouritesAreAddedFromAPageListedDeletedAndKeptAcrossRestarts() throws Exception {
        // Flow: an empty list, then a favourite added from a page, a repeated add, a restart, and
        // finally deleting that favourite.
        MainActivity activity = TestApp.startOnTab1();
        openOption(activity, "Favoriten");
        // With no stored favourites the list still shows one placeholder row rather than being
        // empty.
        TestApp.waitFor("no favourites", () -> TestApp.rowNames(TestApp.listView(activity)).contains("Keine Favoriten vorhanden"));

        activity.onTabbarMenu1Click(null);
        TestApp.tapRow(activity, "Hofladen geöffnet");
        // The page for the tapped row is reached before any bridge callback is used on it.
        TestApp.page(activity);
        JavaScriptInterface page = new JavaScriptInterface(activity);
        // The argument "undefined" is passed as given; the current page becomes the favourite and
        // a dialog titled "Als Favorit markiert" confirms it.
        page.CBfavourite("undefined");
        TestApp.waitFor("the dialog", () -> "Als Favorit markiert".equals(dialogTitle()));
        // A second call for the same page shows the "Hinweis" dialog instead of the confirmation.
        page.CBfavourite("undefined");
        TestApp.waitFor("the second dialog", () -> "Hinweis".equals(dialogTitle()));

        // The old activity is stopped before a new one starts, so the favourite must be read back
        // from storage after the restart.
        TestApp.controller.pause().stop();
        MainActivity restarted = TestApp.startOnTab1();
        openOption(restarted, "Favoriten");
        TestApp.waitFor("the favourite", () -> TestApp.rowNames(TestApp.listView(restarted)).contains("Hofladen geöffnet"));
        deleteRow(restarted, "Hofladen geöffnet");
        // After the only favourite is deleted, the whole list is exactly the placeholder row.
        assertEquals("[Keine Favoriten vorhanden]", TestApp.rowNames(TestApp.listView(restarted)).toString());
    }

    @Test
    public void mediaRowsDownloadWithPermissionCancelCompleteOpenAndDelete() throws Exception {
        MainActivity activity = TestApp.startOnTab1();
        ListView list = TestApp.listView(activity);
        // The DownloadManager shadow is used below to report a finished download.
        DownloadManager downloads = (DownloadManager) activity.getSystemService(DownloadManager.class);

        // no storage permission yet: the tap asks for it, the grant starts the download
        View prospekt = list.getAdapter().getView(TestApp.rowNames(list).indexOf("Hofprospekt"), null, list);
        TextView icon = prospekt.findViewById(R.id.rightArrow);
        // Without the storage permission, tapping the row's icon only asks for
        // WRITE_EXTERNAL_STORAGE; the download starts once the grant arrives.
        icon.performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The grant is recorded in the shadow before the result callback, because delivering the
        // callback alone does not change what permission checks report.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // While a download runs, the icon shows the ti_na glyph and the row's progress bar is
        // visible.
        assertEquals(activity.getString(R.string.ti_na), icon.getText().toString());
        assertEquals(View.VISIBLE, prospekt.findViewById(R.id.progressBarDownload).getVisibility());
        // The model maps the row's item id, here "7", to the DownloadManager id, which is needed
        // to reach the shadow request.
        long id = TestApp.model(activity).getHashMapOfDownloadingIDs().get("7");

        // the host reports the download complete: the row opens the file through the FileProvider
        shadowOf(shadowOf(downloads).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The completion broadcast is only acted on after the request's status is set to
        // successful in the shadow.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        TestApp.waitFor("the eye icon", () -> activity.getString(R.string.ti_eye).equals(icon.getText().toString()));
        // Once the download completes, no receiver for ACTION_DOWNLOAD_COMPLETE remains
        // registered.
        assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)));
        icon.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/pdf", open.getType());
        // The file is opened through a content URI with the PDF type, not through a file URI.
        assertEquals("content", open.getData().getScheme());

        // a second download is cancelled: it goes, the finished one stays
        View rezepte = list.getAdapter().getView(TestApp.rowNames(list).indexOf("Rezeptheft"), null, list);
        // The first click starts the download, since the permission is already held; the second
        // click on the same icon cancels it.
        rezepte.findViewById(R.id.rightArrow).performClick();
        rezepte.findViewById(R.id.rightArrow).performClick();
        assertEquals(activity.getString(R.string.ti_download), ((TextView) rezepte.findViewById(R.id.rightArrow)).getText().toString());
        // Cancelling removes the entry from the downloading map, while the earlier finished
        // download stays in the downloaded array.
        assertTrue(TestApp.model(activity).getHashMapOfDownloadingIDs().isEmpty());
        assertEquals(1, TestApp.model(activity).getArrayOfDownloadedObjects().length());

        // downloads are kept across restarts, listed, and deleted with their file
        TestApp.controller.pause().stop();
        MainActivity restarted = TestApp.startOnTab1();
        // The download itself was simulated, so the file is created here to prove that deleting
        // the row also deletes it; a true result from createNewFile shows it did not exist before.
        File file = new File(Environment.getExternalStorageDirectory(), "App_Download/prospekt.pdf");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        openOption(restarted, "Downloads");
        TestApp.waitFor("the download", () -> TestApp.rowNames(TestApp.listView(restarted)).contains("Hofprospekt"));
        deleteRow(restarted, "Hofprospekt");
        assertEquals("[Keine Downloads vorhanden]", TestApp.rowNames(TestApp.listView(restarted)).toString());
        assertFalse(file.exists());
    }

    @Test
    public void downloadNamesMustStayInsideTheDownloadFolder() throws Exception {
        MainActivity activity = TestApp.startOnTab1();
        // A download_name of "../prospekt.pdf" would resolve to a path outside App_Download.
        JSONObject escape = new JSONObject().put("id", "9").put("download", "https://www.platform.example/files/prospekt.pdf").put("download_name", "../prospekt.pdf");
        try {
            new GlobalMethods().download(escape);
            // Reaching this line means download accepted the name, which fails the test; any
            // exception other than IllegalArgumentException also fails it.
            throw new AssertionError("a name outside App_Download was accepted");
        } catch (IllegalArgumentException expected) {
            // The rejected name must leave nothing queued in the downloading map.
            assertTrue(TestApp.model(activity).getHashMapOfDownloadingIDs().isEmpty());
        }
    }

    @Test
    public void pageDownloadWaitsForThePermissionThenQueues() {
        MainActivity activity = TestApp.startOnTab1();
        TestApp.tapRow(activity, "Hofladen geöffnet");
        TestApp.page(activity);

        // The item is given as comma-separated key:value pairs. Without the storage permission
        // nothing is queued yet.
        new JavaScriptInterface(activity).CBdownloadItem("id:12,name:Hofprospekt,download:https://www.platform.example/files/prospekt.pdf,download_name:prospekt.pdf");
        assertTrue(TestApp.model(activity).getHashMapOfDownloadingIDs().isEmpty());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});

        // After the grant, the waiting item is queued under its own id "12".
        assertTrue(TestApp.model(activity).getHashMapOfDownloadingIDs().containsKey("12"));
    }

    @Test
    public void theBridgeStartsItsIntentsWithTheGivenValues() {
        MainActivity activity = TestApp.startOnTab1();
        TestApp.tapRow(activity, "Hofladen geöffnet");
        TestApp.page(activity);
        JavaScriptInterface page = new JavaScriptInterface(activity);

        page.CBcall("0541123");
        // CBcall prefixes the given number with "tel:".
        assertEquals("tel:0541123", shadowOf(activity).getNextStartedActivity().getDataString());
        page.CBmail("info@platform.example");
        // CBmail uses the current page's name as the mail subject.
        assertEquals("Hofladen geöffnet", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_SUBJECT));
        page.CBwebsite("www.platform.example");
        assertEquals("http://www.platform.example", shadowOf(activity).getNextStartedActivity().getDataString());
        page.CBroute("Hauptstraße 1");
        // The address is appended after "an+" exactly as given, space included.
        assertEquals("google.navigation:q=an+Hauptstraße 1", shadowOf(activity).getNextStartedActivity().getDataString());
        // event_date_start is in seconds. The begin time is that value times 1000, 1781265600000
        // ms, and the end time is 7200000 ms later, 1781272800000, which is two hours.
        page.CBcalendar("name:Hoffest,event_date_start:1781265600");
        Intent event = shadowOf(activity).getNextStartedActivity();
        assertEquals(1781265600000L, event.getLongExtra("beginTime", 0));
        assertEquals(1781272800000L, event.getLongExtra("endTime", 0));
        page.CBvideo("https://www.platform.example/files/hof.mp4");
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("force_fullscreen", false));
    }

    @Test
    public void theBridgeOpensViewsAndRunsActions() {
        MainActivity activity = TestApp.startOnTab1();
        JavaScriptInterface page = new JavaScriptInterface(activity);

        page.CBnextviewtype("nextviewtype:tab3");
        // The nextviewtype value tab3 switches to the calendar tab.
        TestApp.waitFor("tab 3", () -> TestApp.current(activity) instanceof FragmentCalendar);

        // Actions are separated by "|" and run in order. The value "10:30" keeps its own colon
        // after the key:value split.
        page.CBaction("action:actionSetPrivateSetting,form_type:input,field:pickup,value:10:30|action:doScanner");
        TestApp.waitFor("the scanner", () -> {
            // Each call to getNextStartedActivity consumes one recorded intent, so the loop skips
            // any other intents until the ScanActivity intent appears.
            Intent next = shadowOf(activity).getNextStartedActivity();
            return next != null && ScanActivity.class.getName().equals(next.getComponent().getClassName());
        });
        // The setting is stored in a preferences file named after the field, under a key of the
        // same name.
        assertEquals("10:30", activity.getSharedPreferences("pickup", 0).getString("pickup", ""));

        page.CBaction("action:goBack");
        // goBack returns to tab 1's root, which is tagged "main_root".
        TestApp.waitFor("tab 1", () -> "main_root".equals(TestApp.current(activity).getTag()));
    }
}
