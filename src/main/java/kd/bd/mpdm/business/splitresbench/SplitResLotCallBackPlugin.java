package kd.bd.mpdm.business.splitresbench;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 拆分改制工作台批号选择回调：所选批号的编码写入批号字段（回调标识）的当前行
 */
public class SplitResLotCallBackPlugin extends AbstractFormPlugin {

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
        if (rows == null) {
            return;
        }
        String key = e.getActionId();
        String entry = ((FieldEdit) this.getView().getControl(key)).getEntryKey();
        DynamicObject lot = BusinessDataServiceHelper.loadSingleFromCache(rows.get(0).getPrimaryKeyValue(), "bd_lot", "number");
        this.getModel().setValue(key, lot.getString("number"), this.getModel().getEntryCurrentRowIndex(entry));
    }
}
