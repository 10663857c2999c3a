/*
 * Starts the app on tab 1, lets it idle, then records the toolbar title, the visible tab labels
 * and tab 1's rows as text and draws the window into a PNG. The fixed qualifiers give the
 * screenshot a set screen size and density.
 */
package com.drarorio.android.rothkoetter_stallapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (mvn test -Dtest=AppStart): runs the app against the platform
 * stand-in until tab 1 shows, writes what it shows to target/app-start.txt and a screenshot to
 * target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        MainActivity activity = TestApp.startOnTab1();
        // 1500 ms of idle time lets pending loads and layout run before anything is read.
        TestApp.idleFor(1500);

        TextView title = activity.findViewById(R.id.toolbarTitle);
        StringBuilder out = new StringBuilder("Toolbar: ")
                .append(title.getVisibility() == View.VISIBLE ? title.getText() : "(logo)").append("\nTabs:");
        for (int id : new int[]{R.id.tabbarMenu1, R.id.tabbarMenu2, R.id.tabbarMenu3, R.id.tabbarMenu4}) {
            RelativeLayout tab = activity.findViewById(id);
            // Child 1 of each tab layout is read as its label, and hidden tabs are left out.
            if (tab.getVisibility() == View.VISIBLE) out.append(" [").append(((TextView) tab.getChildAt(1)).getText()).append("]");
        }
        out.append("\nRows of tab 1:");
        for (String row : TestApp.rowNames(TestApp.listView(activity))) out.append("\n  ").append(row);

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the window must already be laid out;
        // a zero size would make createBitmap throw.
        Bitmap screenshot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screenshot));
        try (FileOutputStream file = new FileOutputStream("target/app-start.png")) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        out.append("\nScreenshot: target/app-start.png\n");
        try (FileOutputStream file = new FileOutputStream("target/app-start.txt")) {
            // Written as UTF-8 so umlauts in the row names survive.
            file.write(out.toString().getBytes("UTF-8"));
        }
    }
}
