/*
 * Acts as the single shared model behind a web-based native shell: it loads XML configuration,
 * tracks login state, schedules config updates, registers for push messages and reports analytics
 * events. The constructor wires three service objects to this instance as their delegate, reads
 * the static XML to configure the push and gateway services, and then loads the active config into
 * the fields that the getters return. Config updates go from updateResources through the gateway
 * service, which returns the config URI. The config service then downloads data and calls
 * configDataUpdated, which reloads every field and notifies the delegate. Push registration runs
 * on a background task and is persisted only when the push service reports success.
 */
package com.teldefen.mdinativeshelllib.models;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.androidquery.util.XmlDom;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.teldefen.mdimobilelib.IMdiDynamicConfigServiceDelegate;
import com.teldefen.mdimobilelib.ISgiMobileGatewayServiceDelegate;
import com.teldefen.mdimobilelib.ISgiPushNotificationServiceDelegate;
import com.teldefen.mdimobilelib.MdiDynamicConfigService;
import com.teldefen.mdimobilelib.MdiUtils;
import com.teldefen.mdimobilelib.SgiMobileGatewayService;
import com.teldefen.mdimobilelib.SgiPushNotificationService;
import com.teldefen.mdinativeshelllib.NativeShellActivity;

import java.io.File;
import java.io.IOException;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.xml.sax.SAXException;

/**
 * Reached through create and getSharedInstance. It also acts as the delegate for the config,
 * gateway and push services, so those services call back into this object.
 */
public class NativeShellAppModel implements IMdiDynamicConfigServiceDelegate, ISgiMobileGatewayServiceDelegate, ISgiPushNotificationServiceDelegate {
	public static final String sgiNativeLibraryVersion = "1.0.20";
	/**
	 * Set in the constructor to the runtime class of the activity that created the model.
	 */
	public static Class<? extends Activity> appClass = null;
	
	protected String _firstPageUri;
	protected String _homeUri;
	private Boolean _isUsingManualConfig = false;
	/**
	 * Milliseconds or other units are not fixed here; the value comes from splashScreenTimeout, or
	 * 4000 when that node is absent.
	 */
	private int _splashScreenTimout;
	/**
	 * Only written by updateLoginStatus, so it stays null until a cookie string is found there.
	 */
	private Boolean _loginStatus;
	/**
	 * Set by _loadParams when the config or home host changed between loads; callers read the
	 * field directly.
	 */
	public boolean _forceReloadOnUpdate;
	
	/**
	 * Expressed in minutes, because updateResources compares it against elapsed seconds times 60;
	 * zero disables throttling.
	 */
	private int _minimumUpdateInterval;
	/**
	 * Seconds since the epoch of the last update attempt, or -1 before any attempt.
	 */
	private long _lastUpdate;
	private String _configUri;
	private String _oldConfigUrlString;
	private String _oldHomeUrlString;
	private boolean _isNewlyUpdated;
	private String _imagesFolderUri;
	/**
	 * Holds values such as "loggedIn" or "loggedOut"; initialised from defaultState only on the
	 * first _loadParams call.
	 */
	private String _state;
	private String _authCookieName;
	private XmlDom _xmlData;
	private XmlDom _staticXmlConfigData;
	private List<String> _gaPropertyIds;
	private CallbackContext monitorCallbackContext;
	private CallbackContext proximityCallbackContext;
	private String _configUriSource;
	/**
	 * One tracker per analytics property id, created lazily by getTracker and reused for every
	 * later hit.
	 */
	private HashMap<String, Tracker> _trackers = new HashMap<String, Tracker>();
	
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Static, so once the Play Services dialog has been shown in this process, checkPlayServices
	 * returns false for the rest of the process.
	 */
	private static boolean googlePlayDialogDisplayed = false;

	// Push Notification
    private String _devicePushToken;
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    GoogleCloudMessaging gcm;

	private Activity _activity;
	private INativeShellAppModelDelegate _delegate;
	private MdiDynamicConfigService _configService;
	private SgiMobileGatewayService _sgiGatewayService;
	private SgiPushNotificationService _sgiPushService;

	private static NativeShellAppModel _instance;
	
