/*
 * Form plugin for an edit form that maps permission items between two entities. It registers
 * itself as the lookup listener for the spermisionkey and tpermisionkey fields. When either lookup
 * opens, the list is limited to the permission items of the entity chosen in innerpage or
 * workbench. Changing one of those entity fields clears the permission key that belongs to it.
 * Before the deleteentry operation runs, the selected rows of permisionmapentry are checked, and
 * the delete is cancelled if any selected row is marked as preset.
 */
package kd.bd.mpdm.formplugin.workstation;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;

public class WorkBenchPermissionEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Operation key that beforeDoOperation compares against to run the preset-row check.
     */
    private static final String DELETE_ENTRY_KEY = "deleteentry";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both permission fields share this plugin as their listener, and beforeF7Select tells
        // them apart by field name.
        BasedataEdit spermission = this.getView().getControl("spermisionkey");
        spermission.addBeforeF7SelectListener(this);

        BasedataEdit tpermission = this.getView().getControl("tpermisionkey");
        tpermission.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String fieldKey = evt.getProperty().getName();
        // Each permission field is paired with the entity field whose permission items bound its
        // list; any other field opens with no extra filter.
        switch (fieldKey) {
            case "spermisionkey":
                filterPermissionItem(dataEntity.getDynamicObject("innerpage"), evt);
                break;
            case "tpermisionkey":
                filterPermissionItem(dataEntity.getDynamicObject("workbench"), evt);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate op = (FormOperate) e.getSource();
        String opKey = op.getOperateKey();
        if (DELETE_ENTRY_KEY.equals(opKey)) {
           this.deleteEntryCheck(e);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String prop = e.getProperty().getName();
        if ("innerpage".equals(prop)) {
            // Clearing the key stops a permission item chosen for the previous entity from staying
            // on the form.
            this.getModel().setValue("spermisionkey",null);
        }else if ("workbench".equals(prop)) {
            // Same pairing as in beforeF7Select: workbench owns tpermisionkey.
            this.getModel().setValue("tpermisionkey",null);
        }
    }

    private void filterPermissionItem(DynamicObject entityObj, BeforeF7SelectEvent evt) {
        String entityId = entityObj != null ? entityObj.getString("number") : "";
        // The entity's number is the key for the metadata lookup, so the chosen entity must carry
        // a number.
        Set<String> permissionItems = EntityMetadataCache.getPermissionItems(entityId);
        // When no permission items come back, no filter is added and the list opens without this
        // restriction.
        if (CollectionUtils.isNotEmpty(permissionItems)) {
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            // The id-in filter is appended to any existing filters; for example, items {a, b}
            // limit the list to those two ids.
            QFilter qfilter = new QFilter("id", "in", permissionItems);
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        }
    }

    /**
     * 预置行分录不可删除
     * @param e 事件参数
     */
    private void deleteEntryCheck(BeforeDoOperationEventArgs e){
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        if (dataEntity == null){
            return;
        }
        DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("permisionmapentry");
        EntryGrid entryGrid = this.getView().getControl("permisionmapentry");
        if (entryGrid == null) {
            return;
        }
        // Selected rows are zero-based indexes into entrys. Indexes outside the collection are
        // skipped below instead of failing.
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0){
            return;
        }
        List<Integer> tipRows = new ArrayList<>(selectRows.length);
        for (int selectRow : selectRows) {
            if (selectRow < 0 || selectRow >= entrys.size()) {
                continue;
            }
            DynamicObject entry = entrys.get(selectRow);
            if (entry == null){
                continue;
            }
            if (entry.getBoolean("isentrypreset")){
                // Stored one-based for the message; for example, preset rows at indexes 0 and 2
                // are reported as "1,3".
                tipRows.add(selectRow + 1);
            }
        }
        if (!tipRows.isEmpty()){
            StringJoiner joiner = new StringJoiner(",");
            tipRows.forEach(k -> joiner.add(k.toString()));
            String tip = String.format(ResManager.loadKDString("当前选择分录第“%1$s”行为预置数据，不允许删除。",
                    "workBenchPermissionEditPlugin_0", "bd-mpdm-formplugin"), joiner.toString());
            this.getView().showTipNotification(tip);
            // Cancelling stops the whole delete, so non-preset rows selected together with preset
            // ones are kept as well.
            e.setCancel(true);
        }
    }


}
