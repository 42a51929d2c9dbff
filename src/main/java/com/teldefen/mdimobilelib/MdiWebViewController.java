/*
 * Drives a Cordova web view: it applies view settings, cookies and a user agent from an XML
 * config, loads URLs, and routes each navigation through a URI translator, a command parser and an
 * auto-authentication helper. configure creates the translator, the auto-auth helper and the
 * cookie list, so it must run before loadUrl or any navigation callback; the full constructor
 * calls it. loadUrl and shouldOverrideUrlLoading both ask the translator first, then either prompt
 * to leave the app or keep the URL in the view. The page callbacks share requestStatus:
 * onPageStarted sets "loading", onReceivedError sets "error", and onPageFinished injects the
 * Cordova script and notifies the delegate only after an error-free load, resetting to "idle"
 * either way.
 */
package com.teldefen.mdimobilelib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.androidquery.util.XmlDom;
import com.teldefen.mdimobilelib.autoauth.IMdiAutoAuthDelegate;
import com.teldefen.mdimobilelib.autoauth.MdiAutoAuth;
import com.teldefen.mdimobilelib.uritranslator.MdiUriTranslator;
import com.teldefen.mdimobilelib.uritranslator.MdiUriTranslatorResult;

import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

public class MdiWebViewController extends SystemWebViewClient implements IMdiAutoAuthDelegate
{
    private SystemWebView _webView;
    private IMdiWebViewInterface _delegate;
    private XmlDom _xmlData;
    private MdiUriTranslator _uriTranslator;
    private CookieManager _cookieManager;
    private MdiAutoAuth _autoAuth;
    /**
     * Cookie strings of the form name=value, built by configure from each cookie tag and set on
     * every domain the first time it is loaded.
     */
    private List<String> _customCookies;
    /**
     * Domains that have already received the custom cookies, so each domain gets them once until
     * clearCookies or configure empties this list.
     */
    private List<String> _processedCookieDomains;
    /**
     * The bundled Cordova script as a javascript: URL, read from assets on the first injection and
     * reused afterwards.
     */
    private String _cordovaJs;
    // the web view's user agent from before the first configure, which each configure builds on
    private String _baseUserAgent;
    
    
    //check for webview errors
    private String requestStatus;  //possible values are ("idle, loading, error, ...)
    public WebView get_webView() {
  		return _webView;
  	}
	private boolean launchingExternalApp;
	private Context context;
    
    
    /**
     * Leaves every field unset; loadUrl, the page callbacks and the cookie methods rely on objects
     * that only the other constructor creates.
     */
    public MdiWebViewController( SystemWebViewEngine engine )
    {
        super( engine );
    }
    
    public MdiWebViewController( SystemWebViewEngine cordovaWebViewEngine, SystemWebView webView, IMdiWebViewInterface delegate, XmlDom xmlData, Context appContext)
    {
        super( cordovaWebViewEngine );
        
        MdiUtils.log( "MdiNativeShell", "--- MDI Mobile API v1.0.29 ---" );
        
        _delegate   = delegate;
        _webView    = webView;
        
        // Only devices reporting exactly release 4.2.2 render this view with a software layer.
        if ( Build.VERSION.RELEASE.equals("4.2.2"))
            _webView.setLayerType( View.LAYER_TYPE_SOFTWARE, null );
        
        // Caching is turned off only on KitKat and later; older releases keep the default cache
        // mode.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
            _webView.getSettings().setCacheMode( WebSettings.LOAD_NO_CACHE );
        
        WebSettings webSettings = _webView.getSettings();
        webSettings.setJavaScriptEnabled( true );
        webSettings.setSupportZoom( true );
        webSettings.setBuiltInZoomControls( true );
        webSettings.setDisplayZoomControls( false );
        webSettings.setGeolocationEnabled( true );
        
        CookieSyncManager.createInstance( _webView.getContext() );
        _cookieManager = CookieManager.getInstance();
        
        // context must be set before configure, which passes it to the URI translator.
        this.context = appContext;
        
        configure( xmlData );
        
        // start in the idle state
        requestStatus = "idle";
    }
    
    /**
     * Removes every cookie held by the shared manager, not just the ones this controller set.
     */
    public void clearCookies() {
        _cookieManager.removeAllCookie();
        // the config's cookies are set again on the next load of each domain
        _processedCookieDomains.clear();
    }
    
