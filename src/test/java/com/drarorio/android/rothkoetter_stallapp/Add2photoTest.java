/*
 * Robolectric tests of the add-photo screen, which both reach through tab 1's option menu via
 * openAdd2photo. The first grants the camera permission, answers the recorded camera intent with a
 * 200×100 red bitmap, waits for a new upload file and a dialog, and then checks the JPEG
 * signature, the dialog title and the halved size of the shown image. The second denies the
 * permission through MainActivity's callback and checks that the denial text appears and that only
 * the permission request was started.
 */
package com.drarorio.android.rothkoetter_stallapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Add2photoTest {

    /** Opens "Foto hinzufügen" from tab 1's option menu. */
    private static MainActivity openAdd2photo() {
        MainActivity activity = TestApp.startOnTab1();
        activity.onToolbarOptionMenuClick(null);
        TestApp.tapRow(activity, "Foto hinzufügen");
        // Waits until the fragment is resumed, not merely current, so onViewCreated has already
        // opened the camera or asked for the permission.
        TestApp.waitFor("add2photo", () -> TestApp.current(activity) instanceof FragmentAdd2photo
                && TestApp.current(activity).isResumed());
        return activity;
    }

    @Test
    public void aPhotoFromTheCameraIsScaledShownAndUploaded() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Names already in the uploads folder are remembered, so the wait below accepts only a
        // file this test produced.
        Set<String> before = new HashSet<>(Arrays.asList(PlatformServer.uploadsDir().list()));
        MainActivity activity = openAdd2photo();
        // The fragment's startActivityForResult is recorded on the activity, so the camera intent
        // is read from there.
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

        Bitmap photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        // Delivers the result through the activity, which passes it to the fragment's
        // onActivityResult with the recorded request code.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));

        // A one-element array lets the wait's lambda hand the found file out.
        File[] upload = new File[1];
        TestApp.waitFor("the upload and its dialog", () -> {
            for (File f : PlatformServer.uploadsDir().listFiles()) {
                if (f.getName().matches("upload-\\d+\\.jpg") && !before.contains(f.getName())) upload[0] = f;
            }
            return upload[0] != null && ShadowDialog.getLatestDialog() != null;
        });
        byte[] jpeg = Files.readAllBytes(upload[0].toPath());
        // A JPEG file begins with the bytes FF D8, so this checks that the upload was written as
        // JPEG.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(jpeg, 2));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Foto hinzugefügt", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.add2photoImage)).getDrawable()).getBitmap();
        // 200×100 halved by the scale gives 100×50, so the shown bitmap proves the scaling ran
        // before display.
        assertEquals(100, shown.getWidth()); // the entry's scale 0.5
        assertEquals(50, shown.getHeight());
    }

    @Test
    public void aDeniedPermissionIsShownAndStartsNoCamera() {
        MainActivity activity = openAdd2photo();
        // Request code 1 matches the code the fragment passes to requestPermissions.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(((FragmentAdd2photo) TestApp.current(activity)).permissionDenied);

        TestApp.controller.pause(); // the permission dialog closes
        // Resuming runs onResume, which writes the denial text now that the flag is set.
        TestApp.controller.resume();
        TestApp.waitFor("the denial text", () -> ((TextView) activity.findViewById(R.id.add2photoText)).getText().toString().startsWith("Ohne Zugriff auf die Kamera"));
        // only the permission was asked for; no camera was started
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // A second started activity would be the camera; null shows that none followed the
        // permission request.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
