/*
 * Draws its image through a color filter chosen from a ColorStateList, so the tint follows the
 * view's drawable state such as pressed or selected. The tint comes from the tint attribute at
 * inflation time or from setTint, and drawableStateChanged reapplies it whenever the state
 * changes. A null tint list leaves the image unfiltered.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that supports tinting with a color state list.
 */
public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    /**
     * SRC_IN keeps the image's alpha shape and replaces its colors with the tint color.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        if (tintList != null) {
            // When no state matches, the color falls back to transparent. Under
            // SRC_IN that hides the image entirely.
            setColorFilter(tintList.getColorForState(getDrawableState(), Color.TRANSPARENT), tintMode);
        }
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
        if (context != null) {
            try {
                TintTypedArray array = TintTypedArray
                        .obtainStyledAttributes(context,
                                                attrs,
                                                R.styleable.TintableImageView,
                                                defStyle,
                                                0);
                // A resource id goes through AppCompatResources so color-state-list resources
                // resolve; otherwise the attribute is read as an inline color, which may be null.
                int tintListId = array.getResourceId(R.styleable.TintableImageView_tint, 0);
                tintList = tintListId != 0 ? AppCompatResources.getColorStateList(context, tintListId) :
                        array.getColorStateList(R.styleable.TintableImageView_tint);
                array.recycle();
                applyTint();
            }
            catch (Resources.NotFoundException ignored) {
            }
        }
    }

    /**
     * Sets the tint list and blending mode of this image view.
     */
    public final void setTint(ColorStateList tint, PorterDuff.Mode mode) {
        tintList = tint;
        tintMode = mode;
        // Passing null removes any color filter rather than tinting with transparent.
        if (tintList != null) {
            super.setColorFilter(tintList.getColorForState(getDrawableState(), Color.TRANSPARENT), mode);
            invalidate();
        }
        else
        {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Non-stateful lists give one color for every state, so reapplying them here would change
        // nothing.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
