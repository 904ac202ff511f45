/*
 * Measures an ImageView so it keeps its drawable's aspect ratio. Attributes are read once in the
 * constructor; onMeasure starts from the spec sizes less padding, may cap them by a fraction of a
 * named ancestor's size, then scales the drawable to fit the width, the height or both and hands
 * exact specs to ImageView's own measuring. Without a drawable, or with neither adjust bit set,
 * ImageView measures as usual.
 */
package com.MivaZo.SmoothJazz;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    /**
     * -1, the default, turns off the ancestor cap.
     */
    private final int ratioViewId;
    /**
     * Fractions of the ancestor's size, both 1 by default; when both are 1 the ancestor is never
     * looked up.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // adjust is a bit mask: bit 1 sets adjustWidth and bit 2 sets adjustHeight, so a
        // value of 3 sets both.
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        // Recycling returns the array to its pool, so every attribute must be read before this
        // line.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int paddingHor = getPaddingLeft() + getPaddingRight();
        int paddingVer = getPaddingTop() + getPaddingBottom();
        // getSize ignores the mode, so an UNSPECIFIED spec can give 0 here, and padding can push
        // the limit below 0.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingHor;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingVer;
        if (ratioViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            ViewParent parent = getParent();
            // Walks up the parents until one has the id or the root is passed (the window's root
            // has a parent that is not a view). The walk stops at the first match even when that
            // view has no layout params.
            do {
                View parentView = parent instanceof View ? (View) parent : null;
                if (parentView == null) {
                    break;
                } else {
                    if (parentView.getId() == ratioViewId) {
                        ViewGroup.LayoutParams lp = parentView.getLayoutParams();
                        if (lp != null) {
                            // MATCH_PARENT and WRAP_CONTENT are negative, so only a fixed layout
                            // size is used, otherwise the last measured size; a 600 pixel ancestor
                            // with widthRatio 0.5 and 20 pixels of padding gives 600 * 0.5 - 20 =
                            // 280.
                            double width = parentView.getLayoutParams().width > 0 ? parentView.getLayoutParams().width : parentView.getMeasuredWidth();
                            double maxWidth2 = width * widthRatio - paddingHor;
                            double maxHeight2;
                            if (parentView.getLayoutParams().height > 0) {
                                maxHeight2 = parentView.getLayoutParams().height * heightRatio - paddingVer;
                            } else {
                                maxHeight2 = parentView.getMeasuredHeight() * heightRatio - paddingVer;
                            }
                            // The cap only ever shrinks a limit; a result of 0 or less, as from an
                            // ancestor not yet measured, is ignored.
                            if (maxWidth2 > 0 && maxWidth > maxWidth2) {
                                maxWidth = maxWidth2;
                            }

                            if (maxHeight2 > 0 && maxHeight > maxHeight2) {
                                maxHeight = maxHeight2;
                            }
                            break;
                        }
                        break;
                    } else {
                        parent = parentView.getParent();
                    }
                }
            } while (true);
        }
        Drawable d = getDrawable();
        if (d != null) {
            if (adjustWidth && adjustHeight) {
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, which falls back to ImageView's
                // measuring.
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // The smaller ratio fits the image inside both limits: with limits 300 by 400
                    // and a 200 by 100 image, scale is min(1.5, 4) = 1.5, giving 300 by 150 plus
                    // padding; adding 0.5 before the cast rounds to the nearest pixel.
                    double scale = Math.abs(maxWidth / intrinsicWidth);
                    scale = Math.min(scale, Math.abs(maxHeight / intrinsicHeight));
                    int w = (int) (scale * intrinsicWidth + 0.5) + paddingHor;
                    int h = (int) (scale * intrinsicHeight + 0.5) + paddingVer;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                double intrinsicWidth = d.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    double intrinsicHeight = d.getIntrinsicHeight();
                    // Height follows the width limit: a 200 by 100 image with maxWidth 300 gets
                    // 100 * 300 / 200 = 150, and the width spec passes on unchanged.
                    double scaledHeight = intrinsicHeight * maxWidth / intrinsicWidth;
                    int h = (int) (scaledHeight + 0.5) + paddingVer;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    double intrinsicWidth = d.getIntrinsicWidth();
                    // The mirror case: width follows the height limit and the height spec passes
                    // on unchanged.
                    double scaledWidth = intrinsicWidth * maxHeight / intrinsicHeight;
                    int w = (int) (scaledWidth + 0.5) + paddingHor;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
