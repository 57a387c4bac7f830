/*
 * Moves D-pad focus across a row of three controls, a primary list and a secondary grid on one
 * screen. handleKeyEvent reads the focused view from the window, then either moves focus among the
 * controls itself or reports the move to the listener. The public helpers work out targets from
 * adapter positions, span count and layout direction. They then focus the item, scrolling first
 * and retrying after 100 ms when it is not laid out. View references are read from the listener
 * once, at construction.
 */
package rodo.tv.com;

import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Focus handler for a primary list, a channel grid and three controls above them.
 */
public class ChannelGridFocusHandler {

    /**
     * The listener supplies the views, item counts and layout direction, and receives the list and
     * grid moves that this class does not perform itself.
     */
    private final ChannelNavigatorListener callbacks;
    private final RecyclerView primaryList, secondaryList;
    private final View topControl, middleControl, bottomControl;
    /**
     * Main-looper handler used for the 100 ms focus retries after a smooth scroll, so those
     * retries run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Callbacks fall into three groups: move notifications, view getters read once by the
     * constructor, and direction and count queries read on each move.
     */
    public interface ChannelNavigatorListener {
        void onChannelLeft(View v);
        void onChannelRight(View v);
        void onChannelUp(View v);
        void onChannelDown(View v);
        /**
         * isLeft is the raw key direction; it is not flipped for RTL before this call.
         */
        void onPrimaryEdge(View v, boolean isLeft);
        void onLeaveControls();
        void onEnterContent();

        RecyclerView getPrimaryList();
        RecyclerView getSecondaryList();
        View getTopControl();
        View getMiddleControl();
        View getBottomControl();

        /**
         * Asked with the view whose direction matters: topControl for the controls row, and
         * primaryList or secondaryList for the list moves.
         */
        boolean isLayoutRtl(View v);
        int getPrimaryItemCount();
        int getSecondaryItemCount();
    }

    /**
     * Each getter is called only here, so a view the listener swaps in later is never seen by this
     * handler.
     */
    public ChannelGridFocusHandler(ChannelNavigatorListener callbacks) {
        this.callbacks = callbacks;
        this.primaryList = callbacks.getPrimaryList();
        this.secondaryList = callbacks.getSecondaryList();
        this.topControl = callbacks.getTopControl();
        this.middleControl = callbacks.getMiddleControl();
        this.bottomControl = callbacks.getBottomControl();
    }

    /**
     * Only ACTION_DOWN is handled. LEFT and RIGHT are always consumed, even when nothing moves. UP
     * from the controls, a DOWN that matches no region, and unrecognised keys return false.
     */
    public boolean handleKeyEvent(KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;

        int keyCode = event.getKeyCode();
        // Focus is found from the root of the primary list's window, so any focused view on that
        // screen is seen, not just list children; it may be null.
        View currentFocus = primaryList.getRootView().findFocus();

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                moveFocusHorizontal(currentFocus, true);
                return true;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                moveFocusHorizontal(currentFocus, false);
                return true;

            case KeyEvent.KEYCODE_DPAD_UP:
                // The grid is checked before the primary list, so a grid child always takes the
                // channel-up path.
                if (isDescendantOf(currentFocus, secondaryList)) {
                    callbacks.onChannelUp(currentFocus);
                    return true;
                }
                if (isDescendantOf(currentFocus, primaryList)) {
                    topControl.requestFocus();
                    return true;
                }
                return false;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Identity checks: only the control view itself counts, not a focused child inside
                // it.
                if (currentFocus == topControl || currentFocus == middleControl || currentFocus == bottomControl) {
                    callbacks.onLeaveControls();
                    return true;
                }

                if (isDescendantOf(currentFocus, primaryList)) {
                    callbacks.onEnterContent();
                    return true;
                } else if (isDescendantOf(currentFocus, secondaryList)) {
                    callbacks.onChannelDown(currentFocus);
                    return true;
                }
                return false;

            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // Any focused view is clicked, whatever region it is in.
                if (currentFocus != null) {
                    currentFocus.performClick();
                    return true;
                }
                return false;
        }

