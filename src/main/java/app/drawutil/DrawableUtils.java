package app.drawutil;

import android.content.res.ColorStateList;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.view.Gravity;

import androidx.core.graphics.drawable.DrawableCompat;

import java.util.Arrays;

/**
 * Utility methods for working with {@link Drawable}s.
 */
public final class DrawableUtils {

    /**
     * Draw a drawable over a background one.  The background drawable is set
     * to natural dimensions, and the source is scaled to fit, and centered.
     *
     * @param background The background drawable.
     * @param source The source drawable.
     * @return The drawables merged into one.
     */
    public static Drawable overlayFitted(Drawable background, Drawable source) {

        // A null on either side returns the other drawable unchanged and builds no LayerDrawable.
        // Two nulls give null.
        if( background == null ) return source;
        if( source == null ) return background;

        // Layer 0 is the background and layer 1 the source. The index 1 used below depends on this
        // order.
        LayerDrawable result = new LayerDrawable(new Drawable[] {background, source});
        int sourceWidth, sourceHeight;

        // determine dimensions of the source scaled to fit within bounds of the background
        if( (source.getIntrinsicWidth() != -1) && (source.getIntrinsicHeight() != -1) &&
                (source.getIntrinsicWidth() <= background.getIntrinsicWidth()) && (source.getIntrinsicHeight() <= background.getIntrinsicHeight()) ) {

            // source dimensions less than or equal to background dimensions, fit using source's natural dimensions
            sourceWidth = source.getIntrinsicWidth();
            sourceHeight = source.getIntrinsicHeight();

        } else if( (source.getIntrinsicWidth() == -1) || (source.getIntrinsicHeight() == -1) ) {

            // if we don't know the source's intrinsic dimensions, fit using background dimensions
            sourceWidth = background.getIntrinsicWidth();
            // The source takes the full background size, so on older platforms the insets below
            // come out as zero.
            sourceHeight = background.getIntrinsicHeight();

        } else {
            // fit within background bounds
            float aspectRatio = (float) source.getIntrinsicWidth() / (float) source.getIntrinsicHeight();
            // For example, a 200x100 source (ratio 2.0) on a 100x100 background (ratio 1.0) fits
            // horizontally as 100x50.
            float backRatio = (float) background.getIntrinsicWidth() / (float) background.getIntrinsicHeight();

            if( aspectRatio >= backRatio ) {
                // fit horizontally
                sourceWidth = background.getIntrinsicWidth();
                // The cast truncates: a height of 100 / 3.0 becomes 33, not 34.
                sourceHeight = (int) (sourceWidth / aspectRatio);
            } else {
                // fit vertically
                sourceHeight = background.getIntrinsicHeight();
                sourceWidth = (int) (sourceHeight * aspectRatio);
            }

        }

        // set layer dimensions and gravity
        if( Build.VERSION.SDK_INT >= 23 ) {
            // API 23 and later can size and centre a layer directly. Older versions only offer
            // insets.
            result.setLayerSize(1, sourceWidth, sourceHeight);
            result.setLayerGravity(1, Gravity.CENTER);
        } else {
            // The leftover space is split between both sides. An odd leftover loses a pixel: 100 -
            // 33 = 67 gives insets of 33, so the layer is 34 tall.
            int diffX = (background.getIntrinsicWidth() - sourceWidth) / 2;
            int diffY = (background.getIntrinsicHeight() - sourceHeight) / 2;
            result.setLayerInset(1, diffX, diffY, diffX, diffY);
        }

        return result;
    }

    /**
     * Prepare a drawable for tinting.
     *
     * @param drawable The drawable to prepare.
     * @param tint The tint; the drawable is only wrapped when this is not null.
     * @param tintMode The tint mode to set on the wrapped drawable.
     * @return The prepared drawable, or null if drawable is null.
     */
    public static Drawable tintDrawable(Drawable drawable, ColorStateList tint, PorterDuff.Mode tintMode) {
        // Below API 23 the drawable is mutated even when no tint is given.
        return tintDrawable(drawable, tint, tintMode, Build.VERSION.SDK_INT < 23);
    }

    /**
     * Prepare a drawable for tinting.
     *
     * @param drawable The drawable to prepare.
     * @param tint The tint; the drawable is only wrapped when this is not null.
     * @param tintMode The tint mode to set on the wrapped drawable.
     * @param forceTint Whether to mutate the drawable even when tint is null.
     * @return The prepared drawable, or null if drawable is null.
     */
    private static Drawable tintDrawable(Drawable drawable, ColorStateList tint, PorterDuff.Mode tintMode, boolean forceTint) {

        if( drawable == null ) return null;

        if( tint != null ) {
            // mutate() keeps the tint from spreading to other drawables loaded from the same
            // resource.
            drawable = DrawableCompat.wrap(drawable).mutate();

            // A null tintMode leaves the current mode in place.
            if( tintMode != null ) {
                DrawableCompat.setTintMode(drawable, tintMode);
            }

        } else if( forceTint ) {
            drawable.mutate();
        }

        return drawable;
    }

    /**
     * Add the checked state the the provided state.  If state already has checked
     * provided state is returned instead.  The first empty (0) slot is used when
     * there is one.
     *
     * @param states The states to copy.
     * @return The states with an additional checked state.
     */
    public static int[] addCheckedState(int[] states) {

        // already is checked no need to add
        for( int i = 0; i < states.length; i++ ) {
            // The scan stops at the first 0, so a state_checked entry after it is not seen. For
            // example, {A, 0, checked} becomes {A, checked, checked}.
            if( states[i] == android.R.attr.state_checked ) {
                return states;
            }
            if( states[i] == 0 ) {
                // The array is cloned so the caller's array is never written. The early return
                // above hands back the same instance.
                int[] checkedState = states.clone();
                checkedState[i] = android.R.attr.state_checked;
                return checkedState;
            }
        }

        // With no 0 slot the array grows by one, so {A, B} becomes {A, B, checked} and {} becomes
        // {checked}.
        int[] checkedState = Arrays.copyOf(states, states.length + 1);
        checkedState[states.length] = android.R.attr.state_checked;
        return checkedState;
    }

    /**
     * Set the outline path from the provided path, handling the differences
     * between platform versions.
     *
     * @param outline The outline to update.
     * @param path The source path to get the outline from.
     */
    public static void setOutlinePath(Outline outline, Path path) {
        // From R on, setPath takes any path, convex or not.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ) {
            outline.setPath(path);
        } else if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
            // This level has no isConvex() check, so the caught exception is the only guard.
            try {
                outline.setConvexPath(path);
            } catch(IllegalArgumentException e) {
                // path rejected, the outline is left unchanged
            }
        } else if( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                && path.isConvex() ) { // setConvexPath throws if not
            // Below LOLLIPOP the outline is left untouched.
            outline.setConvexPath(path);
        }
    }

    /**
     * Create a color filter for the drawable's current state.
     *
     * @param drawable Drawable from which to get a state.
     * @param color Color out of which will be created a filter.
     * @param mode The blending mode of the filter.
     * @return Instance of {@link PorterDuffColorFilter}, or null if color or mode is null.
     */
    public static PorterDuffColorFilter createTintFilter(Drawable drawable, ColorStateList color, PorterDuff.Mode mode) {
        if( (color == null) || (mode == null) ) return null;

        // Falls back to 0 (transparent) when no state matches. The drawable must be non-null once
        // color and mode are set.
        final int colorForState = color.getColorForState(drawable.getState(), 0);
        return new PorterDuffColorFilter(colorForState, mode);
    }
}
