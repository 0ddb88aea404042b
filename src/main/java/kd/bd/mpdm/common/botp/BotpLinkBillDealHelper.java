package kd.bd.mpdm.common.botp;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 下游关联单据处理
 */
public class BotpLinkBillDealHelper {

    /**
     * Takes back the given downstream bills: unaudited (status A) when asked, then deleted when asked.
     * The option and params are carried for the bills' own operations; the stored bills need neither.
     */
    public static void deleteAllDownLink(boolean unaudit, boolean delete, String entityName, Long[] ids,
            OperateOption option, Map<String, String> params) {
        if (unaudit) {
            DynamicObject[] bills = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(entityName));
            for (DynamicObject bill : bills) {
                bill.set("billstatus", "A");
            }
            SaveServiceHelper.save(bills);
        }
        if (delete) {
            DeleteServiceHelper.delete(entityName, ids);
        }
    }
}
