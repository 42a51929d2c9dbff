/*
 * Lets the user point the shell at another configuration address with basic-auth credentials.
 * onCreate fills the address field from the "configEnviros" extra, where "titles" and "urls" are
 * parallel arrays. A spinner of titles is shown only when there are two or more, and choosing a
 * title copies the url at the same index into the field. Update either resets to the bundled
 * config when the field is blank, or wraps the address and credentials in a basicAuth XML document
 * and hands it to the shared NativeShellAppModel. Both paths then finish the activity.
 */
package com.teldefen.mdinativeshelllib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.androidquery.util.XmlDom;
import com.teldefen.mdimobilelib.MdiUtils;
import com.teldefen.mdinativeshelllib.models.NativeShellAppModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.SAXException;

public class DynamicConfigActivity extends Activity
        implements AdapterView.OnItemSelectedListener {

    /**
     * Set last in onCreate and used only by _updateConfig, which runs from a click after creation.
     */
    NativeShellAppModel _appModel;
    HashMap<String,Object> _configEnviros;
    private EditText _configUrlEditText;
    private EditText _usernameEditText;
    private EditText _passwordEditText;
    private Spinner _urlSelectSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        _configEnviros = (HashMap<String,Object>)intent.getSerializableExtra("configEnviros");

        int resourceId = MdiUtils.getResourceIdByName (getPackageName(), "layout", "activity_dynamic_config");
        setContentView (resourceId);

        resourceId = MdiUtils.getResourceIdByName (getPackageName(), "id", "btn_dynconfClose");
        Button btnClose = (Button) findViewById(resourceId);
        final DynamicConfigActivity activity = this;
        btnClose.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity._close();
            }
        });

        resourceId = MdiUtils.getResourceIdByName (getPackageName(), "id", "btn_dynconfUpdate");
        Button btnUpdate = (Button) findViewById(resourceId);
        btnUpdate.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity._updateConfig();
            }
        });

        resourceId = MdiUtils.getResourceIdByName (getPackageName(), "id", "dynconfUrl");
        _configUrlEditText = (EditText)findViewById(resourceId);

        resourceId = MdiUtils.getResourceIdByName (getPackageName(), "id", "dyconfSpinner");
        _urlSelectSpinner = (Spinner) findViewById(resourceId);
        _urlSelectSpinner.setOnItemSelectedListener(this);

        if (_configEnviros != null && !_configEnviros.isEmpty()) {
            String[] titles = (String[])_configEnviros.get("titles");
            String[] urls = (String[])_configEnviros.get("urls");
            Integer curConfigUrlIndex = (Integer)_configEnviros.get("curConfigUrlIndex");
            // With a single title there is nothing to choose, so the spinner is hidden and urls[0]
            // stays in the field.
            if (titles.length > 1) {
                ArrayAdapter<String> items = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles);
                _urlSelectSpinner.setAdapter(items);
                // Example: titles {"Dev","QA"}, urls {"u0","u1"} and index 1 select "QA". The
                // field first gets "u0" below, and the spinner's selection callback then replaces
                // it with "u1".
                _urlSelectSpinner.setSelection(curConfigUrlIndex);
            }
            else {
                _urlSelectSpinner.setVisibility(View.GONE);
            }
            _configUrlEditText.setText(urls[0]);
        }
        else {
            _urlSelectSpinner.setVisibility(View.GONE);
            _configUrlEditText.setText("");
        }

        resourceId = MdiUtils.getResourceIdByName (getPackageName(), "id", "dynconfUsername" );
        _usernameEditText = (EditText)findViewById(resourceId);

        resourceId = MdiUtils.getResourceIdByName (getPackageName(), "id", "dynconfPassword" );
        _passwordEditText = (EditText)findViewById(resourceId);

        _appModel = NativeShellAppModel.getSharedInstance();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Spinner positions index urls directly, so urls must be at least as long as titles.
        String[] urls = (String[])_configEnviros.get("urls");
        String url = urls[pos];
        _configUrlEditText.setText(url);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    private void _updateConfig() {
        String configUrl = _configUrlEditText.getText().toString();
        // no address: back to the bundled config, and push registers anew
        if (configUrl.trim().isEmpty()) {
            _appModel.resetConfig();
            this._close();
            return;
        }
        // escape user input so it cannot alter the XML structure
        String username = TextUtils.htmlEncode(_usernameEditText.getText().toString());
        String password = TextUtils.htmlEncode(_passwordEditText.getText().toString());

        // The address sits in a CDATA section, so characters such as & need no escaping there,
        // while the encoded credentials go into plain elements; for username "a&b" the element
        // reads <userName>a&amp;b</userName>.
        String buildXmlAuth = "<?xml version=" + "'1.0' " + "encoding=" + "'utf-8' " + "?>" +
                "<domain " + "type=\"basicAuth\">" +
                "<loginBaseUri><![CDATA[" + configUrl + "]]></loginBaseUri>" +
                "<userName>" + username + "</userName>" +
                "<password>" + password + "</password>" +
                "<realm>Restricted</realm>" +
                "</domain>"
        ;

        XmlDom auth = null;
        try {
            // Parsing checks that the assembled text is well-formed XML before anything reaches
            // the model.
            auth = new XmlDom(buildXmlAuth);
        } catch (SAXException e) {
            // the address or credentials can't be put in the auth XML: no update, the screen stays
            e.printStackTrace();
            return;
        }
        List<XmlDom> auths = new ArrayList<XmlDom>();
        auths.add(auth);

        // The model gets the raw address and a list holding this one auth entry.
        _appModel.updateResources(configUrl, auths);
        this._close();
    }

    private void _close() {
        // Only finishes the activity; no result is set for the caller.
        finish();
    }
}
