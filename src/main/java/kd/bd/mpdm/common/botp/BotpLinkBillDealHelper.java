/*
 * Takes back downstream bills of one entity, given by id, in two optional steps: first reset them
 * to draft and save, then delete them.
 */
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
     * 收回下游单据：要求反审核时先把单据状态改为暂存（A）并保存，要求删除时再删除。
     * option 与 params 供单据自身的操作使用，直接处理已存的单据时不需要。
     */
    public static void deleteAllDownLink(boolean unaudit, boolean delete, String entityName, Long[] ids,
            OperateOption option, Map<String, String> params) {
        // The status step runs before deletion, so with both flags set the bills are saved as
        // draft (A) first and only then deleted; with both flags false nothing is touched.
        if (unaudit) {
            DynamicObject[] bills = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(entityName));
            for (DynamicObject bill : bills) {
                bill.set("billstatus", "A");
            }
            // One save call writes all loaded bills together after each status has been changed in
            // memory.
            SaveServiceHelper.save(bills);
        }
        if (delete) {
            DeleteServiceHelper.delete(entityName, ids);
        }
    }
}
