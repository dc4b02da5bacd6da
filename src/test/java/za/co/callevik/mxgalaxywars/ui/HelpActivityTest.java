/*
 * Checks that HelpActivity shows the help_text string.
 */
package za.co.callevik.mxgalaxywars.ui;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;

import za.co.callevik.mxgalaxywars.AppTestBase;
import za.co.callevik.mxgalaxywars.R;

public class HelpActivityTest extends AppTestBase {

    @Test
    public void showsTheHelpText() {
        HelpActivity help = start(HelpActivity.class);

        // Assumes the text view is the first direct child of the content view; wrapping it in
        // another layout would break this cast.
        TextView text = (TextView) ((android.view.ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(help.getString(R.string.help_text), text.getText().toString());
    }
}
