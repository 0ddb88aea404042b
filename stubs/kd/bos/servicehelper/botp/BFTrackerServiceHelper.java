// Stand-in for the host platform: the links between upstream and downstream document rows.
// They are read from the store: "botp_link" rows (stableid, sbillid, sentryid -> ttableid, tbillid, tentryid) and the
// "botp_tabledefine" rows (id, entitynumber) that name the tables.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.runner.Store;

public class BFTrackerServiceHelper {
    /** Whether rows were pushed downstream from this entry row of the entity. */
    public static boolean isPush(String entity, String entryKey, long entryId) {
        return links(entity, "s").stream().anyMatch(l -> l.getLong("sentryid") == entryId);
    }

    /** The rows of these bills that have rows pushed from them downstream. */
    public static List<BFRowLinkDownNode> loadLinkDownNodes(String entity, Long[] billIds, OperateOption option) {
        Map<BFRowId, BFRowLinkDownNode> nodes = new LinkedHashMap<>();
        for (DynamicObject link : links(entity, "s")) {
            if (Arrays.asList(billIds).contains(link.getLong("sbillid"))) {
                nodes.computeIfAbsent(rowId(link, "s"), BFRowLinkDownNode::new).getTNodes()
                    .put(rowId(link, "t"), new BFRowLinkDownNode(rowId(link, "t")));
            }
        }
        return new ArrayList<>(nodes.values());
    }

    /** The entry rows of these bills with the upstream rows each was pushed from. */
    public static List<BFRowLinkUpNode> loadLinkUpNodes(String entity, String entryKey, Long[] billIds, Long[] entryIds, OperateOption option) {
        Map<BFRowId, BFRowLinkUpNode> nodes = new LinkedHashMap<>();
        for (DynamicObject link : links(entity, "t")) {
            if (Arrays.asList(billIds).contains(link.getLong("tbillid")) && Arrays.asList(entryIds).contains(link.getLong("tentryid"))) {
                BFRowLinkUpNode node = nodes.computeIfAbsent(rowId(link, "t"), BFRowLinkUpNode::new);
                node.getSNodes().put(rowId(link, "s"), new BFRowLinkUpNode(rowId(link, "s")));
            }
        }
        return new ArrayList<>(nodes.values());
    }

    private static BFRowId rowId(DynamicObject link, String side) {
        return new BFRowId(link.getLong(side + "tableid"), link.getLong(side + "billid"), link.getLong(side + "entryid"));
    }

    /** The links whose source ("s") or target ("t") table is the entity's. */
    private static List<DynamicObject> links(String entity, String side) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject table : Store.rows("botp_tabledefine")) {
            if (entity.equals(table.getString("entitynumber"))) {
                for (DynamicObject link : Store.rows("botp_link")) {
                    if (link.getLong(side + "tableid") == table.getLong("id")) {
                        found.add(link);
                    }
                }
            }
        }
        return found;
    }
}
