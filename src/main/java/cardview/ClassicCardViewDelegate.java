/*
 * Implements the card view delegate on top of a RoundRectDrawable, which every host's background
 * must be. Each getter and setter casts the background and forwards to that drawable. Changes to
 * elevation or max elevation then push new padding and minimum size back to the host through
 * updatePadding.
 */
package cardview;

import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.RectF;

class ClassicCardViewDelegate implements CardViewDelegate {

    final RectF bounds = new RectF();

    /**
     * Throws ClassCastException if the host's background has been replaced with another drawable
     * type.
     */
    private RoundRectDrawable unwrapDrawable(CardViewHost context) {
        return (RoundRectDrawable) context.getCardBackground();
    }

    @Override
    public float getRadius(CardViewHost context) {
        return unwrapDrawable(context).getCornerRadius();
    }

    @Override
    public void setRadius(CardViewHost context, float radius) {
        unwrapDrawable(context).setCornerRadius(radius);
    }

    @Override
    public void initialize(CardViewHost context) {
        // Copies the host's corner-overlap setting to the drawable, then sizes the host once.
        RoundRectDrawable background = unwrapDrawable(context);
        background.setPreventCornerOverlap(context.getPreventCornerOverlap());
        updatePadding(context);
    }

    @Override
    public float getMaxElevation(CardViewHost context) {
        return unwrapDrawable(context).getMaxShadowSize();
    }

    @Override
    public float getMinWidth(CardViewHost context) {
        return unwrapDrawable(context).getMinWidth();
    }

    @Override
    public void releaseResources(CardViewHost cardView) {
    }

    @Override
    public ColorStateList getBackgroundColor(CardViewHost context) {
        return unwrapDrawable(context).getColor();
    }

    @Override
    public void setElevation(CardViewHost context, float elevation) {
        unwrapDrawable(context).setShadowSize(elevation);
        updatePadding(context);
    }

    @Override
    public float getMinHeight(CardViewHost context) {
        return unwrapDrawable(context).getMinHeight();
    }

    @Override
    public float getElevation(CardViewHost context) {
        return unwrapDrawable(context).getShadowSize();
    }

    @Override
    public void setMaxElevation(CardViewHost context, float maxElevation) {
        unwrapDrawable(context).setMaxShadowSize(maxElevation);
        updatePadding(context);
    }

    @Override
    public void setBackgroundColor(CardViewHost cardView, ColorStateList color) {
        // Unlike the elevation setters, this does not call updatePadding.
        unwrapDrawable(cardView).setColor(color);
    }

    public void updatePadding(CardViewHost context) {
        Rect shadowPadding = new Rect();
        unwrapDrawable(context).getShadowPadding(shadowPadding);
        // Fractional minimums round up, so a minimum width of 20.3 becomes 21 rather than being
        // truncated to 20.
        int minWidth = (int) Math.ceil(getMinWidth(context));
        int minHeight = (int) Math.ceil(getMinHeight(context));
        context.setMinSize(minWidth, minHeight);
        // Passes the four insets the drawable wrote into the Rect as the host's shadow padding.
        context.setShadowPadding(shadowPadding.left, shadowPadding.top, shadowPadding.right, shadowPadding.bottom);
    }
}
