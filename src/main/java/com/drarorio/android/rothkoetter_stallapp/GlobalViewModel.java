/*
 * Holds app-wide state in one ViewModel, so activity and fragment code can share it through
 * getters and setters that do no checks and make no copies. It keeps device and version data,
 * layout and CSS configuration, and four numbered slots of tab fragments, each with its own JSON,
 * interface names, search flags and empty flags. It also keeps the download, favourite, scanner
 * and map state. Many fields are filled by field initializers that call
 * MainActivity.getMainActivityInstance(), including view lookups by id. So an instance must be
 * created only after that activity exists and has set its layout, or those fields hold null.
 */
package com.drarorio.android.rothkoetter_stallapp;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.arch.lifecycle.ViewModel;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.widget.Space;
import android.support.v7.widget.Toolbar;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GlobalViewModel extends ViewModel {
    /**
     * Fixed values returned by getAuthcode and getTrackingID; unlike currentAppAuthcode they
     * cannot change at runtime.
     */
    private static final String AUTHCODE = "YOUR_AUTHCODE";
    private static final String TRACKING_ID = "-1";

    /**
     * Has no setter and no other assignment in this class, so getPushServerURL returns exactly
     * this initializer for the life of the instance.
     */
    private String pushServerURL = "";
    /**
     * Static, so it is computed once when the class is first initialized and shared by every
     * instance. MainActivity.getMainActivityInstance() must already return the activity at that
     * moment, before any instance field below runs.
     */
    private static String deviceId = GlobalMethods.id(MainActivity.getMainActivityInstance());
    /**
     * Joins the two platform build constants with one space, so manufacturer "Acme" and model "X1"
     * give "Acme X1".
     */
    private String deviceName = Build.MANUFACTURER + " " + Build.MODEL;
    private String versionName;
    {
        try{
            versionName = MainActivity.getMainActivityInstance().getPackageManager().getPackageInfo(MainActivity.getMainActivityInstance().getPackageName(), 0).versionName;
        }catch(PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
    }

    /**
     * Zero until setDisplayWidth is called; nothing here measures or derives it.
     */
    private int displayWidth;

    /**
     * Set at runtime through setCurrentAppAuthcode and kept apart from the constant AUTHCODE; the
     * two are never compared or merged here.
     */
    private String currentAppAuthcode;
    /**
     * The layout object and the CSS and font strings after it are stored independently. Setting
     * one does not update the others, so a caller that replaces jsonLayoutConfig must also set the
     * matching strings to keep them in step.
     */
    private JSONObject jsonLayoutConfig;
    private String cssH1StyleString;
    private String fontH1;
    private String cssBodyStyleString;
    private String fontBody;
    private String cssButtonStyleString;
    /**
     * Null until setJsonContentConfigArray runs; the getter returns the stored array itself, so
     * edits made through it are seen by every reader.
     */
    private JSONArray jsonContentConfigArray;

    /**
     * Starts as a fresh empty Fragment instead of null, so getCurrentFragment returns a usable
     * object before the first setCurrentFragment call.
     */
    private Fragment currentFragment = new Fragment();
    /**
     * The fields from here on come in four numbered slots: a fragment, JSON object, option object,
     * interface name, search interface, search parameter and empty-state object. Nothing ties one
     * slot's fields together, so callers must use the same number across all of them.
     */
    private Fragment fragment1;
    private Fragment fragment2;
    private Fragment fragment3;
    private Fragment fragment4;
    /**
     * Per-slot JSON objects, null until their setters run; they are stored by reference, so later
     * edits to a passed object show through the getter.
     */
    private JSONObject fragment1jsonObject;
    private JSONObject fragment2jsonObject;
    private JSONObject fragment3jsonObject;
    private JSONObject fragment4jsonObject;
    private JSONObject fragment1jsonOptionObject;
    private JSONObject fragment2jsonOptionObject;
    private JSONObject fragment3jsonOptionObject;
    private JSONObject fragment4jsonOptionObject;
    /**
     * Per-slot interface and search strings, all null until set; an unset slot returns null rather
     * than an empty string.
     */
    private String fragment1Interface;
    private String fragment2Interface;
    private String fragment3Interface;
    private String fragment4Interface;
    private String fragment1SearchInterface;
    private String fragment2SearchInterface;
    private String fragment3SearchInterface;
    private String fragment4SearchInterface;
    private String fragment1SearchInterfaceParameter;
    private String fragment2SearchInterfaceParameter;
    private String fragment3SearchInterfaceParameter;
    private String fragment4SearchInterfaceParameter;
    /**
     * Per-slot objects kept separately from the regular JSON objects above; each stays null until
     * its own setter runs.
     */
    private JSONObject fragment1EmptyJsonObject;
    private JSONObject fragment2EmptyJsonObject;
    private JSONObject fragment3EmptyJsonObject;
    private JSONObject fragment4EmptyJsonObject;
    /**
     * The first option-menu slot is named without a digit, unlike slots 2 to 4, so code that picks
     * a slot by number has to treat slot 1 separately.
     */
    private Fragment fragmentOptionMenu;
    private Fragment fragment2OptionMenu;
    private Fragment fragment3OptionMenu;
    private Fragment fragment4OptionMenu;

    /**
     * Each view field from here is looked up once by id on the main activity while this instance
     * is built, and its getter returns that same object afterwards. findViewById gives null when
     * the id is absent from the activity's current hierarchy, and a later layout change is not
     * picked up.
     */
    @SuppressLint("StaticFieldLeak")
    private Toolbar toolbar = MainActivity.getMainActivityInstance().findViewById(R.id.toolbar);
    @SuppressLint("StaticFieldLeak")
    private TextView toolbarTitle = MainActivity.getMainActivityInstance().findViewById(R.id.toolbarTitle);
    @SuppressLint("StaticFieldLeak")
    private ImageView toolbarLogo = MainActivity.getMainActivityInstance().findViewById(R.id.toolbarLogo);
    @SuppressLint("StaticFieldLeak")
    private TextView toolbarButton = MainActivity.getMainActivityInstance().findViewById(R.id.toolbarButton);
    @SuppressLint("StaticFieldLeak")
    private TextView toolbarButtonThemify = MainActivity.getMainActivityInstance().findViewById(R.id.toolbarButtonThemify);
    @SuppressLint("StaticFieldLeak")
    private Button toolbarOptionMenuButton = MainActivity.getMainActivityInstance().findViewById(R.id.toolbarOptionMenuButton);
    @SuppressLint("StaticFieldLeak")
    private Button toolbarReloadButton = MainActivity.getMainActivityInstance().findViewById(R.id.toolbarReloadButton);
    @SuppressLint("StaticFieldLeak")
    private Button toolbarBackButton = MainActivity.getMainActivityInstance().findViewById(R.id.toolbarBackButton);
    @SuppressLint("StaticFieldLeak")
    private Button toolbarLoadApplistButton = MainActivity.getMainActivityInstance().findViewById(R.id.toolbarLoadApplistButton);
    /**
     * The full-screen option and reload buttons are held apart from the toolbar buttons of the
     * same kind, each with its own getter.
     */
    @SuppressLint("StaticFieldLeak")
    private Button fullscreenOptionMenuButton = MainActivity.getMainActivityInstance().findViewById(R.id.fullscreenOptionMenuButton);
    @SuppressLint("StaticFieldLeak")
    private Button fullscreenReloadButton = MainActivity.getMainActivityInstance().findViewById(R.id.fullscreenReloadButton);

    /**
     * Icon ids default to 0 and the icon typefaces to null until their setters run, so readers
     * should not use them before that.
     */
    private int toolbarIconID;
    private int toolbar2IconID;
    private int toolbar3IconID;
    private int toolbar4IconID;
    private Typeface fontToolbarIconID;
    private Typeface fontToolbar2IconID;
    private Typeface fontToolbar3IconID;
    private Typeface fontToolbar4IconID;
    /**
     * Boxed flags that start at false. Their setters take no argument and only ever assign true,
     * and nothing in this class sets them back, so a marked slot stays marked for the life of the
     * instance.
     */
    private Boolean fragment2Option = false;
    private Boolean fragment3Option = false;
    private Boolean fragment4Option = false;

    /**
     * Tab bar container, four menu cells and three spacers; there is one spacer fewer than there
     * are cells.
     */
    @SuppressLint("StaticFieldLeak")
    private LinearLayout tabbar = MainActivity.getMainActivityInstance().findViewById(R.id.tabbar);
    @SuppressLint("StaticFieldLeak")
    private RelativeLayout tabbarMenu1 = MainActivity.getMainActivityInstance().findViewById(R.id.tabbarMenu1);
    @SuppressLint("StaticFieldLeak")
    private RelativeLayout tabbarMenu2 = MainActivity.getMainActivityInstance().findViewById(R.id.tabbarMenu2);
    @SuppressLint("StaticFieldLeak")
    private RelativeLayout tabbarMenu3 = MainActivity.getMainActivityInstance().findViewById(R.id.tabbarMenu3);
    @SuppressLint("StaticFieldLeak")
    private RelativeLayout tabbarMenu4 = MainActivity.getMainActivityInstance().findViewById(R.id.tabbarMenu4);
    @SuppressLint("StaticFieldLeak")
    private Space spaceTabbarMenu1 = MainActivity.getMainActivityInstance().findViewById(R.id.spaceTabbarMenu1);
    @SuppressLint("StaticFieldLeak")
    private Space spaceTabbarMenu2 = MainActivity.getMainActivityInstance().findViewById(R.id.spaceTabbarMenu2);
    @SuppressLint("StaticFieldLeak")
    private Space spaceTabbarMenu3 = MainActivity.getMainActivityInstance().findViewById(R.id.spaceTabbarMenu3);
    /**
     * Defaults to false, but setShowTabbar takes a Boolean. Passing null stores null, and a caller
     * that unboxes getShowTabbar into a boolean would then throw NullPointerException.
     */
    private Boolean showTabbar = false;

    /**
     * Shared typeface, null until setFont runs. Its setter and getter are public, while the other
     * accessors here are package-private.
     */
    private Typeface font;

    /**
     * Search bar container, input field and cancel label, captured once like the other views.
     */
    @SuppressLint("StaticFieldLeak")
    private RelativeLayout searchbar = MainActivity.getMainActivityInstance().findViewById(R.id.searchbar);
    @SuppressLint("StaticFieldLeak")
    private EditText editTextSearch = MainActivity.getMainActivityInstance().findViewById(R.id.editTextSearch);
    @SuppressLint("StaticFieldLeak")
    private TextView textViewCancel = MainActivity.getMainActivityInstance().findViewById(R.id.textViewCancel);
    /**
     * Input method service fetched once from the activity and cast from the Object that
     * getSystemService returns.
     */
    private InputMethodManager imm = (InputMethodManager) MainActivity.getMainActivityInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
    /**
     * Per-slot search flags start at false; their setters accept any Boolean, including null, so
     * unboxing callers face the same null risk as showTabbar.
     */
    private Boolean fragment1SearchActive = false;
    private Boolean fragment2SearchActive = false;
    private Boolean fragment3SearchActive = false;
    private Boolean fragment4SearchActive = false;
    /**
     * Per-slot empty-data flags start at false and, like the option flags, can only be switched to
     * true.
     */
    private Boolean fragment1DataEmpty = false;
    private Boolean fragment2DataEmpty = false;
    private Boolean fragment3DataEmpty = false;
    private Boolean fragment4DataEmpty = false;
    /**
     * Separate flag outside the four numbered slots, defaulting to false and settable either way.
     */
    private Boolean fragmentCalenderSearchActive = false;

    /**
     * Null until setImageLoader runs; callers use it together with displayImageOptions.
     */
    private ImageLoader imageLoader;
    /**
     * Built once and shared. Each target view is reset before a load, results are cached in memory
     * and on disc, and bitmaps decode as ARGB_8888 at four bytes per pixel, so a 100 by 100 image
     * takes 40,000 bytes.
     */
    private DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading()
            .cacheInMemory()
            .cacheOnDisc()
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .build();

    @SuppressLint("StaticFieldLeak")
    private LinearLayout progressBar = MainActivity.getMainActivityInstance().findViewById(R.id.progressBar);

    /**
     * Download service fetched once and cast. Its enqueue ids are long values, matching the Long
     * values of the map below.
     */
    private DownloadManager downloadManager = (DownloadManager) MainActivity.getMainActivityInstance().getSystemService(Context.DOWNLOAD_SERVICE);

    /**
     * The getter hands out this same map, so callers add and remove entries directly. A put with
     * an existing String key replaces the earlier Long.
     */
    private HashMap<String, Long> hashMapOfDownloadingIDs = new HashMap<>();
    /**
     * A primitive, so unlike the Boolean flags it can never hold null; it starts true.
     */
    private boolean downloadViewReloaded = true;
    /**
     * Adapter and view holder are null until set. They are stored by reference and their state is
     * not checked here.
     */
    private ListAdapter currentListAdapter;
    private ListAdapter.ViewHolder downloadViewHolder;
    private JSONObject downloadJSONObject;
    /**
     * Both arrays start empty rather than null. Their setters replace the whole reference, so an
     * array fetched earlier from a getter is no longer the stored one after a set.
     */
    private JSONArray arrayOfDownloadedObjects = new JSONArray();
    private JSONArray arrayOfFavouriteObjects = new JSONArray();
    /**
     * scannerParameter starts as a non-null string, while scannerjsonObject and scannerInterface
     * start null until set.
     */
    private JSONObject scannerjsonObject;
    private String scannerInterface;
    private String scannerParameter = "";
    /**
     * Null until setCameraUpdate runs; stored and returned unchanged.
     */
    private CameraUpdate cameraUpdate;

    /**
     * No setter exists, so every reader gets this one array created with the instance, and changes
     * made through getArrayOfPushTemplates are seen by all.
     */
    private JSONArray arrayOfPushTemplates = new JSONArray();

    /**
     * Stored as given with no range check, so zero or a negative width stays as passed.
     */
    void setDisplayWidth(int displayWidth) {
        this.displayWidth = displayWidth;
    }

    void setCurrentAppAuthcode(String currentAppAuthcode) {
        this.currentAppAuthcode = currentAppAuthcode;
    }

    void setJsonLayoutConfig(JSONObject jsonLayoutConfig) {
        this.jsonLayoutConfig = jsonLayoutConfig;
    }

    void setCssH1StyleString(String cssH1StyleString) {
        this.cssH1StyleString = cssH1StyleString;
    }

    void setFontH1(String fontH1) {
        this.fontH1 = fontH1;
    }

    void setCssBodyStyleString(String cssBodyStyleString) {
        this.cssBodyStyleString = cssBodyStyleString;
    }

    void setFontBody(String fontBody) {
        this.fontBody = fontBody;
    }

    void setCssButtonStyleString(String cssButtonStyleString) {
        this.cssButtonStyleString = cssButtonStyleString;
    }

    void setJsonContentConfigArray(JSONArray jsonContentConfigArray) {
        this.jsonContentConfigArray = jsonContentConfigArray;
    }

    /**
     * Accepts null, which would replace the non-null placeholder that getCurrentFragment otherwise
     * returns.
     */
    void setCurrentFragment(Fragment currentFragment) {
        this.currentFragment = currentFragment;
    }

    void setFragment1(Fragment fragment1) {
        this.fragment1 = fragment1;
    }

    void setFragment2(Fragment fragment2) {
        this.fragment2 = fragment2;
    }

    void setFragment3(Fragment fragment3) {
        this.fragment3 = fragment3;
    }

    void setFragment4(Fragment fragment4) {
        this.fragment4 = fragment4;
    }

    void setFragment1jsonObject(JSONObject fragment1jsonObject) {
        this.fragment1jsonObject = fragment1jsonObject;
    }

    void setFragment2jsonObject(JSONObject fragment2jsonObject) {
        this.fragment2jsonObject = fragment2jsonObject;
    }

    void setFragment3jsonObject(JSONObject fragment3jsonObject) {
        this.fragment3jsonObject = fragment3jsonObject;
    }

    void setFragment4jsonObject(JSONObject fragment4jsonObject) {
        this.fragment4jsonObject = fragment4jsonObject;
    }

    void setFragment1jsonOptionObject(JSONObject fragment1jsonOptionObject) {
        this.fragment1jsonOptionObject = fragment1jsonOptionObject;
    }

    void setFragment2jsonOptionObject(JSONObject fragment2jsonOptionObject) {
        this.fragment2jsonOptionObject = fragment2jsonOptionObject;
    }

    void setFragment3jsonOptionObject(JSONObject fragment3jsonOptionObject) {
        this.fragment3jsonOptionObject = fragment3jsonOptionObject;
    }

    void setFragment4jsonOptionObject(JSONObject fragment4jsonOptionObject) {
        this.fragment4jsonOptionObject = fragment4jsonOptionObject;
    }

    void setFragment1Interface(String fragment1Interface) {
        this.fragment1Interface = fragment1Interface;
    }

    void setFragment2Interface(String fragment2Interface) {
        this.fragment2Interface = fragment2Interface;
    }

    void setFragment3Interface(String fragment3Interface) {
        this.fragment3Interface = fragment3Interface;
    }

    void setFragment4Interface(String fragment4Interface) {
        this.fragment4Interface = fragment4Interface;
    }

    void setFragment1SearchInterface(String fragment1SearchInterface) {
        this.fragment1SearchInterface = fragment1SearchInterface;
    }

    void setFragment2SearchInterface(String fragment2SearchInterface) {
        this.fragment2SearchInterface = fragment2SearchInterface;
    }

    void setFragment3SearchInterface(String fragment3SearchInterface) {
        this.fragment3SearchInterface = fragment3SearchInterface;
    }

    void setFragment4SearchInterface(String fragment4SearchInterface) {
        this.fragment4SearchInterface = fragment4SearchInterface;
    }

    void setFragment1SearchInterfaceParameter(String fragment1SearchInterfaceParameter) {
        this.fragment1SearchInterfaceParameter = fragment1SearchInterfaceParameter;
    }

    void setFragment2SearchInterfaceParameter(String fragment2SearchInterfaceParameter) {
        this.fragment2SearchInterfaceParameter = fragment2SearchInterfaceParameter;
    }

    void setFragment3SearchInterfaceParameter(String fragment3SearchInterfaceParameter) {
        this.fragment3SearchInterfaceParameter = fragment3SearchInterfaceParameter;
    }

    void setFragment4SearchInterfaceParameter(String fragment4SearchInterfaceParameter) {
        this.fragment4SearchInterfaceParameter = fragment4SearchInterfaceParameter;
    }

    void setFragment1EmptyJsonObject(JSONObject fragment1EmptyJsonObject) {
        this.fragment1EmptyJsonObject = fragment1EmptyJsonObject;
    }

    void setFragment2EmptyJsonObject(JSONObject fragment2EmptyJsonObject) {
        this.fragment2EmptyJsonObject = fragment2EmptyJsonObject;
    }

    void setFragment3EmptyJsonObject(JSONObject fragment3EmptyJsonObject) {
        this.fragment3EmptyJsonObject = fragment3EmptyJsonObject;
    }

    void setFragment4EmptyJsonObject(JSONObject fragment4EmptyJsonObject) {
        this.fragment4EmptyJsonObject = fragment4EmptyJsonObject;
    }

    void setFragmentOptionMenu(Fragment fragmentOptionMenu) {
        this.fragmentOptionMenu = fragmentOptionMenu;
    }

    void setFragment2OptionMenu(Fragment fragment2OptionMenu) {
        this.fragment2OptionMenu = fragment2OptionMenu;
    }

    void setFragment3OptionMenu(Fragment fragment3OptionMenu) {
        this.fragment3OptionMenu = fragment3OptionMenu;
    }

    void setFragment4OptionMenu(Fragment fragment4OptionMenu) {
        this.fragment4OptionMenu = fragment4OptionMenu;
    }

    void setToolbarIconID(int toolbarIconID) {
        this.toolbarIconID = toolbarIconID;
    }

    void setToolbar2IconID(int toolbar2IconID) {
        this.toolbar2IconID = toolbar2IconID;
    }

    void setToolbar3IconID(int toolbar3IconID) {
        this.toolbar3IconID = toolbar3IconID;
    }

    void setToolbar4IconID(int toolbar4IconID) {
        this.toolbar4IconID = toolbar4IconID;
    }

    void setFontToolbarIconID(Typeface fontToolbarIconID) {
        this.fontToolbarIconID = fontToolbarIconID;
    }

    void setFontToolbar2IconID(Typeface fontToolbar2IconID) {
        this.fontToolbar2IconID = fontToolbar2IconID;
    }

    void setFontToolbar3IconID(Typeface fontToolbar3IconID) {
        this.fontToolbar3IconID = fontToolbar3IconID;
    }

    void setFontToolbar4IconID(Typeface fontToolbar4IconID) {
        this.fontToolbar4IconID = fontToolbar4IconID;
    }

    /**
     * Takes no argument and sets true; calling it again changes nothing, and no method here clears
     * it.
     */
    void setFragment2Option() {
        this.fragment2Option = true;
    }

    void setFragment3Option() {
        this.fragment3Option = true;
    }

    void setFragment4Option() {
        this.fragment4Option = true;
    }

    /**
     * Accepts null as well as true or false; see the unboxing note on the field.
     */
    void setShowTabbar(Boolean showTabbar) {
        this.showTabbar = showTabbar;
    }

    /**
     * Public, unlike the other setters, so code outside this package can replace the shared
     * typeface.
     */
    public void setFont(Typeface font) {
        this.font = font;
    }

    void setFragment1SearchActive(Boolean fragment1SearchActive) {
        this.fragment1SearchActive = fragment1SearchActive;
    }

    void setFragment2SearchActive(Boolean fragment2SearchActive) {
        this.fragment2SearchActive = fragment2SearchActive;
    }

    void setFragment3SearchActive(Boolean fragment3SearchActive) {
        this.fragment3SearchActive = fragment3SearchActive;
    }

    void setFragment4SearchActive(Boolean fragment4SearchActive) {
        this.fragment4SearchActive = fragment4SearchActive;
    }

    /**
     * One-way switch like setFragment2Option: it sets true and cannot be undone through this
     * class.
     */
    void setFragment1DataEmpty() {
        this.fragment1DataEmpty = true;
    }

    void setFragment2DataEmpty() {
        this.fragment2DataEmpty = true;
    }

    void setFragment3DataEmpty() {
        this.fragment3DataEmpty = true;
    }

    void setFragment4DataEmpty() {
        this.fragment4DataEmpty = true;
    }

    void setFragmentCalenderSearchActive(Boolean fragmentCalenderSearchActive) {
        this.fragmentCalenderSearchActive = fragmentCalenderSearchActive;
    }

    void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    /**
     * The only way to change the primitive flag; it can be set either way.
     */
    void setDownloadViewReloaded(boolean downloadViewReloaded) {
        this.downloadViewReloaded = downloadViewReloaded;
    }

    void setCurrentListAdapter(ListAdapter currentListAdapter) {
        this.currentListAdapter = currentListAdapter;
    }

    void setDownloadViewHolder(ListAdapter.ViewHolder downloadViewHolder) {
        this.downloadViewHolder = downloadViewHolder;
    }

    void setDownloadJSONObject(JSONObject downloadJSONObject) {
        this.downloadJSONObject = downloadJSONObject;
    }

    /**
     * Replaces the stored array; holders of the previous array keep the old object.
     */
    void setArrayOfDownloadedObjects(JSONArray arrayOfDownloadedObjects) {
        this.arrayOfDownloadedObjects = arrayOfDownloadedObjects;
    }

    void setArrayOfFavouriteObjects(JSONArray arrayOfFavouriteObjects) {
        this.arrayOfFavouriteObjects = arrayOfFavouriteObjects;
    }

    void setScannerjsonObject(JSONObject scannerjsonObject) {
        this.scannerjsonObject = scannerjsonObject;
    }

    void setScannerInterface(String scannerInterface) {
        this.scannerInterface = scannerInterface;
    }

    void setScannerParameter(String scannerParameter) {
        this.scannerParameter = scannerParameter;
    }

    void setCameraUpdate(CameraUpdate cameraUpdate) {
        this.cameraUpdate = cameraUpdate;
    }

    String getPushServerURL() {
        return this.pushServerURL;
    }

    /**
     * Returns the static field, so every instance gives the same value.
     */
    String getDeviceId() {
        return deviceId;
    }

    String getDeviceName() {
        return this.deviceName;
    }

    /**
     * May return null when the package lookup in the instance initializer failed.
     */
    String getVersionName() {
        return this.versionName;
    }

    int getDisplayWidth() {
        return this.displayWidth;
    }

    String getCurrentAppAuthcode() {
        return this.currentAppAuthcode;
    }

    JSONObject getJsonLayoutConfig() {
        return this.jsonLayoutConfig;
    }

    String getCssH1StyleString() {
        return this.cssH1StyleString;
    }

    String getFontH1() {
        return this.fontH1;
    }

    String getCssBodyStyleString() {
        return this.cssBodyStyleString;
    }

    String getFontBody() {
        return this.fontBody;
    }

    String getCssButtonStyleString() {
        return this.cssButtonStyleString;
    }

    JSONArray getJsonContentConfigArray() {
        return this.jsonContentConfigArray;
    }

    /**
     * Returns the placeholder Fragment until setCurrentFragment is first called.
     */
    Fragment getCurrentFragment() {
        return this.currentFragment;
    }

    Fragment getFragment1() {
        return this.fragment1;
    }

    Fragment getFragment2() {
        return this.fragment2;
    }

    Fragment getFragment3() {
        return this.fragment3;
    }

    Fragment getFragment4() {
        return this.fragment4;
    }

    JSONObject getFragment1jsonObject() {
        return this.fragment1jsonObject;
    }

    JSONObject getFragment2jsonObject() {
        return this.fragment2jsonObject;
    }

    JSONObject getFragment3jsonObject() {
        return this.fragment3jsonObject;
    }

    JSONObject getFragment4jsonObject() {
        return this.fragment4jsonObject;
    }

    JSONObject getFragment1jsonOptionObject() {
        return this.fragment1jsonOptionObject;
    }

    JSONObject getFragment2jsonOptionObject() {
        return this.fragment2jsonOptionObject;
    }

    JSONObject getFragment3jsonOptionObject() {
        return this.fragment3jsonOptionObject;
    }

    JSONObject getFragment4jsonOptionObject() {
        return this.fragment4jsonOptionObject;
    }

    String getFragment1Interface() {
        return this.fragment1Interface;
    }

    String getFragment2Interface() {
        return this.fragment2Interface;
    }

    String getFragment3Interface() {
        return this.fragment3Interface;
    }

    String getFragment4Interface() {
        return this.fragment4Interface;
    }

    String getFragment1SearchInterface() {
        return this.fragment1SearchInterface;
    }

    String getFragment2SearchInterface() {
        return this.fragment2SearchInterface;
    }

    String getFragment3SearchInterface() {
        return this.fragment3SearchInterface;
    }

    String getFragment4SearchInterface() {
        return this.fragment4SearchInterface;
    }

    String getFragment1SearchInterfaceParameter() {
        return this.fragment1SearchInterfaceParameter;
    }

    String getFragment2SearchInterfaceParameter() {
        return this.fragment2SearchInterfaceParameter;
    }

    String getFragment3SearchInterfaceParameter() {
        return this.fragment3SearchInterfaceParameter;
    }

    String getFragment4SearchInterfaceParameter() {
        return this.fragment4SearchInterfaceParameter;
    }

    JSONObject getFragment1EmptyJsonObject() {
        return this.fragment1EmptyJsonObject;
    }

    JSONObject getFragment2EmptyJsonObject() {
        return this.fragment2EmptyJsonObject;
    }

    JSONObject getFragment3EmptyJsonObject() {
        return this.fragment3EmptyJsonObject;
    }

    JSONObject getFragment4EmptyJsonObject() {
        return this.fragment4EmptyJsonObject;
    }

    Fragment getFragmentOptionMenu() {
        return this.fragmentOptionMenu;
    }

    Fragment getFragment2OptionMenu() {
        return this.fragment2OptionMenu;
    }

    Fragment getFragment3OptionMenu() {
        return this.fragment3OptionMenu;
    }

    Fragment getFragment4OptionMenu() {
        return this.fragment4OptionMenu;
    }

    /**
     * Returns the reference captured at construction, not a fresh lookup, so it may be null if the
     * id was missing then.
     */
    Toolbar getToolbar() {
        return this.toolbar;
    }

    TextView getToolbarTitle() {
        return this.toolbarTitle;
    }

    ImageView getToolbarLogo() {
        return this.toolbarLogo;
    }

    TextView getToolbarButton() {
        return this.toolbarButton;
    }

    TextView getToolbarButtonThemify() {
        return this.toolbarButtonThemify;
    }

    Button getToolbarOptionMenuButton() {
        return this.toolbarOptionMenuButton;
    }

    Button getToolbarReloadButton() {
        return this.toolbarReloadButton;
    }

    Button getToolbarBackButton() {
        return this.toolbarBackButton;
    }

    Button getToolbarLoadApplistButton() {
        return this.toolbarLoadApplistButton;
    }

    Button getFullscreenOptionMenuButton() {
        return this.fullscreenOptionMenuButton;
    }

    Button getFullscreenReloadButton() {
        return this.fullscreenReloadButton;
    }

    int getToolbarIconID() {
        return this.toolbarIconID;
    }

    int getToolbar2IconID() {
        return this.toolbar2IconID;
    }

    int getToolbar3IconID() {
        return this.toolbar3IconID;
    }

    int getToolbar4IconID() {
        return this.toolbar4IconID;
    }

    Typeface getFontToolbarIconID() {
        return this.fontToolbarIconID;
    }

    Typeface getFontToolbar2IconID() {
        return this.fontToolbar2IconID;
    }

    Typeface getFontToolbar3IconID() {
        return this.fontToolbar3IconID;
    }

    Typeface getFontToolbar4IconID() {
        return this.fontToolbar4IconID;
    }

    /**
     * Never null with the shown setters, since they only assign true over a false default.
     */
    Boolean getFragment2Option() {
        return this.fragment2Option;
    }

    Boolean getFragment3Option() {
        return this.fragment3Option;
    }

    Boolean getFragment4Option() {
        return this.fragment4Option;
    }

    LinearLayout getTabbar() {
        return this.tabbar;
    }

    RelativeLayout getTabbarMenu1() {
        return this.tabbarMenu1;
    }

    RelativeLayout getTabbarMenu2() {
        return this.tabbarMenu2;
    }

    RelativeLayout getTabbarMenu3() {
        return this.tabbarMenu3;
    }

    RelativeLayout getTabbarMenu4() {
        return this.tabbarMenu4;
    }

    Space getSpaceTabbarMenu1() {
        return this.spaceTabbarMenu1;
    }

    Space getSpaceTabbarMenu2() {
        return this.spaceTabbarMenu2;
    }

    Space getSpaceTabbarMenu3() {
        return this.spaceTabbarMenu3;
    }

    /**
     * May return null if setShowTabbar was given null.
     */
    Boolean getShowTabbar() {
        return this.showTabbar;
    }

    public Typeface getFont() {
        return this.font;
    }

    RelativeLayout getSearchbar() {
        return this.searchbar;
    }

    EditText getEditTextSearch() {
        return this.editTextSearch;
    }

    TextView getTextViewCancel() {
        return this.textViewCancel;
    }

    /**
     * Returns the service captured when this instance was built.
     */
    InputMethodManager getImm() {
        return this.imm;
    }

    Boolean getFragment1SearchActive() {
        return this.fragment1SearchActive;
    }

    Boolean getFragment2SearchActive() {
        return this.fragment2SearchActive;
    }

    Boolean getFragment3SearchActive() {
        return this.fragment3SearchActive;
    }

    Boolean getFragment4SearchActive() {
        return this.fragment4SearchActive;
    }

    /**
     * False until setFragment1DataEmpty runs, then true for good.
     */
    Boolean getFragment1DataEmpty() {
        return this.fragment1DataEmpty;
    }

    Boolean getFragment2DataEmpty() {
        return this.fragment2DataEmpty;
    }

    Boolean getFragment3DataEmpty() {
        return this.fragment3DataEmpty;
    }

    Boolean getFragment4DataEmpty() {
        return this.fragment4DataEmpty;
    }

    Boolean getFragmentCalenderSearchActive() {
        return this.fragmentCalenderSearchActive;
    }

    ImageLoader getImageLoader() {
        return this.imageLoader;
    }

    DisplayImageOptions getDisplayImageOptions() {
        return this.displayImageOptions;
    }

    LinearLayout getProgressBar() {
        return this.progressBar;
    }

    DownloadManager getDownloadManager() {
        return this.downloadManager;
    }

    /**
     * Returns the live map itself; changes made by one caller are seen by every other.
     */
    HashMap<String, Long> getHashMapOfDownloadingIDs() {
        return this.hashMapOfDownloadingIDs;
    }

    boolean getDownloadViewReloaded() {
        return this.downloadViewReloaded;
    }

    ListAdapter getCurrentListAdapter() {
        return this.currentListAdapter;
    }

    ListAdapter.ViewHolder getDownloadViewHolder() {
        return this.downloadViewHolder;
    }

    JSONObject getDownloadJSONObject() {
        return this.downloadJSONObject;
    }

    /**
     * Returns the stored array itself, so appends through it change what later callers read.
     */
    JSONArray getArrayOfDownloadedObjects() {
        return this.arrayOfDownloadedObjects;
    }

    JSONArray getArrayOfFavouriteObjects() {
        return this.arrayOfFavouriteObjects;
    }

    JSONObject getScannerjsonObject() {
        return this.scannerjsonObject;
    }

    String getScannerInterface() {
        return this.scannerInterface;
    }

    String getScannerParameter() {
        return this.scannerParameter;
    }

    CameraUpdate getCameraUpdate() {
        return this.cameraUpdate;
    }

    /**
     * Returns the single array created with the instance; any caller may append to it.
     */
    JSONArray getArrayOfPushTemplates() {
        return this.arrayOfPushTemplates;
    }

    /**
     * Returns the compile-time constant, independent of getCurrentAppAuthcode.
     */
    String getAuthcode() {
        return AUTHCODE;
    }

    /**
     * Returns the constant as a String, not a number; callers that need an integer must parse it
     * themselves.
     */
    String getTrackingID() {
        return TRACKING_ID;
    }
}
