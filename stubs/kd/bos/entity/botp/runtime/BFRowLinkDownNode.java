// Stand-in for the host platform: a row that has rows pushed from it downstream.
package kd.bos.entity.botp.runtime;

import java.util.LinkedHashMap;
import java.util.Map;

public class BFRowLinkDownNode {
    private final BFRowId rowId;
    private final Map<BFRowId, BFRowLinkDownNode> tNodes = new LinkedHashMap<>();

    public BFRowLinkDownNode(BFRowId rowId) {
        this.rowId = rowId;
    }

    public BFRowId getRowId() {
        return rowId;
    }

    /** The downstream rows pushed from this row. */
    public Map<BFRowId, BFRowLinkDownNode> getTNodes() {
        return tNodes;
    }
}
