/*
 * Collects the business type ids configured for the bill types of one bill.
 */
package kd.bd.mpdm.common.mftorder.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务类型查询
 */
public class BizTypeHelper {

    /**
     * 单据所有单据类型（含给定的预置单据类型）在单据类型参数中配置的业务类型
     *
     * @param entityNumber 单据标识
     * @param billTypeId 预置单据类型
     * @param paramEntityNumber 单据类型参数标识，每行有单据类型billtype与多选业务类型biztypes
     */
    public static List<Long> getAllBizTypes(String entityNumber, long billTypeId, String paramEntityNumber) {
        // The preset type comes first, then every bos_billtype row registered for the bill form; a
        // repeated id does no harm in the in filter.
        List<Object> billTypeIds = new ArrayList<>();
        billTypeIds.add(billTypeId);
        for (DynamicObject billType : QueryServiceHelper.query("bos_billtype", "id", new QFilter[] { new QFilter("billformid", "=", entityNumber) })) {
            billTypeIds.add(billType.get("id"));
        }
        List<Long> bizTypeIds = new ArrayList<>();
        for (DynamicObject param : BusinessDataServiceHelper.load(paramEntityNumber, "billtype,biztypes", new QFilter[] { new QFilter("billtype", "in", billTypeIds) })) {
            for (DynamicObject bizType : param.getDynamicObjectCollection("biztypes")) {
                // Multi-select rows hold the target id in fbasedataid. An id of 0 is skipped, and
                // a linear contains check drops repeats while keeping first-seen order.
                long id = bizType.getLong("fbasedataid");
                if (id != 0L && !bizTypeIds.contains(id)) {
                    bizTypeIds.add(id);
                }
            }
        }
        return bizTypeIds;
    }
}
