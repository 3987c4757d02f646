/*
 * Hands out item views in layout order, starting at currentPosition and moving in direction. When
 * views is set, only those holders are served, and each match moves currentPosition to the nearest
 * remaining holder ahead. Otherwise a view is obtained from the pool and the position steps by
 * direction.
 */
package unnamed;

import android.view.View;

import java.util.List;

public final class LayoutCursor {
    public boolean isActive;
    /**
     * Holds ItemViewHolder items; when non-null, getNextView serves only from this list and never
     * uses the pool.
     */
    public List views;
    public int currentPosition;
    public int direction;
    public int firstItemOffset;
    public int lastItemOffset;
    public int lastPosition;
    public int scrollAmount;
    public int spacing;
    public int itemCount;
    public int viewportSize;
    public boolean isLayouting;

    /**
     * Sets currentPosition to the nearest holder position ahead in direction, skipping child and
     * removed holders. For example, at position 5 with direction -1, holders at 3 and 7 give
     * distances 2 and -2, so position 3 is chosen. If none qualifies, the result is -1.
     */
    public final void alignToNearest(View child) {
        int nearestNextPosition = Integer.MAX_VALUE;
        View nextView = null;

        for (int i = 0, size = views.size(); i < size; i++) {
            final View itemView = ((ItemViewHolder) views.get(i)).itemView;
            final RecyclerLayoutParams layoutParams = (RecyclerLayoutParams) itemView.getLayoutParams();
            if (itemView == child || layoutParams.holder.isRemoved()) {
                continue;
            }
            // Multiplying by direction makes positions behind the cursor negative, so they are
            // rejected for either direction.
            final int distance = (layoutParams.holder.getPosition() - currentPosition) * direction;
            if (distance >= 0 && distance < nearestNextPosition) {
                nextView = itemView;
                // An item at the current position is the nearest possible match
                if (distance == 0)
                    break;
                nearestNextPosition = distance;
            }
        }
        // We couldn't find the next item to move to.
        if (nextView == null)
            currentPosition = -1;
        else
            currentPosition = ((RecyclerLayoutParams) nextView.getLayoutParams()).holder.getPosition();
    }

    public final View getNextView(ViewSource pool) {
        List views = this.views;
        if (views != null) {
            for (int i = 0, size = views.size(); i < size; i++) {
                final View child = ((ItemViewHolder) this.views.get(i)).itemView;
                final RecyclerLayoutParams lp = (RecyclerLayoutParams) child.getLayoutParams();
                if (lp.holder.isRemoved())
                    continue;

                // The next position comes from alignToNearest over the remaining views rather than
                // from adding direction, so gaps in the list are skipped.
                if (currentPosition == lp.holder.getPosition()) {
                    alignToNearest(child);
                    return child;
                }
            }
            // Couldn't find any view for currentPosition
            return null;
        }

        // Long.MAX_VALUE is passed as the pool's second argument; the position advances only after
        // the view is obtained.
        final ItemViewHolder holder = pool.obtain(currentPosition, Long.MAX_VALUE);
        View pooledView = holder.itemView;
        currentPosition += direction;
        return pooledView;
    }
}