	/**
	 * Private so that instances come only from create. Registering _instance first lets
	 * getSharedInstance work while the services below are still being built.
	 */
	private NativeShellAppModel(Activity activity, INativeShellAppModelDelegate delegate){
		_instance=this;
		_activity = activity;
		_delegate = delegate;
		_lastUpdate = -1; // track whether we've checked for an update yet - negative value means no update has happened yet.
		_minimumUpdateInterval = 0;
		appClass = _activity.getClass();
		
		// initialize services
		_configService = new MdiDynamicConfigService(_activity, this);
		_configUriSource = "Local (from current config xml)";
		_sgiGatewayService = new SgiMobileGatewayService(_activity, this);
		_sgiPushService = new SgiPushNotificationService(_activity, this);
		
		// load static config data and push/gateway params
		_staticXmlConfigData = _loadStaticParams();
		_sgiPushService.configure(_extractSgiPushParams(_staticXmlConfigData));
		_sgiGatewayService.configure(_extractSgiGatewayParams(_staticXmlConfigData));
		
		// The version check must run before _storeAppId overwrites the stored version; in the
		// other order the stored and current versions would always match.
		_isNewlyUpdated = _isAppNewlyUpdated();
		if (_isNewlyUpdated) {
			_appWasNewlyUpdated();
		}
		_storeAppId();
		
		// The active config loads only after any removal done by _appWasNewlyUpdated, so an
		// updated app starts from its bundled config.
		_loadParams();
		_forceReloadOnUpdate = false; // the first load has no earlier home page to leave
		
		// Needs _gaPropertyIds, which _loadParams has just filled; calling it earlier would
		// dereference a null list.
		_initGoogleAnalytics();
		sendGaTrackingEvent("General", "App Launched");
	}
	
