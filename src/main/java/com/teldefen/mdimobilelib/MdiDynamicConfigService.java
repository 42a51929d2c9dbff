/*
 * Downloads a remote config.xml and the images it references into a staging folder in the cache,
 * then copies the staged set into a persistent folder that callers read through getDownloadedFile.
 * updateConfigData starts the flow. AQuery calls _configDataLoaded by name, which either stops
 * when the text matches the installed copy or parses it and launches the image downloads. Each
 * _imageLoaded counts a success until _updateCompleted installs the set. The _isUpdating flag
 * blocks overlapping runs and is cleared on every finishing path, and the delegate is told of the
 * start, of failure and of success.
 */
package com.teldefen.mdimobilelib;

import android.app.Activity;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.auth.BasicHandle;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.XmlDom;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.SAXException;

public class MdiDynamicConfigService {
	
	private IMdiDynamicConfigServiceDelegate _delegate;
	private String _configUri;
	private Activity _activity;
	private BasicHandle _basicAuthHandle;

	private boolean _isUpdating;
	@SuppressWarnings("unused")
	private long _currentConfigModifiedDate;
	
	/**
	 * _numImagesToDownload starts as the number of image tags and drops by one for each skipped
	 * tag; _downloadedImageCount counts successful callbacks, and when the two are equal the
	 * staged set is installed.
	 */
	private int _downloadedImageCount;
	private int _numImagesToDownload;
	
	private File _tempFolder;
	private File _destFolder;
	
	private AQuery _aq;

	/**
	 * Human-readable progress text, overwritten at each stage; this class only writes it.
	 */
	public String status;
	
	public MdiDynamicConfigService(Activity activity, IMdiDynamicConfigServiceDelegate delegate) {
		_delegate = delegate;
		_activity = activity;
		_isUpdating = false;
		_downloadedImageCount = 0;
		_numImagesToDownload = 0;
		// Staging goes under the cache directory and the installed config under the files
		// directory.
		_tempFolder = new File(_activity.getCacheDir().getAbsolutePath() + "/temp");
		_destFolder = new File(_activity.getFilesDir().getAbsolutePath() + "/mdiDynamicConfig");
		_aq = new AQuery(activity);
		status = "Idle";
	}
	
	/**
	 * Only checks that the installed folder exists, not that it holds a config.xml or any images.
	 */
	public boolean isConfigDataReady() {
		boolean res = _destFolder.exists();
		return res;
	}

	public boolean isUpdating() {
		return _isUpdating;
	}
	
