package com.teldefen.mdimobilelib.views.revealmenu;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.util.XmlDom;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.teldefen.mdimobilelib.MdiColorInfo;
import com.teldefen.mdimobilelib.MdiUtils;
import com.teldefen.mdimobilelib.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * MdiRevealMenu is a view that displays a reveal main menu with nested navigation. It uses the open
 * source SlidingMenu package to do a lot of the hard work, and builds its functionality on top of that.
 * It keeps track of back navigation within the main menu and its sub-menus, and styles the action bar
 * depending on whether the menu is open or closed.
 */
public class MdiRevealMenu extends SlidingMenu implements SlidingMenu.OnOpenListener, SlidingMenu.OnOpenedListener,
        SlidingMenu.OnCloseListener, SlidingMenu.OnClosedListener, View.OnClickListener {

    protected Activity _mainActivity;
    protected IMdiRevealMenuDelegate _delegate;
    private XmlDom _xmlData;
    private String _filter;

    private Boolean _loadImagesFromRes;
    private File _imageFolder;
    private ActionBar _actionBar;

    // fields to track how many debug menu clicks so far
    private int _debugClickCount = 0;          // number of clicks so far
    private int _debugClickThreshold = 1300;   // # of ms between taps before the counter resets
    private int _debugNumClicksNeeded = 5;     // # of quick taps needed to kick off the menu
    private long _lastDebugClickTime = 0;      // ms of the last tap, to keep track of elapsed time between taps

    // these properties define the appearance of the menu and action bar button itself
    private MdiColorInfo _actionBarColor = null;
    private MdiColorInfo _actionBarColorOpen = null;
    private int _actionBarFontColor = Color.BLACK;
    private int _actionBarFontColorOpen = Color.BLACK;
    private int _actionBarMenuIconColor = Color.BLACK;
    private int _actionBarCloseIconColor = Color.BLACK;

    private float _actionBarFontSize = 18;
    private float _actionBarFontSizeOpen = 18;
    private String _actionBarFontAlignment = "center";
    private String _actionBarFontAlignmentOpen = "center";
    private String _actionBarFontName = "Default";
    private String _actionBarFontNameOpen = "Default";
    private String _actionBarFontStyle = "bold";
    private String _actionBarFontStyleOpen = "bold";

    private String _actionBarTitle = "";
    private String _actionBarTitleOpen = "";

    // create a handler object and runnable we use for waiting for a second tap
    private Handler _toggleTimeout;
    private XmlDom _debugMenu = null;
    public Menu _actionBarMenu;
    public View customActionBar;
    public ImageView ncelIcon;
    public ImageView homeIcon;
    public TextView customActionBarTextView;
    public ImageView menuIcon;
    public ImageButton backIcon;
    public ImageView lotteryIcon;
    public ImageView headerImage;
    public ImageView ndIcon;
    public MdiRevealMenuFragment topMenuFragment;
    public MdiRevealMenuFragment currentMenuFragment;


    private List<XmlDom> _topItems = null;
    private ArrayList<String> topItemIconList = new ArrayList<String>();
    private ArrayList<String> topItemLinkList = new ArrayList<String>();

    public Boolean isNCLottery;
    public Boolean isNDLottery;
    public Boolean isGALottery;

    public LinearLayout menuLayout;

    public MdiRevealMenu(Activity activity, XmlDom configuration, Boolean loadImagesFromRes, IMdiRevealMenuDelegate delegate, String filter) {
        super(activity);

        _mainActivity = activity;
        _delegate = delegate;
        _loadImagesFromRes = loadImagesFromRes;
        _xmlData = configuration;
        _filter = filter;

        try {
            int id = MdiUtils.getResourceIdByName(_mainActivity.getPackageName(), "raw", "debug_menu");
            // If the raw resource is missing or unreadable the stack trace is printed and
            // getDebugMenu() returns null.
            _debugMenu = new XmlDom(_mainActivity.getResources().openRawResource(id));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // create a pointer to the image folder
        _imageFolder = new File(_mainActivity.getBaseContext().getFilesDir().getAbsolutePath() + "/mdiDynamicConfig");
        _actionBar = _mainActivity.getActionBar();
        LayoutInflater inflater = LayoutInflater.from(_mainActivity);
        // Placeholder inflate; it is replaced below by the layout chosen from the package flags.
        customActionBar = inflater.inflate(R.layout.custom_actionbar, null); // create empty ActionBar on start
        _parseConfigXml();

        // Must run before the first isNCLottery/isNDLottery/isGALottery check: the flags are
        // Boolean objects and stay null until set here, so unboxing them earlier throws.
        getPackageName();

        if(isNCLottery){
            customActionBar = inflater.inflate(R.layout.newactionbar, null); // Actionbar for NC
            ncelIcon = (ImageView) customActionBar.findViewById(R.id.ncel_icon);
            homeIcon = (ImageView) customActionBar.findViewById(R.id.home_icon);
            homeIcon.setOnClickListener(this);
            if(topItemIconList.isEmpty() == false){
                Bitmap image = loadImage(topItemIconList.get(0));
                if(image != null){
                    homeIcon.setImageBitmap(image);
                }
            }
        }
        else if(isNDLottery){
            customActionBar = inflater.inflate(R.layout.nd_actionbar, null); // Actionbar for ND
            ndIcon = (ImageView) customActionBar.findViewById(R.id.nd_icon);
            homeIcon = (ImageView) customActionBar.findViewById(R.id.home_icon);
            homeIcon.setOnClickListener(this);
        }else{
            customActionBar = inflater.inflate(R.layout.custom_actionbar, null);
        }
        customActionBarTextView = (TextView)customActionBar.findViewById(R.id.title_text);
        menuIcon = (ImageView) customActionBar.findViewById(R.id.reveal_icon);
        backIcon = (ImageButton) customActionBar.findViewById(R.id.back_icon);
        lotteryIcon = (ImageView) customActionBar.findViewById(R.id.lottery_logo);
        headerImage = (ImageView) customActionBar.findViewById(R.id.ga_headerimage);
        menuIcon.setOnClickListener(this);
        backIcon.setOnClickListener(this);
        customActionBar.setOnClickListener(this);
        customActionBarTextView.setClickable(true);
        customActionBarTextView.setOnClickListener(this);
        _actionBar.setDisplayShowHomeEnabled(false);
        _actionBar.setDisplayHomeAsUpEnabled(false);
        _actionBar.setDisplayShowTitleEnabled(false);
        _actionBar.setCustomView(customActionBar);
        _actionBar.setDisplayShowCustomEnabled(true);

        if(isGALottery){
            lotteryIcon.setVisibility(View.VISIBLE);
            customActionBarTextView.setVisibility(View.INVISIBLE);
        }else if(isNDLottery || isNCLottery){

        }else{
            lotteryIcon.setVisibility(View.GONE);
            customActionBarTextView.setVisibility(View.VISIBLE);
        }
        // set up a listener to hide the actionbar when the plugin is showing and
        // restore it when it goes away
        int id = MdiUtils.getResourceIdByName(_mainActivity.getPackageName(), "id", "wrapper");
        RelativeLayout wrapper = (RelativeLayout) _mainActivity.findViewById(id);
        final MdiRevealMenu menu = this;
        wrapper.setOnHierarchyChangeListener(new OnHierarchyChangeListener() {
            public void onChildViewAdded(View parent, View child) {
                menu._actionBar.hide();
            }
            public void onChildViewRemoved(View parent, View child) {
                menu._actionBar.show();
            }
        });

        // Parsed again here after the action bar views exist; _applyActionBarStyle reads these
        // fields next.
        _parseConfigXml();
        _applyActionBarStyle();

        // NC and ND slide the menu in from the right
        if((!isNCLottery) && (!isNDLottery) ){
            setMode(SlidingMenu.LEFT);
        }else{
            setMode(SlidingMenu.RIGHT);
        }
        setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        setShadowWidth(15);
        int idShadow = MdiUtils.getResourceIdByName(activity.getPackageName(), "drawable","shadow");
        // Shadow is only set when the app ships a "shadow" drawable; a missing resource gives an
        // id of 0.
        if(idShadow > 0){
            setShadowDrawable(idShadow);
        }
        // Pixels of the content left visible when the menu is open.
        setBehindOffset(120); //-- works ok, but it's a "hack"
        setFadeDegree(0.35f);
        setFadeEnabled(false);

        // attach the slider to the activity
        attachToActivity(activity, SlidingMenu.SLIDING_CONTENT);
        // Creates menuLayout on first call and sets it as the sliding menu, so this must come
        // before anything that uses menuLayout.
        updateMenuItems(configuration, _filter);

        // set up a callback flag to fire when the menu is shown
        setOnOpenListener(this);
        setOnOpenedListener(this);
        setOnCloseListener(this);
        setOnClosedListener(this);
    }

    // the xml format is now by default to hold the styles for the header bar at the top of the main menu
    private void _parseConfigXml() {
        // Both rightArea and leftArea must exist, and rightArea must have bgColor, fontColor and
        // title; leftArea must have bgColor and fontColor. A missing node throws, and
        // Color.parseColor throws on an unparseable color string.
        XmlDom rightArea = _xmlData.child("rightArea");
        XmlDom leftArea = _xmlData.child("leftArea");
        // here we need to save the Xml Nodes for Top Menu Icon Image and Link
        // (the lists hold the current configuration's items only)
        topItemIconList.clear();
        topItemLinkList.clear();
        XmlDom area = _xmlData.child("topItems");
        if(area != null){
            // Every item needs a linkUri child; icon is optional, so topItemIconList only has
            // entries for items with an icon and its indices need not match topItemLinkList.
            _topItems = area.children("item");
            for (Iterator<XmlDom> it = _topItems.iterator(); it.hasNext(); ) {
                XmlDom item = it.next();
                if(item.child("icon") != null){
                    String topItemIcon = item.child("icon").text();
                    topItemIconList.add(topItemIcon);
                }
                String topItemLink = item.child("linkUri").text();
                topItemLinkList.add(topItemLink);
            }
        }

        // get options for the actionbar settings (formerly was grouped under <header>, now under right/left)
        _actionBarColor = MdiColorInfo.createFromXml(rightArea.child("bgColor"));
        _actionBarColorOpen = MdiColorInfo.createFromXml(leftArea.child("bgColor"));
        _actionBarFontColorOpen = Color.parseColor(leftArea.child("fontColor").text());
        _actionBarFontColor = Color.parseColor(rightArea.child("fontColor").text());

        XmlDom menuIconColorElm = rightArea.child("iconColor");
        if(menuIconColorElm != null) _actionBarMenuIconColor = Color.parseColor(menuIconColorElm.text());
        else _actionBarMenuIconColor = _actionBarFontColor;

        XmlDom closeIconColorElm = leftArea.child("iconColor");
        if(closeIconColorElm != null) _actionBarCloseIconColor = Color.parseColor(closeIconColorElm.text());
        else _actionBarCloseIconColor = _actionBarFontColorOpen;

        _actionBarTitle = rightArea.child("title").text();
        XmlDom titleElm = leftArea.child("title");
        if(titleElm != null)
        {
            _actionBarTitleOpen = leftArea.child("title").text();
        }
        else _actionBarTitleOpen = _actionBarTitle; // if not set, then leftside default is rightside

        // Right is the closed bar, left the open one. If only left has fontSize, both use it (left
        // 20, right absent gives 20 and 20); if only right has it, the open size copies right.
        XmlDom fontSizeRElm = rightArea.child("fontSize");
        XmlDom fontSizeLElm = leftArea.child("fontSize");

        if(fontSizeLElm != null && fontSizeRElm == null){
            fontSizeRElm = fontSizeLElm;
        }
        if(fontSizeRElm != null){
            _actionBarFontSize = Float.parseFloat(fontSizeRElm.text());
        }
        if(fontSizeLElm != null){
            _actionBarFontSizeOpen = Float.parseFloat(fontSizeLElm.text());
        }else _actionBarFontSizeOpen = _actionBarFontSize; //if leftside is not set, then default = rightside

        XmlDom fontAlignElm = rightArea.child("fontAlignment");
        if(fontAlignElm != null){
            _actionBarFontAlignment = fontAlignElm.text();
        }
        fontAlignElm = leftArea.child("fontAlignment");
        if(fontAlignElm != null){
            _actionBarFontAlignmentOpen = fontAlignElm.text();
        }
        else _actionBarFontAlignmentOpen = _actionBarFontAlignment;

        // Font name comes from an element named "android" under each area; when left has none, the
        // open bar reuses the closed font name.
        XmlDom fontNameElm = rightArea.tag("android");
        if(fontNameElm != null){
            _actionBarFontName = fontNameElm.text();
        }
        fontNameElm = leftArea.tag("android");
        if(fontNameElm != null){
            _actionBarFontNameOpen = fontNameElm.text();
        }
        else _actionBarFontNameOpen = _actionBarFontName;

        XmlDom fontStyleElm = rightArea.tag("fontStyle");
        if(fontStyleElm != null){
            _actionBarFontStyle = fontStyleElm.text();
        }
        fontStyleElm = leftArea.tag("fontStyle");
        if(fontStyleElm != null){
            _actionBarFontStyleOpen = fontStyleElm.text();
        }
        else _actionBarFontStyleOpen = _actionBarFontStyle;
    }


    // utility functions
    private int _alignmentToGravity(String alignment) {
        int gravity;
        // Case-insensitive; anything other than "left" or "right" centers, and a null alignment
        // throws.
        String align = alignment.toLowerCase();
        if(align.equals("left")) gravity = Gravity.LEFT;
        else if(align.equals("right")) gravity = Gravity.RIGHT;
        else gravity = Gravity.CENTER;
        return gravity;
    }

    //////////////////////////////////////////
    //
    //    ACTIONBAR STYLING
    //
    //////////////////////////////////////////
    private void _applyActionBarStyle() {
        if(customActionBar != null) {

            // NC and ND layouts keep their own menu icon colors; everyone else tints it with the
            // configured iconColor.
            if((!isNCLottery) && (!isNDLottery)  ){
                // set the menu icon color from the color set in config
                menuIcon.setColorFilter(_actionBarMenuIconColor);
            }

            // apply style depending on whether the menu is open or closed
            if (isMenuShowing()) {
                if(isNCLottery ){
                    homeIcon.setVisibility(View.GONE);
                    customActionBarTextView.setVisibility(View.VISIBLE);
                    ncelIcon.setVisibility(View.GONE); //NC
                }
                // Open state uses the left-area styling and hides the menu icon; backIcon
                // visibility is left as is here and only forced hidden when the bar closes.
                customActionBar.setBackgroundDrawable(_actionBarColorOpen.getDrawable());
                customActionBarTextView.setTextColor(_actionBarFontColorOpen);

                customActionBarTextView.setTypeface(MdiUtils.fontNameToTypeFace(_actionBarFontNameOpen), MdiUtils.fontStyleNameToStyle(_actionBarFontStyleOpen));
                customActionBarTextView.setText(_actionBarTitleOpen);
                customActionBarTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, _actionBarFontSizeOpen);
                customActionBarTextView.setGravity(_alignmentToGravity(_actionBarFontAlignmentOpen));
                menuIcon.setVisibility(View.GONE);
                if(isNDLottery ){
                    homeIcon.setVisibility(View.GONE);
                    customActionBarTextView.setVisibility(View.VISIBLE);
                    ndIcon.setVisibility(View.GONE);
                }

                if(isGALottery ){
                    lotteryIcon.setVisibility(View.GONE);
                    headerImage.setVisibility(View.VISIBLE);
                }
            } else {
                customActionBar.setBackgroundDrawable(_actionBarColor.getDrawable());
                customActionBarTextView.setTextColor(_actionBarFontColor);
                customActionBarTextView.setTypeface(MdiUtils.fontNameToTypeFace(_actionBarFontName), MdiUtils.fontStyleNameToStyle(_actionBarFontStyle));
                customActionBarTextView.setText(_actionBarTitle);
                customActionBarTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, _actionBarFontSize);
                customActionBarTextView.setGravity(_alignmentToGravity(_actionBarFontAlignment));
                menuIcon.setVisibility(View.VISIBLE);

                backIcon.setVisibility(View.GONE);
                if(isNCLottery ){
                    homeIcon.setVisibility(View.VISIBLE);
                    ncelIcon.setVisibility(View.VISIBLE);
                    customActionBarTextView.setVisibility(View.GONE);
                }

                if(isGALottery ){
                    customActionBarTextView.setVisibility(View.INVISIBLE);
                    lotteryIcon.setVisibility(View.VISIBLE);
                    headerImage.setVisibility(View.GONE);
                }

                if(isNDLottery ){
                    homeIcon.setVisibility(View.VISIBLE);
                    ndIcon.setVisibility(View.VISIBLE);
                    customActionBarTextView.setVisibility(View.GONE);
                    // Runs after the configured background drawable, so the closed ND bar is
                    // always white whatever rightArea bgColor says.
                    customActionBar.setBackgroundColor(Color.parseColor("#ffffff"));
                }
            }
        }
    }


    /**
     * updateMenuItems handles all of the top level menu options list
     */
    public void updateMenuItems(XmlDom configuration, String filter) {
        _filter = filter;
        _xmlData = configuration;
        _parseConfigXml();  // re-read the action bar settings from the new configuration

        // set some defaults on the layout if it's empty
        if (menuLayout == null) {
            menuLayout = new LinearLayout(_mainActivity.getBaseContext());
            // Fixed id so findFragmentById can find the previous menu fragment on the next update;
            // it must not clash with other view ids in the activity.
            menuLayout.setId(49);
            menuLayout.setBackgroundColor(Color.BLACK);
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            menuLayout.setLayoutParams(params);

            setMenu(menuLayout);
        }

        // clear any menu fragments left on the back stack
        _mainActivity.getFragmentManager().popBackStackImmediate("RevealMenu", FragmentManager.POP_BACK_STACK_INCLUSIVE);

        // create a new click-able menu MdiRevealMenuFragment and place it in the layout
        MdiRevealMenuFragment newFragment = new MdiRevealMenuFragment();
        newFragment.init(this, _xmlData, _filter);

        final FragmentTransaction ft = _mainActivity.getFragmentManager().beginTransaction();
        Fragment oldFragment = _mainActivity.getFragmentManager().findFragmentById(menuLayout.getId());
        if (oldFragment != null) ft.remove(oldFragment);

        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        try {
            ft.add(menuLayout.getId(), newFragment);
            // Allows committing after the activity state is saved; if the transaction still
            // throws, topMenuFragment and currentMenuFragment keep pointing at the previous
            // fragment.
            ft.commitAllowingStateLoss();
        }catch (IllegalStateException e){
            return;
        }

        topMenuFragment = newFragment;
        currentMenuFragment = newFragment;
    }


    @Override
    public void toggle(boolean animate){
        super.toggle(animate);

        // NC and ND restyle right away on toggle as well as from the open and close listeners.
        if (isNCLottery || isNDLottery ){
            _applyActionBarStyle();
        }

    }

    //////////////////////////////////////////
    //
    //    IMAGE LOADING METHODS
    //
    //////////////////////////////////////////

    public Bitmap loadImage(String relativePath ) {
        // Chooses bundled resources or files under files/mdiDynamicConfig; returns null when
        // BitmapFactory cannot decode the image.
        return ( _loadImagesFromRes ) ? _loadImageFromRes( relativePath ) : _loadImageFromImageFolder( relativePath );
    }

    // cleans up the menu object; call this when the menu view is destroyed manually
    public void Remove() {
        // Requires currentMenuFragment to be non-null and attached; after this, _mainActivity is
        // null, so anything that touches the activity afterwards throws.
        menuLayout.removeAllViews();
        currentMenuFragment.getFragmentManager().popBackStack();
        topMenuFragment = null;
        currentMenuFragment = null;
        _mainActivity = null;
    }

    private Bitmap _loadImageFromRes(String relativePath){

        int resId = MdiUtils.getResIdFromImagePath(relativePath, getContext(), _mainActivity.getApplicationContext().getPackageName());
        Bitmap bm = BitmapFactory.decodeResource(getResources(), resId);
        return bm;
    }

    private Bitmap _loadImageFromImageFolder( String relativePath ) {

        String path = MdiUtils.getImageFullPath( relativePath, _imageFolder, getContext().getApplicationContext() );

        Bitmap bm = BitmapFactory.decodeFile(path);
        return bm;
    }



    /**
     * Inside a sub-menu this goes up one level; at the top level it opens or closes the whole menu
     * instead.
     */
    public void navigateUp(boolean backButtonPressed) {
        if (currentMenuFragment != null && currentMenuFragment.isSubMenu) {
            currentMenuFragment.navigateUp(backButtonPressed);
        } else {
            toggle();
        }
    }

    //////////////////////////////////////////
    //
    //    EVENT LISTENERS
    //
    //////////////////////////////////////////
    @Override
    public void onClose() {
        // Restyle as the close starts, so the bar switches back to the closed look during the
        // animation.
        _applyActionBarStyle();

        if (_delegate != null){
            _delegate.nativeShellMenuWillClose();
        }
    }

    @Override
    public void onClosed() {
        if (_delegate != null){
             _delegate.nativeShellMenuClosed();
        }
    }

    @Override
    public void onOpen() {
        _applyActionBarStyle();
    }

    @Override
    public void onOpened() {

        // NC and ND restyle once more after the open finishes, since the open-state branch hides
        // their home and logo icons.
        if (isNCLottery || isNDLottery ){
            _applyActionBarStyle();
        }

        if (_delegate != null) {
            _delegate.nativeShellMenuOpened();
        }
    }

    //////////////////////////////////////////
    //
    //    TITLE METHODS
    //
    //////////////////////////////////////////
    public void setTitle(String newTitle) {
        customActionBarTextView.setText(newTitle);
    }
    public void resetTitle() {
        // Restores the configured title for the current state after setTitle has overridden it.
        if (isMenuShowing()) {
            customActionBarTextView.setText(_actionBarTitleOpen);
        } else {
            customActionBarTextView.setText(_actionBarTitle);
        }
    }

    //////////////////////////////////////////
    //
    //    MAIN MENU CLICK EVENTS, DEBUG MENU
    //
    //////////////////////////////////////////
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_icon) {
            navigateUp(false);
        }else if (v.getId() == R.id.custom_actionbar || v.getId() == R.id.title_text || v.getId() == R.id.reveal_icon) {
            // Each tap cancels the pending toggle and schedules a new one 150 ms out, so taps
            // closer together than 150 ms collapse into a single navigateUp after the last one.
            if (_toggleTimeout != null) {
                _toggleTimeout.removeCallbacksAndMessages(null);
                _toggleTimeout = null;
            }

            _toggleTimeout = new Handler();
            final MdiRevealMenu menu = this;
            _toggleTimeout.postDelayed(new Runnable() {
                public void run() {
                    menu.navigateUp(false);
                    menu._toggleTimeout = null;
                }
            }, 150);

            _checkDebugMenuTaps();
        }

        // Sends the first top item's link labeled "Home"; with no top items the tap does nothing.
        // Assumes a delegate was given.
        if(v.getId() == R.id.home_icon){
            if(topItemLinkList.isEmpty() == false)
                _delegate.buttonEngaged(this, topItemLinkList.get(0), "Home");
        }
    }

    // private method used to determine when to actually show the magic debugger menu
    private void _checkDebugMenuTaps()
    {
        // Always true when called from onClick, because a new handler has just been posted there.
        if (_toggleTimeout != null) {

            // The very first tap counts as 1, as a slow tap restarts the count at 1; after a
            // trigger the count is 0 and five more quick taps are needed.
            if (_lastDebugClickTime == 0) {
                _lastDebugClickTime = System.currentTimeMillis();
                _debugClickCount = 1;
            } else {
                long current = System.currentTimeMillis();
                // Gap between this tap and the previous one, not since the first tap of the burst;
                // e.g. taps at 0, 900 and 2500 ms give deltas 900 (counted) and 1600 (resets).
                long delta = current - _lastDebugClickTime;

                if ( delta < _debugClickThreshold ) {
                    // count consecutive quick clicks to open the debugger menu
                    _debugClickCount ++;
                    if (_debugClickCount >= _debugNumClicksNeeded) {
                        // Needs a non-null delegate; the count resets to 0 after firing.
                        _delegate.buttonEngaged(this, "showDebugMenu", "Debug Menu");
                        _debugClickCount = 0;
                    }

                } else {
                    // reset the click count if we waited too long in between clicks
                    _debugClickCount = 1;
                }

                // set the last click time to the time we just clicked at
                _lastDebugClickTime = current;
            }
        }
    }

    public XmlDom getDebugMenu() {
        return _debugMenu;
    }

    /**
     * Sets all three flags from the application package name; at most one can be true, and any
     * other package gets the default action bar layout.
     */
    public void getPackageName(){
        String myPackageName = _mainActivity.getApplicationContext().getPackageName();
        if(myPackageName.equalsIgnoreCase("com.teldefen.ncel")){
            isNCLottery = true;
        }
        else{
            isNCLottery = false;
        }

        if(myPackageName.equalsIgnoreCase("com.teldefen.galottery")){
            isGALottery = true;
        }
        else{
            isGALottery = false;
        }

        if(myPackageName.equalsIgnoreCase("com.sgi.ndlottery")){
            isNDLottery = true;
        }
        else{
            isNDLottery = false;
        }
    }
}
