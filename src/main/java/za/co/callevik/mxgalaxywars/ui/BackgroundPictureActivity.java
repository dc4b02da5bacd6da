package za.co.callevik.mxgalaxywars.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.isseiaoki.simplecropview.CropImageView;

import app.tracking.CrashLogger;
import app.ui.UriBitmapLoader;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

import za.co.callevik.mxgalaxywars.R;

/**
 * This activity presents an editor that accepts the background picture chosen by the
 * user. After the picture is loaded and processed successfully a rendered picture will
 * be written to the app private directory. The file name is passed back to the caller
 * using the activity intent.
 */
public class BackgroundPictureActivity extends AppCompatActivity {

    // Request code passed to onActivityResult to start image file selection
    private static final int PICK_IMAGE_ID = 8000;

    // Request code passed to onRequestPermissionsResult to request read files
    // permissions to load images
    private static final int MEDIA_PERMISSIONS_REQUEST = 1;

    // Image selection and control
    private CropImageView cropImageView;

    // State data we need to save / restore
    private Uri imageUri;
    /**
     * Kept at 0, 90, 180 or 270 by the rotate button's modulo. The rotate and restore branches
     * handle no other value.
     */
    private int rotation;
    /**
     * Slider progress, where 50 leaves the image unchanged. Above 50 lightens toward white and
     * below 50 darkens toward black.
     */
    private int opacity;
    /**
     * True while the denied-permission dialog is showing. It is saved so the dialog comes back
     * after the activity is recreated.
     */
    private boolean permissionDialogShown;

    // Permission needed to read images
    private final String permissionName = getStoragePermission();

    // Controls for image filter management
    private LinearLayout opacityControls;
    private SeekBar opacitySlider;

