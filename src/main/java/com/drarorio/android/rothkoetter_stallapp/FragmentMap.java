/*
 * Shows a map whose markers come from a JSON array fetched over HTTP, and opens the matching
 * element when a marker's info window is tapped. onCreateView reads the link, parameters and
 * header texts from the arguments, and onViewCreated adds a child map fragment. Its onMapReady
 * callback places the camera, installs the info-window adapter and listeners, and picks the marker
 * icon before calling setMarker. setMarker stores the response in jsonPlacesArray, and addMarker
 * tags each marker with its array index so the info window and onInfoWindowClick can find the
 * entry again. The camera position is kept in the shared GlobalViewModel so a recreated map starts
 * where it was left, and onPause/onResume clear and reload the markers.
 */
package com.drarorio.android.rothkoetter_stallapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import cz.msebera.android.httpclient.Header;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Show the Map with picture markers.
 */
public class FragmentMap extends Fragment implements OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener {

    /**
     * Kept so the info-window adapter can inflate its layout later, long after onCreateView has
     * returned.
     */
    private LayoutInflater inflater;
    /**
     * Base URL for the marker request. A "&longitude=…&latitude=…" suffix is appended just before
     * setMarker runs and removed again at its end.
     */
    private String interfaceLink;
    private String interfaceParameter;
    private String headerTitle;
    private String headerTextButtonRight;
    private GoogleMap mMap;
    private GlobalViewModel globalViewModel = ViewModelProviders.of(MainActivity.getMainActivityInstance()).get(GlobalViewModel.class);
    private GlobalMethods globalMethods = new GlobalMethods();
    /**
     * Latest marker response; each marker's tag is its index in this array.
     */
    private JSONArray jsonPlacesArray = new JSONArray();
    /**
     * Icon for entries without their own "annotation" image. It comes from onMapReady's image load
     * or from the scaled default drawable, and setMarker is passed it on later reloads.
     */
    private BitmapDescriptor bitmapDescriptor;
    /**
     * Set once a camera-idle reload has happened; from then on addMarker no longer moves the
     * camera to fit the markers, so the user's view stays.
     */
    private boolean mapMovedByUser = false;
    private LocationManager mLocationManager;
    /**
     * Set by a marker tap and reset by an info-window tap; while set, the camera-idle listener
     * does not reload markers.
     */
    private boolean markerClicked = false;
    /**
     * Records that onPause cleared an existing map, so onResume knows a reload is due.
     */
    private boolean markersCleared = false;
    /**
     * The exact suffix last appended to interfaceLink; setMarker removes this text from the link
     * after building its request.
     */
    private String locationParameter = "";
    public boolean animate = false;

    /**
     * Passed with the location permission request so its result can be matched to this request.
     */
    private static final int PERMISSION_REQUEST_CODE_LOCATION = 1;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.inflater = inflater;

