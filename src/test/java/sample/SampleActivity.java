/*
 * Builds, in code, a vertical layout holding a text field and a button labelled Send, and exposes
 * both as public fields so the sample run can type into the field and tap the button.
 */
package sample;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class SampleActivity extends Activity {
    public EditText field;
    public Button button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        field = new EditText(this);
        button = new Button(this);
        button.setText("Send");
        layout.addView(field);
        layout.addView(button);
        setContentView(layout);
    }
}
