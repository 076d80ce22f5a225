/*
 * Grid layout manager that, once attached to a RecyclerView, replaces its span count with one
 * derived from the view's width. On tablets it tries the current count and up to eight larger
 * counts, and picks the one whose column width comes closest to the screen width divided by the
 * current count; on other devices it keeps the count. If the view has not been measured yet, the
 * calculation is put off to a one-shot global layout listener. The view is held only through a
 * weak reference, which is cleared on detach.
 */
package com.Ralritec.djsaymeowmeow.learntomeow;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * {@link RecyclerView.LayoutManager} that scans the display to determine the optimum number of
 * columns for a {@link RecyclerView}.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    
    /**
     * Kept in step with the parent's span count by the setSpanCount override, and used as the
     * starting point for each recalculation.
     */
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerViewRef;

    public ColumnGridLayoutManager(final Context context,
                                   final int spanCount) {
        super(context, spanCount);
        // An empty reference makes calculateSpanCount return its input unchanged until the manager
        // is attached.
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Example on a tablet: with a 1200 px screen and a count of 3, the target is 400 px; for a
     * 1600 px view, 3 gives 533 (off by 133), 4 gives 400 (off by 0) and 5 gives 320 (off by 80,
     * which is worse), so the loop stops and returns 4.
     */
    protected final int calculateSpanCount(final int spanCount) {
        // Calculate the best span count by comparing each of the column widths to a desired column width.
        int calculatedCount = spanCount;
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return calculatedCount;
        }

        // A width of 0 means the view has not been laid out yet; the listener repeats the
        // calculation after layout, and the count is left unchanged for now.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return calculatedCount;
        }

        Context context = recyclerView.getContext();
        // On devices that are not tablets, the given count is returned unchanged.
        if (DisplayUtils.isTablet(context)) {
            int viewWidth = recyclerView.getWidth();
            int desiredColWidth = DisplayUtils.getScreenWidth(context) / spanCount;
            int colDiff = Integer.MAX_VALUE;
            int previousColDiff = Integer.MAX_VALUE;

            // Tries counts from spanCount to spanCount + 8.
            for (int i = 0; i < 9; i++) {
                int newColCount = spanCount + i;
                int newDiff = Math.abs((viewWidth/newColCount) - desiredColWidth);

                if (newDiff < colDiff) {
                    colDiff = newDiff;
                    calculatedCount = newColCount;
                } else if (newDiff > previousColDiff) {
                    // The difference grows again: keep the best count found so far
                    break;
                }
                previousColDiff = newDiff;
            }
        }
        return calculatedCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        // The reference is stored before calculating, because calculateSpanCount reads the view
        // from it.
        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Removes itself on its first callback, so it recalculates only once per deferral.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Before Jelly Bean only the older, deprecated removal method exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Applies the new count through the RecyclerView's current layout manager, using the
            // outer manager's stored count and calculation.
            GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            gridLayoutManager.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
