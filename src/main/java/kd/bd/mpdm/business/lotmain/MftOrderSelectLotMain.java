/*
 * Opens a modal lot list for the material on the current row of a given entry. The selection comes
 * back to the calling plugin's close callback.
 */
package kd.bd.mpdm.business.lotmain;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 选择批号
 */
public class MftOrderSelectLotMain {
    /**
     * 打开当前分录行物料的批号主档列表，回调标识mpdm_selectlot，由LotMainSelectListPlugin返回lotnumber、lotid、lotidfield(=lot)
     */
    public static void showPageLotMainfileList(AbstractFormPlugin plugin, IFormView view, IDataModel model, String entryKey) {
        // The material is read from materialid on the entry's current row.
        int row = model.getEntryCurrentRowIndex(entryKey);
        DynamicObject material = (DynamicObject) model.getValue("materialid", row);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId("bd_lot");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("lotidfield", "lot");
        // The plugin returns a map because no lotnumberfield parameter is set here.
        parameter.addCustPlugin(LotMainSelectListPlugin.class.getName());
        // With no material, the filter uses master id 0, so the list is still filtered rather than
        // showing every lot. A present material is assumed to have its masterid set.
        Object masterId = material == null ? 0L : material.getDynamicObject("masterid").getPkValue();
        parameter.getListFilterParameter().getQFilters().add(new QFilter("material", "=", masterId));
        // The calling plugin must handle the close callback key mpdm_selectlot to receive
        // lotnumber, lotid and lotidfield.
        parameter.setCloseCallBack(new CloseCallBack(plugin, "mpdm_selectlot"));
        view.showForm(parameter);
    }
}
