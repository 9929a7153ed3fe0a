package kd.taxc.tctsa.common.entity;

import kd.bos.algo.DataType;

/**
 * One column of a report data set: field key, data type and position.
 */
public class RowMetaMsgInfo {

    private final String fieldKey;
    private final DataType dataType;
    private final int sort;

    public RowMetaMsgInfo(String fieldKey, DataType dataType, int sort) {
        this.fieldKey = fieldKey;
        this.dataType = dataType;
        this.sort = sort;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public DataType getDataType() {
        return dataType;
    }

    public int getSort() {
        return sort;
    }
}
