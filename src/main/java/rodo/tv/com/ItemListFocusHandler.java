package rodo.tv.com;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Focus handler for item list with actionView above it.
 */
public class ItemListFocusHandler {

    private final RecyclerView itemList;
    private final View actionView;

    public interface ItemListListener {
        RecyclerView getItemList();
        View getActionView();
        void onItemClick(View view);
    }

    private final ItemListListener callbacks;

    public ItemListFocusHandler(ItemListListener callbacks) {
        this.callbacks = callbacks;
        this.itemList = callbacks.getItemList();
        this.actionView = callbacks.getActionView();
    }

    public boolean handleKeyEvent(KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;

        // Returns false when nothing is focused, so the system handles the key.
        View current = itemList.getRootView().findFocus();
        if (current == null) return false;

        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP:
                // From items section going UP to actionView
                if (isInItemList(current) && isAtFirstItem(current)) {
                    actionView.requestFocus();
                    return true;
                }
                return moveFocus(current, View.FOCUS_UP);

            case KeyEvent.KEYCODE_DPAD_DOWN:
                // From actionView going DOWN to first item
                if (current == actionView) {
                    focusFirstItem();
                    return true;
                }
                return moveFocus(current, View.FOCUS_DOWN);

            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (current == actionView) {
                    actionView.performClick();
                    return true;
                }
                // Any other focused view is passed to the listener, even one outside the list.
                callbacks.onItemClick(current);
                return true;
        }

        return false;
    }

    /**
     * Try system focus search, then fallback to adjacent item's first inner RecyclerView item
     */
    private boolean moveFocus(View current, int direction) {
        View next = current.focusSearch(direction);

        // System found a valid focus target inside itemList
        if (next != null && next != current && isInItemList(next)) {
            next.requestFocus();
            return true;
        }

        // Manual inner item detection (for nested RecyclerViews)
        return moveToAdjacentItem(current, direction);
    }

    /**
     * Find the current item in itemList, then jump to UP/DOWN item's first inner RecyclerView item
     */
    private boolean moveToAdjacentItem(View current, int direction) {
        RecyclerView.ViewHolder currentHolder = findItemHolder(current);
        if (currentHolder == null) return false;

        int currentPos = currentHolder.getAdapterPosition();
        if (currentPos == RecyclerView.NO_POSITION) return false;

        // Any direction other than FOCUS_DOWN is treated as up.
        int nextPos = direction == View.FOCUS_DOWN ? currentPos + 1 : currentPos - 1;
        if (nextPos < 0 || nextPos >= itemList.getAdapter().getItemCount()) return false;

        RecyclerView.ViewHolder nextHolder = itemList.findViewHolderForAdapterPosition(nextPos);
        if (nextHolder == null) {
            // Consumes the key and only scrolls; the user presses again to move focus once the row
            // is bound.
            itemList.smoothScrollToPosition(nextPos);
            return true;
        }

        // Try to get first inner focusable item
        RecyclerView inner = nextHolder.itemView.findViewById(R.id.recyclerview_CompetitionInfo);
        if (inner != null && inner.getAdapter() != null && inner.getAdapter().getItemCount() > 0) {
            View innerChild = inner.getLayoutManager().findViewByPosition(0);
            if (innerChild != null) {
                innerChild.requestFocus();
                return true;
            }
        }

        // Fallback to item root
        nextHolder.itemView.requestFocus();
        return true;
    }

    /**
     * Walk up view hierarchy to find if view is inside a RecyclerView,
     * and return the ViewHolder if it's the itemList's child
     */
    private RecyclerView.ViewHolder findItemHolder(View view) {
        ViewParent parent = view.getParent();
        while (parent != null) {
            if (parent instanceof RecyclerView) {
                RecyclerView rv = (RecyclerView) parent;
                if (rv == itemList) {
                    return itemList.findContainingViewHolder(view);
                }
                // It's an inner RecyclerView — keep walking up
                parent = rv.getParent();
                view = rv;
                continue;
            }
            parent = parent.getParent();
        }
        return null;
    }

    private boolean isInItemList(View view) {
        ViewParent parent = view.getParent();
        while (parent != null) {
            if (parent == itemList) return true;
            parent = parent.getParent();
        }
        return false;
    }

    private void focusFirstItem() {
        if (itemList.getAdapter() == null || itemList.getAdapter().getItemCount() == 0) return;

        RecyclerView.ViewHolder firstHolder = itemList.findViewHolderForAdapterPosition(0);
        // Does nothing if row 0 is not bound, for example when the list is scrolled away from the
        // top.
        if (firstHolder == null) return;

        // Focus inner RecyclerView's first child if available
        RecyclerView inner = firstHolder.itemView.findViewById(R.id.recyclerview_CompetitionInfo);
        if (inner != null && inner.getAdapter() != null && inner.getAdapter().getItemCount() > 0) {
            View innerChild = inner.getLayoutManager().findViewByPosition(0);
            if (innerChild != null) {
                innerChild.requestFocus();
                return;
            }
        }
        firstHolder.itemView.requestFocus();
    }

    private boolean isAtFirstItem(View view) {
        ViewParent parent = view.getParent();
        while (parent != null) {
            if (parent instanceof RecyclerView) {
                RecyclerView rv = (RecyclerView) parent;
                if (rv == itemList) {
                    RecyclerView.ViewHolder holder = itemList.findContainingViewHolder(view);
                    if (holder != null && holder.getAdapterPosition() == 0) {
                        return true;
                    }
                } else {
                    // Inner list: only its first item goes on to the outer list's row check
                    RecyclerView.ViewHolder inner = rv.findContainingViewHolder(view);
                    if (inner == null || inner.getAdapterPosition() != 0) {
                        return false;
                    }
                }
            }
            parent = parent.getParent();
        }
        return false;
    }
}
