package kd.bd.mpdm.business.lotmain;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 批号主档列表选择：关闭时把所选批号以lotnumber、lotid、lotidfield(打开参数)返回给打开它的页面
 */
public class LotMainSelectListPlugin extends AbstractListPlugin {
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        if (rows == null || rows.isEmpty()) {
            return;
        }
        DynamicObject lot = BusinessDataServiceHelper.loadSingle(rows.get(0).getPrimaryKeyValue(), "bd_lot");
        Map<String, Object> lotAttr = new HashMap<>(3);
        lotAttr.put("lotnumber", lot.getString("number"));
        lotAttr.put("lotid", lot.getPkValue());
        lotAttr.put("lotidfield", this.getView().getFormShowParameter().getCustomParam("lotidfield"));
        this.getView().returnDataToParent(lotAttr);
    }
}