        return false;
    }

    /**
     * Controls run top, middle, bottom from left to right in LTR and are mirrored in RTL. Example:
     * LTR RIGHT on top focuses middle; RTL RIGHT on bottom focuses middle. At an end, such as LTR
     * LEFT on top, nothing moves. The list checks below run whether or not a control moved.
     */
    private void moveFocusHorizontal(View current, boolean isLeft) {
        boolean isRtl = callbacks.isLayoutRtl(topControl);

        if (isLeft) {
            if (isRtl) {
                if (current == topControl) middleControl.requestFocus();
                else if (current == middleControl) bottomControl.requestFocus();
            } else {
                if (current == middleControl) topControl.requestFocus();
                else if (current == bottomControl) middleControl.requestFocus();
            }
        } else {
            if (isRtl) {
                if (current == middleControl) topControl.requestFocus();
                else if (current == bottomControl) middleControl.requestFocus();
            } else {
                if (current == topControl) middleControl.requestFocus();
                else if (current == middleControl) bottomControl.requestFocus();
            }
        }

        // isLeft is passed unchanged; moveToAdjacentPrimary, moveGridLeft and moveGridRight apply
        // their own RTL check.
        if (isDescendantOf(current, primaryList)) {
            callbacks.onPrimaryEdge(current, isLeft);
        } else if (isDescendantOf(current, secondaryList)) {
            if (isLeft) callbacks.onChannelLeft(current);
            else callbacks.onChannelRight(current);
        }
    }

    // ===== HELPERS =====

    private boolean isDescendantOf(View view, RecyclerView parent) {
        // Walks up the parent chain and compares each step's parent with the list, so any nesting
        // depth matches, but the list view itself returns false.
        if (view == null) return false;
        View current = view;
        while (current != null) {
            if (current.getParent() == parent) return true;
            current = current.getParent() instanceof View ? (View) current.getParent() : null;
        }
        return false;
    }

    public void focusPrimaryPosition(int position) {
        try {
            // The adapter position lookup finds only a holder that is currently laid out; for
            // off-screen positions it returns null.
            RecyclerView.ViewHolder holder = primaryList.findViewHolderForAdapterPosition(position);
            if (holder != null) {
                holder.itemView.requestFocus();
            } else {
                // Scrolls, then retries once after 100 ms. If the item is still not bound by then,
                // focus stays where it was. Any exception, such as one from a bad position, is
                // swallowed.
                primaryList.smoothScrollToPosition(position);
                handler.postDelayed(() -> {
                    RecyclerView.ViewHolder h = primaryList.findViewHolderForAdapterPosition(position);
                    if (h != null) h.itemView.requestFocus();
                }, 100);
            }
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Same scroll-and-retry steps as focusPrimaryPosition, applied to the grid.
     */
    public void focusSecondaryPosition(int position) {
        try {
            RecyclerView.ViewHolder holder = secondaryList.findViewHolderForAdapterPosition(position);
            if (holder != null) {
                holder.itemView.requestFocus();
            } else {
                secondaryList.smoothScrollToPosition(position);
                handler.postDelayed(() -> {
                    RecyclerView.ViewHolder h = secondaryList.findViewHolderForAdapterPosition(position);
                    if (h != null) h.itemView.requestFocus();
                }, 100);
            }
        } catch (Exception e) {
            // Ignore
        }
    }

    // ===== GRID NAVIGATION =====

    public void moveGridFocus(View current, int rowOffset, int colOffset) {
        // Maps positions to row and column by span count, treating each item as one span. Example:
        // span 4, position 6 is row 1, column 2; offsets (-1, 0) give 0*4+2 = 2. Column moves
        // never wrap: column 3 plus 1 gives 4 and stops.
        try {
            RecyclerView.ViewHolder currentHolder = secondaryList.findContainingViewHolder(current);
            if (currentHolder == null) return;

            int currentPos = currentHolder.getAdapterPosition();
            // A non-grid layout manager makes this cast throw, and the catch below turns that into
            // no move.
            GridLayoutManager layoutManager = (GridLayoutManager) secondaryList.getLayoutManager();
            if (layoutManager == null) return;

            int spanCount = layoutManager.getSpanCount();
            int totalItems = callbacks.getSecondaryItemCount();

            int currentRow = currentPos / spanCount;
            int currentCol = currentPos % spanCount;
            int newRow = currentRow + rowOffset;
            int newCol = currentCol + colOffset;

            if (newCol < 0 || newCol >= spanCount) return;

            int targetPos = newRow * spanCount + newCol;
            // Row moves past the first or last item stop here, including a move down into a short
            // last row with nothing under the current column.
            if (targetPos < 0 || targetPos >= totalItems) return;

            focusSecondaryPosition(targetPos);

        } catch (Exception e) {
        }
    }

    /**
     * In the first row (position below span count), focus hands off to onLeaveControls; otherwise
     * it goes up one row. Example: with span 5, position 3 leaves, and position 7 focuses 2.
     */
    public void moveUpInGrid(View current) {
        try {
            RecyclerView.ViewHolder holder = secondaryList.findContainingViewHolder(current);
            if (holder == null) return;

            int pos = holder.getAdapterPosition();
            GridLayoutManager layoutManager = (GridLayoutManager) secondaryList.getLayoutManager();
            if (layoutManager == null) return;

            int spanCount = layoutManager.getSpanCount();

            if (pos < spanCount) {
                callbacks.onLeaveControls();
            } else {
                moveGridFocus(current, -1, 0);
            }
        } catch (Exception e) {}
    }

    /**
     * In LTR, left means position minus one, and RTL mirrors it. Example: position 3 with left
     * gives 2 in LTR and 4 in RTL. Out-of-range targets do nothing.
     */
    public void moveToAdjacentPrimary(View current, boolean left) {
        try {
            RecyclerView.ViewHolder holder = primaryList.findContainingViewHolder(current);
            if (holder == null) return;

            int pos = holder.getAdapterPosition();
            // NO_POSITION comes back while a holder's adapter position is pending, so no move is
            // guessed.
            if (pos == RecyclerView.NO_POSITION) return;

            boolean isRtl = callbacks.isLayoutRtl(primaryList);
            int newIndex = isRtl ? (left ? pos + 1 : pos - 1) : (left ? pos - 1 : pos + 1);

            if (newIndex >= 0 && newIndex < callbacks.getPrimaryItemCount()) {
                focusPrimaryPosition(newIndex);
            }
        } catch (Exception e) {}
    }

    /**
     * Mirrors the column offset for RTL, so LEFT in RTL is one column forward in adapter order.
     */
    public void moveGridLeft(View current) {
        if (callbacks.isLayoutRtl(secondaryList))
            moveGridFocus(current, 0, 1);
        else
            moveGridFocus(current, 0, -1);
    }

    /**
     * Mirror of moveGridLeft: RIGHT in RTL is one column back in adapter order.
     */
    public void moveGridRight(View current) {
        if (callbacks.isLayoutRtl(secondaryList))
            moveGridFocus(current, 0, -1);
        else
            moveGridFocus(current, 0, 1);
    }

}
