// Stand-in of the host platform (kd.bos): RowMeta, the field names and types of a DataSet. Not the real API.
package kd.bos.algo;

public class RowMeta {

    private final String[] names;
    private final DataType[] types;

    RowMeta(String[] names, DataType[] types) {
        this.names = names;
        this.types = types;
    }

    public String[] getFieldNames() {
        return names.clone();
    }

    public DataType[] getDataTypes() {
        return types.clone();
    }

    /** Index of the field (case ignored), -1 if absent. */
    public int getFieldIndex(String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }
}
