/*
 * Keeps multi-select state for a list adapter: whether selection mode is on, a select-all flag,
 * and a map from row position to the item selected there. The host adapter supplies items through
 * SelectionHost and is asked to refresh after bulk changes. Each row bind calls bindCheckBox,
 * which shows or hides the row's checkbox and checks it; single rows change through toggleItem or
 * setItemSelected.
 */
package annotation.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectionTracker {
    boolean selectionMode = false;
    boolean allSelected = false;
    /**
     * Keys are Integer row positions and values are the items at those positions when they were
     * selected, so the selected count is the map size.
     */
    private Map selected = new HashMap();
    SelectionHost source;

    public SelectionTracker(SelectionHost source) {
        this.source = source;
    }

    public int getSelectedCount() {
        return this.selected.size();
    }

    public List getSelectedItems() {
        // With select-all on, this returns the host's list itself rather than a copy of the map's
        // values.
        if (allSelected) {
            return this.source.getItems();
        }

        return new ArrayList(this.selected.values());
    }

    public boolean isAllSelected(){
        return allSelected;
    }

    public boolean isSelectionMode(){
        return selectionMode;
    }

    public void saveState(Bundle outState, String searchFilter) {
        // Saves nothing unless selection mode is on; selected rows are saved as their position
        // keys, and the search filter only when it is non-empty.
        if ( this.isSelectionMode()) {
            outState.putBoolean("selection_mode_enabled",
                    this.isSelectionMode());

            outState.putIntegerArrayList("selected_items",
                    new ArrayList<Integer>(this.selected.keySet()));

            if(!TextUtils.isEmpty(searchFilter)) {
                outState.putString("selector_search_filter", searchFilter);
            }
        }
    }

    public void setAllSelected(boolean selected, boolean isUserSelected) {
        // User-initiated calls also bring the map in line and refresh the host; for example,
        // turning select-all on over 4 items puts keys 0 to 3. Other calls only set the flag.
        if (isUserSelected) {
            if (this.allSelected && !selected) {
                this.selected.clear();
            }
            else if (!allSelected && selected) {
                Integer key = 0;
                for (Object item : (List) this.source.getItems()) {
                    this.selected.put(key, item);
                    key++;
                }
            }
        }

        this.allSelected = selected;
        if (isUserSelected) {
            this.source.refresh();
        }
    }

    public void setItemSelected(int position, boolean selected) {
        Object toggled = this.source.getItemAt(position);
        if (selected) {
            this.selected.put(position, toggled);
        }
        else {
            this.selected.remove(Integer.valueOf(position));
        }

        // Any change to a single item ends the select-all state
        this.allSelected = false;
    }

    public void setSelectionMode(boolean active) {
        this.selectionMode = active;
        // Leaving selection mode empties the map, clears select-all and refreshes the host through
        // setAllSelected.
        if (!this.selectionMode) {
            this.selected.clear();
            this.setAllSelected(false, true);
        }
    }

    public void toggleItem(Integer position) {
        // Removing a row ends select-all; adding one leaves the flag as it is.
        if (this.selected.containsKey(position)) {
            this.selected.remove(position);
            this.allSelected = false;
        }
        else {
            Object item = this.source.getItemAt(position);
            this.selected.put(position, item);
        }
    }

    public void bindCheckBox(CheckBox checkBox, Integer position) {
        if (this.selectionMode) {
            checkBox.setVisibility(View.VISIBLE);
            // With select-all on, every row shows as checked, whatever the map holds.
            if (allSelected) {
                checkBox.setChecked(true);
            }
            else {
                checkBox.setChecked(selected.containsKey(position));
            }
        }
        else {
            // Outside selection mode the box is hidden and unchecked, so a recycled view keeps no
            // stale check.
            checkBox.setVisibility(View.GONE);
            checkBox.setChecked(false);
        }
    }

    /**
     * Implemented by the adapters so the tracker can read their items and ask them to redraw.
     */
    public interface SelectionHost {
        void refresh();
        List getItems();
        Object getItemAt(int position);
    }
}
