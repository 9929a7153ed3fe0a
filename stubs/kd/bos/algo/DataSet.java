// Stand-in of the host platform (kd.bos): DataSet, rows in memory. Not the real API.
package kd.bos.algo;

/**
 * Rows with a RowMeta. Iterating consumes the rows read; the operations work on the rows not yet
 * read and give new DataSets that do not depend on this one.
 */
public interface DataSet extends Iterable<Row> {

    RowMeta getRowMeta();

    DataSet copy();

    /** UNION ALL: the rows of this, then those of other. */
    DataSet union(DataSet other);

    /** Does not consume. */
    boolean isEmpty();

    /** One DataSet per distinct key, in first-seen order. */
    DataSet[] splitByGroup(String[] groupFields);

    /** The argument is the text of QFilter.toString(). */
    DataSet filter(String expr);

    /** Items "field asc" or "field desc". */
    DataSet orderBy(String[] fields);

    DataSet select(String[] fields);

    DataSet distinct();

    GroupbyDataSet groupBy(String[] fields);

    JoinDataSet leftJoin(DataSet right);

    void close();
}
