/*
 * Runs inside the lot list opened for selection and hands the chosen lot back when the list
 * closes. If the opener set lotnumberfield, the lot number is written straight into the parent
 * model. Otherwise a map goes back through the opener's close callback.
 */
package kd.bd.mpdm.business.lotmain;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 批号主档列表选择：关闭时把所选批号以lotnumber、lotid、lotidfield(打开参数)返回给打开它的页面；
 * 打开参数有lotnumberfield时，批号直接写入打开页面第row行的该字段
 */
public class LotMainSelectListPlugin extends AbstractListPlugin {
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Only the first selected row is used, even when several are selected.
        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        // With nothing selected, the list closes without returning data.
        if (rows == null || rows.isEmpty()) {
            return;
        }
        // The full bd_lot record is loaded by primary key to read its number.
        DynamicObject lot = BusinessDataServiceHelper.loadSingle(rows.get(0).getPrimaryKeyValue(), "bd_lot");
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String numberField = parameter.getCustomParam("lotnumberfield");
        // In direct-write mode, the custom param row must hold an Integer, since it is cast as
        // one. sendFormAction pushes the parent model change to the parent's client.
        if (numberField != null) {
            IFormView parent = this.getView().getParentView();
            parent.getModel().setValue(numberField, lot.getString("number"), (Integer) parameter.getCustomParam("row"));
            this.getView().sendFormAction(parent);
            return;
        }
        Map<String, Object> lotAttr = new HashMap<>(3);
        lotAttr.put("lotnumber", lot.getString("number"));
        lotAttr.put("lotid", lot.getPkValue());
        // lotidfield is echoed back from the opener's parameters, so the caller knows which field
        // to fill with lotid.
        lotAttr.put("lotidfield", parameter.getCustomParam("lotidfield"));
        this.getView().returnDataToParent(lotAttr);
    }
}