    // Screen size in orientation at activation
    private int screenWidth;
    /**
     * Measured once in onCreate. Images are decoded at half this size but saved at exactly this
     * size.
     */
    private int screenHeight;

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Shows a user friendly error dialog when the required permissions are denied.
     */
    private void showPermissionDeniedDialog() {
        // Restore can call this for an activity that is already finishing, and a dialog is not
        // shown then.
        if (isFinishing()) {
            return;
        }
        final Activity activity = this;
        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(R.string.permission_external_storage)
                .setCancelable(false);
        Drawable icon = ContextCompat.getDrawable(this, R.drawable.ic_error_outline_white_24px);
        icon.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
        builder.setIcon(icon);
        builder.setNegativeButton(R.string.open_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
                // Cleared before finishing so that any saved state no longer asks for the dialog.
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
        CrashLogger.logMessage("Dialog : BackgroundPictureActivity");
        builder.show();
        // Remember shown
        permissionDialogShown = true;
    }

    /**
     * With permission already held, the picker opens at once. Otherwise onRequestPermissionsResult
     * opens it once the user grants access.
     */
    private void requestImagePermission() {
        // Request required permissions for accessing shared files
        if (ContextCompat.checkSelfPermission(this, permissionName) == PackageManager.PERMISSION_GRANTED) {
            openImagePicker();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permissionName}, MEDIA_PERMISSIONS_REQUEST);
        }
    }

    /**
     * Starts an image picker that allows the user to select an image file on the device.
     */
    private void openImagePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_IMAGE_ID);
    }

    /**
     * Applies opacity filter to the source image.
     *
     * @param percentage opacity change relative to source
     */
    private void applyOpacity(int percentage) {
        // Create new bitmap based on the source
        Bitmap renderedBitmap = UriBitmapLoader.decodeSampledBitmapFromUri(this, imageUri, screenWidth / 2, screenHeight / 2);
        // Bitmap.Config.ARGB_8888 supports transparency
        renderedBitmap = renderedBitmap.copy(Bitmap.Config.ARGB_8888, true);

        // Create color filter to lighten or darken the image
        final float alfaValue;
        PorterDuffColorFilter filter;
        // Maps the slider to the overlay alpha. For example, 75 gives white at 0.5, 25 gives black
        // at 0.5, 100 gives solid white, 0 solid black, and 50 gives alpha 0, which is no change.
        if (percentage > 50) {
            alfaValue = (percentage - 50.0f) / 50.0f;
            filter = new PorterDuffColorFilter(packColor(alfaValue, 1.0f, 1.0f, 1.0f),
                    PorterDuff.Mode.SRC_OVER);
        } else {
            alfaValue = (50.0f - percentage) / 50.0f;
            filter = new PorterDuffColorFilter(packColor(alfaValue, 0.0f, 0.0f, 0.0f),
                    PorterDuff.Mode.SRC_OVER);
        }

        // Create paint with color filter
        Paint paint = new Paint();
        paint.setColorFilter(filter);

        // Apply filter in new bitmap
        Canvas candidate = new Canvas(renderedBitmap);
        // The bitmap is drawn onto itself through the filter, so SRC_OVER lays the packed colour
        // over every pixel. The image is decoded fresh from imageUri on each call, so repeated
        // slider moves never stack.
        candidate.drawBitmap(renderedBitmap, 0, 0, paint);

        // Update cropper with modified bitmap and reapply state
        cropImageView.setImageBitmap(renderedBitmap);
        // A new bitmap starts unrotated, so the stored rotation is applied again here. The slider
        // listener undoes the rotation just before calling this, and the two steps must stay
        // paired.
        if (rotation == 90) {
            cropImageView.rotateImage(CropImageView.RotateDegrees.ROTATE_90D, 0);
        } else if (rotation == 180) {
            cropImageView.rotateImage(CropImageView.RotateDegrees.ROTATE_180D, 0);
        } else if (rotation == 270) {
            cropImageView.rotateImage(CropImageView.RotateDegrees.ROTATE_270D, 0);
        }

        // Update new opacity
        opacity = percentage;
    }

    /**
     * Converts channels in 0..1 to an ARGB int, rounding to nearest. For example, 0.5 * 255 + 0.5
     * = 128, so packColor(0.5, 1, 1, 1) is 0x80FFFFFF. Inputs above 1 would spill into the
     * neighbouring channel.
     */
    private static int packColor(float a, float r, float g, float b) {
        int ai = (int) (a * 255.0f + 0.5f);
        int ri = (int) (r * 255.0f + 0.5f);
        int gi = (int) (g * 255.0f + 0.5f);
        int bi = (int) (b * 255.0f + 0.5f);

        return (ai << 24) | (ri << 16) | (gi << 8) | bi;
    }

    /**
     * Returns the permission needed to read images on this Android version.
     */
    private String getStoragePermission() {
        // From API 33, image access needs READ_MEDIA_IMAGES. Earlier versions use
        // READ_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return Manifest.permission.READ_MEDIA_IMAGES;
        } else {
            return Manifest.permission.READ_EXTERNAL_STORAGE;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        if (requestCode == PICK_IMAGE_ID && resultCode == RESULT_OK) {
            // Load and scale bitmap into cropper, this avoids memory issues with large images,
            // user will trim original image to fit screen dimensions
            final Uri chosenImage = imageReturnedIntent.getData();
            // imageUri is set only when decoding succeeds, so a failed pick leaves nothing for the
            // opacity filter or restore to reload.
            final Bitmap source = UriBitmapLoader.decodeSampledBitmapFromUri(this,
                    chosenImage, screenWidth / 2, screenHeight / 2);
            if (source != null) {
                cropImageView.setImageBitmap(source);
                imageUri = chosenImage;
                findViewById(R.id.picture_edit_view).setVisibility(View.VISIBLE);
                opacityControls.setVisibility(View.VISIBLE);
            } else {
                // Show error reading image and hide save and rotate buttons on failure
                findViewById(R.id.button_save).setVisibility(View.GONE);
                findViewById(R.id.button_rotate).setVisibility(View.GONE);
                Toast.makeText(this, R.string.error_image_file_read, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == PICK_IMAGE_ID && resultCode == RESULT_CANCELED) {
            // Backing out of the picker without choosing an image ends the editor.
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_picture);
        // Enable back action
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorPrimary)));
        }
        // Save screen dimensions
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        try {
            @SuppressWarnings("deprecation") Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
        } catch (Exception ex) {
            CrashLogger.recordException(ex);
            finish();
        }
        // Crop image view
        cropImageView = findViewById(R.id.cropImageView);
        cropImageView.setCropMode(CropImageView.CropMode.CUSTOM);
        // Ensure preview image size matches device screen dimensions
        cropImageView.setCustomRatio(screenWidth, screenHeight);
        // Flip 90 degrees (not mirrored)
        Button flipButton = findViewById(R.id.button_rotate);
        flipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropImageView.rotateImage(CropImageView.RotateDegrees.ROTATE_90D);
                // Wraps at a full turn: 270 + 90 = 360 becomes 0.
                rotation += 90;
                rotation = rotation % 360;
            }
        });
        // Configure image filtering controls
        opacityControls = findViewById(R.id.opacity_controls);
        opacitySlider = findViewById(R.id.opacity_slider);
        // The starting opacity comes from the layout's slider value, not from a constant.
        opacity = opacitySlider.getProgress();
        opacitySlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Skips programmatic changes, such as setProgress during restore, where the filter
                // has already been applied.
                if (!fromUser) {
                    return;
                }
                // Apply filter on top of current status
                if (rotation == 90) {
                    cropImageView.rotateImage(CropImageView.RotateDegrees.ROTATE_M90D, 0);
                } else if (rotation == 180) {
                    cropImageView.rotateImage(CropImageView.RotateDegrees.ROTATE_M180D, 0);
                } else if (rotation == 270) {
                    cropImageView.rotateImage(CropImageView.RotateDegrees.ROTATE_M270D, 0);
                }
                applyOpacity(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Not used
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Not used
            }
        });
        // Provide cancel button
        Button cancelButton = findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish(); // Cancel, finish activity
            }
        });
        // Provide save button and returning file name
        Button saveButton = findViewById(R.id.button_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    final Bitmap croppedImage = cropImageView.getCroppedBitmap();
                    // The crop is stretched to the exact screen size, so a crop with a different
                    // aspect ratio is distorted. It is then stored as JPEG at quality 90.
                    final Bitmap scaledImage = Bitmap.createScaledBitmap(croppedImage, screenWidth, screenHeight, true);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    scaledImage.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                    byte[] bitmapBytes = baos.toByteArray();

                    // Save image to local app private storage
                    saveEditedImage(bitmapBytes);
                } catch (OutOfMemoryError error) {
                    // Large crops can run out of memory. The editor stays open so the user can try
                    // a smaller crop.
                    Snackbar.make(findViewById(android.R.id.content),
                            R.string.error_image_save_oom,
                            Snackbar.LENGTH_LONG)
                            .show();
                }
            }
        });
        // Open picture chooser only on first activity creation
        if (savedInstanceState == null) {
            requestImagePermission();
        }
    }

    /**
     * Stores a JPEG image in the app's private directory and returns
     * its file name to the caller.
     *
     * @param image array of bytes of JPEG serialized bitmap
     */
    private void saveEditedImage(byte[] image) {
        // Generate a unique file name
        final String filename = String.format("background-%x.jpg", System.currentTimeMillis());
        // The name is the current time in hex, so 255 ms gives "background-ff.jpg". Two saves in
        // the same millisecond would share a file.
        try {
            try (FileOutputStream fos = openFileOutput(filename, Context.MODE_PRIVATE)) {
                fos.write(image);
            }
            Intent result = new Intent();
            result.putExtra("FILENAME", filename);
            // A result is set only after a successful write. On any write error the activity stays
            // open with a toast and the caller gets no file name.
            setResult(RESULT_OK, result);
            finish();
        } catch (Exception e) {
            CrashLogger.recordException(e);
            Toast.makeText(this, R.string.error_image_write, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == MEDIA_PERMISSIONS_REQUEST) {
            // An empty grantResults, from an interrupted request, counts as a denial.
            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openImagePicker();
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissionName)) {
                // After a denial, a false rationale means the system will not prompt again, so
                // only the settings screen can grant it. A plain denial just closes the editor.
                showPermissionDeniedDialog();
            } else {
                // User denied, finish
                finish();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restore editor
        imageUri = savedInstanceState.getParcelable("image");
        if (imageUri != null) {
            // Load and scale bitmap into cropper, this avoids memory issues
            // with large images, user will trim original image to fit screen dimensions
            final Bitmap source = UriBitmapLoader.decodeSampledBitmapFromUri(this,
                    imageUri, screenWidth / 2, screenHeight / 2);
            if (source != null) {
                cropImageView.setImageBitmap(source);
                findViewById(R.id.picture_edit_view).setVisibility(View.VISIBLE);
                opacityControls.setVisibility(View.VISIBLE);
                // Now ensure to reapply filter and manipulation operations
                opacity = savedInstanceState.getInt("opacity");
                // 50 is the neutral value, so the re-decode can be skipped.
                if (opacity != 50) {
                    applyOpacity(opacity);
                }
                opacitySlider.setProgress(opacity);
                // Read only after applyOpacity, which rotates by this field. Reading it earlier
                // would rotate the image twice.
                rotation = savedInstanceState.getInt("rotation");
                if (rotation == 90) {
                    cropImageView.rotateImage(CropImageView.RotateDegrees.ROTATE_90D, 0);
                } else if (rotation == 180) {
                    cropImageView.rotateImage(CropImageView.RotateDegrees.ROTATE_180D, 0);
                } else if (rotation == 270) {
                    cropImageView.rotateImage(CropImageView.RotateDegrees.ROTATE_270D, 0);
                }

            }
        }

        // Restore requirement dialog after rotation
        permissionDialogShown = savedInstanceState.getBoolean("permissiondialog");
        if (permissionDialogShown) {
            showPermissionDeniedDialog();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the URI and the edit values are stored. The bitmap is rebuilt from them on restore.
        outState.putParcelable("image", imageUri);
        outState.putInt("opacity", opacity);
        outState.putInt("rotation", rotation);
        outState.putBoolean("permissiondialog", permissionDialogShown);
    }
}
