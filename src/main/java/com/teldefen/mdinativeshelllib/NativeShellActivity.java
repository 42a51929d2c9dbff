package com.teldefen.mdinativeshelllib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputType;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.teldefen.mdimobilelib.IMdiWebViewInterface;
import com.teldefen.mdimobilelib.MdiUtils;
import com.teldefen.mdimobilelib.MdiWebViewController;
import com.teldefen.mdimobilelib.views.revealmenu.IMdiRevealMenuDelegate;
import com.teldefen.mdimobilelib.views.revealmenu.MdiRevealMenu;
import com.teldefen.mdinativeshelllib.models.INativeShellAppModelDelegate;
import com.teldefen.mdinativeshelllib.models.NativeShellAppModel;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONException;
import org.json.JSONObject;

import scanner.CaptureActivity;

/**
 * The native shell: a Cordova activity whose web view sits in the RelativeLayout `wrapper`, driven
 * by an MdiWebViewController, with the reveal menu from the app model's config. The app extends it
 * and names itself as _appDelegate; the app's getAppName and getGcmSenderId serve the model too.
 */
public abstract class NativeShellActivity extends CordovaActivity
        implements IMdiWebViewInterface, INativeShellAppModelDelegate, IMdiRevealMenuDelegate {
    public static final String PUSH_ACTION = "com.google.android.c2dm.intent.RECEIVE";
    public static final String PUSH_SENDER_PERMISSION = "com.google.android.c2dm.permission.SEND";

    private static NativeShellActivity _sharedInstance;

    protected INativeShellAppDelegate _appDelegate;
    protected NativeShellAppModel _model;
    protected MdiWebViewController _webViewController;
    protected MdiRevealMenu _revealMenu;
    private RelativeLayout _container;
    private final BroadcastReceiver _pushReceiver = new BroadcastReceiver();

    public String promoString;
    public Class<? extends Activity> captureActivityClass = CaptureActivity.class;

    public static NativeShellActivity getSharedInstance() {
        return _sharedInstance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _sharedInstance = this;

        _model = NativeShellAppModel.create(this, this);
        init();

        SystemWebView webView = (SystemWebView) appView.getView();
        _webViewController = new MdiWebViewController((SystemWebViewEngine) appView.getEngine(), webView, this,
                _model.getData(), this);
        webView.setWebViewClient(_webViewController);

        // bundled images until a dynamic config has been downloaded
        _revealMenu = new MdiRevealMenu(this, _model.getData("menu"), !_model.isConfigDataDownloaded(), this,
                _model.getState());

        _model.initPush();
        _webViewController.loadUrl(_model.getHasFirstPageBeenDisplayed() ? _model.getHomeUri() : _model.getFirstPageUri());

        _appDelegate.onNativeShellReady(this);
    }

    /**
     * Puts Cordova's web view into the `wrapper` layout instead of making it the content view.
     */
    @Override
    protected void createViews() {
        _container = new RelativeLayout(this);
        _container.setId(R.id.wrapper);
        _container.addView(appView.getView(), new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(_container);
        appView.getView().requestFocusFromTouch();
    }

    public RelativeLayout getContainer() {
        return _container;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // while in front, a "url" push shows the in-app alert before the notification path sees it
        IntentFilter filter = new IntentFilter(PUSH_ACTION);
        filter.addCategory(getPackageName());
        filter.setPriority(1);
        registerReceiver(_pushReceiver, filter, PUSH_SENDER_PERMISSION, null);

        _appDelegate.onNativeShellResume(this);
        _model.updateResources();
        checkForNotification(getIntent());
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(_pushReceiver);
        _appDelegate.onNativeShellPause(this);
        _model.onAppPause();
    }

    @Override
    public void onDestroy() {
        _model.onAppDestroy();
        super.onDestroy();
    }

    /**
     * Back goes up one menu level while the menu shows; the activity pops the sub-menu's fragment.
     */
    @Override
    public void onBackPressed() {
        if (_revealMenu != null && _revealMenu.isMenuShowing()) {
            boolean inSubMenu = _revealMenu.currentMenuFragment != null && _revealMenu.currentMenuFragment.isSubMenu;
            _revealMenu.navigateUp(true);
            if (inSubMenu) {
                getFragmentManager().popBackStack();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Loads, once, the page that a push payload of type "url" names in its sgi object.
     */
    public void checkForNotification(Intent intent) {
        String payload = (intent != null) ? intent.getStringExtra("payload") : null;
        if (payload == null) {
            return;
        }
        intent.removeExtra("payload");
        try {
            JSONObject sgi = new JSONObject(payload).getJSONObject("sgi");
            if (sgi.getString("type").equalsIgnoreCase("url")) {
                _webViewController.loadUrl(sgi.getString("url"));
            }
        } catch (JSONException e) {
            MdiUtils.log(this, "push payload names no page: " + e.getMessage());
        }
    }

    /**
     * Asks for an address and loads it in the web view.
     */
    public void enterUrl() {
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        new AlertDialog.Builder(this)
                .setTitle("Enter URL")
                .setView(input)
                .setPositiveButton("Go", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        _webViewController.loadUrl(input.getText().toString().trim());
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    public void showCameraWarning(final IMdiAlertDialogDelegate delegate) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Camera Warning")
                .setMessage("This device's camera has no autofocus, so codes may not scan. Scan anyway?")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        delegate.mdiAlertDialogOkPressed(builder);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        delegate.mdiAlertDialogCancelPressed(builder);
                    }
                });
        builder.show();
    }

    private void _handleLink(String link) {
        if (link.equals("showDebugMenu")) {
            if (_appDelegate.shouldEnableDebugView()) {
                Intent intent = new Intent(this, DebugInfoActivity.class);
                intent.putExtra("configEnviros", _model.getConfigEnviros());
                startActivity(intent);
            }
        } else {
            _webViewController.loadUrl(link);
        }
    }

    /* IMdiRevealMenuDelegate */

    @Override
    public void buttonEngaged(MdiRevealMenu menu, String linkUri, String label) {
        MdiUtils.log(this, "menu: " + label + " -> " + linkUri);
        _handleLink(linkUri);
    }

    @Override
    public void nativeShellMenuOpened() {
        MdiUtils.log(this, "menu opened");
    }

    @Override
    public void nativeShellMenuWillClose() {
        MdiUtils.log(this, "menu will close");
    }

    @Override
    public void nativeShellMenuClosed() {
        MdiUtils.log(this, "menu closed");
    }

    /* IMdiWebViewInterface */

    @Override
    public void onPageLoadStarted(MdiWebViewController controller, String url) {
        MdiUtils.log(this, "loading " + url);
    }

    @Override
    public void onPageLoadFinished(MdiWebViewController controller, String url) {
        _model.pageWasDisplayed();
        _model.updateLoginStatus();
    }

    /**
     * The controller hands the error on to Cordova's client too, which shows it (onReceivedError).
     */
    @Override
    public void onError(MdiWebViewController controller, int errorCode, String description, String failingUrl) {
        MdiUtils.log(this, "error " + errorCode + " (" + description + ") loading " + failingUrl);
    }

    /**
     * Every page error, and Cordova's load timeout, is shown; unlike Cordova's own dialog, this one
     * leaves the app and its web view open.
     */
    @Override
    public void onReceivedError(int errorCode, String description, String failingUrl) {
        new AlertDialog.Builder(this)
                .setTitle("Page Error")
                .setMessage(description + " (" + failingUrl + ")")
                .setPositiveButton("OK", null)
                .show();
    }

    @Override
    public void onCommandReceived(MdiWebViewController controller, String command, String[] params) {
        if (command.equals("showDebugMenu")) {
            _handleLink(command);
        } else {
            MdiUtils.log(this, "unknown command: " + command);
        }
    }

    @Override
    public void autoAuthLoggedInUser(MdiWebViewController controller) {
        _model.autoAuthLoggedInUser();
    }

    @Override
    public boolean isUserLoggedIn() {
        return "loggedIn".equals(_model.getState());
    }

    /* INativeShellAppModelDelegate */

    @Override
    public String getUserAgentBase(NativeShellAppModel model) {
        return WebSettings.getDefaultUserAgent(this);
    }

    @Override
    public String willLoadConfigData(NativeShellAppModel model) {
        return "";
    }

    @Override
    public String willLoadStaticConfigData(NativeShellAppModel model) {
        return "";
    }

    @Override
    public void stateChanged(NativeShellAppModel model) {
        if (_revealMenu != null) {
            _revealMenu.updateMenuItems(model.getData("menu"), model.getState());
        }
    }

    @Override
    public void resourcesUpdated(NativeShellAppModel model) {
        _webViewController.configure(model.getData());
        _revealMenu.updateMenuItems(model.getData("menu"), model.getState());
        if (model._forceReloadOnUpdate) {
            _webViewController.loadUrl(model.getHomeUri());
        }
    }
}
