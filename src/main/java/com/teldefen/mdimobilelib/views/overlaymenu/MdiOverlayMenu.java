/*
 * Builds a sliding overlay menu from an XML description and moves it between an open and a closed
 * position at one screen edge. init reads the orientation and guide flag and loads the background,
 * trying the downloaded image folder first and falling back to resources. It scales the background
 * to the portrait screen width, makes one ImageButton per item that passes the filter, then lays
 * the buttons out into TableLayout pages plus a main toggle button placed by the XML frame. init
 * must run before the first layout pass, because onLayout computes both positions and calls
 * hideMenu, which calls into the delegate. The main button toggles the menu, rapid repeated taps
 * on it fire a debug callback instead, and item buttons report their link tag to the delegate.
 */
package com.teldefen.mdimobilelib.views.overlaymenu;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.androidquery.util.XmlDom;
import com.teldefen.mdimobilelib.MdiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MdiOverlayMenu extends LinearLayout implements View.OnClickListener, Animator.AnimatorListener {

    public enum MenuState { OPEN, CLOSED }
    /**
     * Starts OPEN so that the hideMenu(false) call from the first onLayout actually runs and snaps
     * the menu to its closed position.
     */
    private MenuState _menuState = MenuState.OPEN;
    /**
     * Window in milliseconds, passed to postDelayed, within which another main-button tap counts
     * toward the debug sequence.
     */
    private static long _debugClickThreshold = 300;
    private static int _debugNumClicksNeeded = 7;

    /**
     * Filled by _calcMenuPositions after layout; showMenu and hideMenu move the view to these
     * points.
     */
    private Point _menuOpenPos, _menuClosedPos;

    private String _filter;
    private IMdiOverlayMenuDelegate _delegate;
    List<TableLayout> _pages;
    private String _orientation;
    /**
     * Main button rectangle in pixels; stays null when _createPages does not run, and then
     * _calcMenuPositions does nothing.
     */
    private Rect _mainBtnFrame;
    private ImageButton _mainButton;
    private XmlDom _xmlData;
    /**
     * _originalBGSize is the background bitmap's size before scaling; _suggestedButtonSize is
     * overwritten per item, so the last item with a normal image sets it.
     */
    private Point _originalBGSize, _suggestedButtonSize;
    private int _buttonsPerPage;
    private List<ImageButton> _buttons;
    private int _buttonAreaWidth, _buttonAreaHeight;
    /**
     * Set to true when the downloaded background fails to load, so every later item image also
     * comes from resources.
     */
    private Boolean _loadImagesFromRes = false;
    private int _hPadding, _vPadding;
    private boolean _showGuides;
    private String _resPackageName;
    private File _imageFolder;

    /**
     * Non-null only while a delayed toggle from the main button is pending; onClick uses it to
     * tell a first tap from a repeat.
     */
    private Handler _menuToggleTimeoutHandler;
    private int _debugClickCount = 0;
    private Time _lastDebugClickTime;


    public MdiOverlayMenu(Context context) {
        super(context);
        _menuOpenPos = new Point(0, 0);
        _menuClosedPos = new Point(0, 0);
    }

    public MdiOverlayMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        _menuOpenPos = new Point(0, 0);
        _menuClosedPos = new Point(0, 0);
    }

    public void init(IMdiOverlayMenuDelegate delegate, XmlDom data, Boolean loadImagesFromRes, String resPackageName, String filter) {
        MdiUtils.log(this, "init");

        _delegate = delegate;
        _xmlData = data;
        _orientation = (data.tag("orientation") == null) ? null : data.tag("orientation").text();
        // Defaults to "bottom" when the XML gives no orientation element or an empty one.
        if(_orientation == null || _orientation.equals(""))
            _orientation = "bottom";
        _loadImagesFromRes = loadImagesFromRes;
        _resPackageName = resPackageName;

        _filter = filter;

        // Accepts either tag spelling; the value turns guides on only when it is "1" or "true", in
        // any letter case.
        XmlDom node = data.tag("showGuides");
        if (node == null)
            node = data.tag("showGuide");
        if (node != null &&
                (node.text().toLowerCase().equals("1") || node.text().toLowerCase().equals("true")))
            _showGuides = true;

        _imageFolder = new File(getContext().getFilesDir().getAbsolutePath() + "/mdiDynamicConfig");

        // Uses the portrait size, so the menu width follows the screen's short side whatever the
        // current rotation.
        Point screenSize = getPortraitScreenSize();

        //==========================================================
        // Load the background bitmap and create view

        Bitmap bm = null;
        if(_loadImagesFromRes == false) {
            MdiUtils.log(this, "Loading images from downloaded files");
            bm = _loadImage(data.tag("imagePath").text());
        }
        // Falls back to resources when told to, or when decoding the downloaded file returned
        // null.
        if(_loadImagesFromRes || bm == null)
        {
            MdiUtils.log(this, "Loading images from res");
            int resId = MdiUtils.getResIdFromImagePath(data.tag("imagePath").text(), getContext(), _resPackageName);
            bm = BitmapFactory.decodeResource(getResources(), resId);
            if(_loadImagesFromRes == false)
            {
                MdiUtils.log(this, "There was a problem with the downloaded images, starting fresh..");
                _loadImagesFromRes = true;
            }
        }

        if(bm != null) {
            float menuImageRatio;
            _originalBGSize = new Point(bm.getWidth(), bm.getHeight());
            menuImageRatio = (float)bm.getWidth() / (float)bm.getHeight();
            // Scales to the portrait width and keeps the aspect ratio; for example, a 1000x250
            // image on a 720-wide screen has a ratio of 4 and becomes 720x180.
            bm = Bitmap.createScaledBitmap(bm, screenSize.x, (int) (screenSize.x / menuImageRatio), true);
            BitmapDrawable bg = new BitmapDrawable(getResources(), bm);
            setBackgroundDrawable(bg);

            // Buttons must exist before _createPages, which sizes the cells from them; neither
            // runs when no background could be loaded.
            _initButtons();
            _createPages();
        }
        else {
            MdiUtils.log(this, "Menu cannot be created - background image failed to load!");
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b){
        super.onLayout(changed, l, t, r, b);
        // Runs on every layout pass, since the positions depend on the measured width and height;
        // an open menu is closed again without animation.
        _calcMenuPositions();
        hideMenu(false);  // default state is closed
    }

    /**
     * Makes one button per menu/item entry; when a filter is given, an entry with a non-empty
     * filter attribute that differs from it is skipped, and an entry with an empty attribute is
     * kept.
     */
    private void _initButtons() {
        //=============================================
        // Create buttons for the tab view items

        List<XmlDom> entries = _xmlData.child("menu").tags("item");
        _buttons = new ArrayList<ImageButton>();
        for(XmlDom entry : entries)
        {
            if(_filter != null) {
                String itemFilter = entry.attr("filter");
                if(!itemFilter.equals("") && itemFilter != null && !itemFilter.equals(_filter))
                    continue;
            }

            ImageButton btn = new ImageButton(getContext());
            btn.setBackgroundColor(0x00000000);
            // The link URI in the tag is what onClick hands to buttonEngaged.
            btn.setTag(entry.text("linkUri"));
            btn.setOnClickListener(this);
            StateListDrawable states = new StateListDrawable();
            String imagePath;
            Bitmap bm;

            // The pressed state is added before the empty state set, because StateListDrawable
            // uses the first state that matches and the empty set matches everything.
            if((imagePath = entry.text("touchedImagePath")) != null && !imagePath.equals(""))
            {
                bm = _loadImage(imagePath);
                if(bm != null) {
                    Drawable drawable = new BitmapDrawable(getResources(), bm);
                    states.addState(new int[]{android.R.attr.state_pressed}, drawable);
                }
            }
            imagePath = entry.text("imagePath");
            bm = _loadImage(imagePath);
            if(bm != null) {
                _suggestedButtonSize = new Point(bm.getWidth(), bm.getHeight());

                final Drawable drawable = new BitmapDrawable(getResources(), bm);
                states.addState(new int[]{}, drawable);
            }

            btn.setImageDrawable(states);

            _buttons.add(btn);
        }
    }

    /**
     * Returns the default display size with x as the shorter side; for example, 1920x1080 becomes
     * 1080x1920.
     */
    private Point getPortraitScreenSize() {
        // get the screen size
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        if(screenSize.x > screenSize.y)
        {
            int temp = screenSize.x;
            screenSize.x = screenSize.y;
            screenSize.y = temp;
        }
        return screenSize;
    }

    @Override
    public void onClick(View v) {
        // 2000 is the id that _createPages gives the main button; any other view is an item
        // button.
        if (v.getId() == 2000) {
            // Debug hook
            if (_menuToggleTimeoutHandler == null) {
                _debugClickCount = 1;
                _menuToggleTimeoutHandler = new Handler();
                final MdiOverlayMenu menu = this;
                _menuToggleTimeoutHandler.postDelayed(new Runnable() {
                    public void run() {
                        menu.toggleMenu();
                        menu._debugClickCount = 0;
                        menu._menuToggleTimeoutHandler = null;
                    }
                }, _debugClickThreshold);
            } else {
                _debugClickCount++;
                MdiUtils.log("clicks: " + _debugClickCount);

                // Each repeat tap restarts the timer, so the toggle fires one threshold after the
                // last tap; three taps 200 ms apart give a single toggle 300 ms after the third.
                _menuToggleTimeoutHandler.removeCallbacksAndMessages(null);
                final MdiOverlayMenu menu = this;
                _menuToggleTimeoutHandler.postDelayed(new Runnable() {
                    public void run() {
                        menu.toggleMenu();
                        menu._debugClickCount = 0;
                        menu._menuToggleTimeoutHandler = null;
                    }
                }, _debugClickThreshold);
                // On the seventh tap in a row, the pending toggle is cancelled and debugEngaged is
                // called instead, so the menu does not move.
                if (_debugClickCount >= _debugNumClicksNeeded) {
                    _delegate.debugEngaged(this);
                    _debugClickCount = 0;
                    _menuToggleTimeoutHandler.removeCallbacksAndMessages(null);
                    _menuToggleTimeoutHandler = null;
                }
            }

        } else {
            _delegate.buttonEngaged(this, (String) v.getTag());
        }
    }

    /**
     * Runs once, after init has set the background and built _buttons; all sizes here come from
     * the scaled background and the XML ratios.
     */
    private void _createPages() {
        // If pages are already created, bail.
        if (_pages != null) { return; }
        if (this.getBackground() == null)
        {
            MdiUtils.log(this, "The menu could not be initialized; Background is null!");
            return;
        }

        _pages = new ArrayList<TableLayout>();

        Point screenSize = getPortraitScreenSize();
        int menuWidth = this.getBackground().getMinimumWidth();
        int menuHeight = this.getBackground().getMinimumHeight();

        XmlDom paddingElement = _xmlData.tag("menu").tag("itemPadding");
        // The padding attributes are fractions of the menu size; for example, 0.05 horizontal on a
        // 720-wide menu gives 36 px.
        _hPadding = (int)(Float.parseFloat(paddingElement.attr("horizontal")) * (float)menuWidth);
        _vPadding = (int)(Float.parseFloat(paddingElement.attr("vertical")) * (float)menuHeight);

        // Calculate how many fit, horizontally
        ImageButton lastButton = _buttons.get(_buttons.size() - 1);
        // Buttons per row are rounded from the unscaled background width; for example, 1000 / (180
        // + 36) = 4.63 rounds to 5.
        int buttonsPerRow = Math.round((float)_originalBGSize.x / (_suggestedButtonSize.x + _hPadding));

        // Scale the menu to fit the screen width, keeping its ratio
        float menuImageRatio = (float)menuHeight / (float)menuWidth;
        menuWidth = Math.min(menuWidth, screenSize.x);
        menuHeight = (int)(menuWidth * menuImageRatio);

        // Compute the main button frame using its ratios
        // from the XML and the runtime menu size as a guide
        XmlDom mainBtnFrameNode = _xmlData.tag("frame");
        int mainBtnWidth = (int) Math.floor(Float.parseFloat(mainBtnFrameNode.attr("width")) * menuWidth);
        int mainBtnHeight = (int) Math.floor(Float.parseFloat(mainBtnFrameNode.attr("height")) * menuHeight);
        int x = (int)(Float.parseFloat(mainBtnFrameNode.attr("x")) * menuWidth);
        int y = (int)(Float.parseFloat(mainBtnFrameNode.attr("y")) * menuHeight);

        // The frame is pinned to the edge the menu slides along, so the main button occupies its
        // own strip beside the pages.
        if(_orientation.equals("top") || _orientation.equals("bottom"))
            y = 0;
        else
            x = 0;

        _mainBtnFrame = new Rect(x, y, x + mainBtnWidth, y + mainBtnHeight);

        // The page area leaves out the padding and, on the sliding axis, the main button strip.
        int buttonPageMaxWidth = menuWidth - _hPadding;
        int buttonPageMaxHeight = menuHeight - _vPadding;
        if(_orientation.equals("top") || _orientation.equals("bottom"))
            buttonPageMaxHeight = menuHeight - mainBtnHeight - _vPadding;
        else
            buttonPageMaxWidth = menuWidth - mainBtnWidth - _hPadding;

        float buttonRatio = (float)lastButton.getDrawable().getMinimumHeight() / (float)lastButton.getDrawable().getMinimumWidth();
        // Each cell is an even share of the page width plus padding, with its height following the
        // last button's image ratio; for example, 684 / 5 + 36 = 172 wide, and with a square image
        // 172 + vPadding high.
        _buttonAreaWidth = (buttonPageMaxWidth / buttonsPerRow) + _hPadding;
        _buttonAreaHeight = (int)(_buttonAreaWidth * buttonRatio) + _vPadding;

        // Rows are rounded rather than floored, so a page may hold a row more than strictly fits.
        // For example, round(300 / 252) = 1 row, giving 5 buttons per page. A page always holds at
        // least one row, even when less than half a row fits.
        _buttonsPerPage = Math.max(1, Math.round((float)buttonPageMaxHeight / _buttonAreaHeight)) * buttonsPerRow;

        // Calculate how many pages are needed
        int numPages = (int)Math.ceil((float)_buttons.size() / (float)_buttonsPerPage);

        // Make the pages and add the buttons
        TableRow.LayoutParams lp;
        TableRow tr = null;
        int mostRowsInAPage = 0;
        int buttonIndex;
        for(int i = 0; i < numPages; i++)
        {
            TableLayout page = _createPage(i, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            int rowsInThisPage = 0;

            for(int j = 0; j < _buttonsPerPage; j++)
            {
                // Index across all pages; the loop stops early on the last, partly filled page.
                buttonIndex = j + (_buttonsPerPage * i);
                if(buttonIndex > _buttons.size() - 1)
                    break;  // ran out of buttons

                // A new TableRow starts every buttonsPerRow buttons within the page, and each row
                // gets the fixed cell height.
                if(j % buttonsPerRow == 0) // New row
                {
                    tr = new TableRow(this.getContext());
                    TableLayout.LayoutParams tlp = new TableLayout.LayoutParams(
                            LayoutParams.MATCH_PARENT,
                            LayoutParams.WRAP_CONTENT,
                            1);
                    tr.setLayoutParams(tlp);
                    tr.setGravity(Gravity.CENTER | Gravity.CLIP_HORIZONTAL);
                    page.addView(tr, LayoutParams.MATCH_PARENT, _buttonAreaHeight);
                    rowsInThisPage++;
                }

                ImageButton btn = _buttons.get(buttonIndex);
                // Fixed cell size with weight 0, so rows don't stretch the buttons.
                lp = new TableRow.LayoutParams(_buttonAreaWidth, _buttonAreaHeight, 0);
                btn.setLayoutParams(lp);
                btn.setAdjustViewBounds(true);

                tr.addView(btn);
            }

            _pages.add(page);
            if(rowsInThisPage > mostRowsInAPage)
                mostRowsInAPage = rowsInThisPage;
        }

        //==============================================================
        // Create the main button (toggle even when menu is closed)

        RelativeLayout wrapper = new RelativeLayout(this.getContext());
        // The wrapper spans the edge the menu slides along: full width for top or bottom, full
        // height for left or right.
        if(_orientation.equals("top") || _orientation.equals("bottom"))
        {
            wrapper.setLayoutParams(new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));
        }
        else
        {
            wrapper.setLayoutParams(new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.MATCH_PARENT));
        }
        wrapper.setBackgroundColor(0x00000000);

        _mainButton = new ImageButton(this.getContext());
        _mainButton.setVisibility(VISIBLE);
        _mainButton.setBackgroundColor(_showGuides ? 0x33FF0000 : 0x00000000);
        _mainButton.setOnClickListener(this);
        // onClick uses this id to recognise the main button; the spacer's id 1999 is the anchor
        // for the RIGHT_OF and BELOW rules.
        _mainButton.setId(2000);

        // Spacer that offsets the main button inside the wrapper
        View spacer = new View(this.getContext());
        spacer.setBackgroundColor(0x00000000);
        spacer.setId(1999);

        RelativeLayout.LayoutParams spacerLayout;
        // The spacer's width, or its height for left and right, equals the frame's offset, so the
        // button placed after it lands at the frame's x or y.
        if(_orientation.equals("top") || _orientation.equals("bottom"))
            spacerLayout = new RelativeLayout.LayoutParams(_mainBtnFrame.left, mainBtnHeight);
        else
            spacerLayout = new RelativeLayout.LayoutParams(0, _mainBtnFrame.top);

        spacerLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        spacerLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        spacer.setLayoutParams(spacerLayout);

        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(mainBtnWidth, mainBtnHeight);
        if(_orientation.equals("top") || _orientation.equals("bottom"))
            lp2.addRule(RelativeLayout.RIGHT_OF, spacer.getId());
        else
            lp2.addRule(RelativeLayout.BELOW, spacer.getId());
        _mainButton.setLayoutParams(lp2);

        wrapper.addView(spacer);
        wrapper.addView(_mainButton);

        // Layout the pages and the main button
        if(_orientation.equals("top"))
        {
            // For top, the page comes before the wrapper, so the main button sits on the lower
            // edge that stays on screen when the menu is closed.
            setOrientation(LinearLayout.VERTICAL);
            // Only the first page becomes a child of this view; the full list is available through
            // getPages.
            addView(_pages.get(0));
            addView(wrapper);
            setGravity(Gravity.BOTTOM);
        }
        else if(_orientation.equals("bottom"))
        {
            // For bottom, the wrapper sits above the page, so the main button shows at the top of
            // the closed menu.
            setOrientation(LinearLayout.VERTICAL);
            addView(wrapper);
            addView(_pages.get(0));
        }
        else if(_orientation.equals("left"))
        {
            // For left, the vertically centred page comes first and the wrapper is on the right,
            // next to the screen content.
            setOrientation(LinearLayout.HORIZONTAL);

            RelativeLayout layout = new RelativeLayout(this.getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.MATCH_PARENT);
            layout.setLayoutParams(params);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            layout.addView(_pages.get(0));

            addView(layout);
            addView(wrapper);
        }
        else if(_orientation.equals("right"))
        {
            // For right, the wrapper comes first, on the left, and the page follows it.
            setOrientation(LinearLayout.HORIZONTAL);

            addView(wrapper);

            RelativeLayout layout = new RelativeLayout(this.getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.MATCH_PARENT);
            layout.setLayoutParams(params);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            layout.addView(_pages.get(0));
            addView(layout);

            setGravity(Gravity.LEFT);
        }
    }

    /**
     * The tag holds the page index; the background tint is applied only when guides are on.
     */
    private TableLayout _createPage(Integer index, int width, int height) {
        TableLayout page = new TableLayout(this.getContext());
        LayoutParams lp = new LayoutParams(width, height);
        page.setLayoutParams(lp);
        page.setTag(index);
        page.setBackgroundColor(_showGuides?0x330000FF:0x00000000);
        return page;
    }

    /**
     * Needs the view's measured size, which is why it is called from onLayout; it sets the cross
     * axis right away and leaves the sliding axis to showMenu and hideMenu.
     */
    private void _calcMenuPositions() {
        if(_mainBtnFrame != null) {
            Point screenSize = getPortraitScreenSize();

            // Find positions of the menu for open and closed states
            if (_orientation.equals("top")) {
                // Closed top keeps only the main button strip visible; for example, a height of
                // 400 and a frame of 80 give y = -320.
                _menuClosedPos.y = 0 - (this.getHeight() - _mainBtnFrame.height());
                _menuOpenPos.y = 0;
                _menuOpenPos.x = _menuClosedPos.x = 0;
                if (getX() != _menuClosedPos.x) {
                    setX(_menuClosedPos.x);
                }
            } else if (_orientation.equals("bottom")) {
                // Closed bottom shows only the frame height; for example, 1920 - 80 = 1840.
                _menuClosedPos.y = screenSize.y - _mainBtnFrame.height();
                _menuOpenPos.y = screenSize.y - this.getHeight();
                _menuOpenPos.x = _menuClosedPos.x = 0;
                if (getX() != _menuClosedPos.x) {
                    setX(_menuClosedPos.x);
                }
            } else if (_orientation.equals("left")) {
                // Closed left leaves only the frame width on screen; for example, a width of 300
                // and a frame of 60 give x = -240.
                _menuClosedPos.x = -this.getWidth() + _mainBtnFrame.width();
                _menuOpenPos.x = 0;
                // Centred vertically; for example, (1920 - 600) / 2 = 660.
                _menuOpenPos.y = _menuClosedPos.y = (int) (((float) screenSize.y - (float) this.getHeight()) / 2);
                if (getY() != _menuClosedPos.y) {
                    setY(_menuClosedPos.y);
                }
            } else if (_orientation.equals("right")) {
                _menuClosedPos.x = screenSize.x - _mainBtnFrame.width();
                _menuOpenPos.x = screenSize.x - this.getWidth();
                _menuOpenPos.y = _menuClosedPos.y = (int) (((float) screenSize.y - (float) this.getHeight()) / 2);
                if (getY() != _menuClosedPos.y) {
                    setY(_menuClosedPos.y);
                }
            }

            // Since the buttons on the lowest page of the menu cause some offset,
            // determine the new open position accounting for the ratio of padding:button
            // The padding can be defined as a ratio in the XML.
            if(_orientation.equals("top"))
            {
                TableLayout page = _pages.get(0);
                // The top open position is lifted by the page's offset minus half the vertical
                // padding, never below 0, so the open menu starts near the first button row.
                int distFromTopOfMenuToTopOfFirstBtn = page.getTop() - (_vPadding / 2);
                if(distFromTopOfMenuToTopOfFirstBtn < 0)
                    distFromTopOfMenuToTopOfFirstBtn = 0;
                _menuOpenPos.y = 0 - distFromTopOfMenuToTopOfFirstBtn;
            }
            else if(_orientation.equals("bottom"))
            {
                TableLayout page = _pages.get(0);
                // The bottom open position reveals only the page plus the main button strip; for
                // example, 1920 - (344 + 80) = 1496.
                int distFromTopOfMenuToBottomOfLastBtn = page.getHeight() + _mainBtnFrame.height();
                _menuOpenPos.y = screenSize.y - distFromTopOfMenuToBottomOfLastBtn;
            }
        }
    }

    public boolean isOpen() {
        return (_menuState==MenuState.OPEN);
    }

    /**
     * Switches between the two states with animation.
     */
    public void toggleMenu() {
        Log.d("","toggleMenu");
        if(_menuState == MenuState.CLOSED)
            showMenu(true);
        else if(_menuState == MenuState.OPEN)
            hideMenu(true);
        else
            showMenu(true);
    }

    /**
     * Does nothing when already closed. The state is set before the animation starts, so
     * onAnimationEnd reads CLOSED and reports menuDidHide; without animation, menuDidHide is
     * called at once.
     */
    public void hideMenu(Boolean animated) {
        Log.d("","hideMenu");
        if(_menuState != MenuState.CLOSED) {
            _menuState = MenuState.CLOSED;
            _delegate.menuWillHide(this);
            if(animated == false)
            {
                setY(_menuClosedPos.y);
                setX(_menuClosedPos.x);
                _delegate.menuDidHide(this);
            }
            else {
                //==========================================
                // Animate the menu moving *away from* the main screen
                if(_orientation.equals("top") || _orientation.equals("bottom")) {
                    // Only the sliding axis is animated; the cross axis was already set by
                    // _calcMenuPositions.
                    animate().y(_menuClosedPos.y).setListener(this);
                } else {
                    animate().x(_menuClosedPos.x).setListener(this);
                }
            }
        }
    }

    /**
     * Mirrors hideMenu: does nothing when already open, and menuDidShow comes at once or from
     * onAnimationEnd.
     */
    public void showMenu(Boolean animated) {
        Log.d("","showMenu");
        if(_menuState != MenuState.OPEN)
        {
            _menuState = MenuState.OPEN;
            _delegate.menuWillShow(this);
            if(animated == false)
            {
                setY(_menuOpenPos.y);
                setX(_menuOpenPos.x);
                _delegate.menuDidShow(this);
            }
            else {
                //============================================
                // Animate the menu moving *toward* the main screen
                if(_orientation.equals("top") || _orientation.equals("bottom")) {
                    animate().y(_menuOpenPos.y).setListener(this);
                } else {
                    animate().x(_menuOpenPos.x).setListener(this);
                }
            }
        }
    }


    /**
     * The source depends on _loadImagesFromRes at call time; the result is null when BitmapFactory
     * cannot decode the image.
     */
    private Bitmap _loadImage(String relativePath) {
        return this._loadImagesFromRes
                ? _loadImageFromRes(relativePath)
                : _loadImageFromImageFolder(relativePath);
    }

    private Bitmap _loadImageFromRes(String relativePath) {
        int resId = MdiUtils.getResIdFromImagePath(relativePath, getContext(), _resPackageName);
        Bitmap bm = BitmapFactory.decodeResource(getResources(), resId);

        return bm;
    }

    private Bitmap _loadImageFromImageFolder(String relativePath) {
        // MdiUtils resolves the relative path against the mdiDynamicConfig folder set up in init.
        String path = MdiUtils.getImageFullPath(relativePath, _imageFolder, getContext().getApplicationContext());
        Bitmap bm = BitmapFactory.decodeFile(path);

        return bm;
    }


    /**
     * Returns the field itself, which is null until _createPages has run.
     */
    public List<TableLayout> getPages() {
        return  _pages;
    }

    //=============================================================
    // Animator Listener

    @Override
    public void onAnimationStart(Animator animation) { }

    @Override
    public void onAnimationEnd(Animator animation) {
        if(_menuState == MenuState.OPEN) {
            _delegate.menuDidShow(this);
        }
        else {
            _delegate.menuDidHide(this);
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) { }

    @Override
    public void onAnimationRepeat(Animator animation) { }
}
