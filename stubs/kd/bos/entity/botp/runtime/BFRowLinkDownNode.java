// Stand-in for the host platform: a row that has rows pushed from it downstream.
package kd.bos.entity.botp.runtime;

public class BFRowLinkDownNode {
    private final BFRowId rowId;

    public BFRowLinkDownNode(BFRowId rowId) {
        this.rowId = rowId;
    }

    public BFRowId getRowId() {
        return rowId;
    }
}
