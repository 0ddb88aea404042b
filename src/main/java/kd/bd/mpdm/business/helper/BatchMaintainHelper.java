/*
 * Checks whether a bill has a batch-operation lock record, and reports which operation holds it.
 */
package kd.bd.mpdm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 批量维护锁
 */
public class BatchMaintainHelper {
    /**
     * 单据是否被批量维护操作锁定，锁定时把操作名写入msg
     */
    public static boolean checkLockedByBatchOp(String entity, String billId, StringBuilder msg) {
        QFilter filter = new QFilter("entity", "=", entity).and(new QFilter("billid", "=", billId));
        DynamicObject lock = BusinessDataServiceHelper.loadSingle("mpdm_batchoplock", "id,entity,billid,opname",
                filter.toArray());
        // When there is no lock row, msg is left untouched. Otherwise the operation name is
        // appended after any text the caller's builder already holds.
        if (lock == null) {
            return false;
        }
        msg.append(lock.getString("opname"));
        return true;
    }
}
