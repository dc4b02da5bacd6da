/*
 * Checks three DrawableUtils helpers: overlayFitted scales an overlay to fit inside a background,
 * addCheckedState adds the checked state to a state array, and createTintFilter builds a colour
 * filter from a tint list and a mode.
 */
package app.drawutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;

import org.junit.Test;

import za.co.callevik.mxgalaxywars.AppTestBase;

public class DrawableUtilsTest extends AppTestBase {

    /**
     * The GradientDrawable's size becomes its intrinsic width and height, which overlayFitted
     * reads.
     */
    private static Drawable sized(int width, int height) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(width, height);
        return drawable;
    }

    @Test
    public void anOverlayIsScaledToFitAndCentred() {
        // A 200×100 overlay on a 100×100 background scales by min(100/200, 100/100) = 0.5, giving
        // a 100×50 layer.
        LayerDrawable wide = (LayerDrawable) DrawableUtils.overlayFitted(sized(100, 100), sized(200, 100));
        assertEquals(100, wide.getLayerWidth(1));
        assertEquals(50, wide.getLayerHeight(1));

        // A 30×90 overlay already fits, and keeps 30×90. Scaling up by min(100/30, 100/90) would
        // have made it about 33×100, so overlays are only ever shrunk.
        LayerDrawable tall = (LayerDrawable) DrawableUtils.overlayFitted(sized(100, 100), sized(30, 90));
        assertEquals(30, tall.getLayerWidth(1));
        assertEquals(90, tall.getLayerHeight(1));

        Drawable background = sized(10, 10);
        // With no overlay, the background itself comes back rather than a one-layer LayerDrawable.
        assertSame(background, DrawableUtils.overlayFitted(background, null));
    }

    @Test
    public void theCheckedStateFillsTheFirstEmptySlotOrIsAppended() {
        int checked = android.R.attr.state_checked;
        int pressed = android.R.attr.state_pressed;
        int[] already = {checked};

        // An array that already holds state_checked is returned as the same instance, unchanged.
        assertSame(already, DrawableUtils.addCheckedState(already));
        // The first 0 slot takes the checked state. With no free slot, the array grows by one,
        // with checked at the end.
        assertArrayEquals(new int[]{pressed, checked}, DrawableUtils.addCheckedState(new int[]{pressed, 0}));
        assertArrayEquals(new int[]{pressed, checked}, DrawableUtils.addCheckedState(new int[]{pressed}));
    }

    @Test
    public void aTintFilterNeedsAColourAndAMode() {
        Drawable drawable = sized(1, 1);

        // Without a tint list there is no filter, and the result is null.
        assertNull(DrawableUtils.createTintFilter(drawable, null, PorterDuff.Mode.SRC_IN));
        // PorterDuffColorFilter compares by colour and mode, so a filter built from a
        // single-colour red list equals one made directly from red.
        assertEquals(new android.graphics.PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN),
                DrawableUtils.createTintFilter(drawable, ColorStateList.valueOf(Color.RED), PorterDuff.Mode.SRC_IN));
    }
}
