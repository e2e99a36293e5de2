/*
 * Checks two custom views under Robolectric: how AspectRatioImageView sizes itself around a 200 by
 * 100 drawable under different attributes, and that DetachingRecyclerView clears its adapter once
 * it leaves the window. A plain activity built for each test instance supplies the context and
 * window.
 */
package com.quatalor.songs.zahrahits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Measures with exact specs so the attributes, and the drawable's 2:1 ratio, decide the
     * result. The view sits in a FrameLayout with id content and 400 by 400 layout params, so a
     * parentId attribute can find it as an ancestor.
     */
    private AspectRatioImageView measure(AttributeSet attrs, int width, int height) {
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.content);
        ancestor.addView(view);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return view;
    }

    @Test
    public void aspectRatioImageViewScalesFromItsAttributes() {
        AspectRatioImageView both = measure(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectScale, "width|height").build(), 300, 300);
        // With width|height and a 300 square, the width stays 300 and the height follows the
        // ratio: 300 / 2 = 150.
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        AspectRatioImageView byHeight = measure(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectScale, "height").build(), 50, 60);
        // Scaling by height alone keeps 60 and widens to 60 × 2 = 120, overriding the exact width
        // of 50.
        assertEquals(120, byHeight.getMeasuredWidth());
        assertEquals(60, byHeight.getMeasuredHeight());

        // Half of the 400 wide ancestor caps the width at 200.
        AspectRatioImageView capped = measure(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectScale, "width|height")
                .addAttribute(R.attr.parentId, "@android:id/content")
                .addAttribute(R.attr.parentWidthRatio, "0.5").build(), 300, 300);
        assertEquals(200, capped.getMeasuredWidth());
        // The capped width of 200 then gives a height of 200 / 2 = 100.
        assertEquals(100, capped.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenItLeavesTheWindow() {
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        // setContentView attaches the list to the window; removing it from its parent detaches it.
        activity.setContentView(list);
        assertNotNull(list.getAdapter());
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }
}
