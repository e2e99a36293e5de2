/*
 * An ImageView that sizes itself during measurement so that it keeps its drawable's intrinsic
 * aspect ratio. A styled attribute chooses whether to fill the available width, the available
 * height, or the largest box that fits both. The constructor reads these settings once, along with
 * an optional ancestor id and ratios. onMeasure walks up the parents to find that ancestor and
 * caps the available size at a fraction of it, then hands EXACTLY specs to ImageView.onMeasure.
 * With no drawable, no flag, or a non-positive intrinsic size, it measures as a plain ImageView.
 */
package com.quatalor.songs.zahrahits;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean scaleByWidth;
    private final boolean scaleByHeight;
    /**
     * Resource id of the ancestor whose size caps this view; -1 means no ancestor is used.
     */
    private final int ratioParentId;
    /**
     * Fractions of the ancestor's size, both defaulting to 1; when both are 1 the ancestor search
     * in onMeasure is skipped entirely.
     */
    private final double parentWidthRatio;
    private final double parentHeightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectScale is a bit set: 0x1 scales by width, 0x2 by height, 3 sets both. The default
        // of 0 sets neither, so onMeasure falls through to plain ImageView measuring.
        scaleByWidth = (array.getInt(R.styleable.AspectRatioImageView_aspectScale, 0) & 0x1) == 0x1;
        scaleByHeight = (array.getInt(R.styleable.AspectRatioImageView_aspectScale, 0) & 0x2) == 0x2;
        ratioParentId = array.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        parentWidthRatio = array.getFloat(R.styleable.AspectRatioImageView_parentWidthRatio, 1f);
        parentHeightRatio = array.getFloat(R.styleable.AspectRatioImageView_parentHeightRatio, 1f);
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();

        double widthLimit = -1;
        double heightLimit = -1;
        // Limits stay at -1, meaning no cap, unless an ancestor id is set and at least one ratio
        // differs from 1.
        if (ratioParentId != -1 && (parentWidthRatio != 1 || parentHeightRatio != 1)) {
            double testWidth = -1;
            double testHeight = -1;
            // try to get a max width and max height based on the ratios of the parent view
            ViewParent parent = getParent();
            while (parent instanceof View) {
                final View v = (View) parent;
                if (v.getId() == ratioParentId) {
                    final ViewGroup.LayoutParams lp = v.getLayoutParams();
                    if (lp != null) {
                        // A fixed layout size is preferred; MATCH_PARENT and WRAP_CONTENT are
                        // negative, so those fall back to the ancestor's last measured size. For
                        // example, with a measured width of 1000, a ratio of 0.5 and 20 of
                        // padding, the result is 480.
                        testWidth = (lp.width > 0 ? lp.width : v.getMeasuredWidth()) * parentWidthRatio - horizontalPadding;
                        testHeight = (lp.height > 0 ? lp.height : v.getMeasuredHeight()) * parentHeightRatio - verticalPadding;
                    }
                    // Only the nearest matching ancestor counts; if none matches, both test values
                    // stay at -1.
                    break;
                }
                parent = parent.getParent();
            }

            // Non-positive results, such as an unmeasured ancestor or padding larger than the
            // share, are dropped so that no cap applies.
            if (testWidth > 0) {
                widthLimit = testWidth;
            }
            if (testHeight > 0) {
                heightLimit = testHeight;
            }
        }

        // perform scaling
        final Drawable d = getDrawable();
        if (d != null) {
            if (scaleByWidth && scaleByHeight) {
                final double dIntrinsicWidth = d.getIntrinsicWidth();
                final double dIntrinsicHeight = d.getIntrinsicHeight();

                if (dIntrinsicWidth > 0 && dIntrinsicHeight > 0) {
                    double widthSize = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
                    // The cap applies only to a positive spec size; a spec size of 0 gives a ratio
                    // of 0 and a box of just the padding.
                    if (widthSize > 0 && widthLimit > 0)
                        widthSize = Math.min(widthSize, widthLimit);

                    double heightSize = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
                    if (heightSize > 0 && heightLimit > 0)
                        heightSize = Math.min(heightSize, heightLimit);

                    // Get the potential maximum width and height that fit inside our specs
                    final double wRatio = Math.abs(widthSize / dIntrinsicWidth);
                    final double hRatio = Math.abs(heightSize / dIntrinsicHeight);
                    final double ratioMin = Math.min(wRatio, hRatio);

                    // Scale values by same amount and add padding
                    final int width = (int) (dIntrinsicWidth * ratioMin + 0.5);
                    final int height = (int) (dIntrinsicHeight * ratioMin + 0.5);

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(width + horizontalPadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(height + verticalPadding, MeasureSpec.EXACTLY));
                    return;
                }
            } else if (scaleByWidth) {
                final double dIntrinsicWidth = d.getIntrinsicWidth();
                if (dIntrinsicWidth > 0) {
                    double widthSize = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
                    if (widthSize > 0 && widthLimit > 0)
                        widthSize = Math.min(widthSize, widthLimit);

                    final double dIntrinsicHeight = d.getIntrinsicHeight();
                    // scale the width and height with the same amount, and add padding
                    final int height = (int) (widthSize * dIntrinsicHeight / dIntrinsicWidth + 0.5);

                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(height + verticalPadding, MeasureSpec.EXACTLY));
                    return;
                }
            } else if (scaleByHeight) {
                final double dIntrinsicHeight = d.getIntrinsicHeight();
                if (dIntrinsicHeight > 0) {
                    double heightSize = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
                    if (heightSize > 0 && heightLimit > 0)
                        heightSize = Math.min(heightSize, heightLimit);

                    final double dIntrinsicWidth = d.getIntrinsicWidth();
                    // scale the height and width with the same amount, and add padding
                    final int width = (int) (heightSize * dIntrinsicWidth / dIntrinsicHeight + 0.5);

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(width + horizontalPadding, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                    return;
                }
            }
        }

        // Reached with no drawable, with neither flag set, or when the needed intrinsic dimension
        // is not positive.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
