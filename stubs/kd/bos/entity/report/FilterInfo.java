// Stand-in of the host platform (kd.bos): the filter of a report query. Not the real API.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

public class FilterInfo {
    private final List<FilterItemInfo> filterItems = new ArrayList<>();

    /** The live list. */
    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }
}
