/*
 * Builds and keeps the background drawable of a MaterialButton: a shape tinted with backgroundTint
 * and stroked with strokeColor, drawn over a second shape whose stroke takes the surface colour or
 * 0, all wrapped with insets and a ripple. updateBackground builds the whole stack from the public
 * fields and sets it on the button. The getters then find the shapes again by layer index in
 * layerDrawable, so setShapeAppearance and updateTintColors can change them in place. Those
 * getters return null until updateBackground has run. setInsets, and setShapeAppearance on API 22
 * and below, rebuild the stack and keep the button's padding in line with it.
 */
package telderio.ui.button;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;

import backgroundAngel.ViewPadding;

import colors.ThemeColors;

import com.google.android.material.button.MaterialButton;

import de.quadeza.telderio.R;

import ripple.CompatRippleDrawable;
import ripple.RippleColors;

import scrollView.DrawableUtils;

import shape.InnerShapeDrawable;
import shape.ShapeAppearanceModel;
import shape.ShapeDrawable;

public final class MaterialButtonBackground {

    /**
     * True gives a RippleDrawable whose content is an InsetDrawable around the two shapes, masked
     * by a third shape. False gives an InsetDrawable around three layers: the two shapes, with a
     * CompatRippleDrawable on top. The getters navigate the stack by this choice.
     */
    public static final boolean USE_INSET_LAYERS = true;
    /**
     * True on API 22 and below, where setShapeAppearance rebuilds and restores padding instead of
     * updating the shapes in place.
     */
    public static final boolean LEGACY_PADDING_FIX = Build.VERSION.SDK_INT <= 22;

    public final MaterialButton button;

    public int insetTop;
    public int insetRight;
    public int insetLeft;
    public int insetBottom;

    public ShapeAppearanceModel shapeAppearance;

    public int cornerRadius;
    public int strokeWidth;

    public ColorStateList strokeColor;
    public ColorStateList backgroundTint;
    public PorterDuff.Mode tintMode;
	public boolean paddingApplied;
	public boolean useSurfaceColor = false;
    /**
     * When true, setShapeAppearance updates in place and setInsets moves padding without
     * rebuilding, so new insets show only at the next updateBackground.
     */
    public boolean skipPaddingUpdate = false;
	public int checkedAlpha;

	public LayerDrawable layerDrawable;
	public boolean pressedFlag = false;

    public boolean shapeEnabled = true;
    public Drawable rippleMask;
    public ColorStateList rippleColor;

    public MaterialButtonBackground(MaterialButton button, ShapeAppearanceModel shapeAppearance) {
        this.button = button;
        this.shapeAppearance = shapeAppearance;
    }

    /**
     * Two layers (ripple content and mask) give layer 1, the mask. Three layers (the non-inset
     * stack) give layer 2, the top layer. Fewer than two layers, or no stack yet, give null.
     */
    public final InnerShapeDrawable getRippleMaskShape() {
        if (layerDrawable != null && layerDrawable.getNumberOfLayers() > 1) {
            return (InnerShapeDrawable) (layerDrawable.getNumberOfLayers() > 2
					? layerDrawable.getDrawable(2)
					: layerDrawable.getDrawable(1));
        } else {
            return null;
        }
    }

    /**
     * forMaskShape true gives inner layer 0, the shape stroked in the surface colour; false gives
     * inner layer 1, the shape tinted with backgroundTint. In inset mode that inner stack sits
     * inside the InsetDrawable at ripple layer 0, so two unwraps are needed.
     */
    public final ShapeDrawable getBackgroundShape(final boolean forMaskShape) {

        if (layerDrawable == null || layerDrawable.getNumberOfLayers() <= 0) {
            return null;
        }

        return (ShapeDrawable) (USE_INSET_LAYERS ?
                ( (LayerDrawable) ( (InsetDrawable) layerDrawable.getDrawable(0)).getDrawable()).getDrawable(forMaskShape ? 0 : 1)
        		: layerDrawable.getDrawable(forMaskShape ? 0 : 1)
        );
    }

    public final void setShapeAppearance(ShapeAppearanceModel shapeAppearance) {
        this.shapeAppearance = shapeAppearance;

        // The four paddings read before the rebuild are written back after it, so the new
        // background cannot change the button's padding.
        if (LEGACY_PADDING_FIX && !skipPaddingUpdate) {
            int paddingStart = ViewPadding.Relative.getPaddingStart(button);
            int paddingTop = button.getPaddingTop();
            int paddingEnd = ViewPadding.Relative.getPaddingEnd(button);
            int paddingBottom = button.getPaddingBottom();

            updateBackground();

            ViewPadding.Relative.setPaddingRelative(button, paddingStart, paddingTop, paddingEnd, paddingBottom);

        } else {
            if (getBackgroundShape(false) != null) {
                getBackgroundShape(false).setShapeAppearanceModel(shapeAppearance);
            }
            if (getBackgroundShape(true) != null) {
                getBackgroundShape(true).setShapeAppearanceModel(shapeAppearance);
            }
            if (getRippleMaskShape() != null) {
                getRippleMaskShape().setShapeAppearanceModel(shapeAppearance);
            }
        }
    }

    /**
     * Padding moves by each inset's change so content keeps its distance from the visible shape:
     * insetTop going from 6 to 10 with paddingTop 20 gives paddingTop 20 + 10 - 6 = 24. Left and
     * right insets are untouched.
     */
    public final void setInsets(int top, int bottom) {
        int paddingStart = ViewPadding.Relative.getPaddingStart(button);
        int paddingTop = button.getPaddingTop();
        int paddingEnd = ViewPadding.Relative.getPaddingEnd(button);
        int paddingBottom = button.getPaddingBottom();

        int previousInsetTop = insetTop;
        int previousInsetBottom = insetBottom;

        this.insetTop = top;
        this.insetBottom = bottom;

        if (!skipPaddingUpdate) {
            updateBackground();
        }

        ViewPadding.Relative.setPaddingRelative(
                button,
                paddingStart,
                paddingTop + insetTop - previousInsetTop,
                paddingEnd,
                paddingBottom + insetBottom - previousInsetBottom);
    }