	/**
	 * Creates the tracker for each configured property up front, enables advertising id collection
	 * on it, and sends one screen view per property.
	 */
	private void _initGoogleAnalytics() {
		if (!_gaPropertyIds.isEmpty()) {
			
			// initialize a tracker here and keep it alive for the duration of this app's lifecycle
			// purpose: start the timer on the analytics tracker
			// note: the tracker will be retrieved again elsewhere using its own getTracker() call
			for (String gaPropertyId : _gaPropertyIds) {
				Tracker tracker = getTracker(gaPropertyId);
				tracker.enableAdvertisingIdCollection(true);
				tracker.setScreenName("MainScreen");
				tracker.send(new HitBuilders.ScreenViewBuilder().build());
			}
		}
	}

	
	/**
	 * Synchronized with the event senders so that two threads cannot both create a tracker for the
	 * same id and replace each other's map entry.
	 */
	synchronized public Tracker getTracker(String trackerId) {
		if (!_trackers.containsKey(trackerId)) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(_activity);
			Tracker t = analytics.newTracker(trackerId);
			_trackers.put(trackerId, t);
		}
	    return _trackers.get(trackerId);
	}
	
	/**
	 * Shorthand that sends an empty label under the screen name "None".
	 */
	synchronized public void sendGaTrackingEvent(String category, String action) {
		sendGaTrackingEvent(category, action, "", "None");
	}
	
	synchronized public void sendGaTrackingEvent(String category, String action, String label) {
		sendGaTrackingEvent(category, action, label, "None");
	}
	
	/**
	 * Sets the screen name on each shared tracker before sending, so the name stays on that
	 * tracker for later hits until another call changes it. With no property ids configured,
	 * nothing is sent.
	 */
	synchronized public void sendGaTrackingEvent(String category, String action, String label, String screenName) {
		for (String gaPropertyId : _gaPropertyIds) {
			Tracker tracker = getTracker(gaPropertyId);
			tracker.setScreenName(screenName);
			tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
		}
	}

	/**
	 * The cast throws ClassCastException if the model was created with an activity that is not a
	 * NativeShellActivity.
	 */
	public NativeShellActivity getActivity() {
		return (NativeShellActivity) _activity;
	}
	
	@Override
	public String getUserAgentString(MdiDynamicConfigService service) {
		return getUserAgentString();
	}
	
	@Override
	public void configUpdateInitiated() {
		sendGaTrackingEvent("DynamicConfig", "Config Update Check Initiated");
	}
	
	@Override
	public void configUpdateFailed() {
		sendGaTrackingEvent("DynamicConfig", "Config Update Check Failed");
	}
	
	@Override
	public String getUserAgentString(SgiPushNotificationService service) {
		return getUserAgentString();
	}

	@Override
	public String getUserAgentString(SgiMobileGatewayService service) {
		return getUserAgentString();
	}
	
	/**
	 * Example: a base agent of "Base Mdi Native Shell old" is cut to "Base", and then the current
	 * append string is added.
	 */
	public String getUserAgentString() {
		String curUa = _delegate.getUserAgentBase(this);
		// strip any previously appended shell info before appending the current one
		String[] uaBaseArr = curUa.split(" Mdi Native Shell");
		curUa = uaBaseArr[0];
		return curUa + getCustomUserAgentAppendString();
	}
	
	/**
	 * Example: package com.x, versionName 2.1, prefix P and suffix S gives " P com.x v2.1 Mdi
	 * Native Shell S". With no customUserAgent node, the result is " com.x v2.1 Mdi Native Shell".
	 * If the package lookup fails, the package and version part is left out.
	 */
	public String getCustomUserAgentAppendString() {
		String prefixStr = "";
		String suffixStr = "";
		String mdiAppend = "Mdi Native Shell";
		
		// Get the base package name and version
		try {
			String version = _activity.getBaseContext().getPackageManager().getPackageInfo(_activity.getBaseContext().getPackageName(), 0).versionName;
			mdiAppend=_activity.getBaseContext().getPackageName()+" v"+version+" "+mdiAppend;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// Reads the active config, so this must not run before the first _loadParams.
		XmlDom customUserAgentParams = _xmlData.child("customUserAgent");
		if (customUserAgentParams != null) {
			String prefixTest = customUserAgentParams.text("prefix");
			if ( prefixTest != null) {
				prefixStr = prefixTest;
			}
			String suffixTest = customUserAgentParams.text("suffix");
			if ( suffixTest != null) {
				suffixStr = suffixTest;
			}
		}
		
		if (!suffixStr.equals("")){
			suffixStr = " "+suffixStr;
		}
		
		if (prefixStr.equals("")){
			prefixStr = " ";
		} else {
			prefixStr = " "+prefixStr+" ";
		}
		
		return prefixStr + mdiAppend + suffixStr;
	}
	
	/**
	 * Called from the constructor only when the stored app version differs from the current one.
	 */
	private void _appWasNewlyUpdated() {
		MdiUtils.log("NativeShellAppModel._appWasNewlyUpdated");
		// remove active config which resets the config system to use the default config xml
		_configService.removeActiveConfig();
	}
	
	/**
	 * A later call returns the existing instance and ignores its activity and delegate arguments.
	 */
	public static NativeShellAppModel create(Activity activity, INativeShellAppModelDelegate delegate){
		if(_instance==null)
			_instance = new NativeShellAppModel(activity, delegate);
		
		return _instance;
	}
	
	public static NativeShellAppModel getSharedInstance(){
		return _instance;
	}
	
	public String getState(){
		return _state;
	}
	
	/**
	 * The delegate is notified only when the != check sees a different String reference from the
	 * stored one. Passing the same instance again does nothing.
	 */
	public void setState(String _state){
		if(this._state!=_state){
			MdiUtils.log("NativeShellAppModel.setState");
			this._state=_state;
			MdiUtils.log("new state is "+this._state);
			_delegate.stateChanged(this);
		}
	}
	
	/**
	 * Returns an empty string rather than null until a GCM id is known.
	 */
	public String getPushToken(){
		return (_devicePushToken!= null) ? _devicePushToken : "";
	}
	
	/**
	 * Order matters: the active config is removed before params reload so the bundled XML is read.
	 * Push is reconfigured from the static XML, and the stored id is cleared so initPush finds it
	 * empty and registers again before the delegate is told.
	 */
	public void resetConfig(){
		// back on the bundled config, automatic updates run again
		_isUsingManualConfig = false;
		_configService.removeActiveConfig();
		_loadParams();
		_sgiPushService.configure(_extractSgiPushParams(_staticXmlConfigData));
		resetPushRegistrationId();
		initPush();
		_delegate.resourcesUpdated(this);
	}
	
	/**
	 * Reloads whatever config is currently active on disk or bundled and tells the delegate,
	 * without starting any download.
	 */
	public void updateFromConfig(){
		_loadParams();
		_delegate.resourcesUpdated(this);
	}
	
	/**
	 * Loads the downloaded config if it parses, otherwise the bundled one, and copies its values
	 * into the fields. The previous config and home URLs are kept first so the host comparison
	 * below can run.
	 */
	private void _loadParams(){
		_xmlData = _loadConfigData(); // try to load from active config from file
		MdiUtils.log(_xmlData.toString());
		_oldConfigUrlString = _configUri;
		_oldHomeUrlString = _homeUri;
		_configUri = _xmlData.text("configUri");
		_imagesFolderUri = _xmlData.text("imagesFolderUri");
		_homeUri = _xmlData.text("homeUri");
		_firstPageUri = _xmlData.text("firstPageUri");
		if(_state==null){
			_state = _xmlData.text("defaultState");
			if(_state==null)
				_state = "loggedOut";
		}
		// A missing node means no throttling. A non-numeric value makes Integer.parseInt throw
		// NumberFormatException out of this method.
		String scrap = _xmlData.text("minimumUpdateInterval");
		if (scrap==null){
			_minimumUpdateInterval=0;
		} else {
			_minimumUpdateInterval = Integer.parseInt(_xmlData.text("minimumUpdateInterval"));
		}
		_authCookieName = _xmlData.text("authCookieName");
		// The static XML is reread on every load, and the analytics ids below come from it, not
		// from the active config.
		_staticXmlConfigData = _loadStaticParams();
		_gatherAuthCredentialsForWebServices();
		
		// before overwriting the old urls, check if they differ from the new
		// a reload is forced when the config or home url host has changed
		if (_oldConfigUrlString != null && _oldHomeUrlString != null) {
			try {
				URL oldConfigUrl = new URL(_oldConfigUrlString);
				URL newConfigUrl = new URL(_configUri);
				URL oldHomeUrl = new URL(_oldHomeUrlString);
				URL newHomeUrl = new URL(_homeUri);
				_forceReloadOnUpdate = !(oldConfigUrl.getHost().equalsIgnoreCase(newConfigUrl.getHost()))
						|| !(oldHomeUrl.getHost().equalsIgnoreCase(newHomeUrl.getHost()));
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		
		// load google analytics property ids
		if (_gaPropertyIds != null) {
			_gaPropertyIds.clear();
		} else {
			_gaPropertyIds = new ArrayList<String>();
		}
		
			// Each propertyId child under googleAnalytics adds one id, in document order.
			// Duplicates are kept, so the same property would receive each event twice.
			if (_staticXmlConfigData.text("googleAnalytics") != null) {
				List<XmlDom> propNodes = _staticXmlConfigData.tag("googleAnalytics").tags("propertyId");
				for (XmlDom propNode : propNodes) {
					_gaPropertyIds.add(propNode.text());
				}
			}
		
		
		//###############Splash Screen Properties#################//
		String temp=_xmlData.text("splashScreenTimeout");
		if(temp!=null){
			_splashScreenTimout= Integer.parseInt(_xmlData.text("splashScreenTimeout"));
		}else{
			_splashScreenTimout = 4000;
		}
	}
	
	public int getSplashScreenTimout(){
		return _splashScreenTimout;
	}
	
	/**
	 * Passes every domain node from the active config to the config and push services; the gateway
	 * service gets none.
	 */
	private void _gatherAuthCredentialsForWebServices() {
		List<XmlDom> domains = _xmlData.tags("domain");
		_configService.setAuthCredentials(domains);
		_sgiPushService.setAuthCredentials(domains);
	}
	
	/**
	 * Entering a config URI by hand starts the download at once and sets the manual flag that
	 * blocks all later automatic updates until resetConfig.
	 */
	public void updateResources(String configUri, List<XmlDom> auths) {
		MdiUtils.log("Updating config resources...");
		_lastUpdate = (int)(System.currentTimeMillis()/1000);
		_configService.updateConfigData(configUri, auths);
		_configUriSource = "Manually Entered (All future auto updates are now disabled)";
		_isUsingManualConfig = true;
	}
	
	/**
	 * Example: with an interval of 5, a call 120 seconds after the last attempt is skipped because
	 * 120 < 300. The first call always proceeds because _lastUpdate is -1. The gateway answers
	 * through getNativeShellConfigUriSucceeded or getNativeShellConfigUriFailed.
	 */
	public void updateResources() {
		MdiUtils.log("NativeShellAppModel.updateResources");
		if (_isUsingManualConfig) {
			MdiUtils.log("A config URI was entered manually, skipping automatic updates.");
			return;
		}
		if (_lastUpdate != -1) {
			long interval = (System.currentTimeMillis()/1000) - _lastUpdate;
			if (_minimumUpdateInterval > 0 && interval < _minimumUpdateInterval * 60) {
				MdiUtils.log("MinimumUpdateInterval is "+_minimumUpdateInterval+", skipping update for now.");
				return;
			}
		}
		MdiUtils.log("Updating config resources...");
		// The attempt time is recorded before the request, so a failed attempt still starts the
		// throttle window.
		_lastUpdate = (int)(System.currentTimeMillis()/1000);
		_sgiGatewayService.getNativeShellConfigUri();
	}
	
	@Override
	public void getNativeShellConfigUriFailed(int code, String message) {
		_configService.updateConfigData(_configUri, _xmlData.tags("domain"));
		_configUriSource = "Local (from current config xml)";
		if (code == 0) {
			_configService.status = "Idle (" + message + ")";
		} else {
			_configService.status = "Idle (last attempt failed - see log output for details)";
		}
	}
	
	@Override
	public void getNativeShellConfigUriSucceeded(String uri) {
		_configUri = uri;
		_configUriSource = "SGI Gateway";
		_configService.updateConfigData(_configUri, _xmlData.tags("domain"));
	}
	
	public Boolean isConfigDataDownloaded(){
		return _configService.isConfigDataReady();
	}
	
	public Boolean isConfigUpdating(){
		return (_configService.isUpdating());
	}
	
	@Override
	public void configDataUpdated() {
		MdiUtils.log("configDataUpdated");
		_loadParams();
		_delegate.resourcesUpdated(this);
		sendGaTrackingEvent("DynamicConfig", "Config Update Check Succeeded");
	}
	
	/**
	 * Runs only when authCookieName is configured and the state is loggedIn or loggedOut. It reads
	 * the home URI's cookies, finds the first one with the configured name and sets loggedIn when
	 * that cookie exists and has not expired. When the home URI has no cookies at all, the state
	 * is left as it was.
	 */
	public void updateLoginStatus(){
		MdiUtils.log("NativeShellAppModel.updateLoginStatus");
		if(_authCookieName!=null){
			MdiUtils.log("_authCookieName is "+_authCookieName);
			if(_state.equals("loggedIn") || _state.equals("loggedOut")){
				CookieManager cookieManager = CookieManager.getInstance();
				// Syncs the WebView cookie store before reading, so recently set cookies are
				// visible to getCookie.
				CookieSyncManager.getInstance().sync();
				String cookieStr = cookieManager.getCookie(_homeUri);
				MdiUtils.log("cookie "+cookieStr);
				
				if(cookieStr!=null){ 
					Pattern p = Pattern.compile(";");
					String[] cookies = p.split(cookieStr);
					HttpCookie authCookie = null; 
					for(int i=0;i<cookies.length;i++){
						String cookieString = cookies[i]; 
						// Each piece split on ';' is parsed on its own, and only the first cookie
						// from each parse result is checked.
						HttpCookie cookie = HttpCookie.parse(cookieString).get(0); 
						 MdiUtils.log(cookie.getName()); 
						if(cookie.getName().equals(_authCookieName)) { 
							authCookie=cookie; 
							break; 
						}
					} 
				
					if(authCookie!=null ){ 
						if(!authCookie.hasExpired())
							_loginStatus = true; 
						else
							_loginStatus=false; 
					}else { 
						_loginStatus = false; 
					}
					setState(_loginStatus? "loggedIn":"loggedOut"); 
				}
 			}
		}
	}
	public INativeShellAppModelDelegate get_delegate() {
		return _delegate;
	}
	public void set_delegate(INativeShellAppModelDelegate _delegate) {
		this._delegate = _delegate;
	}

	/**
	 * Returns an empty map when the sgiWebGateway node is absent. Keys for missing child nodes are
	 * still added with whatever text returns for them.
	 */
	private HashMap<String, String> _extractSgiGatewayParams(XmlDom xml) {
		XmlDom dom = xml.tag("sgiWebGateway");
		HashMap<String, String> paramsVo = new HashMap<String, String>();
		if (dom != null) {
			paramsVo.put("baseUri", dom.text("baseUri"));
			paramsVo.put("appId", dom.text("appId"));
			paramsVo.put("lotteryId", dom.text("lotteryId"));
			paramsVo.put("sharedKey", dom.text("sharedKey"));
			paramsVo.put("saveBucketName", dom.text("saveBucketName"));
			paramsVo.put("useConfigUriRouting", dom.text("useConfigUriRouting"));
		}
		return paramsVo;
	}
	
	/**
	 * Same shape as the gateway extraction, limited to the push base URI and register verb; an
	 * absent sgiPushService node gives an empty map.
	 */
	private HashMap<String, String> _extractSgiPushParams(XmlDom xml) {
		XmlDom dom = xml.tag("sgiPushService");
		HashMap<String, String> paramsVo = new HashMap<String, String>();
		if (dom != null) {
			paramsVo.put("baseUri", dom.text("baseUri"));
			paramsVo.put("registerVerb", dom.text("registerVerb"));
		}
		return paramsVo;
	}
	
	public HashMap<String, String> getSgiGatewayInfo() {
		return (_sgiGatewayService != null) ? _sgiGatewayService.getDeviceInfo() : null;
	}
	
	/**
	 * The delegate may name the raw resource; an empty name falls back to static_config. Any
	 * failure in lookup or parsing is printed and null is returned.
	 */
	private XmlDom _loadStaticParams(){
		String configResFileName = _delegate.willLoadStaticConfigData(this);
		if (configResFileName.equals("")) configResFileName = "static_config";
		
		XmlDom res = null;
		
		try {
			int id = MdiUtils.getResourceIdByName(_activity.getPackageName(), "raw", configResFileName);
			res = new XmlDom(_activity.getResources().openRawResource(id));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * A downloaded config.xml takes precedence. If it fails to parse, the bundled raw resource is
	 * used, named by the delegate or defaulting to config. Null is returned when both fail.
	 */
	private XmlDom _loadConfigData() {
		String configResFileName = _delegate.willLoadConfigData(this);
		if (configResFileName.equals("")) configResFileName = "config";
		
		XmlDom res = null;
		    	
		// try to load the config from downloaded version first
		File configXmlFile = _configService.getDownloadedFile("config.xml");
		if (configXmlFile != null) {
			try {
				res = new XmlDom(MdiUtils.readFileText(configXmlFile));
				return res;
			} catch (SAXException e) {
				// if dynamic config xml failed to parse, revert to default configuration
				e.printStackTrace();
			}
		}
		
		// otherwise load from bundled config file
		try {
			int id = MdiUtils.getResourceIdByName(_activity.getPackageName(), "raw", configResFileName);
			res = new XmlDom(_activity.getResources().openRawResource(id));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Cancelling on pause prevents a download from finishing and reloading params while the
	 * activity is not in the foreground.
	 */
	public void onAppPause() {
		// stop any running config update
		_configService.cancelUpdate();
	}
	
	public void onAppDestroy() {
		_configService.cancelUpdate();
	}
	
	public XmlDom getData(){
		return _xmlData;
	}
	
	/**
	 * Looks up a direct child of the active config root by name.
	 */
	public XmlDom getData(String nodeName){
		return _xmlData.child(nodeName);
	}
	
	public String getImagesFolderUri() {
		return _imagesFolderUri;
	}
	
	public String getHomeUri(){
		return _homeUri;
	}
	
	/**
	 * Builds the environment picker data. With no environments node, the result is one DEFAULT
	 * entry for the current URI at index 0. Otherwise each configUri child adds its URL and its
	 * title attribute, or the URL when the title is missing. The index is that of the last entry
	 * equal to the current URI, or 0 if none matches.
	 */
	public HashMap<String, Object> getConfigEnviros() {
		HashMap<String, Object> res = new HashMap<String, Object>();
		XmlDom enviros = _xmlData.child("environments");
		if (enviros == null) {
			res.put("urls", new String[] { _configUri });
			res.put("titles", new String[] { "DEFAULT" });
			res.put("curConfigUrlIndex", 0);
		} else {
			List<XmlDom> items = enviros.children("configUri");
			String[] itemUrls = new String[items.size()];
			String[] itemTitles = new String[items.size()];
			int i = 0;
			Integer curConfigIndex = 0;
			for (XmlDom item: items) {
				itemUrls[i] = item.text();
				if (item.attr("title") != null) {
					itemTitles[i] = item.attr("title").toString();
				} else {
					itemTitles[i] = itemUrls[i];
				}
				if (itemUrls[i].equals(_configUri)) {
					curConfigIndex = i;
				}
				i++;
			}
			res.put("urls", itemUrls);
			res.put("titles", itemTitles);
			res.put("curConfigUrlIndex", curConfigIndex);
		}
		
		return res;
	}
	
	public String getFirstPageUri(){
		return _firstPageUri;
	}
	
	/**
	 * Returns the platform ANDROID_ID, which the gateway service uses as the device identifier.
	 */
	@Override
	public String getDeviceUdid() {
		return Settings.Secure.getString(_activity.getContentResolver(), Settings.Secure.ANDROID_ID); 
	}
	
    /**
     * Reuses a stored GCM id when one exists for this app version. Otherwise it registers in the
     * background, and the id is persisted only after the push backend accepts it.
     */
    public void initPush(){
		MdiUtils.log("NativeShellAppModel._initPush");
        // Check device for Play Services APK. If check succeeds, proceed with GCM registration.
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(_activity.getBaseContext());
            String regId = _getRegistrationId();

            if (regId.isEmpty()) {
            	MdiUtils.log("push: regId is empty - registering... ");
                _registerInBackground();
            }else{
            	_devicePushToken = regId;
            	MdiUtils.log("push: GCM regId already in use, no need to register (push token) = "+regId);
            }
        } else {
            MdiUtils.log("No valid Google Play Services APK found.");
        }
    }
    
    /**
     * Returns true only when Play Services reports SUCCESS. For a recoverable error it shows the
     * resolution dialog once per process, and an Error thrown while showing the dialog is logged
     * instead of crashing.
     */
    public boolean checkPlayServices() {
    	boolean hasPlayServices=false;
    	MdiUtils.log(this, "checkPlayServices");
    	if (googlePlayDialogDisplayed) {
    		MdiUtils.log(this, "GooglePlayDialogDisplayed is now true - skipping dialog.");
    	} else {
            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(_activity.getBaseContext());
            if (resultCode != ConnectionResult.SUCCESS) {
                if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                	googlePlayDialogDisplayed = true;
                	try {
                		GooglePlayServicesUtil.getErrorDialog(resultCode, _activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
                	} catch (Error e) {
                		MdiUtils.log(this, "checkPlayServices error..."+e);
                	}
                } else {
                	MdiUtils.log("Push on this device is not supported.");
                }
            } else {
            	hasPlayServices=true;
            }
    	}
        return hasPlayServices;
    }
    
    /**
     * Stores the id together with the current versionCode in the delegate-named preferences file;
     * commit writes synchronously.
     */
    private void _storeRegistrationId(String regId) {
        final SharedPreferences prefs = getPreferences();
        int appVersion = _getAppVersion();
        MdiUtils.log("Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }
    
    /**
     * Returns an empty string when no id is stored or when this launch follows an app update,
     * which forces a fresh registration.
     */
    private String _getRegistrationId() {
        final SharedPreferences prefs = getPreferences();
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
        	MdiUtils.log("Registration not found.");
            return "";
        }
        
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        if (_isNewlyUpdated) {
        	registrationId = "";
        }
            
        return registrationId;
    }
    
    /**
     * Integer.MIN_VALUE as the default makes a first install with no stored version count as newly
     * updated, so it also starts from the bundled config.
     */
    private Boolean _isAppNewlyUpdated() {
    	final SharedPreferences prefs = getPreferences();
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = _getAppVersion();
        if (registeredVersion != currentVersion) {
        	MdiUtils.log("App version changed. App has been updated.");
            return true;
        } 
    	return false;
    }
    
    // stores the current app version in the app's own preferences file
    private void _storeAppId() {
    	SharedPreferences prefs = _activity.getSharedPreferences(_delegate.getAppName(this), Context.MODE_PRIVATE);
        int appVersion = _getAppVersion();
        MdiUtils.log("Saving app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }
    
    /**
     * Registration runs on an AsyncTask because gcm.register blocks on the network. The token
     * field is written from the worker thread, and an IOException only produces a log message, so
     * no id is sent to the backend in that case.
     */
    private void _registerInBackground() {
    	final NativeShellAppModel model = this;
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        // GCM may not be set yet if this path runs without initPush having
                        // assigned it.
                        gcm = GoogleCloudMessaging.getInstance(model._activity.getBaseContext());
                    }
                    
                	// register with the GCM sender id provided by the delegate
                	String regId = gcm.register(model._delegate.getGcmSenderId(model));
                	msg = "Push: Device registered, registration ID="+regId;
                	_devicePushToken = regId;
                	
                	// send id to be stored on server to backend service
                	_sendRegistrationIdToBackend(regId);
                    
                } catch (IOException ex) {
                    msg = "Push: Error - " + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
            	MdiUtils.log(this, msg);
            }
        }.execute(null, null, null);
    }
    
    /**
     * Uses versionCode, not versionName, so only a change in the numeric build version counts as
     * an update.
     */
    private int _getAppVersion() {
		Context context = _activity.getBaseContext();
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    
    /**
     * The preference file name comes from the delegate's getAppName, and the version, registration
     * and first-page methods all use this same file.
     */
    public SharedPreferences getPreferences() {
        return _activity.getSharedPreferences(_delegate.getAppName(this), Context.MODE_PRIVATE);
    }
    
    protected String _getAppName() {
		return "";
	}

	private void _sendRegistrationIdToBackend(String regId) {
		_sgiPushService.registerDevice(regId);
	}
	
	@Override
	public String getDeviceUdid(SgiPushNotificationService service) {
		return Settings.Secure.getString(_activity.getContentResolver(), Settings.Secure.ANDROID_ID); 
	}

	/**
	 * When two cookies share a name, the later one replaces the earlier entry in the map.
	 */
	@Override
	public HashMap<String, String> getExtraParams(SgiPushNotificationService service) {
		HashMap<String, String> paramsVo = new HashMap<String, String>();
    	CookieManager cookieManager = CookieManager.getInstance();
    	String cookieString = cookieManager.getCookie(_homeUri);
    	if (cookieString != null) {
    		// Each "name=value" cookie pair becomes one map entry; the value may be empty or hold '='.
    		String[] nvPairs = cookieString.split(";");
    		for (String nvpair : nvPairs) {
    			Pattern p = Pattern.compile("=");
    			String[] parts = p.split(nvpair.trim(), 2);
    			paramsVo.put(parts[0], parts[1]);
    		}
    	}
		return paramsVo;
	}

	@Override
	public String getCookies(SgiPushNotificationService service) {
		CookieManager cookieManager = CookieManager.getInstance();
		String cookies = cookieManager.getCookie(_homeUri);
		return cookies;
	}

	@Override
	public void registerDeviceFailed(SgiPushNotificationService service, int code, String message) {
		MdiUtils.log(this, "registerDeviceFailed: "+message);
		sendGaTrackingEvent("Push", "Push Token Registration Failed");
		
	}

	@Override
	public void registerDeviceSucceeded(SgiPushNotificationService service,	String gcmDeviceId) {
		MdiUtils.log(this, "registerDeviceSucceeded - storing id");
		_storeRegistrationId(gcmDeviceId);
		sendGaTrackingEvent("Push", "Push Token Registration Succeeded");
	}
	
	/**
	 * Storing an empty string makes _getRegistrationId report no registration, and it also stamps
	 * the current app version.
	 */
	public void resetPushRegistrationId() {
		_storeRegistrationId("");
	}
	
	/**
	 * Uses a LinkedHashMap so entries are shown in insertion order. The map stays empty when the
	 * activity is null or the package lookup throws, because that lookup is the first step.
	 */
	public Map<String,String> getEnvironmentInfo() {
		Map<String,String> result = new LinkedHashMap<String,String>();
		
		if (_activity != null) {
			try {
				PackageManager manager = _activity.getPackageManager(); 
				PackageInfo info;
	
				info = manager.getPackageInfo(_activity.getPackageName(), 0);
				result.put("App Name", info.packageName);
				result.put("App Version", info.versionName);
				result.put("SGI Native Shell Lib", sgiNativeLibraryVersion);
				result.put("MDI Mobile API Lib", "1.0.29");
				result.put("Current Home Page", _homeUri);
				
				result.put("Dynamic Config Status", _configService.status);
				
				String lastUpdateString = "---";
				if (_lastUpdate > 0) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
					// _lastUpdate is in seconds, so it is multiplied by 1000 to get the
					// milliseconds that Date expects.
					lastUpdateString = sdf.format(new Date(_lastUpdate*1000)); // formatted in the device's time zone
				}
				result.put("Last Config Update Attempt", lastUpdateString);
				result.put("Config URL", _configUri);
				result.put("Config URI was retrieved from", _configUriSource);
				
				String pushToken = getPushToken();
				result.put("Push Token", pushToken);
				
				String udid = getDeviceUdid();
				result.put("UDID", udid);
				
				String deviceRegId = "";
				// The gateway device id is shown only when the gateway info map has a deviceRegId
				// key; otherwise it is an empty string.
				HashMap<String, String> gatewayInfo = getSgiGatewayInfo();
				if (gatewayInfo != null && gatewayInfo.containsKey("deviceRegId")) {
					deviceRegId = gatewayInfo.get("deviceRegId");
				}
				result.put("SGI Gateway Device ID", deviceRegId);
				
	
			} catch (PackageManager.NameNotFoundException e) {
				MdiUtils.log("NativeShellAppModel: Unable to populate environment info!");
			}
		}
		
		return result;
	}
	
	/**
	 * Defaults to false until firstPageWasDisplayed writes the flag; the flag persists across
	 * launches.
	 */
	public boolean getHasFirstPageBeenDisplayed() {
		SharedPreferences prefs = _activity.getSharedPreferences(_delegate.getAppName(this), Context.MODE_PRIVATE);
		boolean firstPage = prefs.getBoolean("FIRST_PAGE_DISPLAYED", false);
		return firstPage;
	}
	
	/**
	 * Checking the flag first avoids a preferences write on every page after the first.
	 */
	public void pageWasDisplayed() {
		// if the first page has not been displayed yet, mark it as displayed
		if (!getHasFirstPageBeenDisplayed()) {
			firstPageWasDisplayed();
		}
	}
	
	public void firstPageWasDisplayed() {
		SharedPreferences prefs = _activity.getSharedPreferences(_delegate.getAppName(this), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("FIRST_PAGE_DISPLAYED", true);
		editor.commit();
	}

	public void scanStarted() {
		sendGaTrackingEvent("Scanner", "Scanning Initiated", "", "Scanner");
	}

	/**
	 * The checks run in order: a USER_CANCELLED format counts as a cancel, then an empty result
	 * counts as a failure, and anything else, including a null result, is reported as a success.
	 */
	public void scanResultReceived(String result, String format) {
		if (format != null && format.equals("USER_CANCELLED")) {
			sendGaTrackingEvent("Scanner", "Scanning Canceled", "", "Scanner");
		} else if (result != null && result.equals("")) {
			sendGaTrackingEvent("Scanner", "Scanning Failure", "", "Scanner");
		} else {
			sendGaTrackingEvent("Scanner", "Scanning Success", "", "Scanner");
		}
	}

	public void autoAuthLoggedInUser() {
		sendGaTrackingEvent("Auto Auth", "Auto Auth Success");
	}
	
}
