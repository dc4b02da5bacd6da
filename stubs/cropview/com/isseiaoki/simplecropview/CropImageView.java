// Stand-in for SimpleCropView's CropImageView, which no registry serves: an image view with a
// movable crop frame, written from the app's calls. Only the members the app uses.
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CropImageView extends ImageView {

    public enum CropMode { FREE, CUSTOM }

    public enum RotateDegrees {
        ROTATE_90D(90), ROTATE_180D(180), ROTATE_270D(270),
        ROTATE_M90D(-90), ROTATE_M180D(-180), ROTATE_M270D(-270);

        private final int degrees;

        RotateDegrees(int degrees) {
            this.degrees = degrees;
        }
    }

    // ImageView's constructor calls setMaxWidth/setMaxHeight before these fields are initialised.
    private final Paint dimPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect frame = new Rect();
    private Bitmap source;
    private Bitmap working;
    private int rotation;
    private CropMode cropMode = CropMode.FREE;
    private int ratioX;
    private int ratioY;
    private int maxFrameWidth;
    private int maxFrameHeight;
    private float scale;
    private float lastX;
    private float lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dimPaint.setColor(0x88000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(3f);
    }

    public void setCropMode(CropMode mode) {
        cropMode = mode;
        resetFrame();
    }

    public void setCustomRatio(int ratioX, int ratioY) {
        this.ratioX = ratioX;
        this.ratioY = ratioY;
        resetFrame();
    }

    @Override
    public void setMaxWidth(int maxWidth) {
        super.setMaxWidth(maxWidth);
        maxFrameWidth = maxWidth;
        resetFrame();
    }

    @Override
    public void setMaxHeight(int maxHeight) {
        super.setMaxHeight(maxHeight);
        maxFrameHeight = maxHeight;
        resetFrame();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        source = bitmap;
        rotation = 0;
        rebuildImage();
    }

    public void rotateImage(RotateDegrees degrees) {
        rotateImage(degrees, 0);
    }

    /**
     * durationMillis is ignored here and the image turns at once, whereas SimpleCropView's
     * rotateImage animates the turn over that time.
     */
    public void rotateImage(RotateDegrees degrees, int durationMillis) {
        rotation = ((rotation + degrees.degrees) % 360 + 360) % 360;
        rebuildImage();
    }

    public Bitmap getCroppedBitmap() {
        if (working == null) {
            return null;
        }
        return Bitmap.createBitmap(working, frame.left, frame.top, frame.width(), frame.height());
    }

    private void rebuildImage() {
        working = source;
        if (source != null && rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            working = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        }
        resetFrame();
    }

    private void resetFrame() {
        if (working != null) {
            int imageW = working.getWidth();
            int imageH = working.getHeight();
            int w = imageW;
            int h = imageH;
            if (cropMode == CropMode.CUSTOM && ratioX > 0 && ratioY > 0) {
                if ((long) imageW * ratioY > (long) imageH * ratioX) {
                    w = (int) Math.max(1, (long) imageH * ratioX / ratioY);
                } else {
                    h = (int) Math.max(1, (long) imageW * ratioY / ratioX);
                }
            } else if (cropMode == CropMode.FREE) {
                w = maxFrameWidth > 0 ? Math.min(w, maxFrameWidth) : w;
                h = maxFrameHeight > 0 ? Math.min(h, maxFrameHeight) : h;
            }
            frame.set((imageW - w) / 2, (imageH - h) / 2, (imageW - w) / 2 + w, (imageH - h) / 2 + h);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (working == null) {
            return;
        }
        int viewW = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewH = getHeight() - getPaddingTop() - getPaddingBottom();
        scale = Math.min((float) viewW / working.getWidth(), (float) viewH / working.getHeight());
        float left = getPaddingLeft() + (viewW - working.getWidth() * scale) / 2f;
        float top = getPaddingTop() + (viewH - working.getHeight() * scale) / 2f;
        RectF image = new RectF(left, top, left + working.getWidth() * scale, top + working.getHeight() * scale);
        RectF box = new RectF(left + frame.left * scale, top + frame.top * scale,
                left + frame.right * scale, top + frame.bottom * scale);
        canvas.drawBitmap(working, null, image, null);
        canvas.drawRect(image.left, image.top, image.right, box.top, dimPaint);
        canvas.drawRect(image.left, box.bottom, image.right, image.bottom, dimPaint);
        canvas.drawRect(image.left, box.top, box.left, box.bottom, dimPaint);
        canvas.drawRect(box.right, box.top, image.right, box.bottom, dimPaint);
        canvas.drawRect(box, framePaint);
    }

    /**
     * Dragging only moves the frame here, whereas SimpleCropView also lets the user resize the
     * frame by dragging its corners.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (working == null) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastX = event.getX();
            lastY = event.getY();
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && scale > 0f) {
            int dx = Math.round((event.getX() - lastX) / scale);
            int dy = Math.round((event.getY() - lastY) / scale);
            dx = Math.max(-frame.left, Math.min(dx, working.getWidth() - frame.right));
            dy = Math.max(-frame.top, Math.min(dy, working.getHeight() - frame.bottom));
            frame.offset(dx, dy);
            lastX += dx * scale;
            lastY += dy * scale;
            invalidate();
            return true;
        }
        return super.onTouchEvent(event);
    }
}
