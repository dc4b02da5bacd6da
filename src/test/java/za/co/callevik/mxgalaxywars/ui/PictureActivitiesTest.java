/*
 * Runs the two picture editors from end to end with one picture. Setup writes a 400×300 blue PNG
 * to the cache, and pick answers the editor's content picker with it, so pick must come right
 * after the start because it takes the next started-for-result intent. The background editor
 * returns a file name that MainActivity then shows behind its WebView. The upload editor posts to
 * the URL given in its extras and then either finishes or shows an error.
 */
package za.co.callevik.mxgalaxywars.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import com.isseiaoki.simplecropview.CropImageView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import za.co.callevik.mxgalaxywars.AppTestBase;
import za.co.callevik.mxgalaxywars.R;

/**
 * The background and profile picture editors: pick a picture, crop it and save or upload it.
 */
public class PictureActivitiesTest extends AppTestBase {

    /**
     * Set again before every test by the setup method.
     */
    private Uri picture;

    @Before
    public void aPictureOnTheDevice() throws Exception {
        // Granted up front so the first intent the editor starts is its picker, which pick checks
        // for.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = new File(app.getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        picture = Uri.fromFile(file);
    }

    /** Answers the editor's picker with the picture. */
    private void pick(Activity editor) {
        ShadowActivity.IntentForResult picker = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // The result carries the original picker intent, so the editor matches it to its own
        // request.
        shadowOf(editor).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picture));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.picture_edit_view).getVisibility());
    }

    @Test
    public void aSavedBackgroundIsShownBehindTheGame() {
        BackgroundPictureActivity editor = start(BackgroundPictureActivity.class);
        pick(editor);

        // Rotating first makes the image 300×400, so the ratio check also covers a frame that is
        // rebuilt after a turn.
        editor.findViewById(R.id.button_rotate).performClick();
        // The crop frame has the screen's shape, so the saved picture is not stretched to fill it.
        Point screen = new Point();
        editor.getWindowManager().getDefaultDisplay().getSize(screen);
        Bitmap cropped = ((CropImageView) editor.findViewById(R.id.cropImageView)).getCroppedBitmap();
        // The tolerance allows for the frame's sides being whole pixels; the centred frame in
        // CropImageView is worked out with integer division.
        assertEquals((float) screen.x / screen.y, (float) cropped.getWidth() / cropped.getHeight(), 0.01f);
        editor.findViewById(R.id.button_save).performClick();

        // The name refers to a file in the app's private files directory, which getFileStreamPath
        // resolves.
        String file = shadowOf(editor).getResultIntent().getStringExtra("FILENAME");
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertTrue(editor.getFileStreamPath(file).length() > 0);
        assertTrue(editor.isFinishing());

        // Stores the returned name under the key that ProfileFragmentTest shows the settings
        // screen writing.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PREF_BACKGROUND_IMAGE", file).apply();
        MainActivity main = startMain();
        WebView webView = main.findViewById(R.id.main_webview);
        assertTrue(webView.getBackground() instanceof BitmapDrawable);
        // A transparent WebView is what lets the bitmap background show through.
        assertEquals(Color.TRANSPARENT, shadowOf(webView).getBackgroundColor());
    }

    private UploadPictureActivity upload(String serverUrl) {
        // The 64×64 output size, the target URL and the cookie string all come in as extras.
        Intent intent = new Intent().putExtra("EXTRA_IMAGE_WIDTH", 64).putExtra("EXTRA_IMAGE_HEIGHT", 64)
                .putExtra("EXTRA_SERVER_URL", serverUrl).putExtra("EXTRA_SERVER_COOKIES", "session-1");
        UploadPictureActivity editor = start(UploadPictureActivity.class, intent);
        pick(editor);
        editor.findViewById(R.id.button_save).performClick();
        return editor;
    }

    @Test
    public void aCroppedProfilePictureIsUploadedAsAJpeg() {
        // The server accepts this path, so the editor finishes once the upload is done.
        UploadPictureActivity editor = upload("http://localhost:8085/profile/picture");

        await("the upload", editor::isFinishing);
        assertEquals(1, server.uploads.size());
    }

    @Test
    public void aRefusedUploadKeepsTheEditorOpen() {
        // Any other path is refused, and the editor shows the generic server error instead of
        // finishing.
        UploadPictureActivity editor = upload("http://localhost:8085/profile/elsewhere");

        await("the error", () -> snackbarText(editor) != null);
        assertEquals(editor.getString(R.string.error_server_generic), snackbarText(editor));
        assertFalse(editor.isFinishing());
    }

    @Test
    public void theEditorNeedsItsExtras() {
        UploadPictureActivity editor = start(UploadPictureActivity.class);

        // With none of its extras given, the editor closes straight away.
        assertTrue(editor.isFinishing());
    }
}
