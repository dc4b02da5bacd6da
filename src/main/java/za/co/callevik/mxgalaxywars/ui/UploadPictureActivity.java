/*
 * Lets the user pick an image, crop and rotate it, and upload it as a JPEG of a fixed size to a
 * server URL taken from the launching intent. onCreate reads the size, aspect mode, URL and
 * session cookie, and finishes at once if any is missing. On a first start it asks for permission
 * to read storage. A grant opens the system picker, whose result loads the bitmap into the crop
 * view. Save crops, scales, compresses and posts the image, finishing on HTTP 200. The chosen URI,
 * the rotation and whether the settings dialog was showing are saved and restored across
 * recreation.
 */
package za.co.callevik.mxgalaxywars.ui;

import static java.net.HttpURLConnection.HTTP_OK;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.isseiaoki.simplecropview.CropImageView;

import app.ui.UriBitmapLoader;
import app.tracking.CrashLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import util.AppUtils;
import za.co.callevik.mxgalaxywars.R;

public class UploadPictureActivity extends AppCompatActivity {

    private static final String TAG = UploadPictureActivity.class.getSimpleName();

    /**
     * Set in the constructor because it depends only on the SDK level, which needs no context, and
     * it does not change while the activity exists.
     */
    private final String storagePermission;

    /**
     * rotation tracks the total turn applied in the crop view, kept to 0, 90, 180 or 270 so it can
     * be replayed after recreation. permissionDialogShown records whether the settings dialog is
     * up so it can be shown again.
     */
    private int imageWidth, imageHeight, rotation;
    private boolean fixedAspectRatio, permissionDialogShown;
    private Uri pictureUri;
    private CropImageView cropView;
    private ProgressDialog progressDialog;
    private String serverUrl, serverCookies;
    private Activity activity;

    public UploadPictureActivity() {
        storagePermission = getStoragePermissionName();
    }

