// Stand-in of the host platform (kd.bos): CollectionInput, rows given as arrays. Not the real API.
package kd.bos.algo.input;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;

/**
 * Rows in the order of the RowMeta fields, stored as given (values are not type-checked).
 */
public class CollectionInput implements Input {

    private final RowMeta meta;
    private final Collection<Object[]> rows;

    public CollectionInput(RowMeta meta, Collection<Object[]> rows) {
        this.meta = meta;
        this.rows = new ArrayList<>(rows);
    }

    /** Stand-in internal: read by Algo. */
    public RowMeta getRowMeta() {
        return meta;
    }

    /** Stand-in internal: read by Algo. */
    public Collection<Object[]> getRows() {
        return rows;
    }
}
