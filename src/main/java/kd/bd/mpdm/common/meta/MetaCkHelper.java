/*
 * Runs a master data check on a chosen business object in the background. dispatchBatchTask reads
 * all ids of the object and registers the run in MulTaskCache with the total count. It then hands
 * each slice of at most BATCH_SIZE ids to a thread pool task. Each task runs checkBatch and adds
 * its messages and row count to the same cache entry, which the page polls for progress and text.
 */
package kd.bd.mpdm.common.meta;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * 主数据核查：把所选业务对象的资料分批交给后台线程，核查编码为空、编码重复、名称为空，问题与进度记入 MulTaskCache
 */
public class MetaCkHelper {
    private static final int BATCH_SIZE = 100;

    public static void dispatchBatchTask(IFormView view, DynamicObject formData, String pageId) {
        DynamicObject bizEntity = formData.getDynamicObject("bizentity");
        // Without a chosen object, nothing is started and no cache entry is created.
        if (bizEntity == null) {
            view.showTipNotification(ResManager.loadKDString("请选择要核查的业务对象。", "MetaCkHelper_0", "bd-mpdm-formplugin", new Object[0]));
            return;
        }
        // The primary key of the chosen business object is its entity number, which is the query
        // target below.
        String entityNumber = (String) bizEntity.getPkValue();
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entityNumber, "id", null)) {
            ids.add(row.get("id"));
        }
        // startBatch must come before the tasks so they all write to this run. For example, 250
        // ids give a total of 250 and three tasks of 100, 100 and 50, and progress reaches 100
        // only when the three counts add up. With no ids, no task runs and getPercent reports 100
        // at once.
        MulTaskCache cache = MulTaskCache.startBatch(pageId, ids.size());
        for (int from = 0; from < ids.size(); from += BATCH_SIZE) {
            List<Object> batchIds = ids.subList(from, Math.min(from + BATCH_SIZE, ids.size()));
            ThreadPools.executeOnce("mpdm-metack", () -> cache.addBatchResult(checkBatch(entityNumber, batchIds), batchIds.size()));
        }
    }

    /**
     * Builds the message text for one slice. It returns normally even on a runtime error, so the
     * caller still adds the slice count.
     */
    private static String checkBatch(String entityNumber, List<Object> ids) {
        StringBuilder msg = new StringBuilder();
        try {
            QFilter[] filters = new QFilter[] {new QFilter("id", QCP.in, ids)};
            for (DynamicObject row : QueryServiceHelper.query(entityNumber, "id,number,name", filters)) {
                Object id = row.get("id");
                String number = row.getString("number");
                if (StringUtils.isBlank(number)) {
                    msg.append(String.format(ResManager.loadKDString("资料（id=%1$s）编码为空。\n", "MetaCkHelper_1",
                            "bd-mpdm-formplugin", new Object[0]), id));
                } else if (QueryServiceHelper.query(entityNumber, "id", new QFilter[] {new QFilter("number", QCP.equals, number)}).size() > 1) {
                    msg.append(String.format(ResManager.loadKDString("资料（id=%1$s）编码“%2$s”重复。\n", "MetaCkHelper_2",
                            "bd-mpdm-formplugin", new Object[0]), id, number));
                }
                if (StringUtils.isBlank(row.getString("name"))) {
                    msg.append(String.format(ResManager.loadKDString("资料（id=%1$s）名称为空。\n", "MetaCkHelper_3",
                            "bd-mpdm-formplugin", new Object[0]), id));
                }
            }
        } catch (RuntimeException e) {
            // 一批出错也算核查完，进度才能走到头
            msg.append(String.format(ResManager.loadKDString("核查出错：%1$s\n", "MetaCkHelper_4",
                    "bd-mpdm-formplugin", new Object[0]), e.getMessage()));
        }
        return msg.toString();
    }
}