    /**
     * Skips the prompt when the permission is already held. Request code 1 must match the check in
     * onRequestPermissionsResult.
     */
    private void requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, storagePermission) == PackageManager.PERMISSION_GRANTED) {
            openImagePicker();
        } else {
            // Request the permission. The result will be received in onRequestPermissionsResult().
            ActivityCompat.requestPermissions(this, new String[]{storagePermission}, 1);
        }
    }

    private void openImagePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        // Request code 8000 must match the check in onActivityResult.
        startActivityForResult(intent, 8000);
    }

    private void uploadPicture(byte[] fileData) {
        // The progress dialog cannot be cancelled, so it stays up until one of the callbacks or
        // the catch block dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.progress_saving_picture));
        progressDialog.setCancelable(false);
        progressDialog.show();
        try {
            // Allows 1.5 seconds to connect and 15 seconds per read. Either timeout ends in
            // onFailure.
            OkHttpClient client = new OkHttpClient.Builder().readTimeout(15000, TimeUnit.MILLISECONDS)
                    .connectTimeout(1500, TimeUnit.MILLISECONDS).build();
            // Sends the bytes as one multipart form field named file, with a fixed file name and
            // the image/jpeg type. The session value from the intent goes in as the PHPSESSID
            // cookie.
            MultipartBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("file", "filename.jpg",
                            RequestBody.create(MediaType.parse("image/jpeg"), fileData)).build();
            Request request = new Request.Builder()
                    .url(serverUrl)
                    .addHeader("Cookie", "PHPSESSID=" + serverCookies)
                    .post(requestBody).build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    progressDialog.dismiss();
                    // A failure while the device is online is reported as a timeout, and otherwise
                    // as having no internet connection.
                    boolean online = AppUtils.isNetworkAvailable(activity);
                    Snackbar.make(findViewById(android.R.id.content),
                            online ? R.string.error_network_timeout :
                                    R.string.network_error_no_internet, Snackbar.LENGTH_LONG)
                            .show();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    progressDialog.dismiss();
                    // Only status 200 counts as success and closes the screen. Any other code,
                    // including other 2xx codes, leaves the user on the crop view with a generic
                    // server error.
                    if (response.code() == HTTP_OK) {
                        finish();
                    } else {
                        Snackbar.make(findViewById(android.R.id.content),
                                R.string.error_server_generic, Snackbar.LENGTH_LONG)
                                .show();
                    }
                }
            });
        } catch (Exception e) {
            // Reached when building the client or request throws, for example on a URL that OkHttp
            // cannot parse. The dialog is dismissed but no message is shown.
            Log.e(TAG, "Error in sending request:", e);
            progressDialog.dismiss();
        }
    }

    /**
     * On TIRAMISU and later, reading images needs the per-media READ_MEDIA_IMAGES permission.
     * Older levels use READ_EXTERNAL_STORAGE.
     */
    private String getStoragePermissionName() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return Manifest.permission.READ_MEDIA_IMAGES;
        } else {
            return Manifest.permission.READ_EXTERNAL_STORAGE;
        }
    }

    /**
     * Shown when the permission was denied and the system will no longer prompt for it. It offers
     * the app's settings page or leaving, and either choice closes this activity.
     */
    private void showSettingsDialog() {
        if (isFinishing()) {
            return;
        }
        final Activity owner = this;
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(R.string.permission_external_storage)
                .setCancelable(false);
        Drawable d = ContextCompat.getDrawable(this, R.drawable.ic_error_outline_white_24px);
        d.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
        builder.setIcon(d);
        // The settings action sits on the negative button and cancel on the positive one. Both
        // clear the flag before finishing so a later state save does not bring the dialog back.
        builder.setNegativeButton(R.string.open_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent();
                i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The package URI points the settings screen at this app's own details page.
                i.setData(Uri.fromParts("package", owner.getPackageName(), null));
                startActivity(i);
                permissionDialogShown = false;
                finish();
            }
        });
        builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                permissionDialogShown = false;
                finish();
            }
        });
        CrashLogger.logMessage("Dialog : UploadPictureActivity");
        builder.show();
        // Set after show() and saved in onSaveInstanceState, so after a configuration change
        // onRestoreInstanceState shows the dialog again.
        permissionDialogShown = true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 8000) {
            if (resultCode == Activity.RESULT_OK) {
                Uri returnUri = data.getData();
                // Decodes against twice the target size, for example 800 by 600 for a 400 by 300
                // target, which leaves detail to crop from before the final scale-down.
                Bitmap bitmap = UriBitmapLoader.decodeSampledBitmapFromUri(this, returnUri, imageWidth * 2, imageHeight * 2);
                if (bitmap != null) {
                    cropView.setImageBitmap(bitmap);
                    // Recorded only after a successful decode, so only a URI that decoded is saved
                    // for restoring.
                    pictureUri = returnUri;
                    findViewById(R.id.picture_edit_view).setVisibility(View.VISIBLE);
                } else {
                    // When the file cannot be decoded, save and rotate are hidden so nothing can
                    // be uploaded, and the picker is not reopened.
                    findViewById(R.id.button_save).setVisibility(View.GONE);
                    findViewById(R.id.button_rotate).setVisibility(View.GONE);
                    Toast.makeText(this, R.string.error_image_file_read, Toast.LENGTH_SHORT).show();
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // The user has aborted the image selection, so exit.
                finish();
            } else {
                // Any other result code for this request goes to the superclass.
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_upload_picture);

        // Zero is the default, so a missing width or height counts as absent in the check below.
        imageWidth = getIntent().getIntExtra("EXTRA_IMAGE_WIDTH", 0);
        imageHeight = getIntent().getIntExtra("EXTRA_IMAGE_HEIGHT", 0);
        // The aspect ratio is fixed when the extra is missing.
        fixedAspectRatio = getIntent().getBooleanExtra("EXTRA_IMAGE_FIXED_ASPECT", true);
        serverUrl = getIntent().getStringExtra("EXTRA_SERVER_URL");
        serverCookies = getIntent().getStringExtra("EXTRA_SERVER_COOKIES");

        // If we are not given the required parameters just give up.
        if (imageWidth == 0 || imageHeight == 0 ||
                AppUtils.isNullOrEmpty(serverUrl) || AppUtils.isNullOrEmpty(serverCookies)) {
            // Returns right after finish() so no views or listeners are set up for a screen that
            // is closing.
            finish();
            return;
        }

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorPrimary)));
        }

        activity = this;
        cropView = findViewById(R.id.cropImageView);
        // A fixed aspect locks the crop frame to width:height, for example 400:300. Otherwise the
        // frame is free, and the view's maximum width and height are set to the target size.
        if (fixedAspectRatio) {
            cropView.setCropMode(CropImageView.CropMode.CUSTOM);
            cropView.setCustomRatio(imageWidth, imageHeight);
        } else {
            cropView.setCropMode(CropImageView.CropMode.FREE);
            cropView.setMaxHeight(imageHeight);
            cropView.setMaxWidth(imageWidth);
        }
        findViewById(R.id.button_rotate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropView.rotateImage(CropImageView.RotateDegrees.ROTATE_90D);
                // Each press adds 90 degrees and wraps 270 back to 0, matching the turns made on
                // the crop view.
                rotation = (rotation+90)%360;
            }
        });

        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The crop is scaled to exactly the target size, so in free mode a crop of
                    // another shape is stretched to fit. The result is then compressed as JPEG at
                    // quality 90 and uploaded.
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(
                            cropView.getCroppedBitmap(), imageWidth, imageHeight, true);
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
                    byte[] fileData = os.toByteArray();
                    uploadPicture(fileData);
                } catch (OutOfMemoryError e) {
                    Snackbar.make(findViewById(android.R.id.content),
                            R.string.error_image_save_oom, Snackbar.LENGTH_LONG).show();
                }
            }
        });

        // On recreation the picker is not reopened. The picture and rotation come back through
        // onRestoreInstanceState instead.
        if (savedInstanceState == null) {
            // If we have nothing saved from a previous run, start the image picker.
            requestStoragePermission();
        }
    }

    @Override
    public void onDestroy() {
        // Dismissing here keeps the progress dialog from outliving the window of the destroyed
        // activity.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            // Only a single granted result counts. An empty result array, which comes from an
            // interrupted request, is treated as a denial.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openImagePicker();
            } else {
                // When the system will not show a rationale, the user has likely chosen not to be
                // asked again, so only the settings page can grant the permission. Otherwise the
                // activity simply closes.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, storagePermission)) {
                    showSettingsDialog();
                } else {
                    finish();
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The URI is decoded again instead of saving the bitmap. If decoding fails now, the edit
        // view is still shown with an empty crop view.
        pictureUri = savedInstanceState.getParcelable("image");
        if (pictureUri != null) {
            Bitmap bitmap = UriBitmapLoader.decodeSampledBitmapFromUri(this, pictureUri, imageWidth * 2, imageHeight * 2);
            if (bitmap != null) {
                cropView.setImageBitmap(bitmap);
            }
            findViewById(R.id.picture_edit_view).setVisibility(View.VISIBLE);
            // The rotation is replayed from its saved value. A value of 0, or any value outside
            // the three cases, applies no turn.
            rotation = savedInstanceState.getInt("rotation");
            if (rotation == 90) {
                cropView.rotateImage(CropImageView.RotateDegrees.ROTATE_90D, 0);
            } else if (rotation == 180) {
                cropView.rotateImage(CropImageView.RotateDegrees.ROTATE_180D, 0);
            } else if (rotation == 270) {
                cropView.rotateImage(CropImageView.RotateDegrees.ROTATE_270D, 0);
            }
        }
        // Shows the settings dialog again if it was open before recreation. showSettingsDialog
        // sets the flag again itself.
        permissionDialogShown = savedInstanceState.getBoolean("permissiondialog");
        if (permissionDialogShown) {
            showSettingsDialog();
        }
    }

    /**
     * Saves the URI, rotation and dialog flag that onRestoreInstanceState reads back. The bitmap
     * itself is not saved.
     */
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("image", pictureUri);
        outState.putInt("rotation", rotation);
        outState.putBoolean("permissiondialog", permissionDialogShown);
    }
}
