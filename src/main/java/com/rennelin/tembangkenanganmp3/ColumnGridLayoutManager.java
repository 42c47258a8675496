package com.rennelin.tembangkenanganmp3;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that can change its span count to suit the width of the attached RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int spanCount;
    /**
     * A weak reference, so the layout manager does not keep a detached RecyclerView alive.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);

    }
    // Picks a span count whose column width is closest to the reference column width
    protected final int computeSpanCount(int spanCount) {
        final int spans;

        RecyclerView recycler = recyclerRef.get();
        if (recycler == null) {
            return spanCount;

        } else {
            // A width of 0 means layout has not happened yet. The count is recomputed once from
            // the global layout callback.
            if (recycler.getWidth() == 0) {
                // Recycler still being laid out - defer calculation of span count.
                recycler.getViewTreeObserver().addOnGlobalLayoutListener(new SpanRecalcListener(recycler));
                return spanCount;

            } else {
                final Context context = recycler.getContext();
                if (!DisplayUtils.isAdaptiveGrid(context)) {
                    // Spans are fixed.
                    spans = spanCount;

                } else {
                    // Spans are algorithmic.
                    final int width = recycler.getWidth();
                    // Example: target grid width 1200 with 3 spans gives 400. At width 1080, 3
                    // spans give 360 (diff 40) and 4 spans give 270 (diff 130). The diff grew, so
                    // 3 is kept.
                    final int desiredWidth = DisplayUtils.getTargetGridWidth(context) / spanCount;
                    int bestSpans = spanCount;
                    int spansDiffMin = Integer.MAX_VALUE;
                    int diffLast = Integer.MAX_VALUE;
                    // At most 9 counts are tried, from spanCount to spanCount + 8.
                    final int SPAN_INCREMENT_MAX = 9;
                    for (int i = 0; i < SPAN_INCREMENT_MAX; i++) {
                        int candidateSpans = spanCount + i; // Only span counts at or above the requested one are tried
                        int perSpanWidth = width / candidateSpans;
                        int spansDiff = Math.abs(perSpanWidth - desiredWidth);
                        // The strict comparison keeps the smaller span count on a tie.
                        if (spansDiff < spansDiffMin) {
                            spansDiffMin = spansDiff;
                            diffLast = spansDiff;
                            bestSpans = candidateSpans;

                        } else {
                            // The search stops as soon as the difference grows. Equal differences
                            // let it continue.
                            if (spansDiff > diffLast) {
                                break;
                            } else {
                                diffLast = spansDiff;
                            }
                        }
                    }
                    spans = bestSpans;
                }
                return spans;
            }
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerRef = new WeakReference<>(recyclerView);
        // Recomputes as soon as the RecyclerView is known, since the width may already be
        // available. The adapted count goes to GridLayoutManager alone, so spanCount keeps the
        // requested one.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
	super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * One-shot listener: it removes itself on the first layout pass and then applies the
     * recomputed span count.
     */
    protected final class SpanRecalcListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanRecalcListener(RecyclerView rv) {
            this.recyclerView = rv;
        }

        @Override
        public final void onGlobalLayout() {
            // Remove layout listener
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Recalculate span count and apply it. Only GridLayoutManager gets the adapted count;
            // the stored spanCount field keeps the requested one.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
