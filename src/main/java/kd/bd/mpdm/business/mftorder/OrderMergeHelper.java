/*
 * Runs a named operation on a set of bills through the operation service, with an empty option
 * set.
 */
package kd.bd.mpdm.business.mftorder;

import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 工单合并单的后台操作。
 */
public class OrderMergeHelper {

    /**
     * 对单据执行操作（如 delete），返回操作结果。
     */
    public static OperationResult callBillOperation(String entityName, Set<Object> ids, String operateKey) {
        // The result carries success and error details for the bills passed in.
        return OperationServiceHelper.executeOperate(operateKey, entityName, ids.toArray(), OperateOption.create());
    }
}