    public final void updateBackground() {

        ShapeDrawable foregroundDrawable = new ShapeDrawable(shapeAppearance);
        foregroundDrawable.initialize(button.getContext());

        DrawableUtils.Tinting.setTintList(foregroundDrawable, backgroundTint);

        if (null != tintMode) {
            DrawableUtils.Tinting.setTintMode(foregroundDrawable, tintMode);
        }

        // stroke width, then stroke colour (refreshing the drawable state only when it changes)
        foregroundDrawable.drawableState.strokeWidth = strokeWidth;
        foregroundDrawable.invalidateSelf();
        ShapeDrawable.DrawableState foregroundState = foregroundDrawable.drawableState;
        // Colours are compared by reference, so onStateChange runs only when a different
        // ColorStateList object is set.
        if (foregroundState.strokeColor != strokeColor) {
            foregroundState.strokeColor = strokeColor;
            foregroundDrawable.onStateChange(foregroundDrawable.getState());
        }

        ShapeDrawable backgroundDrawable = new ShapeDrawable(shapeAppearance);

        backgroundDrawable.setTint(0);

        int surfaceColor = useSurfaceColor
                ? ThemeColors.resolveColor(button, R.attr.colorSurface) : 0;

        backgroundDrawable.drawableState.strokeWidth = strokeWidth;
        backgroundDrawable.invalidateSelf();
        ColorStateList surfaceColorList = ColorStateList.valueOf(surfaceColor);
        ShapeDrawable.DrawableState backgroundState = backgroundDrawable.drawableState;
        if (backgroundState.strokeColor != surfaceColorList) {
            backgroundState.strokeColor = surfaceColorList;
            backgroundDrawable.onStateChange(backgroundDrawable.getState());
        }

        Drawable drawable;

        if (USE_INSET_LAYERS) {

            // The mask is the same shape tinted opaque white, so the ripple is clipped to the
            // button's shape.
            rippleMask = new ShapeDrawable(shapeAppearance);
            DrawableUtils.Tinting.setTint(rippleMask, 0xFFFFFFFF);

            ColorStateList progressrippleColor = RippleColors.sanitize(rippleColor);

            RippleDrawable rippleDrawable = new RippleDrawable(
                    progressrippleColor,
                    new InsetDrawable(new LayerDrawable(new Drawable[] {backgroundDrawable, foregroundDrawable}), insetLeft, insetTop, insetRight, insetBottom),
                    rippleMask);
            drawable = rippleDrawable;
            layerDrawable = rippleDrawable;

        } else {

            // Here the ripple is a drawable of its own, tinted with the sanitized ripple colour
            // and stacked on top, and the inset wraps all three layers.
            Drawable rippleDrawable = new CompatRippleDrawable(new CompatRippleDrawable.RippleMaskState(new ShapeDrawable(shapeAppearance)));
            this.rippleMask = rippleDrawable;
            DrawableUtils.Tinting.setTintList(rippleMask, RippleColors.sanitize(rippleColor));

            layerDrawable = new LayerDrawable(new Drawable[] {backgroundDrawable, foregroundDrawable, rippleMask});
            drawable = new InsetDrawable(layerDrawable, insetLeft, insetTop, insetRight, insetBottom);
        }

        button.setInternalBackground(drawable);

        // This must follow the layerDrawable assignment above. Passing checkedAlpha and the
        // button's current drawable state to the new tinted shape makes it reflect the button's
        // state at once instead of after the next state change.
        ShapeDrawable shapeDrawable = getBackgroundShape(false);
        if (shapeDrawable != null) {
			shapeDrawable.setCheckedAlpha(checkedAlpha);
			shapeDrawable.setState(button.getDrawableState());
        }

    }

	/**
	 * Refreshes only the stroke width and stroke colours of the existing shapes; backgroundTint
	 * and tintMode reach the drawable only through updateBackground. Before the first build
	 * nothing happens, and the surface shape is updated only when the tinted one exists.
	 */
	public final void updateTintColors() {

		ShapeDrawable foregroundDrawable = getBackgroundShape(false);
		ShapeDrawable backgroundDrawable = getBackgroundShape(true);

		if (foregroundDrawable != null) {

			foregroundDrawable.drawableState.strokeWidth = strokeWidth;
			foregroundDrawable.invalidateSelf();
			ShapeDrawable.DrawableState foregroundState = foregroundDrawable.drawableState;
			if (foregroundState.strokeColor != strokeColor) {
				foregroundState.strokeColor = strokeColor;
				foregroundDrawable.onStateChange(foregroundDrawable.getState());
			}

			if (backgroundDrawable != null) {

				int surfaceColor = useSurfaceColor
						? ThemeColors.resolveColor(button, R.attr.colorSurface) : 0;

				backgroundDrawable.drawableState.strokeWidth = strokeWidth;
				backgroundDrawable.invalidateSelf();
				ColorStateList surfaceColorList = ColorStateList.valueOf(surfaceColor);
				ShapeDrawable.DrawableState backgroundState = backgroundDrawable.drawableState;
				if (backgroundState.strokeColor != surfaceColorList) {
					backgroundState.strokeColor = surfaceColorList;
					backgroundDrawable.onStateChange(backgroundDrawable.getState());
				}
			}
		}
	}
}
