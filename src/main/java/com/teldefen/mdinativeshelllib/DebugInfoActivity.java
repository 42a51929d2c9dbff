/*
 * Shows a screen of environment details and offers tools built on them. onCreate inflates the
 * layout, finds each button by resource name and links it to the close, e-mail, config or URL
 * action, then fills a text view from the shared NativeShellAppModel's environment map.
 * _getInfoAsString turns that map into text, which heads the e-mail body; a logcat dump fills the
 * rest. The "configEnviros" extra is only carried through to DynamicConfigActivity, and the config
 * and URL buttons are hidden unless the build's DEBUG flag is true.
 */
package com.teldefen.mdinativeshelllib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.teldefen.mdimobilelib.MdiUtils;
import com.teldefen.mdinativeshelllib.models.NativeShellAppModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DebugInfoActivity extends Activity {
    /**
     * Key/value pairs from the app model, read once in onCreate; when it is null the info text is
     * left unset.
     */
    private Map<String, String> _debugInfoBundle;
    private File _logFile;
    private HashMap<String, Object> _configEnviros;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The map is kept as received and passed on unchanged by _openConfig, so its keys must
        // match what DynamicConfigActivity reads.
        _configEnviros = (HashMap<String,Object>)intent.getSerializableExtra("configEnviros");

        // Layout and ids are looked up by name at run time, so the host app's resources must use
        // these exact names.
        int resourceId = MdiUtils.getResourceIdByName (getPackageName(), "layout", "activity_debug_info");
        setContentView(resourceId);

        resourceId = MdiUtils.getResourceIdByName (getPackageName(), "id", "btnClose");
        Button btnClose = (Button) findViewById(resourceId);
        final DebugInfoActivity activity = this;
        btnClose.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity._close();
            }
        });

        resourceId = MdiUtils.getResourceIdByName (getPackageName(), "id", "btnEmail");
        Button btnEmail = (Button) findViewById(resourceId);
        btnEmail.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity._sendLogsByEmail();
            }
        });

        resourceId = MdiUtils.getResourceIdByName (getPackageName(), "id", "btnConfig");
        final Button btnConfig = (Button) findViewById(resourceId);
        btnConfig.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity._openConfig();
            }
        });

        resourceId = MdiUtils.getResourceIdByName (getPackageName(), "id", "btnUrl");
        final Button btnUrl = (Button) findViewById(resourceId);
        btnUrl.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity._openUrl();
            }
        });
        // config and url buttons are only available in debug builds
        boolean debug = (boolean) MdiUtils.getBuildConfigValue(getApplicationContext(), "DEBUG");
        if (!debug) {
            btnUrl.setVisibility(View.GONE);
            btnConfig.setVisibility(View.GONE);
        }
        NativeShellAppModel appModel = NativeShellAppModel.getSharedInstance();
        _debugInfoBundle = appModel.getEnvironmentInfo();
        _updateEnvironmentInfoText();
    }

    private void _close() {
        finish();
    }

    /***
     * Returns the DebugInfo bundle as a preformatted String.
     * @return debugInfoText stringified String format of _debugInfoBundle
     */
    private String _getInfoAsString() {
        // Each entry adds "key: value" and a blank line after the header, in the map's own
        // iteration order; for {"Build":"7"} the result is the header, a blank line, then "Build:
        // 7" and a blank line.
        String debugInfoText = "SGI Native Shell SDK Environment Info\n\n";

        Set<String> keys = _debugInfoBundle.keySet();
        if (keys != null) {
            for (String key: keys) {
                debugInfoText += key + ": ";
                debugInfoText += _debugInfoBundle.get(key);
                debugInfoText += "\n\n";
            }
        }
        return debugInfoText;
    }

    private void _updateEnvironmentInfoText()
    {
        if (_debugInfoBundle != null) {
            int resourceId = MdiUtils.getResourceIdByName (getBaseContext().getPackageName(), "id", "txtDebugInfo");
            TextView txtInfo = (TextView)findViewById(resourceId);
            txtInfo.setText(_getInfoAsString());
        }
    }

    private void _openConfig() {
        // This activity finishes before the config screen starts, so pressing back there does not
        // return to it.
        this._close();
        Intent intent = new Intent(getApplicationContext(), DynamicConfigActivity.class);
        intent.putExtra("configEnviros", _configEnviros);
        startActivityForResult(intent, 0);
    }

    private void _openUrl() {
        this._close();
        NativeShellAppModel appModel = NativeShellAppModel.getSharedInstance();
        // URL entry is handed to the shell activity held by the app model.
        appModel.getActivity().enterUrl();
    }

    private void _sendLogsByEmail () {
        MdiUtils.log("_sendLogsByEmail");
        // get the LogCat file
        PackageInfo packageInfo;
        try {
            packageInfo = this.getPackageManager ().getPackageInfo (this.getPackageName (), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Without package info there is no package name to filter logcat by, so nothing is
            // sent.
            return;
        }
        MdiUtils.log("    building log file...");

        BufferedReader bufferedReader = null;
        StringBuilder log = null;
        Process process = null;
        try {
            // With -d, logcat dumps the buffered log and exits, so the read loop ends at end of
            // stream instead of waiting; -v time puts a timestamp on each line.
            process = Runtime.getRuntime().exec("logcat -v time -d " + packageInfo.packageName);
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            log = new StringBuilder();
            String line = "";
            // Lines are rejoined with "\n" because readLine strips line endings.
            while ((line = bufferedReader.readLine()) != null) {
                log.append(line + "\n");
            }
        } catch (IOException e) {
            MdiUtils.log("    Could not create log file, aborting.");
            return;
        } finally {
            // closes the process's streams, the one the reader wraps included
            if (process != null) {
                process.destroy();
            }
        }

        MdiUtils.log("    launching email intent...");

        try {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            // The wildcard type lets any app that accepts ACTION_SEND offer itself, mail clients
            // included.
            emailIntent.setType("*/*");
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Sgi Native Shell Logs");
            String message = this._getInfoAsString();
            message += "\n\n";
            message += "Detailed logs below:\n";
            message += "_____________________\n";
            message += log;
            emailIntent.putExtra(Intent.EXTRA_TEXT, message);
            // If no app handles the intent, startActivity throws and the catch below only logs it.
            this.startActivity(emailIntent);
        }
        catch (Exception ex) {
            MdiUtils.log(" exception during intent creation: ");
            MdiUtils.log(ex.toString());
            MdiUtils.log(ex.getMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Deletes a log file held in _logFile whenever the activity resumes and clears the field,
        // so a later resume does not try again.
        if (_logFile != null && _logFile.exists()) {
            _logFile.delete();
            _logFile = null;
        }
    }
}
