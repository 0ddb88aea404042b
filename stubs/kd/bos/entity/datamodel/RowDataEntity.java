// Stand-in for the host platform: an entry row with its index.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public class RowDataEntity {
    private final int rowIndex;
    private final DynamicObject dataEntity;
    private final int parentRowIndex;

    public RowDataEntity(int rowIndex, DynamicObject dataEntity, int parentRowIndex) {
        this.rowIndex = rowIndex;
        this.dataEntity = dataEntity;
        this.parentRowIndex = parentRowIndex;
    }

    /** The row of the parent entry that holds a sub-entry row; -1 for a row of an entry. */
    public int getParentRowIndex() {
        return parentRowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
