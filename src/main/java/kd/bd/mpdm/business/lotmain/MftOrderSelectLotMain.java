package kd.bd.mpdm.business.lotmain;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 批号主档选择
 */
public class MftOrderSelectLotMain {

    /**
     * Opens the lot picker for the material of the entry's current row. The picker returns a map with
     * lotnumber, lotid and lotidfield (the row's lot field) to the "mpdm_selectlot" callback.
     */
    public static void showPageLotMainfileList(AbstractFormPlugin plugin, IFormView view, IDataModel model, String entryKey) {
        int row = model.getEntryCurrentRowIndex(entryKey);
        DynamicObject material = (DynamicObject) model.getValue("materialid", row);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("mpdm_selectlot");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("materialid", material == null ? null : material.getPkValue());
        showParameter.setCustomParam("lotidfield", "lot");
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "mpdm_selectlot"));
        view.showForm(showParameter);
    }
}