	/**
	 * Resolves path under the installed folder. Returns null if no config is installed, if the
	 * file is missing, or if the path resolves outside the folder, such as ../x.
	 */
	public File getDownloadedFile(String path) {
		if (isConfigDataReady()) {
			File file = new File(_destFolder.getAbsolutePath() + "/" + path);
			if (_isInsideFolder(_destFolder, file) && file.exists()) {
				return file;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Ignored while an update is running or when configUri is null. _configUri is stored before
	 * setAuthCredentials runs, because that method does nothing without it, and the user agent is
	 * set on the shared AQuery callbacks before the download starts. The download is asynchronous,
	 * so configUpdateInitiated is called before any result arrives.
	 */
	public void updateConfigData(String configUri, List<XmlDom> auths) {
		MdiUtils.log(this, "updateConfigData");
		if (_isUpdating) {
			Log.d("", "Update already in progress...");
			return;
		}
		if (configUri == null) {
			MdiUtils.log(this, "no config url defined - skipping update.");
			return;
		}
		
		_configUri = configUri;
		
		_isUpdating = true;
		_downloadedImageCount = 0;
		
		this.setAuthCredentials(auths);
		
		String ua = _delegate.getUserAgentString(this);
		AjaxCallback.setAgent(ua);
		BitmapAjaxCallback.setAgent(ua);

		if (!_tempFolder.exists()) {
			_tempFolder.mkdir();
		}
		
		String fileName = _tempFolder.getAbsolutePath() + "/" + "config.xml";
		File file = new File(fileName);

		status = "Updating: downloading config.xml...";
		_aq.auth(_basicAuthHandle);
		// AQuery calls the method named _configDataLoaded on this object when the download ends,
		// so that method must stay public with its (String, File, AjaxStatus) signature.
		_aq.download(_configUri, file, this, "_configDataLoaded");
		
		_delegate.configUpdateInitiated();
	}
	
	public void _configDataLoaded(String url, File xmlFile, AjaxStatus status) {
		XmlDom xml;
      MdiUtils.log(this, "_configDataLoaded");
		if (!_checkStatus(status)) {
         this.status = "Config xml download failed: "+url+", " + "Error: " + status.getError();
		   _isUpdating = false;
		   _delegate.configUpdateFailed();
		} else {
			MdiUtils.log("Successfully downloaded config file:");
			
			String xmlString = MdiUtils.readFileText(xmlFile);

			// When the text equals the installed config.xml, the run ends here without any
			// delegate callback.
			if (!_isConfigFileNew(xmlFile, status)) {
			
			   this.status = "Idle (last check revealed no modifications, skipping update.)";
			   _isUpdating = false;
			   
			} else {
		
    			xml = null;
    			try {
    				xml = new XmlDom(xmlString);
    			} catch (SAXException e) {
    				e.printStackTrace();
    			}
    			
    			if (xml == null) {
    				this.status = "Config xml parsing failed: " + url;
    				_isUpdating = false;
    				_delegate.configUpdateFailed();
    				return;
    			}
    			
    			// Retrieve auth info, if provided.
    			this.setAuthCredentials(xml.tags("domain"));

    			_updateImages(xml);
			}
		}
	}
	
	/**
	 * Compares the full text of the two files, so any difference, even in whitespace, counts as
	 * new.
	 */
	private boolean _isConfigFileNew(File newXmlFile, AjaxStatus status) {
		String fileName = _destFolder.getAbsolutePath() + "/" + "config.xml";
		File currentConfigfile = new File(fileName);
		
		// Check current config file against the new config file - if the same, then we don't update.
		String curXmlString = MdiUtils.readFileText(currentConfigfile);
		String newXmlString = MdiUtils.readFileText(newXmlFile);
		return !newXmlString.equals(curXmlString);
	}
	
	private static boolean _isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath();
			String target = file.getCanonicalPath();
			// Canonical paths resolve .. and symbolic links. Appending the separator rejects the
			// folder itself and also siblings whose names share the prefix, such as
			// mdiDynamicConfigX.
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	private boolean _checkStatus(AjaxStatus status) {
		// Accepts codes 1 to 299; zero, negative codes, and any code of 300 or more count as
		// failure.
		return status.getCode() > 0 && status.getCode() < 300;
	}
	
	private void _updateImages(XmlDom xml) {
		status = "Updating Images..";
	      MdiUtils.log(this, "_updateImages");
		// Images come from three tag names. Example: tags a.png, a.png and one with empty text
		// give a count of 3, then two decrements, so one download is awaited.
		List<XmlDom> images = xml.tags("imagePath");
		images.addAll(xml.tags("touchedImagePath"));
		images.addAll(xml.tags("icon"));
		
		HashSet<String> downloadingImages = new HashSet<String>();
		_numImagesToDownload = images.size();
		String imageFolderRootUri = xml.text("imagesFolderUri");
		for (XmlDom image : images) {
			String path = image.text();
			if (downloadingImages.contains(path) || path.equals("")) {
				_numImagesToDownload--;
			} else {
				downloadingImages.add(path);
				// Each image URL is imagesFolderUri plus /android/ plus the tag's path, then
				// passed through MdiUtils.transformImageUri.
				String imageUrl = imageFolderRootUri + "/android/" + path;
				imageUrl = MdiUtils.transformImageUri(imageUrl, _activity.getApplicationContext());
				if (!_tempFolder.exists()) {
					_tempFolder.mkdir();
				}
				String fileName = MdiUtils.getFileNameFromPath(imageUrl, false);
				fileName = _tempFolder.getAbsolutePath() + "/" + fileName;
				File file = new File(fileName);
				// A name that would resolve outside the staging folder is skipped and removed from
				// the count.
				if (!_isInsideFolder(_tempFolder, file)) {
					MdiUtils.log(this, "Skipping image with invalid file name: " + path);
					_numImagesToDownload--;
					continue;
				}
				_aq.auth(_basicAuthHandle);
				_aq.download(imageUrl, file, this, "_imageLoaded");
			}
		}
		// With no images, or every tag skipped, no download will call back, so the staged config is
		// installed now.
		if (_numImagesToDownload == 0) {
			this._updateCompleted();
		}
	}
	
	/**
	 * Any single image failure cancels the pending requests, deletes the staging folder and aborts
	 * the whole update.
	 */
	public void _imageLoaded(String url, File imageFile, AjaxStatus status) {
		if (!_checkStatus(status)) {
	      MdiUtils.log(this, "Image download failed: "+url+", " + "Error: " + status.getError());
   		this.status = "Idle (last update failed - Image download failed: "+url+", " + "Error Code: " + status.getCode();
			this.cancelUpdate();
			_delegate.configUpdateFailed();
		} else {
			_downloadedImageCount++;
			if (_downloadedImageCount == _numImagesToDownload) {
				_updateCompleted();
			}
		}
	}
	
	/**
	 * The copy must finish before the staging folder is deleted. On a copy failure, cancelUpdate
	 * discards the staged files and the delegate is told of the failure.
	 */
	private void _updateCompleted() {
	   MdiUtils.log(this, "_updateCompleted");
		try {
			MdiUtils.copyFileOrFolder(_tempFolder, _destFolder);
		} catch (IOException e) {
			e.printStackTrace();
			this.status = "Idle (last update failed - Copying the config failed: " + e.getMessage() + ")";
			this.cancelUpdate();
			_delegate.configUpdateFailed();
			return;
		}
		_isUpdating = false;
		MdiUtils.deleteFolder(_tempFolder);
		
		status = "Idle (last update succeeded).";

      _delegate.configDataUpdated();
	}
	
	public void cancelUpdate() {
		_aq.ajaxCancel();
		_isUpdating = false;
		MdiUtils.deleteFolder(_tempFolder);
	}
	
	/**
	 * Cancels any running update first, then deletes the installed folder, so isConfigDataReady
	 * reports false once that folder is gone.
	 */
	public void removeActiveConfig() {
		this.cancelUpdate();
		MdiUtils.deleteFolder(_destFolder);
	}
	
	/**
	 * Called with the auths passed to updateConfigData and again with the domain tags of each
	 * parsed config. When no domain matches, the existing handle is kept.
	 */
	public void setAuthCredentials(List<XmlDom> authDomains) {
		if (_configUri != null) {
			Iterator<XmlDom> iterator = authDomains.iterator();
			while (iterator.hasNext()) {
				XmlDom domain = iterator.next();
				// The first "BasicAuth" domain whose URL is a substring of _configUri supplies the credentials.
				if (domain.attr("type").toLowerCase().contains("basicauth") && _configUri.toLowerCase().contains(domain.text("loginBaseUri").toLowerCase())) {
					String userName = domain.text("userName");
					String password = domain.text("password");
					this._basicAuthHandle = new BasicHandle(userName, password);
					return;
				}
			}
		}
	}
}
