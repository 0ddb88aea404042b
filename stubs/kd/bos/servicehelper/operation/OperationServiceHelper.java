// Stand-in for the host platform: runs a bill operation in the background on stored rows.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.runner.Store;

public class OperationServiceHelper {
    /** Runs the operation on the rows with these ids; only delete is carried out here. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids, OperateOption option) {
        OperationResult result = new OperationResult();
        for (Object id : ids) {
            if ("delete".equals(operationKey) && Store.remove(entityNumber, id)) {
                result.getSuccessPkIds().add(id);
            }
        }
        result.setSuccess(!result.getSuccessPkIds().isEmpty());
        return result;
    }
}