    /**
     * Replaces the translator, the auto-auth helper and the cookie list, and recreates the
     * processed-domain list so every domain gets the new cookies on its next load.
     */
    public void configure( XmlDom xmlData )
    {
        _xmlData = xmlData;
        _uriTranslator  = new MdiUriTranslator( _xmlData.child( "redirects" ),context );
        
        // prepare auto-authentication
        _autoAuth = new MdiAutoAuth();
        _autoAuth.init( this, _xmlData, _webView );
        
        // parse cookies
        _processedCookieDomains = new Vector<String>();
        
        List<XmlDom> cookieNodes = _xmlData.tags( "cookie" );
        _customCookies = new Vector<String>( );
        
        for( XmlDom cookieNode : cookieNodes ) {
            // A cookie tag with name "session" and value "abc" becomes "session=abc"; a missing
            // child tag's text is concatenated as it comes back.
            _customCookies.add( cookieNode.text( "name" ) + "=" + cookieNode.text( "value" ) );
        }
        setUserAgentString();
    }
    /**
     * Builds base + prefix + package and version + "Mdi Native Shell" + suffix. With base "UA",
     * prefix "P", suffix "S", package "a.b" and version "2.0" the result is "UA P a.b v2.0 Mdi
     * Native Shell S"; with no prefix it is "UA a.b v2.0 Mdi Native Shell S". If the package
     * lookup fails, the package and version are left out.
     */
    private void setUserAgentString()
	{
		String prefixStr = "", suffixStr = "";
		String mdiAppend = "Mdi Native Shell";
		String version;
		try {
			version = _webView.getContext().getPackageManager().getPackageInfo(_webView.getContext().getPackageName(),0).versionName;
			mdiAppend = _webView.getContext().getPackageName()+" v"+ version + " "+mdiAppend;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		XmlDom customUserAgentParams = _xmlData.child("customUserAgent");
		if (customUserAgentParams != null) {
			String prefixTest = customUserAgentParams.text("prefix");	
			if (prefixTest != null)
				prefixStr = prefixTest;
			String suffixTest = customUserAgentParams.text("suffix");
			if (suffixTest != null)
			suffixStr = suffixTest;
		}
		if (!suffixStr.equals(""))
			suffixStr = " "+suffixStr;
		
		if (prefixStr.equals(""))
			prefixStr = " ";
		else
			prefixStr = " "+prefixStr+" ";
		// The base is captured only on the first call, so later configure calls replace the added
		// parts instead of stacking them.
		if (_baseUserAgent == null)
			_baseUserAgent = _webView.getSettings().getUserAgentString();
		this._webView.getSettings().setUserAgentString(_baseUserAgent+prefixStr+mdiAppend+suffixStr);
		
	}
	public void clearAutoAuthCredentials() 
    {
        _autoAuth.clearAllCredentials();
    }
	
    /**
     * An external result only opens the confirmation dialog and nothing is loaded; otherwise the
     * original url, not the translated one, is loaded.
     */
    public void loadUrl( String url )
    {
        MdiUriTranslatorResult res = _uriTranslator.translateUri( url );

        if( res.shouldOpenExternally ) {
            _askUserToOpenExternalUri( res.translatedUri );
        }
        else {
            
            if ( Uri.parse(url).getScheme() == null )  // missing scheme? we assume it's local then ...
            {
            url = "file:///android_asset/" + url;
            }
            
            Map<String, String> extraHeaders = new HashMap<String, String>(); 
            extraHeaders.put("CAppName", "NCELNative");
            extraHeaders.put("CAppVers","1.0");
            extraHeaders.put("CAppOs","And");
            
            // Cookies are set before the load starts so the first request for the domain already
            // carries them.
            _setCustomCookies( url );
            
            // Only the app with this exact package name loads through the view directly with the
            // extra headers; every other app loads through the Cordova web view without them.
            if (_webView.getContext().getPackageName().equalsIgnoreCase("com.teldefen.ncel"))
            	_webView.loadUrl(url, extraHeaders);
            else
            _webView.getCordovaWebView().loadUrl( url);
        }
    }
    
    private void _setCustomCookies( String url )
    {
        String domain   = null;
        try {
            // A URI syntax error leaves domain null, and then no cookie is set and the domain is
            // not recorded.
            domain  = MdiUtils.getDomainName( url );
        }
        catch( URISyntaxException e ) {
            e.printStackTrace();
        }

        if( domain != null && _processedCookieDomains.contains( domain ) == false ) {
            _processedCookieDomains.add( domain );

            for( String cookie : _customCookies ) {
                _cookieManager.setCookie( domain, cookie  );
            }
        }
    }
    
    /**
     * INVISIBLE keeps the view's layout space, while remove uses GONE, which gives that space up.
     */
    public void hide() {
        _webView.setVisibility( View.INVISIBLE );
    }
    public void show() {
        _webView.setVisibility( View.VISIBLE );
    }
    public void remove() {
        _webView.setVisibility( View.GONE );
    }
    
    @Override
    public void onPageStarted( WebView view, String url, Bitmap favicon )
    {
    	super.onPageStarted(view, url, favicon);
        MdiUtils.log( this, "onPageStarted" );
        this.requestStatus="loading";
        _delegate.onPageLoadStarted( this, url );
    }
    
    @Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
	{
        // A cache-miss error is ignored completely: the status stays "loading", so onPageFinished
        // treats the load as a success.
        if (!description.equals("net::ERR_CACHE_MISS")) {
        	super.onReceivedError(view, errorCode, description, failingUrl);
			this.requestStatus = "error";
			_delegate.onError(this, errorCode, description, failingUrl);
        }

	}
    
    @Override
    public void onPageFinished( WebView view, String url )
    {
    	// "idle" means no load is in progress, either because none started or because
    	// shouldOverrideUrlLoading handled the URL itself and reset the status.
    	if ( !this.requestStatus.equals("idle") ) {
			// ignore calls to onPageFinished if we are not loading anything
    		
    		super.onPageFinished(view, url);

	        MdiUtils.log( this, "onPageFinished" );
	        
	        if (this.requestStatus.equals("error")) {
	        	// an error was detected, do not send to the webview
				MdiUtils.log( this, "received error during load." );
				this.requestStatus = "idle";

	        } else {
	        	
	        	// no errors, go for it.
	        	this.requestStatus = "idle";
	        	
		    	// Inject Cordova / PhoneGap Javascript code.
		        injectCordovaJs();
		
		        CookieManager cookieManager = CookieManager.getInstance();
		        cookieManager.getCookie(url);
		        
		        _delegate.onPageLoadFinished( this, url );
		        // Auto-auth inspects the finished page only after the delegate has been told the
		        // load finished.
		        _autoAuth.scanResponse( view, url );
	        	
	        }
    	}
    }

    @Override
    public WebResourceResponse shouldInterceptRequest( WebView view, String url ) {
        return null;
    }
    
    /**
     * Returning true stops the view from loading the URL. It returns false only when Cordova did
     * not handle the URL, the translator keeps it internal, it is not a command scheme, and
     * auto-auth is not authenticating.
     */
    @Override
    public boolean shouldOverrideUrlLoading( WebView view, String url )
    {
        boolean shouldOverride  = true;

        // Cordova gets the first chance; if it handled the URL, the result is true and none of the
        // checks below run.
        Boolean superHandled = super.shouldOverrideUrlLoading( view, url );
        if( superHandled == false )
        {
            MdiUriTranslatorResult res = _uriTranslator.translateUri( url );

            if( res.shouldOpenExternally ) {
                _askUserToOpenExternalUri( res.translatedUri );
                this.requestStatus="idle";
            } else if ( Uri.parse(url).getScheme().toLowerCase(Locale.US).equals("eitcommand") || Uri.parse(url).getScheme().toLowerCase(Locale.US).equals("sgi")) {
                // intercept commands from the webview ...
                MdiUtils.log( this, "intercepted command from webview..." );
                MdiUtils.log( url );
                
                String[] temp;

				/* delimiter */
				String delimiter = ":";

				/* given string will be split by the argument delimiter provided. */
				temp = url.split(delimiter);
				
				String command = temp[1].substring(2);
				
				String[] params = Arrays.copyOfRange(temp, 2, temp.length);
				
                _delegate.onCommandReceived( this, command,  params );
                
                this.requestStatus="idle";
                
            }
            else  {
                // While auto-auth is handling the request, navigation is blocked and the status
                // goes back to "idle" because no page load follows.
                boolean autoAuthIsAuthenticating = _autoAuth.scanRequest( url );

                if( autoAuthIsAuthenticating == true ) {
                	this.requestStatus="idle";
                }
                else
                    shouldOverride  = false;
            }
        }

        return shouldOverride;
    }

    /**
     * Launches an external app, or opens its store page if it isn't installed.
     */
    public void launchExternalApp(Context context, String AppID) {
    	
    	PackageManager manager = context.getPackageManager();
	    
	    boolean test = isPackageInstalled(AppID, manager);
	    if(test){
	    	Intent i = manager.getLaunchIntentForPackage(AppID);
			context.startActivity(i);
			this.launchingExternalApp = true;
	    }else{
	    	// Download app from Market
	    	
	    	String myPackageName = AppID;
			String url;
			Intent viewIntent;
			try { // check whether the Google Play app is available
				manager.getPackageInfo("com.android.vending", 0);
				url = "market://details?id=" + myPackageName;
			} 
			catch ( Exception e ) { // market is not installed, use the web version of Google Play
				url = "https://play.google.com/store/apps/details?id=" + myPackageName; 
			}

			viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
			// NEW_TASK is needed when the context is not an activity, as with the application
			// context this controller stores.
			viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			context.startActivity(viewIntent);
	    }
	}
    
    /**
     * getApplicationInfo throws NameNotFoundException for an unknown package, so reaching the next
     * line means the package is installed.
     */
    private boolean isPackageInstalled(String enfoAppPkgName, PackageManager manager) {

	    boolean installed = false;
	    try {
	       manager.getApplicationInfo(enfoAppPkgName, 0);
	       installed = true;
	    } catch (PackageManager.NameNotFoundException e) {
	       installed = false;
	    }
	    return installed;
	}
    
    /**
     * Cancel just closes the dialog; Ok either launches an app or hands the URI to whatever app
     * handles ACTION_VIEW.
     */
    private void _askUserToOpenExternalUri( String uri )
    {
        AlertDialog.Builder alert = new AlertDialog.Builder( _webView.getContext() );

        alert.setTitle( "You are about to leave the app" );
        alert.setMessage( "Are you sure you want to do this?" );

        final String destUri    = uri;
        final MdiWebViewController controller = this;
        
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
    		// When the translator has flagged an app launch and the URI contains one of two
    		// markers, the matching package is launched, or its store page is opened if it is not
    		// installed, instead of viewing the URI.
    		if (_uriTranslator.launchingExternalApp && uri.contains("NYLotteryApp") ) {
    			launchExternalApp(context, "air.com.eprize.nylottery.app.NYLotteryApp");
    		} else if (_uriTranslator.launchingExternalApp && uri.contains("com.nyl.D3") ) {
    			launchExternalApp(context, "com.nyl.D3");
    		}else {
    			Intent browserIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( destUri ) );
    			controller._webView.getContext().startActivity( browserIntent );
    		}
        }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                
            }
        });

        alert.show();
    }
    
    @Override
    public void mdiAutoAuthDidStartAuthRequest( MdiAutoAuth autoAuth )
    {
        MdiUtils.log( this, "mdiAutoAuthDidStartAuthRequest" );
    }

    /**
     * The response URI goes through loadUrl, so it passes the translator and cookie setup again
     * before the delegate is told the user is logged in.
     */
    @Override
    public void mdiAutoAuthDidFinishAuthRequest( MdiAutoAuth autoAuth, String responseUri )
    {
        MdiUtils.log( this, "mdiAutoAuthDidFinishAuthRequest" );
        MdiUtils.log( responseUri );

        loadUrl( responseUri );

        _delegate.autoAuthLoggedInUser( this );
    }
    
    @Override
    public boolean mdiAutoAuthIsUserLoggedIn() 
    {
        // Auto-auth gets the login state from the delegate rather than tracking it itself.
        return _delegate.isUserLoggedIn();
    }
    
    private void injectCordovaJs()
    {
        if (_cordovaJs == null)
        {
            _cordovaJs = "javascript:" + MdiUtils.loadTextFileFromAssets(_webView.getContext(), "cordova.android.js");
        }
        
        // KitKat and later run the script with evaluateJavascript; older releases load the
        // javascript: URL into the view.
        if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT )
        {
            _webView.evaluateJavascript( _cordovaJs, null );
        }
        else
        {
           _webView.loadUrl( _cordovaJs );
        }
    }
}
