/*
 * Defines two callbacks, one carrying the filter text and one carrying the resulting raw list.
 */
package app.listener;

import java.util.ArrayList;

public interface FilterListener {
    void onFilterChanged(String filterText);
    void onFiltersApplied(ArrayList filteredList);
}
