/*
 * Shows the help text in a single padded TextView built in code, with no layout resource.
 */
package za.co.callevik.mxgalaxywars.ui;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import za.co.callevik.mxgalaxywars.R;

/**
 * The help page opened from MainActivity's menu and the game's activity://help links.
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        // The AppCompat action bar content inset, read in pixels for this screen's density, is
        // used as the padding on all four sides.
        int padding = getResources().getDimensionPixelSize(androidx.appcompat.R.dimen.abc_action_bar_content_inset_material);
        text.setPadding(padding, padding, padding, padding);
        text.setText(R.string.help_text);
        setContentView(text);
    }
}
