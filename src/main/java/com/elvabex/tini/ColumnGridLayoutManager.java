/*
 * Grid layout manager that, on tablets, raises the span count so that items fit the attached
 * RecyclerView's width. onAttachedToWindow keeps a weak reference to the view and applies
 * computeSpanCount to the last recorded span count. If the view has no width yet, computeSpanCount
 * registers a SpanUpdateListener that reruns the computation after the next global layout. The
 * setSpanCount override records every value, so each recomputation starts from the latest count.
 */
package com.elvabex.tini;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Use this layout manager for RecyclerViews to determine the number of columns dynamically.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak so that this manager keeps no strong hold on the view. It is reset on detach, after
     * which computeSpanCount returns its argument unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Returns the default on non-tablets and when no view is attached. When the view has zero
     * width, it returns the default for now and leaves the real computation to a listener.
     */
    protected final int computeSpanCount(final int defaultSpanCount) {
        int result = defaultSpanCount;

        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView != null) {
            if (recyclerView.getWidth() == 0) {
                ViewTreeObserver observer = recyclerView.getViewTreeObserver();
                observer.addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
            } else {
                Context context = recyclerView.getContext();
                if (DeviceUtils.isTablet(context)) {
                    // Tablet: pick the span count whose item width is closest to the
                    // screen width divided by the default span count
                    final int screenWidth = DeviceUtils.getScreenWidth(context);
                    final int width = recyclerView.getWidth();
                    int bestDiff = Integer.MAX_VALUE;
                    int previousDiff = Integer.MAX_VALUE;
                    int bestResult = defaultSpanCount;

                    // Tries at most nine counts, starting at the default, aiming for an item width
                    // equal to the screen width divided by the default. Example: default 2, screen
                    // 1600 and view 2400 give a target of 800; 2 spans give 1200 (diff 400), 3
                    // give 800 (diff 0), and 4 give 600 (diff 200, above 0), so the loop stops and
                    // 3 is used.
                    for (int i = 0; i < 9; i++) {
                        final int testSpanCount = defaultSpanCount + i;
                        final int testItemWidth = width / testSpanCount;
                        final int diff = Math.abs(testItemWidth - screenWidth / defaultSpanCount);
                        if (diff < bestDiff) {
                            bestDiff = diff;
                            bestResult = testSpanCount;
                        } else if (diff > previousDiff) {
                            // the difference grows again; stop testing
                            break;
                        }
                        previousDiff = diff;
                    }
                    result = bestResult;
                }
            }
        }

        return result;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // The recorded count is the default here, and the tablet search never goes below its
        // default, so the count can only stay or rise on each attach.
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    // Recomputes the span count once the view has been laid out

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * Holds the view strongly until the first global layout, when the listener removes itself.
         */
        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        @Override
        public final void onGlobalLayout() {
            // Removing the listener first makes it run only once. The older method name is used
            // below API 16, where the newer one does not exist.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            // Uses this enclosing manager's computeSpanCount and spanCount, applied to whatever
            // grid layout manager the view holds now. A view that holds none is left alone.
            if (layoutManager instanceof GridLayoutManager) {
                ((GridLayoutManager) layoutManager).setSpanCount(computeSpanCount(spanCount));
            }
        }
    }
}
