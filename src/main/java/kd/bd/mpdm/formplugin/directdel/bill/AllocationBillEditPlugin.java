/*
 * Fills a new allocation bill's "allo_entry" rows from a JSON array passed in as the "data" custom
 * parameter of the form being opened. afterCreateNewData clears the current rows, adds one row per
 * array element, and copies each element key that names an entry property. The id and seq keys are
 * never copied.
 */
package kd.bd.mpdm.formplugin.directdel.bill;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;

public class AllocationBillEditPlugin extends AbstractFormPlugin {

    /**
     * Fills the allocation entries from the "data" custom parameter.
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // A missing or empty "data" parameter leaves the entries exactly as the base class created
        // them.
        super.afterCreateNewData(e);
        JSONArray rows = (JSONArray) getView().getFormShowParameter().getCustomParam("data");
        if (Objects.isNull(rows) || rows.isEmpty()) {
            return;
        }
        // The entry metadata is used only to decide which JSON keys are real entry fields; keys
        // that are not entry properties are ignored.
        MainEntityType type = MetadataServiceHelper.getDataEntityType("mpdm_directdelallocate");
        EntityType entryType = type.getAllEntities().get("allo_entry");

        DataEntityPropertyCollection properties = entryType.getProperties();
        DynamicObject bill = this.getModel().getDataEntity(true);
        DynamicObjectCollection allEntrys = bill.getDynamicObjectCollection("allo_entry");
        // Clearing first keeps row i in the model aligned with element i of the array, which
        // setValue relies on through its row index.
        allEntrys.clear();
        for(int i = 0; i<rows.size(); i++) {
            JSONObject jsonObject = (JSONObject)rows.get(i);
            allEntrys.addNew();
            for(Map.Entry<String, Object> objectEntry : jsonObject.entrySet()){
                // id and seq are skipped so the model keeps its own row identity and ordering.
                if (!Objects.isNull(properties.get(objectEntry.getKey())) && !"id".equals(objectEntry.getKey()) && ! "seq".equals(objectEntry.getKey())){
                    getModel().setValue(objectEntry.getKey(), objectEntry.getValue(), i);
                }
            }
        }
    }
}
