/*
 * Reads the entry's interface link, parameters, scale factor and header texts from the fragment
 * arguments, then, once the view exists, either opens the camera or asks MainActivity for the
 * camera permission. The camera's answer comes back through onActivityResult, where the bitmap is
 * optionally scaled, shown and handed to uploadPhoto, which posts it as a JPEG multipart field.
 * Both outcomes of the asynchronous post end in showResult, which hides the shared progress bar,
 * writes the message to the status text and shows a dialog. The public permissionDenied flag is
 * set from outside; it stops a repeated permission request and makes onResume show the denial
 * text.
 */
package com.drarorio.android.rothkoetter_stallapp;

import android.Manifest;
import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Takes a photo with the camera and adds it to the platform through the entry's interface.
 */
public class FragmentAdd2photo extends Fragment {

    /**
     * Ties the camera's result to this fragment, and onActivityResult ignores any other code; it
     * differs from the permission request code 1 passed to requestPermissions below.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 2;

    /**
     * Shared view model that holds the layout config and the app-wide progress bar used while
     * uploading.
     */
    private GlobalViewModel globalViewModel;
    private GlobalMethods globalMethods;

    /**
     * The five strings below are filled in onCreateView and read later by onViewCreated,
     * onActivityResult and uploadPhoto.
     */
    private String interfaceLink;
    private String interfaceParameter;
    private String scale;
    private String headerTitle;
    private String headerTextButtonRight;
    private ImageView photoView;
    private TextView statusText;

    /**
     * Set by MainActivity when the camera permission was denied.
     */
    public boolean permissionDenied = false;

    /**
     * The view model is fetched from MainActivity's static instance, so the activity must already
     * exist when this fragment is constructed.
     */
    public FragmentAdd2photo() {
        globalViewModel = ViewModelProviders.of(MainActivity.getMainActivityInstance()).get(GlobalViewModel.class);
        globalMethods = new GlobalMethods();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reset to empty before the arguments are read, so a fragment built without arguments
        // keeps empty strings instead of null.
        interfaceLink = "";
        interfaceParameter = "";
        scale = "";
        headerTitle = "";
        headerTextButtonRight = "";
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            interfaceLink = bundle.getString("interface");
            interfaceParameter = bundle.getString("interface_parameter");
            scale = bundle.getString("scale");
            headerTitle = bundle.getString("header_title");
            headerTextButtonRight = bundle.getString("header_textbutton_right");
        }
        return inflater.inflate(R.layout.fragment_add2photo, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // Only the first seven characters are parsed, so for a value like "#2E7D32AA" the colour
        // "#2E7D32" is used and the rest is dropped.
        if (!globalViewModel.getJsonLayoutConfig().optString("background_color").equals("")) {
            view.setBackgroundColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("background_color").substring(0, 7)));
        }
        globalMethods.setHeaderTitleAndButton(headerTitle, headerTextButtonRight);
        photoView = view.findViewById(R.id.add2photoImage);
        statusText = view.findViewById(R.id.add2photoText);
        // Hidden here because nothing loads until a photo has been taken; uploadPhoto shows it
        // again.
        globalViewModel.getProgressBar().setVisibility(View.GONE);

        // Kamera öffnen oder Berechtigung über die MainActivity anfragen (Request Code 1)
        if (MainActivity.getMainActivityInstance().checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else if (!permissionDenied) {
            // The answer to this request arrives in MainActivity, not here; once that has set
            // permissionDenied, a recreated view asks no more.
            ActivityCompat.requestPermissions(MainActivity.getMainActivityInstance(), new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs again after the permission dialog closes, so the denial text appears as
        // soon as MainActivity has set the flag.
        if (permissionDenied) {
            statusText.setText("Ohne Zugriff auf die Kamera kann kein Foto hinzugefügt werden.");
        }
    }

    public void openCamera() {
        // The intent carries no output URI, so the camera returns only a small bitmap in the
        // "data" extra and writes no file.
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_IMAGE_CAPTURE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture or a result for another request ends here, with nothing shown or
        // uploaded.
        if (requestCode != REQUEST_IMAGE_CAPTURE || resultCode != Activity.RESULT_OK) {
            return;
        }
        // the camera hands back the photo as the extra "data"
        Bitmap photo = (Bitmap) data.getExtras().get("data");
        // Skalierungsfaktor, z.B. "0.5"; leer bedeutet unskaliert
        if (!scale.equals("")) {
            float factor = Float.parseFloat(scale);
            // Each side is multiplied and truncated to int; with scale "0.5" a 200×100 photo
            // becomes 100×50.
            photo = Bitmap.createScaledBitmap(photo, (int) (photo.getWidth() * factor), (int) (photo.getHeight() * factor), true);
        }
        photoView.setImageBitmap(photo);
        // The scaled bitmap is both shown and uploaded, so the server receives the size the user
        // sees.
        uploadPhoto(photo);
    }

    private void uploadPhoto(Bitmap photo) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Quality 90 JPEG in memory; its bytes become the multipart field "photo", named photo.jpg
        // with type image/jpeg.
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        RequestParams params = new RequestParams();
        params.put("photo", new ByteArrayInputStream(jpeg.toByteArray()), "photo.jpg", "image/jpeg");

        // Shown before the request starts; showResult hides it on success and on failure alike.
        globalViewModel.getProgressBar().setVisibility(View.VISIBLE);
        AsyncHttpClient client = new AsyncHttpClient();
        // post, unlike get, takes the URL as it is: its query (the device name has spaces) is encoded here
        String url = AsyncHttpClient.getUrlWithQueryString(true, interfaceLink + globalMethods.getInterfaceParameterString(interfaceParameter), null);
        // Neither callback reads the response body; only success or failure decides the message.
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                showResult("Foto hinzugefügt", "Das Foto wurde erfolgreich hochgeladen.");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.i("ADD2PHOTO", "onFailure: " + statusCode);
                showResult("Hinweis", "Das Foto konnte nicht hochgeladen werden.");
            }
        });
    }

    /**
     * Serves both outcomes: the message goes to the status line and into a non-cancelable dialog
     * whose OK button only closes it.
     */
    private void showResult(String title, String message) {
        globalViewModel.getProgressBar().setVisibility(View.GONE);
        statusText.setText(message);
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getMainActivityInstance());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.create().show();
    }
}
