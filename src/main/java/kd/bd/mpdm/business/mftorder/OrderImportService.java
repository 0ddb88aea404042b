/*
 * Prepares and checks raw import data for production orders. Import data is a list of maps in
 * which each bill may hold a treeentryentity list of row maps. Ids are assigned to rows before
 * import, and each bill can be validated into a single message string.
 */
package kd.bd.mpdm.business.mftorder;

import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.mvc.bill.BillModel;

/**
 * 工单引入：准备引入数据和引入前校验。
 */
public class OrderImportService {

    /**
     * 给没有 id 的产品分录（treeentryentity）分配 id，引入后的分录据此对应回引入数据。
     */
    public static void initImportDataMethod(List<Map<String, Object>> sourceDataList, BillModel model, Map<String, Object> option) {
        for (Map<String, Object> bill : sourceDataList) {
            Object entries = bill.get("treeentryentity");
            // A bill whose treeentryentity is missing or not a list is skipped.
            if (entries instanceof List) {
                for (Object entry : (List<?>) entries) {
                    ((Map<String, Object>) entry).putIfAbsent("id", ID.genLongId());
                }
            }
        }
    }

    /**
     * 校验一张引入单据：须有生产组织和产品分录，每行须有物料。
     *
     * @return 错误信息，通过时为空串
     */
    public static String validateBeforeImport(Map<String, Object> sourceData, String billEntityId) {
        // Messages are joined with single spaces, so a bill that passes gives an empty string.
        StringJoiner errors = new StringJoiner(" ");
        if (sourceData.get("org") == null) {
            errors.add(ResManager.loadKDString("生产组织不能为空。", "OrderImportService_0", "bd-mpdm-formplugin", new Object[0]));
        }
        Object entries = sourceData.get("treeentryentity");
        // A missing, non-list or empty entry value all give the same message.
        if (!(entries instanceof List) || ((List<?>) entries).isEmpty()) {
            errors.add(ResManager.loadKDString("产品分录不能为空。", "OrderImportService_1", "bd-mpdm-formplugin", new Object[0]));
        } else {
            List<?> rows = (List<?>) entries;
            for (int i = 0; i < rows.size(); i++) {
                // Row numbers are shown 1-based: a missing material on index 2 is reported as row
                // 3. An element that is not a map throws ClassCastException.
                if (((Map<?, ?>) rows.get(i)).get("material") == null) {
                    errors.add(String.format(ResManager.loadKDString("第%1$s行物料不能为空。", "OrderImportService_2",
                            "bd-mpdm-formplugin", new Object[0]), i + 1));
                }
            }
        }
        return errors.toString();
    }
}
