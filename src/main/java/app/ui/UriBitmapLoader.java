/*
 * Decodes an image from a URI at reduced size in two passes. The first pass reads only the
 * dimensions; the second decodes using a power-of-two sample size that keeps the result at least
 * the requested size. Streams come from the content resolver. If the resolver reports the file
 * missing, the URI is resolved to a file-system path by querying the _data column through
 * DocumentsContract and MediaStore, and that file is read directly. Failures are logged through
 * CrashLogger and yield null.
 */
package app.ui;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import app.tracking.CrashLogger;

/**
 * Loads down-sampled bitmaps from URIs.
 */
public class UriBitmapLoader {

    private static final String LOG_TAG = "UriBitmapLoader";

    /**
     * Returns 1 when the image already fits. Otherwise it doubles the factor while both
     * half-dimensions divided by it still exceed the request. Example: a 4000x3000 image with a
     * 500x500 request gives halves of 2000x1500. The factor goes 1 to 2 and 2 to 4, then stops
     * because 2000/4 = 500 is not greater than 500. That returns 4, which decodes to 1000x750.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        // Raw height and width of image
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if( (height > reqHeight) || (width > reqWidth) ) {

            int halfHeight = height / 2;
            int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while( ((halfHeight / inSampleSize) > reqHeight) && ((halfWidth / inSampleSize) > reqWidth) ) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmapFromUri(Context context, Uri uri, int reqWidth, int reqHeight) {

        // Records which source opened the stream, so the second pass reopens from the same place.
        boolean isRawFile;

        InputStream imageStream;
        try {
            imageStream = context.getContentResolver().openInputStream(uri);
            isRawFile = false;
        } catch(FileNotFoundException e) {
            Log.e(LOG_TAG, "Unable to find file", e);
            CrashLogger.logMessage("Unable to find file.  Filename: " + uri);

            imageStream = openRawFileStream(context, uri);
            if (imageStream == null)
                return null;

            isRawFile = true;
        } catch(Exception e) {
            Log.e(LOG_TAG, "Unable to open file", e);
            CrashLogger.logMessage("Unable to open file.  Filename: " + uri.toString());
            CrashLogger.recordException(e);
            return null;
        }

        final BitmapFactory.Options options = new BitmapFactory.Options();

        // First decode with inJustDecodeBounds = true to check dimensions
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, decodeStream allocates no pixels and only fills outWidth
        // and outHeight. It still consumes the stream, which is why the stream is reopened below.
        BitmapFactory.decodeStream(imageStream, null, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        try {

            // Close and reopen stream
            imageStream.close();

            // A general InputStream cannot be rewound, so the stream is opened again from the same
            // source for the full decode.
            if( !isRawFile ) {
                imageStream = context.getContentResolver().openInputStream(uri);
            } else {
                imageStream = openRawFileStream(context, uri);
            }

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            // decodeStream returns null if the data cannot be decoded, and that null is passed on
            // to the caller.
            return BitmapFactory.decodeStream(imageStream, null, options);

        } catch(Exception e) {
            Log.e(LOG_TAG, "Unable to reopen file", e);
            CrashLogger.logMessage("Unable to reopen file.  Filename: " + uri);
            CrashLogger.recordException(e);
            return null;

        } finally {
            // Closes whichever stream is current, including the reopened one after a successful
            // return; errors from close are ignored.
            try {
                imageStream.close();
            } catch(Exception e) {
                // noop
            }
        }
    }

    /**
     * Get the file path for the given URI.
     *
     * @param context The application context.
     * @param uri The file to get the path of.
     * @return The file path, or null if it could not be determined.
     */
    private static String getFilePathFromUri(Context context, Uri uri) {

        // Document URIs from the downloads and media providers are mapped to a content URI whose
        // _data column is then queried, and plain content-scheme URIs are queried directly. Every
        // other case returns null.
        if( DocumentsContract.isDocumentUri(context, uri) ) {

            // Downloads
            if( uri.getAuthority().equals("com.android.providers.downloads.documents") ) {
                CrashLogger.logMessage("Is a Download document");
                String id = DocumentsContract.getDocumentId(uri);
                CrashLogger.logMessage("Document Id: " + id);
                // The document id is parsed as a number and appended to the public downloads URI.
                // A non-numeric id throws NumberFormatException, which openRawFileStream catches.
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                return queryDataColumn(context, contentUri, null, null);

            }

            // Media documents
            if( uri.getAuthority().equals("com.android.providers.media.documents") ) {
                CrashLogger.logMessage("Is a Media document");
                String id = DocumentsContract.getDocumentId(uri);
                CrashLogger.logMessage("Document Id: " + id);
                // Media document ids have the form type:id; for example, image:42 selects the
                // images table and queries the row whose _id is 42.
                String[] split = id.split(":");
                String type = split[0];
                Uri contentUri = null;

                if( "image".equals(type) ) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if( "video".equals(type) ) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if( "audio".equals(type) ) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    CrashLogger.logMessage("Unknown media type");
                }

                return queryDataColumn(context, contentUri, "_id=?", new String[] {split[1]});
            }

            CrashLogger.logMessage("Unknown Document Uri");

        } else {

            // Content schema
            if( uri.getScheme().equals("content") ) {
                CrashLogger.logMessage("Is Content schema");
                return queryDataColumn(context, uri, null, null);
            }

            CrashLogger.logMessage("Unknown path type");
        }

        return null;
    }

    private static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        CrashLogger.logMessage("Query data column: " + uri);
        Cursor cursor = null;
        String columnKey = "_data";
        String[] projection = new String[] {columnKey};

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            // moveToFirst returns false for an empty result, so no match gives null; only the
            // first row is read.
            if( cursor != null && cursor.moveToFirst() ) {
                int column_index = cursor.getColumnIndexOrThrow(columnKey);
                return cursor.getString(column_index);
            }

        } finally {
            // The cursor is closed on every path, including the early return from inside the try.
            if( cursor != null)
                cursor.close();
        }

        return null;
    }

    /**
     * Returns an open FileInputStream that the caller must close, or null when no path is found or
     * opening fails. Each outcome is reported to CrashLogger.
     */
    private static FileInputStream openRawFileStream(Context context, Uri uri) {
        CrashLogger.logMessage("Uri: " + uri);

        try {
            String filePath = getFilePathFromUri(context, uri);

            if (filePath != null) {
                CrashLogger.logMessage("Raw File path: " + filePath);
                FileInputStream reader = new FileInputStream(filePath);
                CrashLogger.recordTrimmedException("Raw File", "Opened successfully");
                return reader;
            }

            CrashLogger.recordTrimmedException("Raw File", "Path could not be determined.");

        } catch (Exception e) {
            CrashLogger.recordException(e);
        }

        return null;
    }
}