        // Empty defaults apply when the fragment has no arguments; setMarker makes no request
        // while the link is empty.
        interfaceLink = "";
        interfaceParameter = "";
        headerTitle = "";
        headerTextButtonRight = "";
        if (getArguments() != null) {
            Bundle args = getArguments();
            interfaceLink = args.getString("interface");
            interfaceParameter = args.getString("interface_parameter");
            headerTitle = args.getString("header_title");
            headerTextButtonRight = args.getString("header_textbutton_right");
        }
        return inflater.inflate(R.layout.fragment_map, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {

        if (getView() != null) {

            // Set the background color.
            if (!globalViewModel.getJsonLayoutConfig().optString("background_color").equals("")) {
                // substring(0,7) keeps only "#RRGGBB", so "#1A2B3CFF" becomes "#1A2B3C"; the
                // configured value must be at least seven characters long.
                getView().setBackgroundColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("background_color").substring(0,7)));
            }

            // Set Header Title and the button text on the right side of the header
            globalMethods.setHeaderTitleAndButton(headerTitle, headerTextButtonRight);

            // All map setup waits for onMapReady, which getMapAsync triggers once this child
            // fragment, placed in R.id.map_container, has its map.
            SupportMapFragment mapFragment = SupportMapFragment.newInstance();
            mapFragment.getMapAsync(this);
            getChildFragmentManager().beginTransaction().add(R.id.map_container,  mapFragment).commit();

            // Used by animateToOwnLocation and unregistered from in onDestroyView.
            mLocationManager = (LocationManager) MainActivity.getMainActivityInstance().getSystemService(Context.LOCATION_SERVICE);
        }
    }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     * Sets the camera, the info window, the user's location and loads the markers.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        mMap = googleMap;
        // A stored camera update means an earlier map already had a position, set by addMarker or
        // a camera-idle reload; otherwise a fixed center at zoom 15 is used.
        if (globalViewModel.getCameraUpdate() == null) {
            // Set the default camera position
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(52.2984, 8.0132), 15));
        } else {
            // Set the camera position to the last position
            mMap.moveCamera(globalViewModel.getCameraUpdate());
            // On a restored camera the first request is centered on its target, for example
            // "&longitude=7.5&latitude=51.2" is appended; setMarker strips it again.
            locationParameter = "&longitude=" + mMap.getCameraPosition().target.longitude + "&latitude=" + mMap.getCameraPosition().target.latitude;
            interfaceLink = interfaceLink + locationParameter;
        }

        mMap.setOnInfoWindowClickListener(this);

        // Format the infoWindow
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            // Use default InfoWindow frame
            @Override
            public View getInfoWindow(Marker marker) {
                // Returning null makes the map draw its default frame and ask getInfoContents for
                // the inner view.
                return null;
            }

            // Defines the contents of the InfoWindow
            @Override
            public View getInfoContents(Marker marker) {

                // Getting view from the layout file custom_marker_info_window.xml
                View view = inflater.inflate(R.layout.custom_marker_info_window,
                        (ViewGroup) getView(), false);

                TextView markerInfoTitle = view.findViewById(R.id.markerInfoTitle);
                TextView markerInfoSubtitle = view.findViewById(R.id.markerInfoSubtitle);
                TextView markerInfoIcon = view.findViewById(R.id.markerInfoIcon);

                try {
                    // The marker's tag is its index from addMarker, so the entry is read back from
                    // jsonPlacesArray; a JSON error only logs and leaves the texts unset.
                    markerInfoTitle.setText(jsonPlacesArray.getJSONObject((int)marker.getTag()).optString("name"));
                    // The subtitle stays hidden unless the entry has a non-empty "subtitle", so
                    // such windows show only the name.
                    markerInfoSubtitle.setVisibility(View.GONE);
                    if (!jsonPlacesArray.getJSONObject((int)marker.getTag()).optString("subtitle").equals("")) {
                        markerInfoSubtitle.setText(jsonPlacesArray.getJSONObject((int) marker.getTag()).optString("subtitle"));
                        markerInfoSubtitle.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Set the css text styles from css config string.
                globalMethods.setCSS(globalViewModel.getCssH1StyleString(), markerInfoTitle, getContext());
                globalMethods.setCSS(globalViewModel.getCssBodyStyleString(), markerInfoSubtitle, getContext());

                // Set the text and icon color
                markerInfoTitle.setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("item_color")));
                markerInfoSubtitle.setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("item_color")));
                markerInfoIcon.setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("item_color")));

                // Returning the view containing InfoWindow contents
                return view;
            }
        });

        // Show users location
        if (MainActivity.getMainActivityInstance().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // With permission granted, the map's location layer and its button are switched on at
            // once.
            Log.v("SET MY LOCATION","Permission is granted");
            showOwnLocation();
        } else {
            Log.v("SET MY LOCATION","Permission is revoked");
            // Without permission, only a request is started; this call leaves the location layer
            // off.
            ActivityCompat.requestPermissions(MainActivity.getMainActivityInstance(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_CODE_LOCATION);
        }

        Bitmap defaultMarkerBitmap = ((BitmapDrawable) Objects.requireNonNull(ResourcesCompat.getDrawable(getResources(), R.drawable.icon_marker_default, null)).getCurrent()).getBitmap();
        // The default drawable is scaled to 2/7 of its size with integer division, e.g. 140x210 px
        // becomes 40x60 px.
        Bitmap scaledDefaultMarker = Bitmap.createScaledBitmap(defaultMarkerBitmap, defaultMarkerBitmap.getWidth() * 2 / 7, defaultMarkerBitmap.getHeight() * 2 / 7, false);

        // Load the default marker image from json. If not set, load default marker.
        try {
            // getString throws when "map_annotation_image" is absent; the default marker is used then.
            globalViewModel.getImageLoader().loadImage(globalViewModel.getJsonLayoutConfig().getString("map_annotation_image"), new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // Every outcome ends in setMarker, so the first marker request waits for this
                    // image load; a loaded image is scaled to 120x120 px.
                    if (loadedImage != null) {
                        bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(loadedImage, 120, 120, false));
                        setMarker(bitmapDescriptor);
                    } else {
                        bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(scaledDefaultMarker);
                        setMarker(bitmapDescriptor);
                    }
                }
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    setMarker(BitmapDescriptorFactory.fromBitmap(scaledDefaultMarker));
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(scaledDefaultMarker);
            setMarker(bitmapDescriptor);
        }

        // The idle listener is installed only after a camera move starts and only when
        // "map_update_moving" is "1"; addMarker sets it back to null after its own camera move.
        mMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
                // If "map_update_moving" is set, then update the map markers, when move the map.
                if (globalViewModel.getJsonLayoutConfig().optString("map_update_moving").equals("1")) {
                    mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                        @Override
                        public void onCameraIdle() {
                            // Update the map, if no marker ist pressed.
                            if (!markerClicked) {
                                // Any move start counts here, whatever its reason; after this,
                                // responses no longer refit the camera.
                                mapMovedByUser = true;
                                locationParameter = "&longitude=" + mMap.getCameraPosition().target.longitude + "&latitude=" + mMap.getCameraPosition().target.latitude;
                                interfaceLink = interfaceLink + locationParameter;
                                setMarker(bitmapDescriptor);
                                // Stores the current center and zoom so onMapReady of a recreated
                                // map restores this view.
                                globalViewModel.setCameraUpdate(CameraUpdateFactory.newLatLngZoom(new LatLng(mMap.getCameraPosition().target.latitude, mMap.getCameraPosition().target.longitude), mMap.getCameraPosition().zoom));
                            }
                        }
                    });
                }
            }
        });

    }

    @SuppressLint("MissingPermission")
    public void showOwnLocation() {

        // onMapReady calls this only after ACCESS_FINE_LOCATION has been granted.
        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(true);
    }

    public void animateToOwnLocation() {

        // Set to true on each call; no line shown here reads it.
        animate = true;

        // Show users location
        if (MainActivity.getMainActivityInstance().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Log.v("SET MY LOCATION","Permission is granted");
            mMap.setMyLocationEnabled(true);

            Location location = null;

            // Both providers are queried, GPS second, so its last known fix replaces the network
            // one when both are on. Updates use no minimum time and a 10 m minimum distance.
            if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 10, mLocationListener);
                location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

            if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 10, mLocationListener);
                location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }

            // A cached fix moves the camera at once to zoom 12; without one the camera waits for
            // mLocationListener.
            if (location != null) {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()),12));
            }

        } else {
            Log.v("SET MY LOCATION","Permission is revoked");
            ActivityCompat.requestPermissions(MainActivity.getMainActivityInstance(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_CODE_LOCATION);
        }
    }

    /**
     * Requests the marker list and, on success, replaces jsonPlacesArray and draws one marker per
     * entry. The request is asynchronous, so the location suffix is stripped from interfaceLink
     * before the response arrives, and even when no request is made.
     */
    private void setMarker(final BitmapDescriptor bitmapDescriptor) {

        // Show spinning loading wheel
        globalViewModel.getProgressBar().setVisibility(View.VISIBLE);

        // With an empty link no request is sent.
        if (!interfaceLink.equals("")) {
            // The interface parameters go on the request only, so reloads do not add them again.
            String link = interfaceLink + globalMethods.getInterfaceParameterString(interfaceParameter);

            // Get the json markers list
            AsyncHttpClient client = new AsyncHttpClient();
            client.get(link, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

                    jsonPlacesArray = response;
                    // the markers of an earlier answer go, so every tag indexes this answer
                    mMap.clear();

                    // An empty array leaves the map cleared and the camera where it was.
                    if (response.length() > 0) {
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();

                        for (int i = 0; i < response.length(); i++) {

                            try {
                                final String markerName = response.getJSONObject(i).optString("name");
                                // optDouble gives NaN when "latitude" or "longitude" is missing.
                                final LatLng position = new LatLng(response.getJSONObject(i).optDouble("latitude"), response.getJSONObject(i).optDouble("longitude"));

                                // Show default marker, if no JSON marker image is set.
                                if (response.getJSONObject(i).optString("annotation").equals("")) {
                                    // Entries without "annotation" are added at once, others only
                                    // after their image loads, so markers can arrive in any order.
                                    // addMarker fits the camera when the entry with the last index
                                    // is added, whenever that happens.
                                    addMarker(builder, position, bitmapDescriptor, markerName, i, response.length());
                                } else {
                                    // i changes on every pass, so the asynchronous listener
                                    // captures this final copy.
                                    final int markerIndex = i;
                                    globalViewModel.getImageLoader()
                                            .loadImage(response.getJSONObject(i).optString("annotation"), new SimpleImageLoadingListener() {
                                                @Override
                                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                                    // Without an image the entry gets the default marker.
                                                    BitmapDescriptor entryDescriptor = loadedImage == null ? bitmapDescriptor : BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(loadedImage, 120, 120, false));
                                                    addMarker(builder, position, entryDescriptor, markerName, markerIndex, response.length());
                                                }

                                                @Override
                                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                                    addMarker(builder, position, bitmapDescriptor, markerName, markerIndex, response.length());
                                                }
                                            });
                                }

                                // Set on every pass with the same listener object.
                                mMap.setOnMarkerClickListener(onMarkerClick);
                                globalViewModel.getProgressBar().setVisibility(View.GONE);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONArray response) {
                    // Only logs; because the map is cleared only on success, the earlier markers
                    // stay on screen.
                    Log.i("JSON", "onFailure: " + e.getMessage());
                }

                @Override
                public void onFinish() {
                    // also after a failed request or an empty list, so the progress bar does not keep turning
                    globalViewModel.getProgressBar().setVisibility(View.GONE);
                }
            });
        }

        // Reset the UI interface link without the latitude and longitude parameter.
        interfaceLink = interfaceLink.replace(locationParameter, "");
    }

    /**
     * Adds one marker tagged with its response index i and widens the bounds builder. When i is
     * the last index it fits the camera to all included positions, unless the user has moved the
     * map.
     */
    private void addMarker(LatLngBounds.Builder builder, LatLng position, BitmapDescriptor bitmapDescriptor, String markerName, int i, int length) {

        builder.include(position);
        mMap.addMarker(new MarkerOptions()
                .position(position)
                .icon(bitmapDescriptor)
                .title(markerName))
                .setTag(i);

        if (i == length - 1) {
            // Pan to see all markers on map. (If there is only one marker, zoom to it)
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            int screenHeight = getResources().getDisplayMetrics().heightPixels;
            // The padding is 10% of the screen width on each side, e.g. 1080 px wide gives 108 px.
            int padding = (int) (screenWidth * 0.10);
            if (!mapMovedByUser) {
                LatLngBounds bounds = builder.build();
                // Passing the width and height explicitly lets this bounds update be used before
                // the map view has been laid out.
                globalViewModel.setCameraUpdate(CameraUpdateFactory.newLatLngBounds(bounds, screenWidth, screenHeight, padding));
                // One marker gives bounds of a single point, so a fixed zoom 15 on it replaces the
                // bounds update.
                if (length == 1) {
                    globalViewModel.setCameraUpdate(CameraUpdateFactory.newLatLngZoom(position, 15));
                }
                mMap.moveCamera(globalViewModel.getCameraUpdate());
                // Clearing the idle listener keeps this camera move from starting another reload;
                // a later user move reinstalls it through the move-started listener.
                mMap.setOnCameraIdleListener(null);
            }

            globalViewModel.getProgressBar().setVisibility(View.GONE);
        }
    }

    private GoogleMap.OnMarkerClickListener onMarkerClick
            = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {

            // Returning false keeps the map's default handling, which moves the camera and opens
            // the info window. markerClicked stops the resulting camera idle from reloading, which
            // would clear the map and close the window.
            markerClicked = true;

            marker.showInfoWindow();
            return false;
        }
    };

    private LocationListener mLocationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            if (location != null) {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 12));
                // One fix is enough; unregistering stops later updates from moving the camera
                // again.
                mLocationManager.removeUpdates(mLocationListener);
            } else {
                Log.i("Location is null", "onLocationChanged: ");
            }
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    @Override
    public void onInfoWindowClick(Marker marker) {

        // Leaving the marker-selected state lets camera moves reload markers again.
        markerClicked = false;

        try {
            // Show the element under its parent id, if one is set
            if (jsonPlacesArray.getJSONObject((int) marker.getTag()).has("parent_id") && !jsonPlacesArray.getJSONObject((int) marker.getTag()).getString("parent_id").equals("")) {
                globalMethods.showFragment(globalMethods.getFragmentForElement(jsonPlacesArray.getJSONObject((int) marker.getTag())), jsonPlacesArray.getJSONObject((int) marker.getTag()).getString("parent_id"));

            } else { // Otherwise show it under the parent's parent id

                globalMethods.showFragment(globalMethods.getFragmentForElement(jsonPlacesArray.getJSONObject((int) marker.getTag())), globalMethods.getParentParentID());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears all markers when paused; they are recreated through setMarker once the map is set up
     * again, or on resume when the map stayed.
     */
    public void onPause() {
        super.onPause();

        if (mMap != null) {
            mMap.clear();
            markersCleared = true;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is set only when a map existed at pause, so the first resume, before
        // onMapReady, does not load twice; the icon chosen earlier is reused.
        if (markersCleared) {
            markersCleared = false;
            setMarker(bitmapDescriptor);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // a fix that has not come yet is no longer waited for
        mLocationManager.removeUpdates(mLocationListener);
        // a new view sets up its own map, which loads its markers in onMapReady
        markersCleared = false;
    }
}
