package com.drarorio.android.rothkoetter_stallapp;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * The device's part for an app that targets SDK 28 (legacy external storage): a public folder of
 * any name is made and used, as the framework's legacy branch does; Robolectric's own shadow
 * only accepts the standard folders.
 */
@Implements(DownloadManager.Request.class)
public class LegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {
    /**
     * This is the real Request object that the shadowed call belongs to.
     */
    @RealObject
    private DownloadManager.Request request;

    @Implementation
    protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
        File folder = Environment.getExternalStoragePublicDirectory(dirType);
        // The public folder may not exist yet in the test's storage.
        folder.mkdirs();
        // The destination is a plain file URI inside that folder, as on a device using legacy
        // external storage.
        return request.setDestinationUri(Uri.fromFile(new File(folder, subPath)));
    }
}
