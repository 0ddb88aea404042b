/*
 * Controls a template's warehouse-setting entry and its base-data pickers. The "stocksetup" value
 * decides whether the new and delete buttons of the warehouse entry are enabled, with "1"
 * disabling them. Choosing "1" also clears "invscopeentity", and "3" hides the priority field. The
 * warehouse picker is limited to warehouses that have an "im_invstart" record with status "B" for
 * the row's inventory org. The location picker is limited to locations listed in the chosen
 * warehouse's own entries. Changing a warehouse clears the row's location and enables it only for
 * warehouses with "isopenlocation". New rows in "entryentity" copy the inventory org of the row
 * above.
 */
package kd.bd.mpdm.formplugin.kitting;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 齐套模板配置
 *
 */
public class KittingAnalysisTpl extends AbstractBasePlugIn implements BeforeF7SelectListener {
    /**
     * 应用标识，运营服务标识
     */
    private static final String PRJ_NAME = "bd-mpdm-formplugin";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The helper skips any key whose control is not found, so a form without one of these
        // fields still loads.
        this.addF7SelectListener("warehouse", "location");
    }

    @Override
    public void afterBindData(EventObject e){//根据库存设置控制仓库分录新增、删除按钮是否可用
        setEnableEntryKey();
    }
    @Override
    public void afterCreateNewData(EventObject e){//根据库存设置控制仓库分录新增、删除按钮是否可用
        setEnableEntryKey();
    }
    private void setEnableEntryKey(){
        // Concatenating with "" turns a null value into the text "null", so the check below never
        // fails on null and only a value equal to "1" (ignoring case) disables the buttons.
        String stocksetup = this.getModel().getValue("stocksetup")+"";
        getView().setEnable(!"1".equalsIgnoreCase(stocksetup),"newckentry","deleteckentry");
    }
    // 新增分录行时，库存组织默认取上一行的库存组织
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        String name = e.getEntryProp().getName();
        // Only additions to "entryentity" are handled; "seq" is 1-based, so a first row (seq 1)
        // gets no copied value.
        if (StringUtils.equals("entryentity", name) && rowDataEntities.length > 0) {
            int index = rowDataEntities[0].getDataEntity().getInt("seq");
            if (index >= 2) {
                for(RowDataEntity rowDataEntity : rowDataEntities){
                    // Example: a row added with seq 3 reads "inventoryorg_id" from row index 1
                    // (seq 2, the row above) and writes it to row index 2. When several rows are
                    // added at once, each takes the value from the row just above the first added
                    // row.
                    this.getModel().setValue("inventoryorg", this.getModel().getValue("inventoryorg_id",index -2), rowDataEntity.getDataEntity().getInt("seq") - 1);
                }
            }
        }
    }

    private void addF7SelectListener(String... keys) {
        for (String key : keys) {
            // The cast assumes each listed field is a base-data edit; a missing control is null
            // and is skipped.
            BasedataEdit control = (BasedataEdit) this.getControl(key);
            if (null != control) {
                control.addBeforeF7SelectListener(this);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        switch (key) {
            case "warehouse":
                this.beforeWarehouseSelect(e);
                break;
            case "location":
                this.beforeLocationSelect(e);
                break;
            default:
                break;
        }
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first entry of the change set is used for the new value.
        Object newValue = e.getChangeSet()[0].getNewValue();
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case "stocksetup":
                // Stock setup "1" deletes all rows of "invscopeentity" and disables the warehouse
                // entry buttons; any other value enables them.
                if ("1".equalsIgnoreCase(newValue.toString())) {
                    this.getModel().deleteEntryData("invscopeentity");
                }
                getView().setEnable(!"1".equalsIgnoreCase(newValue.toString()),"newckentry","deleteckentry");
                //优先级
                String field = "epriority";
                // The priority field key depends on the form: "priority" on
                // "mpdm_kittinganalysiscon", "epriority" on any other form.
                if("mpdm_kittinganalysiscon".equals(this.getView().getEntityId())){
                    field = "priority";
                }
                //库存设置为3时，隐藏优先级
                this.getView().setVisible(!"3".equalsIgnoreCase(newValue.toString()),field);
                break;
            case "warehouse":
                ChangeData[] valueSet = e.getChangeSet();
                Object oldValue = valueSet[0].getOldValue();
                int rowIndex = valueSet[0].getRowIndex();
                // The row index comes from the change itself, so only that row's location is
                // touched.
                changeWarehouse(newValue, oldValue, rowIndex);
                break;
            default:
                break;
        }
    }

    private void changeWarehouse(Object newValue, Object oldValue, int rowIndex) {
        // The location is cleared first so a location chosen under the previous warehouse is not
        // kept.
        this.getModel()
                .setValue(
                        "location",
                        null, rowIndex);
        // With no warehouse the row's location cannot be chosen at all.
        if (newValue == null) {
            this.getView()
                    .setEnable(Boolean.FALSE, rowIndex,"location");
            return;
        }
        DynamicObject warehouse = (DynamicObject) newValue;
        // A warehouse without location management leaves the location field disabled for that row.
        boolean isOpenLocation = warehouse.getBoolean("isopenlocation");
        this.getView()
                .setEnable(isOpenLocation, rowIndex, "location");
    }

    /**
     * 仓位F7选择前，只显示所选仓库下的仓位
     *
     * @param e F7选择前事件
     */
    private void beforeLocationSelect(BeforeF7SelectEvent e) {
        int idx = e.getRow();
        Object whOrgObj = this.getModel().getValue("inventoryorg", idx);
        if (whOrgObj == null) {
            // idx is 0-based, so the message shows idx + 1; row index 0 is reported as row 1.
            this.getView().showTipNotification(String.format(ResManager.loadKDString("仓库设置第%1$s行，请先选择库存组织。", "KittingAnalysisTpl_1", PRJ_NAME, new Object[0]), idx + 1));
            e.setCancel(true);
            return;
        }
        Object warehouseObj = this.getModel().getValue("warehouse", idx);
        if (warehouseObj == null) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("仓库设置第%1$s行，请先选择仓库。", "KittingAnalysisTpl_2", PRJ_NAME, new Object[0]), idx + 1));
            e.setCancel(true);
            return;
        }
        DynamicObject warehouse = (DynamicObject) warehouseObj;
        // 只能选择仓库对应的仓位
        DynamicObjectCollection locationEntry = warehouse.getDynamicObjectCollection("entryentity");
        Set<Object> locationIds = new HashSet<>(4);
        for(DynamicObject entry:locationEntry){
            locationIds.add(entry.get("location.id"));
        }
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        // The picker list is limited to the collected location ids.
        listShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", locationIds));

    }

    /**
     * 仓库F7选择前，只显示库存组织下已启用库存的仓库
     *
     * @param e F7选择前事件
     */
    private void beforeWarehouseSelect(BeforeF7SelectEvent e) {
        // 只能选择库存启用仓库
        int idx = e.getRow();
        Object orgVal = this.getModel().getValue("inventoryorg", idx);
        if (orgVal == null) {//判断是否选择库存组织
            this.getView().showTipNotification(String.format(ResManager.loadKDString("仓库设置第%1$s行，请先选择库存组织。", "KittingAnalysisTpl_1", PRJ_NAME, new Object[0]), idx + 1));
            e.setCancel(true);
            return;
        }
        DynamicObject invOrg = (DynamicObject) orgVal;
        //组装库存启用条件
        QFilter filter = new QFilter("org", "=", invOrg.getPkValue()).and("startstatus", "=", "B");
        //执行查询
        DataSet invStarts = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_invstart",
                "warehouse.id", filter.toArray(), null);
        //保存结果
        Set<Object> whIds = new HashSet<>(16);
        // The set drops duplicate warehouse ids when one warehouse has several matching records.
        while (invStarts.hasNext()) {
            Row invStart = invStarts.next();
            whIds.add(invStart.getLong("warehouse.id"));
        }
        // The DataSet is closed once all rows have been read.
        invStarts.close();
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        listShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", whIds));
    }

}
