package com.norverex.djspongbob;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that adjusts its span count to the width of its RecyclerView
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak so the manager does not keep a detached RecyclerView alive. It is empty until attached,
     * and while empty the desired count is returned unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * Holds the last value passed to setSpanCount. Recalculations start from it, so a computed
     * span becomes the next desired count.
     */
    protected int spanCount;
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Helper method that calculates how many columns the grid layout should use based on available width
     * @return Column span count
     */
    protected final int calculateSpanCount(int desiredSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return desiredSpanCount;
        }
        // the width of the recyclerview is only known once it has been laid out
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            return desiredSpanCount;
        }
        final Context context = recyclerView.getContext();
        if (DisplayUtils.isLargeScreen(context)) {
            int layoutWidth = recyclerView.getWidth();
            // Example: a screen width of 1200 and a desired count of 3 give a target of 400. For a
            // layout width of 1000, span 3 gives 333 (diff 67) and span 4 gives 250 (diff 150).
            // The diff grows, so 3 is kept. Results range from desired to desired + 8, and
            // desiredSpanCount must be above 0.
            final int targetColumnWidth = DisplayUtils.getScreenWidth(context) / desiredSpanCount;
            int span = desiredSpanCount;
            int minDiff = Integer.MAX_VALUE;
            int lastDiff = Integer.MAX_VALUE;
            // try up to 9 span counts and pick the one whose column width
            // is closest to the target column width
            for (int trySpan = desiredSpanCount; trySpan < desiredSpanCount + 9; trySpan++) {
                int spanWidth = layoutWidth / trySpan;
                // difference between this column width and the target column width
                int diffWidth = Math.abs(spanWidth - targetColumnWidth);
                if (diffWidth < minDiff) {
                    // this column width is closer to the target column width
                    span = trySpan;
                    minDiff = diffWidth;
                } else if (diffWidth > lastDiff) {
                    // the difference is growing again, no need to try more spans
                    break;
                }
                lastDiff = diffWidth;
            }
            return span;
        }
        return desiredSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        // update the spancount
        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // clear the reference
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Sets the span count and keeps it
     * @param spanCount The new span count
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // keep the given span count
        this.spanCount = spanCount;
    }

    /**
     * OnGlobalLayoutListener that updates the span count as soon as the RecyclerView has been laid out
     */
    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;
        /**
         * The observer this listener is added to: once the RecyclerView is detached, it hands out
         * a new one
         */
        private final ViewTreeObserver observer;

        /**
         * @param recyclerView The RecyclerView to attach to
         */
        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
            this.observer = recyclerView.getViewTreeObserver();
        }

        /**
         * Callback method to be invoked when the global layout state or the visibility of views
         * within the view tree changes
         */
        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists from API 16; older versions only have the
            // deprecated name. Removing the listener first makes it run only once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                observer.removeOnGlobalLayoutListener(this);
            } else {
                observer.removeGlobalOnLayoutListener(this);
            }
            GridLayoutManager lm = (GridLayoutManager) recyclerView.getLayoutManager();
            lm.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
