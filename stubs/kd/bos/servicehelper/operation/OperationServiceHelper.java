// Stand-in for the host platform: runs an operation on stored rows, as a form's operation would.
package kd.bos.servicehelper.operation;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.runner.Store;

public class OperationServiceHelper {
    /** The bill status each status-changing operation leaves. */
    public static final Map<String, String> STATUS = Map.of("submit", "B", "audit", "C", "unaudit", "A", "unsubmit", "A");

    /** Deletes the rows, or sets the status the operation leaves on each row and saves it; fails when a row is missing. */
    public static OperationResult executeOperate(String operateKey, String entity, Object[] pks, OperateOption option) {
        OperationResult result = new OperationResult();
        for (Object pk : pks) {
            DynamicObject row = Store.find(entity, pk);
            if (row == null) {
                result.setSuccess(false);
                continue;
            }
            if ("delete".equals(operateKey)) {
                Store.remove(entity, pk);
            } else {
                if (STATUS.containsKey(operateKey)) {
                    row.set("billstatus", STATUS.get(operateKey));
                }
                Store.put(row);
            }
            result.getSuccessPkIds().add(pk);
        }
        return result;
    }
}
