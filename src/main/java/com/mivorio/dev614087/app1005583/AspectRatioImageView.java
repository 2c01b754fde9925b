/*
 * Sizes an ImageView so its box follows the drawable's intrinsic aspect ratio. The constructor
 * reads the styled attributes once into final fields: which side follows the other, an optional
 * ancestor id, and width and height fractions. onMeasure takes the space offered by the measure
 * specs minus padding and may shrink it to a fraction of that ancestor's size. It then turns the
 * drawable's proportions into an EXACTLY spec for the following side, or for both, and passes that
 * to ImageView's own measuring.
 */
package com.mivorio.dev614087.app1005583;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean widthFromHeight;
    private final boolean heightFromWidth;
    /**
     * Id of the ancestor whose size caps the available space; -1 means no such ancestor.
     */
    private final int ratioParentId;
    /**
     * Fractions of that ancestor's width and height; when both are 1.0 the ancestor is not looked
     * up at all.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 1 of aspectMode makes height follow width and bit 2 makes width follow height. A
        // value of 3 sets both, which fits the drawable inside the available box.
        heightFromWidth = (ta.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
        widthFromHeight = (ta.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;
        ratioParentId = ta.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
        widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // The TypedArray must be recycled once its values are copied into the fields.
        ta.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int paddingHorizontal = getPaddingLeft() + getPaddingRight();
        int paddingVertical = getPaddingTop() + getPaddingBottom();
        // Room left for the drawable itself; padding is added back when the exact specs are built.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingHorizontal;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingVertical;

        // The ancestor cap is applied only when an id was given and at least one ratio differs
        // from 1.0.
        if (ratioParentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            ViewParent p = getParent();
            // Walks up the view tree and stops at the first ancestor with the given id; if none
            // matches, the bounds stay as offered.
            while (p instanceof View) {
                View ratioView = (View) p;
                if (ratioView.getId() == ratioParentId) {
                    ViewGroup.LayoutParams rvlp = ratioView.getLayoutParams();
                    if (rvlp != null) {
                        // A positive layout width is a fixed pixel size, while MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's last measured width is used
                        // instead. Example: measured 600, widthRatio 0.5 and padding 20 give 280.
                        double ratioParentWidth = rvlp.width > 0 ? rvlp.width : ratioView.getMeasuredWidth();
                        ratioParentWidth = ratioParentWidth * widthRatio - paddingHorizontal;
                        double ratioParentHeight;
                        if (rvlp.height > 0) {
                            ratioParentHeight = rvlp.height * heightRatio - paddingVertical;
                        } else {
                            ratioParentHeight = ratioView.getMeasuredHeight() * heightRatio - paddingVertical;
                        }
                        // The cap can only shrink the bounds, and a non-positive result is
                        // ignored.
                        if (ratioParentWidth > 0 && maxWidth > ratioParentWidth) {
                            maxWidth = ratioParentWidth;
                        }
                        if (ratioParentHeight > 0 && maxHeight > ratioParentHeight) {
                            maxHeight = ratioParentHeight;
                        }
                    }
                    break;
                }
                p = p.getParent();
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            if (heightFromWidth && widthFromHeight) {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();
                if (w > 0 && h > 0) {
                    double widthScale = maxWidth / w;
                    double heightScale = maxHeight / h;
                    // The smaller scale fits the drawable inside both bounds. Example: a 200x100
                    // drawable in 300x300 gives scales 1.5 and 3, so 1.5 and a 300x150 box plus
                    // padding.
                    double scale = Math.min(Math.abs(widthScale), Math.abs(heightScale));
                    double newWidth = (w * scale);
                    double newHeight = (h * scale);
                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int)(newWidth + 0.5) + paddingHorizontal, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int)(newHeight + 0.5) + paddingVertical, MeasureSpec.EXACTLY)
                    );
                } else {
                    // A drawable with no intrinsic size gives no ratio, so the specs are used as
                    // offered.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (heightFromWidth) {
                double w = d.getIntrinsicWidth();
                if (w > 0) {
                    double h = d.getIntrinsicHeight();
                    // Height keeps the drawable's proportions at the available width; a width of
                    // 400 and a 200x100 drawable give a height of 200. The incoming width spec
                    // passes through unchanged.
                    double newHeight = (maxWidth * h / w);
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int)(newHeight + 0.5) + paddingVertical, MeasureSpec.EXACTLY)
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (widthFromHeight) {
                double h = d.getIntrinsicHeight();
                if (h > 0) {
                    double w = d.getIntrinsicWidth();
                    // Mirror of the case above: width is scaled from the available height, and the
                    // height spec passes through.
                    double newWidth = (maxHeight * w / h);
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int)(newWidth + 0.5) + paddingHorizontal, MeasureSpec.EXACTLY),
                            heightMeasureSpec
                    );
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
