/*
 * Loads the operation plan of a production order entry through the cache-backed loader.
 */
package kd.bd.mpdm.business.splitandrestruct.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 改制：生产工单工序计划
 */
public class RestructurManftechRouteUtils {
    /**
     * 生产工单分录的工序计划，没有时为null
     */
    public static DynamicObject getManftechByOrderEntryId(Long orderEntryId) {
        // The plan is matched on its mftentryseq field equal to the order entry id.
        return BusinessDataServiceHelper.loadSingleFromCache("sfc_manftech", new QFilter[]{new QFilter("mftentryseq", "=", orderEntryId)});
    }
}
