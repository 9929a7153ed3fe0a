// Stand-in of the host platform (kd.bos): Algo, the factory of in-memory DataSets. Not the real API.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.input.CollectionInput;

/**
 * Creates DataSets from inputs. Any key is accepted; it only names the work.
 */
public abstract class Algo {

    public static Algo create(String algoKey) {
        return new Algo() {
        };
    }

    /**
     * The rows of all inputs in order, with the RowMeta of the first. Rows are kept as given.
     */
    public DataSet createDataSet(Input... inputs) {
        RowMeta meta = null;
        List<Object[]> rows = new ArrayList<>();
        for (Input input : inputs) {
            CollectionInput in = (CollectionInput) input;
            meta = meta == null ? in.getRowMeta() : meta;
            rows.addAll(in.getRows());
        }
        return new ListDataSet(meta == null ? new RowMeta(new String[0], new DataType[0]) : meta, rows);
    }
}
