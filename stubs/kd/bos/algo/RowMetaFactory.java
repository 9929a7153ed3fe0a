// Stand-in of the host platform (kd.bos): RowMetaFactory. Not the real API.
package kd.bos.algo;

import java.util.Arrays;

public class RowMetaFactory {

    public static RowMeta createRowMeta(String[] names, DataType[] types) {
        return new RowMeta(names.clone(), Arrays.copyOf(types, types.length, DataType[].class));
    }
}
