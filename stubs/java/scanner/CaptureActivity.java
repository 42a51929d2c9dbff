package scanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Stand-in for the barcode scanner's capture activity: the camera is a device, so the code that it
 * would read is typed here. It takes the extras that the plugin puts in (direction, effortLevel,
 * scanArea*, formats) and answers RESULT_OK with "result" and "format" (the first format asked
 * for, else QR_CODE); Cancel answers an empty result with format "USER_CANCELLED".
 */
public class CaptureActivity extends Activity {
    private EditText _code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView info = new TextView(this);
        info.setText("Scanner stand-in. Formats: " + intent.getStringArrayListExtra("formats")
                + ", direction " + intent.getStringExtra("direction")
                + ", effort " + intent.getStringExtra("effortLevel")
                + ", area " + intent.getStringExtra("scanAreaX") + "," + intent.getStringExtra("scanAreaY")
                + " " + intent.getStringExtra("scanAreaWidth") + "x" + intent.getStringExtra("scanAreaHeight"));
        layout.addView(info);
        _code = new EditText(this);
        _code.setHint("Code");
        layout.addView(_code);

        Button scan = new Button(this);
        scan.setText("Scan");
        scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> formats = getIntent().getStringArrayListExtra("formats");
                String format = (formats != null && !formats.isEmpty()) ? formats.get(0) : "QR_CODE";
                _finish(_code.getText().toString(), format);
            }
        });
        layout.addView(scan);

        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _finish("", "USER_CANCELLED");
            }
        });
        layout.addView(cancel);
        setContentView(layout);
    }

    private void _finish(String result, String format) {
        Intent data = new Intent();
        data.putExtra("result", result);
        data.putExtra("format", format);
        setResult(RESULT_OK, data);
        finish();
    }
}
