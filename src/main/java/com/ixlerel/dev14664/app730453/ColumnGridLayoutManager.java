package com.ixlerel.dev14664.app730453;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid whose column count may be raised, when auto-fit is enabled, so that columns come close to a
 * preferred width taken from the display reference width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Kept in step by setSpanCount, which GridLayoutManager's constructor calls. It has no
     * initializer, so that early assignment is not overwritten. The computed count is set past
     * setSpanCount, so this stays the base each later computation starts from.
     */
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(final RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView view, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    protected final int computeSpanCount(final int originalSpanCount) {
        // If the view is not cached yet, we can't do the computation.
        final RecyclerView view = recyclerViewRef.get();
        if (view == null) {
            return originalSpanCount;
        }
        // Is the view available?
        if (view.getWidth() == 0) {
            // Ok, let's register a listener and recompute the column count once we can compute it!
            final ViewTreeObserver observer = view.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new GlobalLayoutListener(view));
            return originalSpanCount;
        }
        // Since here, we are sure we have a view.
        final Context context = view.getContext();
        if (DisplayUtils.isAutoFitEnabled(context)) {
            final int width = view.getWidth();
            // originalSpanCount must be above 0. Example: reference width 1080 with 2 columns
            // gives 540; a 1600 wide view gives diffs 260, 7 and 140 for 2, 3 and 4 columns, so
            // the result is 3.
            final int preferredColumnWidth = DisplayUtils.getReferenceWidth(context) / originalSpanCount;
            int bestDiff = Integer.MAX_VALUE;
            int numberOfColumns = originalSpanCount;
            int lastDiff = Integer.MAX_VALUE;
            // Tries at most nine column counts, never fewer than the original, and stops once the
            // difference starts growing again.
            for (int columns = originalSpanCount; columns < originalSpanCount + 9; columns++) {
                int diff = Math.abs(width / columns - preferredColumnWidth);
                if (diff < bestDiff) {
                    bestDiff = diff;
                    numberOfColumns = columns;
                } else if (diff > lastDiff) {
                    break;
                }
                lastDiff = diff;
            }
            return numberOfColumns;
        }
        return originalSpanCount;
    }

    /**
     * Recomputes the span count once the recycler view has been laid out.
     */
    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public GlobalLayoutListener(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public final void onGlobalLayout() {
            // Removes itself on the first callback, so the recomputation runs once per
            // registration. API levels below 16 need the older method name.
            final View view = this.recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
