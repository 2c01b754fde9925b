/*
 * Extends ImageView so its drawable is tinted with one color taken from a ColorStateList, chosen
 * by the view's current drawable state and applied as a color filter with the stored PorterDuff
 * mode. The list comes from the tint XML attribute at construction or from setTintList.
 * drawableStateChanged re-applies the filter so that a stateful list, for example one with pressed
 * and default colors, follows state changes.
 */
package com.mivorio.dev614087.app1005583;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    /**
     * Blend mode paired with the tint color; it stays SRC_IN until setTintList replaces it.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
    /**
     * Null means no tint, and updateTint then leaves any existing color filter as it is.
     */
    private ColorStateList tintList;

    public TintableImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs, defStyle);
    }

    private void updateTint() {
        if (tintList != null) {
            // A state the list has no entry for falls back to color 0, which is fully transparent.
            final int currentColor = tintList.getColorForState(getDrawableState(), 0);
            setColorFilter(currentColor, tintMode);
        }
    }

    private void loadAttributes(final Context context, final AttributeSet attrs, final int defStyle) {
        // With a null context no attributes are read and the view starts untinted.
        if (context != null) {
            final TintTypedArray styledAttrs = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
            try {
                // The tint attribute is read first as a resource id and, when that gives 0, as an
                // inline color state list.
                final int colorListId = styledAttrs.getResourceId(R.styleable.TintableImageView_tint, 0);

                if (colorListId != 0) {
                    tintList = android.support.v7.content.res.AppCompatResources.getColorStateList(context, colorListId);
                } else {
                    tintList = styledAttrs.getColorStateList(R.styleable.TintableImageView_tint);
                }

                updateTint();
            } catch (Resources.NotFoundException e) {
            } finally {
                // Recycling in finally returns the typed array even when a color resource lookup
                // throws.
                styledAttrs.recycle();
            }
        }
    }

    /**
     * Replaces both the list and the mode; a null tint clears the filter instead of keeping the
     * previous color.
     */
    public final void setTintList(final ColorStateList tint, final PorterDuff.Mode tintMode) {
        tintList = tint;
        this.tintMode = tintMode;

        if (tintList != null) {
            final int currentColor = tintList.getColorForState(getDrawableState(), 0);
            super.setColorFilter(currentColor, tintMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // A list that is not stateful yields the same color for every state, so re-applying it
        // would change nothing.
        if (tintList != null && tintList.isStateful()) {
            updateTint();
        }
    }
}
