package com.facebook.ads.internal.h.b;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * An object responsible for measuring a child inside a RecyclerView.
 */
public class ChildMeasurer {

    /**
     * Measures the child at the given position with the given widthSpec and heightSpec.
     * The measured values include any margins defined in the child's layout params.
     *
     * @param recycler     Supplies the child view and gets it back once it is measured
     * @param position     The position of the child item
     * @param widthSpec    The width spec to be used for measuring the child
     * @param heightSpec   The height spec to be used for measuring the child
     * @return An one dimensional integer array containing the dimensions of the item @ position
     * .First element is the width, the second is the height.
     */
    public int[] measureChild(RecyclerView.Recycler recycler, int position, int widthSpec,
                                int heightSpec) {
        View child = recycler.getViewForPosition(position);
        int[] dimensions = measureChild(child, widthSpec, heightSpec);
        // The sizes are read before the view is handed back.
        recycler.recycleView(child);
        return dimensions;
    }

    /**
     * Measures the given view; the result is its width and height, margins included.
     */
    public int[] measureChild(final View child, int widthSpec, int heightSpec) {
        // The cast throws ClassCastException unless the child carries RecyclerView.LayoutParams.
        final RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
        // lp.width and lp.height may be exact sizes, MATCH_PARENT or WRAP_CONTENT;
        // getChildMeasureSpec resolves them against the given specs.
        child.measure(
                ViewGroup.getChildMeasureSpec(widthSpec, child.getPaddingLeft() + child.getPaddingRight(),
                        lp.width),
                ViewGroup.getChildMeasureSpec(heightSpec, child.getPaddingTop() + child.getPaddingBottom(),
                        lp.height)
        );

        // Margins are added after measuring because the specs above leave them out; a measured
        // width of 100 with margins of 8 and 8 gives 116.
        return new int[]{
                child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin,
                child.getMeasuredHeight() + lp.bottomMargin + lp.topMargin
        };
    }
}
