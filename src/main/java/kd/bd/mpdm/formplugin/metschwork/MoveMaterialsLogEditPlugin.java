/*
 * Handles the rollback operation on a history-data conversion log. Before the operation runs, the
 * current record's id is passed to the rollback utility, and the outcome is shown as a success or
 * error notification.
 */
package kd.bd.mpdm.formplugin.metschwork;

import java.util.HashSet;
import java.util.Set;

import kd.bd.mpdm.common.movematerials.utils.MoveErrorDataRollbackUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;

/**
 * 历史数据转换 编辑插件，处理回滚操作
 */
public class MoveMaterialsLogEditPlugin extends AbstractBillPlugIn {
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();

        switch (operateKey) {
            case "rollback":
                rollBack();
                break;
            default:
                break;
        }
    }

    /**
     * 执行历史表数据回滚
     */
    private void rollBack() {
        Object id = this.getModel().getValue("id");
        Set<Object> ids = new HashSet<>(1);
        // The id is parsed from its string form into a Long and wrapped in a one-element set,
        // which is the form the utility takes.
        ids.add(Long.parseLong(id.toString()));

        String errMsg = MoveErrorDataRollbackUtils.dealErrorData(ids);
        // An empty message from the utility means the rollback succeeded, and the rollback button
        // is then hidden.
        if (StringUtils.isEmpty(errMsg)) {
            this.getView().showSuccessNotification(
                ResManager.loadKDString("回滚成功。", "MoveMaterialsLogEditPlugin_0", "bd-mpdm-formplugin", new Object[0]));
            // 回滚按钮隐藏
            this.getView().setVisible(false, "rollback");
        } else {
            this.getView().showErrorNotification(errMsg);
        }

        // The form refreshes in both cases to show the log's current state.
        this.getView().invokeOperation("refresh");
    }
}
