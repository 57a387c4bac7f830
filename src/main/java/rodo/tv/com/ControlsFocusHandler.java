/*
 * Handles remote keys for a player overlay. The overlay has a top group (back button and item
 * list), a bottom row of six buttons, and an optional dialog with quality, audio and exit entries
 * beside a list. handleKeyEvent sends keys to the dialog when it is flagged and showing. Otherwise
 * it reveals hidden controls, then moves focus by group membership or forwards media keys to the
 * activity. Item-list moves follow selectedIndex instead of reading the focused position. Focus
 * listeners tint the icons.
 */
package rodo.tv.com;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class ControlsFocusHandler {

    // Focus lists
    private final List<View> topViews = new ArrayList<>();
    /**
     * The bottom row in LEFT/RIGHT order, index 0 to 5; DOWN from the top group or the item list
     * always lands on index 0.
     */
    private final List<View> controlViews = new ArrayList<>();
    /**
     * Item-list position that LEFT/RIGHT steps from; it is kept apart from real focus and changes
     * only through setSelectedIndex and navigateItems.
     */
    private int selectedIndex = 0;

    // State
    private boolean dialogShowing = false;
    /**
     * Dialog routing needs this set, dialogShowing true, and the dialog reporting isShowing.
     */
    private AlertDialog dialog;
    // Dialog views
    private LinearLayout qualityLayout;
    private LinearLayout audioLayout;
    private LinearLayout exitLayout;
    /**
     * List inside the dialog that LEFT/RIGHT from the quality or audio entry jumps into.
     */
    private RecyclerView dialogList;

    private final PlayerActivity activity;
    private final boolean tvMode;
    private final LinearLayout backButton;
    private final RecyclerView itemList;
    private final LinearLayout fullscreenButton;
    private final LinearLayout settingsButton;
    private final LinearLayout muteButton;
    private final LinearLayout rewindButton;
    private final LinearLayout playPauseButton;
    private final LinearLayout forwardButton;

    public ControlsFocusHandler(PlayerActivity activity,
                                 boolean tvMode,
                                 LinearLayout backButton,
                                 RecyclerView itemList,
                                 LinearLayout fullscreenButton,
                                 LinearLayout settingsButton,
                                 LinearLayout muteButton,
                                 LinearLayout rewindButton,
                                 LinearLayout playPauseButton,
                                 LinearLayout forwardButton) {
        this.activity = activity;
        this.tvMode = tvMode;
        this.backButton = backButton;
        this.itemList = itemList;
        this.fullscreenButton = fullscreenButton;
        this.settingsButton = settingsButton;
        this.muteButton = muteButton;
        this.rewindButton = rewindButton;
        this.playPauseButton = playPauseButton;
        this.forwardButton = forwardButton;

        // Both steps read the button fields, so they run after every assignment above.
        buildFocusLists();
        tintControlIcons();
    }

    /**
     * Cleared first so a repeat call does not add duplicates; the add order here is the index
     * order used by navigateControls.
     */
    private void buildFocusLists() {
        topViews.clear();
        topViews.add(backButton);
        topViews.add(itemList);

        controlViews.clear();
        controlViews.add(fullscreenButton);
        controlViews.add(settingsButton);
        controlViews.add(muteButton);
        controlViews.add(forwardButton);  // Forward first (left in normal direction)
        controlViews.add(playPauseButton);  // Play/Pause in middle
        controlViews.add(rewindButton);  // Rewind last (right in normal direction)

    }

    private void tintControlIcons() {
        // setupDialogFocus uses the same pair of colours, so dialog entries and overlay buttons
        // tint alike.
        int focusedColor = Color.parseColor("#D90C11");
        int unfocusedColor = Color.WHITE;

        setupFocusTint(backButton, R.id.back_icon, focusedColor, unfocusedColor);
        setupFocusTint(fullscreenButton, R.id.fullscreen_icon, focusedColor, unfocusedColor);
        setupFocusTint(settingsButton, R.id.settings_icon, focusedColor, unfocusedColor);
        setupFocusTint(muteButton, R.id.mute_icon, focusedColor, unfocusedColor);
        setupFocusTint(rewindButton, R.id.rewind_icon, focusedColor, unfocusedColor);
        setupFocusTint(playPauseButton, R.id.play_pause_icon, focusedColor, unfocusedColor);
        setupFocusTint(forwardButton, R.id.forward_icon, focusedColor, unfocusedColor);


    }

    /**
     * If the icon id is not found, the container is left as it was: not made focusable and given
     * no listener. The tint changes only on a focus change, so an icon keeps its layout colour
     * until first focused. The listener replaces any focus listener already set.
     */
    private void setupFocusTint(ViewGroup container, int iconId, int focusedColor, int unfocusedColor) {
        ImageView icon = container.findViewById(iconId);
        if (icon == null) return;

        container.setFocusable(true);
        // Touch does not give these containers focus; only key navigation or requestFocus does.
        container.setFocusableInTouchMode(false);
        container.setClickable(true);

        container.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                icon.setColorFilter(focusedColor, PorterDuff.Mode.SRC_IN);
            } else {
                icon.setColorFilter(unfocusedColor, PorterDuff.Mode.SRC_IN);
            }
        });
    }

    // =============================================
    // DIALOG SETUP
    // =============================================

    public void setDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }
    /**
     * Must be true, together with a showing dialog, for keys to go to handleDialogKey; BACK in the
     * dialog clears it.
     */
    public void setDialogShowing(boolean showing) {
        this.dialogShowing = showing;
    }

    public boolean isDialogShowing() {
        return dialogShowing;
    }

    /**
     * If any of the three layouts is null, setupDialogFocus skips all of them, but each field,
     * including the list, is still stored.
     */
    public void setDialogViews(LinearLayout qualityLayout,
                              LinearLayout audioLayout,
                              LinearLayout exitLayout,
                              RecyclerView dialogList) {
        this.qualityLayout = qualityLayout;
        this.audioLayout = audioLayout;
        this.exitLayout = exitLayout;
        this.dialogList = dialogList;

        setupDialogFocus();
    }

    private void setupDialogFocus() {
        if (qualityLayout == null || audioLayout == null || exitLayout == null) return;

        int focusedColor = Color.parseColor("#D90C11");
        int unfocusedColor = Color.WHITE;

        qualityLayout.setFocusable(true);
        qualityLayout.setFocusableInTouchMode(false);
        qualityLayout.setClickable(true);
        // Each icon is looked up once; a missing icon leaves its layout focusable, just without a
        // tint.
        ImageView qualityIcon = qualityLayout.findViewById(R.id.btnQuality);
        qualityLayout.setOnFocusChangeListener((v, hasFocus) -> {
            if (qualityIcon != null) {
                qualityIcon.setColorFilter(hasFocus ? focusedColor : unfocusedColor, PorterDuff.Mode.SRC_IN);
            }
        });

        audioLayout.setFocusable(true);
        audioLayout.setFocusableInTouchMode(false);
        audioLayout.setClickable(true);
        ImageView audioIcon = audioLayout.findViewById(R.id.btnAudio);
        audioLayout.setOnFocusChangeListener((v, hasFocus) -> {
            if (audioIcon != null) {
                audioIcon.setColorFilter(hasFocus ? focusedColor : unfocusedColor, PorterDuff.Mode.SRC_IN);
            }
        });

        exitLayout.setFocusable(true);
        exitLayout.setFocusableInTouchMode(false);
        exitLayout.setClickable(true);
        ImageView exitIcon = exitLayout.findViewById(R.id.exit);
        exitLayout.setOnFocusChangeListener((v, hasFocus) -> {
            if (exitIcon != null) {
                exitIcon.setColorFilter(hasFocus ? focusedColor : unfocusedColor, PorterDuff.Mode.SRC_IN);
            }
        });
    }

    // =============================================
    // INITIAL FOCUS
    // =============================================

    public void setSelectedIndex(int index) {
        // Sets the list position that LEFT/RIGHT and focusCurrentItem start from; no bounds check
        // is made here.
        this.selectedIndex = index;
    }

    /**
     * The constructor always fills topViews, so this focuses the back button.
     */
    public void focusFirst() {
        if (!topViews.isEmpty()) {
            backButton.requestFocus();
        }
    }


    // =============================================
    // KEY EVENT HANDLER
    // =============================================

    public boolean handleKeyEvent(KeyEvent event) {
        // The gate order matters: dialog first, then the reveal of hidden controls, then BACK,
        // then navigation. Because the reveal comes before BACK, BACK while the controls are
        // hidden only reveals them.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;

        int keyCode = event.getKeyCode();

        // Dialog mode: handle exclusively
        if (dialogShowing && dialog != null && dialog.isShowing()) {
            // Routed exclusively: dialog keys that are not handled return false and never reach
            // the control handling.
            return handleDialogKey(keyCode);
        }
        if (!activity.isControlsVisible()) {
            // Any key, media keys included, is swallowed here while the overlay is hidden.
            activity.revealControls();
            return true; // Swallow the key that reveals the controls
        }
        // Read from the activity window; it may be null or outside both groups.
        View current = activity.getCurrentFocus();

        // Allow back to exit even when controls not focused
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // BACK ends the activity outright.
            activity.finish();
            return true;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (!activity.isControlsVisible()) return false;
                return navigateControls(keyCode, current);

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Disabled or non-focusable views fall through to return false.
                if (current != null && current.isEnabled() && current.isFocusable()) {
                    current.performClick();
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Media keys act without regard to focus once the controls are visible.
                activity.togglePlayPause();
                return true;

            case KeyEvent.KEYCODE_MEDIA_PLAY:
                activity.play();
                return true;

            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                activity.pause();
                return true;
        }

        return false;
    }

    // =============================================
    // DIALOG KEY HANDLING
    // =============================================

    private boolean handleDialogKey(int keyCode) {
        // ENTER clicks whatever holds focus in the dialog window and returns false when nothing
        // there is focused.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return navigateDialog(keyCode);

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (dialog != null && dialog.getWindow() != null) {
                    View focused = dialog.getWindow().getDecorView().findFocus();
                    if (focused != null) {
                        focused.performClick();
                        return true;
                    }
                }
                return false;

            case KeyEvent.KEYCODE_BACK:
                // The flag is cleared before dismissing, so the next key takes the normal path.
                dialogShowing = false;
                if (dialog != null) dialog.dismiss();
                return true;
        }
        return false;
    }

    /**
     * Fixed focus map inside the dialog: quality and audio are stacked vertically, LEFT/RIGHT from
     * either jumps into the list, and exit returns to quality. LEFT and RIGHT act the same here.
     */
    private boolean navigateDialog(int keyCode) {
        // Focus is searched from the dialog's own decor view, because the dialog has a window
        // separate from the activity.
        if (dialog == null || dialog.getWindow() == null) return false;

        View current = dialog.getWindow().getDecorView().findFocus();

        // Inside list — only handle UP to return
        if (isInDialogList(current) && current != dialogList) {
            // A child of the list answers only UP; other keys return false and are not consumed
            // here.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                qualityLayout.requestFocus();
                return true;
            }
            return false;
        }

        // On the list itself — LEFT/RIGHT focuses its first item
        if (current == dialogList) {
            // Both horizontal keys act the same on the list view itself.
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
                    keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                focusItemList();
                return true;
            }
            return false;
        }

        // Navigation between quality, audio, exit and the list
        if (current == qualityLayout) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                audioLayout.requestFocus();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                focusItemList();
                return true;
            }
        } else if (current == audioLayout) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                qualityLayout.requestFocus();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                focusItemList();
                return true;
            }
        } else if (current == exitLayout) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                qualityLayout.requestFocus();
                return true;
            }
        }

        // Every other case is left unconsumed: UP on quality, DOWN on audio, UP or DOWN on exit,
        // or focus outside these views.
        return false;
    }

    /**
     * When the adapter has items, the lookup is posted so it runs after pending layout. If
     * position 0 is still unbound then, the list itself takes focus. With no adapter or no items,
     * the list gets focus at once.
     */
    private void focusItemList() {
        if (dialogList == null) return;

        // Try to focus the first item
        if (dialogList.getAdapter() != null && dialogList.getAdapter().getItemCount() > 0) {
            dialogList.post(() -> {
                RecyclerView.ViewHolder firstHolder = dialogList.findViewHolderForAdapterPosition(0);
                if (firstHolder != null) {
                    firstHolder.itemView.requestFocus();
                } else {
                    dialogList.requestFocus();
                }
            });
        } else {
            dialogList.requestFocus();
        }
    }

    /**
     * Walks the ViewParent chain so any depth of nesting counts; the list view itself counts too.
     */
    private boolean isInDialogList(View view) {
        if (view == null || dialogList == null) return false;
        if (view == dialogList) return true;

        android.view.ViewParent parent = view.getParent();
        while (parent != null) {
            if (parent == dialogList) return true;
            parent = parent.getParent();
        }
        return false;
    }

    // =============================================
    // CONTROLS NAVIGATION
    // =============================================

    private boolean navigateControls(int keyCode, View currentFocus) {
        // With nothing focused, any arrow key focuses the back button and is consumed.
        if (currentFocus == null) {
            // Focus backButton if nothing is focused
            backButton.requestFocus();
            return true;
        }

        // Check RTL
        boolean isRtl = activity.getResources().getConfiguration().getLayoutDirection()
                == View.LAYOUT_DIRECTION_RTL;

        // Check if in item list
        if (isInItemList(currentFocus)) {
            // List membership is checked before the group lookup, so focus anywhere in the list,
            // the list view included, goes to navigateItems.
            return navigateItems(keyCode);
        }

        // Find which group current focus belongs to
        boolean isTop = topViews.contains(currentFocus);
        // contains compares the exact views. A view in neither group gets false for LEFT/RIGHT,
        // while UP and DOWN are still consumed without a move.
        boolean isControl = controlViews.contains(currentFocus);

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // dir is the index step: +1 for RIGHT in LTR, negated in RTL. Example: on mute
                // (index 2), RIGHT gives 3 (forward) in LTR and 1 (settings) in RTL.
                int dir = (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) ? 1 : -1;
                if (isRtl) dir = -dir;

                if (isTop) {
                    // Top section: backButton <-RIGHT/LEFT-> itemList
                    if (currentFocus == backButton) {
                        // Either horizontal key goes from back to the list, whatever the
                        // direction; the boolean result is not used.
                        focusCurrentItem(); // LEFT/RIGHT goes to item list
                    } else if (currentFocus == itemList) {
                        backButton.requestFocus(); // LEFT/RIGHT goes back
                    }
                    return true;
                } else if (isControl) {
                    // Bottom section: LEFT/RIGHT moves between buttons
                    int index = controlViews.indexOf(currentFocus);
                    if (index == -1) return false;

                    int newIndex = index + dir;
                    // At either end the key is still consumed, but focus stays and auto-hide is
                    // not rescheduled. Example: RIGHT on rewind (5) in LTR gives 6, which is out
                    // of range.
                    if (newIndex >= 0 && newIndex < controlViews.size()) {
                        controlViews.get(newIndex).requestFocus();
                        activity.scheduleAutoHide();
                    }
                    return true;
                }
                return false;

            case KeyEvent.KEYCODE_DPAD_UP:
                // UP is consumed from any group; only bottom buttons move, and they move to the
                // back button.
                if (isControl) {
                    // Any bottom button UP goes to backButton (top of screen)
                    backButton.requestFocus();
                    activity.scheduleAutoHide();
                }
                // UP from top: do nothing (can't go higher)
                return true;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                // The top group goes to index 0 (fullscreen); DOWN from the bottom row is consumed
                // without a move.
                if (isTop) {
                    // Any top button DOWN goes to the first control button
                    if (!controlViews.isEmpty()) {
                        controlViews.get(0).requestFocus();
                    }
                    activity.scheduleAutoHide();
                }
                // DOWN from bottom: do nothing
                return true;
        }

        return false;
    }

    // =============================================
    // ITEM LIST NAVIGATION
    // =============================================

    private boolean isInItemList(View view) {
        // Same parent walk as isInDialogList, against the overlay item list.
        if (view == null) return false;
        if (view == itemList) return true;

        android.view.ViewParent parent = view.getParent();
        while (parent != null) {
            if (parent == itemList) return true;
            parent = parent.getParent();
        }
        return false;
    }

    /**
     * Steps from selectedIndex, not from the focused holder's position, so the result relies on
     * setSelectedIndex keeping it in step with the list.
     */
    private boolean navigateItems(int keyCode) {
        boolean isRtl = activity.getResources().getConfiguration().getLayoutDirection()
                == View.LAYOUT_DIRECTION_RTL;

        int currentIndex = selectedIndex;
        // Get item count from adapter
        PlayerActivity.ServiceAdapter adapter = activity.getServerAdapter();
        // With no adapter the key is not consumed.
        if (adapter == null) return false;

        int itemCount = adapter.getItemCount();

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                int dir = (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) ? 1 : -1;
                if (isRtl) dir = -dir;

                // Example: selectedIndex 2 with RIGHT gives 3 in LTR and 1 in RTL. At index 0,
                // LEFT in LTR gives -1, so the switch breaks and the key returns false, unlike the
                // bottom row, which consumes it.
                int newIndex = currentIndex + dir;
                if (newIndex >= 0 && newIndex < itemCount) {
                    // Updated before focus is tried, so it advances even if the holder or its
                    // container view is never found.
                    selectedIndex = newIndex;

                    RecyclerView.ViewHolder holder = itemList.findViewHolderForAdapterPosition(selectedIndex);

                    if (holder != null) {
                        // Focus goes to the R.id.container child, not the holder root; if that
                        // child is absent, nothing is focused.
                        View container = holder.itemView.findViewById(R.id.container);
                        if (container != null) {
                            container.requestFocus();
                        }
                    } else {
                        // If holder doesn't exist, scroll to position first
                        itemList.smoothScrollToPosition(selectedIndex);
                        // Post to wait for scroll to complete
                        itemList.post(() -> {
                            // The post can run before a smooth scroll ends; the holder is then
                            // still null and no focus is set.
                            RecyclerView.ViewHolder h = itemList.findViewHolderForAdapterPosition(newIndex);
                            if (h != null) {
                                View c = h.itemView.findViewById(R.id.container);
                                if (c != null) c.requestFocus();
                            }
                        });
                    }

                    activity.scheduleAutoHide();
                    return true;
                }
                break;

            // DOWN from any list item goes to the first bottom button, the same target as DOWN
            // from the top group.
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (!controlViews.isEmpty()) {
                    controlViews.get(0).requestFocus();
                }
                activity.scheduleAutoHide();
                return true;

            case KeyEvent.KEYCODE_DPAD_UP:
                // Go to back button (top of screen)
                backButton.requestFocus();
                activity.scheduleAutoHide();
                return true;
        }

        return false;
    }

    /**
     * Focus the currently selected item in the list
     */
    private boolean focusCurrentItem() {
        // Returns false when there is no adapter or no items, or when the bound holder has no
        // container view.
        PlayerActivity.ServiceAdapter adapter = activity.getServerAdapter();
        if (adapter == null || adapter.getItemCount() == 0) return false;

        RecyclerView.ViewHolder holder = itemList.findViewHolderForAdapterPosition(selectedIndex);
        if (holder == null) {
            // If holder doesn't exist, scroll first
            itemList.smoothScrollToPosition(selectedIndex);

            // Post to wait for scroll/layout
            int targetIndex = selectedIndex;
            // targetIndex holds the index at call time, so the posted lookup is unaffected if
            // selectedIndex changes before it runs.
            itemList.post(() -> {
                RecyclerView.ViewHolder h = itemList.findViewHolderForAdapterPosition(targetIndex);
                if (h != null) {
                    View c = h.itemView.findViewById(R.id.container);
                    if (c != null) {
                        c.requestFocus();
                    }
                }
            });

            return true; // Assume it will work
        }

        View container = holder.itemView.findViewById(R.id.container);
        if (container != null) {
            container.requestFocus();
            return true;
        }
        return false;
    }
}
