/*
 * A Cordova plugin that serves JavaScript calls from the native shell. It returns the device UDID
 * and gateway info from the shared app model, stores a chosen promotion name on the host activity,
 * and runs a barcode scan. A scan request saves its callback and checks for autofocus: without it
 * a warning dialog appears, and its OK button launches the capture activity through the dialog
 * delegate. Scanner settings from the app model's XML are copied into the launch intent. The
 * result returns through onActivityResult, which clears the shared scanning flag, answers the
 * saved scan callback and notifies the model.
 */
package org.apache.cordova.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.androidquery.util.XmlDom;
import com.teldefen.mdimobilelib.MdiUtils;
import com.teldefen.mdinativeshelllib.IMdiAlertDialogDelegate;
import com.teldefen.mdinativeshelllib.NativeShellActivity;
import com.teldefen.mdinativeshelllib.models.NativeShellAppModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class SgiNativeShellCordovaPlugin extends CordovaPlugin implements IMdiAlertDialogDelegate{
    
    private CallbackContext _callbackContext;
    private CallbackContext _scanCallbackContext;
    private CallbackContext _monitorCallbackContext;
    private CallbackContext _proximityCallbackContext;
    private boolean _isScanning = false;
   

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Every call replaces the stored context; a scan keeps its own until its result arrives.
        _callbackContext = callbackContext;  
		boolean returnValue = true;
        if (action.equals("scanBarcode")) {
        	scanBarCode();
        }
        else if (action.equals("getDeviceUdid")) {
        	getDeviceUdid();
        }
        else if(action.equals("getMobileGatewayInfo")){
        	getMobileGatewayInfo();
        }
        else if(action.equals("changePromotion")){
        	
        	// Index 0 carries the promotion name; if the array has no element there,
        	// JSONArray.getString throws and the JSONException propagates out of execute.
        	if(args.getString(0) != null){
        		String name = args.getString(0);
        		 Log.e("The selected Promo name is",name);
        		 setPromotionName(name);
            }
        }
        else {
        	// Returning false tells Cordova the action name is not recognised.
        	returnValue = false;
        }
        return returnValue;
	}
	
	
	/******************
	 * Plugin Methods
	 ******************/
	

   /**
    * Sends the device UDID from the app model to the callback, or an error if the app model is missing.
    * 
    */
    private void getDeviceUdid() {
    	NativeShellAppModel model = NativeShellAppModel.getSharedInstance();
    	if (model != null) {
    		_callbackContext.success(model.getDeviceUdid());
    	} else {
    		_callbackContext.error("App Model not found!");
    	}
    }
   
    
    // Stores the selected promotion name on the activity
    private void setPromotionName(String name){
    	
    	// The cast assumes the host activity is a NativeShellActivity; any other activity would
    	// throw ClassCastException.
    	NativeShellActivity activity = (NativeShellActivity)cordova.getActivity();
		activity.promoString = name;

    }
	   
    /*
     * Get SGI gateway Info
     * 
     */
    
    public void getMobileGatewayInfo(){
    	
    	
    	 NativeShellAppModel appModel = NativeShellAppModel.getSharedInstance();
    	 
    	 if(appModel == null){
    		
    		 _callbackContext.error("App Model not found!");
    	      
    	 }else{
    		 HashMap<String, String> response = appModel.getSgiGatewayInfo();
    		 if(response == null){
    			 _callbackContext.error("SGI Gateway info not found!"); 
    		 }else{
    			 // Each map entry becomes a string property of the object sent to JavaScript.
    			 JSONObject finalObject = new JSONObject(response);
    			 _callbackContext.success(finalObject);
    		 }
    	 }
    	 
    	
    }

	
	

     
    /******************
     * Bar Code Scanner
     ******************/
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		MdiUtils.log(this, "onActivityResult");
		// Only results carrying the request code used in _launchScanActivity are handled; other
		// results are ignored.
		if (requestCode == 19681) {
			NativeShellAppModel appModel = NativeShellAppModel.getSharedInstance();
			// The flag is cleared before replying, so a callback that starts another scan is not
			// blocked.
			_isScanning = false;
			if (resultCode == Activity.RESULT_OK) {
				String result = intent.getStringExtra("result");
				String format = intent.getStringExtra("format");
				// Substituting blanks means JavaScript always gets both keys as strings.
				if (result == null || format == null) {
					MdiUtils.log(this, "scanResultReceived, but result or type not set in intent... returning blank result");
					result = "";
					format = "";
				}
				MdiUtils.log(this, "scanResultReceived... " + result + " (" + format + ") Sending result to js...");
				JSONObject res = new JSONObject();
				try {
					res.put("result", result);
					res.put("format", format);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The reply goes to the context saved when the scan began, because later execute
				// calls may have replaced _callbackContext in the meantime.
				_scanCallbackContext.success(res);
				
				appModel.scanResultReceived(result, format);
			} else {
				// A cancelled or failed scan is still reported as success, with an empty result
				// and format, so callers tell it apart only by the empty strings.
				JSONObject res = new JSONObject();
				try {
					res.put("result", "");
					res.put("format", "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				_scanCallbackContext.success(res);
				appModel.scanResultReceived("", "");
			}
		}
	}

	private void scanBarCode() {
		// While a scan is in flight, a repeat request is ignored and its callback gets no reply.
		if (!_isScanning) {
			_scanCallbackContext = _callbackContext;
			// Without autofocus the scanner is not launched directly; it starts only if the user
			// presses OK on the warning.
			if (!(cordova.getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS))) {
				_showCameraWarning();
			} else {
				_launchScanActivity();
			}
			// The model is told a scan started in both branches, even before the user answers the
			// warning.
			NativeShellAppModel.getSharedInstance().scanStarted();
		}
	}
	
	private void _launchScanActivity() {
		// This second check guards the path through the dialog's OK button, which calls here
		// directly.
		if (!_isScanning) {
			_isScanning = true;
			Context context = cordova.getActivity().getApplicationContext();
		    // The capture screen class comes from the shell activity, so the plugin does not
		    // hard-code a scanner.
		    Intent intent = new Intent(context, NativeShellActivity.getSharedInstance().captureActivityClass);
		    
		    this.putConfigurationIntoIntent(intent);
			
		    // Passing this plugin routes the result back to its own onActivityResult.
		    cordova.startActivityForResult(this, intent, 19681);
		}
	}
	
	/**
	 * function to show an alert dialog warning that the device does not have autofocus
	 */
	private void _showCameraWarning() {
		NativeShellActivity activity = (NativeShellActivity)cordova.getActivity();
		activity.showCameraWarning(this);
		
	}

	@Override
	public void mdiAlertDialogOkPressed(AlertDialog.Builder dialog) {
		this._launchScanActivity();
	}

	/**
	 * Cancel launches nothing, so no scan result follows.
	 */
	@Override
	public void mdiAlertDialogCancelPressed(AlertDialog.Builder dialog) {
	}
	
	/**
	 * function to extract configuration items from the app model and put them into the intent extras
	 * @param intent
	 */
	private void putConfigurationIntoIntent(Intent intent) {
		// Reads barCodeScanner from the app config: direction and effortLevel as child text, a
		// scanArea element's x, y, width and height attributes, and format elements under formats.
		// Values stay strings, and any missing one leaves its extra unset.
		NativeShellAppModel appModel = NativeShellAppModel.getSharedInstance();
		if (appModel != null) {
			XmlDom appConfig = appModel.getData();
			if (appConfig != null) {
				XmlDom scannerOptions = appConfig.child("barCodeScanner");
				if (scannerOptions != null) {
					String dir_string = scannerOptions.text("direction");
					if (dir_string != null) {
						intent.putExtra("direction", dir_string);
					}
					String el_string = scannerOptions.text("effortLevel");
					if (el_string != null) {
						intent.putExtra("effortLevel", el_string);
					}					
					XmlDom scanAreaTag = scannerOptions.child("scanArea");
					if (scanAreaTag != null) {
						String x_string = scanAreaTag.attr("x");
						if (x_string != null) {
							intent.putExtra("scanAreaX", x_string);
						}
						String y_string = scanAreaTag.attr("y");
						if (y_string != null) {
							intent.putExtra("scanAreaY", y_string);
						}
						String w_string = scanAreaTag.attr("width");
						if (w_string != null) {
							intent.putExtra("scanAreaWidth", w_string);
						}
						String h_string = scanAreaTag.attr("height");
						if (h_string != null) {
							intent.putExtra("scanAreaHeight", h_string);
						}
					}
					XmlDom formats_dom = scannerOptions.child("formats");
					if (formats_dom != null) {
						// Each format element adds its text as one entry, so two format children
						// yield a two-item list; an empty formats element still puts an empty
						// list.
						List<XmlDom> children = formats_dom.children("format");
						ArrayList<String> fmtValues = new ArrayList<String>();
						for (XmlDom child : children) {
							fmtValues.add(child.text());
						}
						intent.putStringArrayListExtra("formats", fmtValues);
					}
				}
			}
		}
	}

}
