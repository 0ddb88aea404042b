/*
 * Keeps the plan scope, supply rule and inbound org, warehouse and location of the order's tree
 * entry rows consistent with each other while the bill is edited. As the F7 listener for
 * planscope, beforeF7Select limits which plan scopes can be picked. propertyChanged reacts to
 * entrustdept, supplyrule, material, planscope and entrywarehouse, and mostly hands off to
 * dealSupplyRule, setPlanScopeInfo and setValueByPlanscope. State between events lives in the page
 * cache: flags such as isIgnoreChangeListenerPlan stop the plugin's own writes from re-entering
 * propertyChanged, and the values behind a pending confirmation are held until confirmCallBack
 * applies or reverts them. afterBindData and afterDoOperation recompute whether planscope is
 * required and which rows may edit supplyrule and planscope.
 */
package kd.bd.mpdm.formplugin.mftorder;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.utils.PlanScopeHelper;
import kd.bd.mpdm.common.query.helper.MaterialPlanQueryHelper;
import kd.bd.mpdm.common.query.helper.WarehouseQueryHelper;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Form plugin that is also the BeforeF7SelectListener for the planscope field; it has no instance
 * fields, so anything that must survive between events is stored in the page cache.
 */
public class MftOrderPlanScopeEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit planscopebasedataEdit = this.getView().getControl("planscope");
        planscopebasedataEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        DynamicObjectCollection treeentryentity = getModel().getEntryEntity("treeentryentity");
        if (org != null && treeentryentity != null && !treeentryentity.isEmpty()) {
            setPlanScopeInfo(org, 0);
        }
    }

    /**计划范围动态过滤*/
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Only the planscope field is filtered. The row's material must be filled in first,
        // because its master id drives the filter; without it a tip is shown and the selection is
        // cancelled.
        String fieldKey = e.getProperty().getName();
        if ("planscope".equals(fieldKey)) {
            int row = e.getRow();
            DynamicObject material = (DynamicObject) getModel().getValue("material", row);
            if (material == null) {
                getView().showTipNotification(
                        ResManager.loadKDString("请先录入物料。", "MftOrderPlanScopeEdit_0", "bd-mpdm-formplugin"));
                e.setCancel(true);
                return;
            }
            // Two id lists are fetched for the row's org: one for the org alone and one for the
            // org plus the material master. The two QFilters are joined with or, so an id in
            // either list is offered; e.g. org-level {1,2} and material-level {5} allow ids 1, 2
            // and 5.
            Long orgId = PlanScopeHelper.innerTypeOrgId(row, getModel());
            List<Long> planScopes = PlanScopeHelper.getPlanScopes(orgId);
            List<Long> planScopeIds =
                    PlanScopeHelper.getPlanScopes(orgId, (Long) material.getDynamicObject("masterid").getPkValue());
            // The filter is added to the list's existing QFilters rather than replacing them, so
            // any other filters already on the dialog still apply.
            ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
            QFilter qfilter = new QFilter("id", "in", planScopes);
            qfilter.or(new QFilter("id", "in", planScopeIds));
            listShowParameter.getListFilterParameter().getQFilters()
                    .add(qfilter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String keyName = e.getProperty().getName();
        if ("true".equals(getPageCache().get("isIgnoreChangeListenerPlan"))) {
            return;
        }
        ChangeData[] changeSet = e.getChangeSet();
        // usePlanscope is read once per event. It decides whether entrywarehouse changes are
        // handled at all, and it is passed on so dealSupplyRule can choose between filling a plan
        // scope and filling plain inbound info.
        boolean usePlanscope = PlanScopeHelper.isUsePlanscope();
        DynamicObject mtfOrg = (DynamicObject) getModel().getValue("org");
        DynamicObject entrustdept = (DynamicObject) getModel().getValue("entrustdept");
        // 委托组织切换校验
        if ("entrustdept".equals(keyName)) {
            // Only the first change is read because entrustdept is a header field. A null old or
            // new value is stored as "0", so the page cache always holds a string id.
            DynamicObject newObj = (DynamicObject) e.getChangeSet()[0].getNewValue();
            DynamicObject oldObj = (DynamicObject) e.getChangeSet()[0].getOldValue();
            String newEntrustDeptId = "0";
            String oldEntrustDeptId = "0";
            if (newObj != null) {
                newEntrustDeptId = newObj.getPkValue().toString();
            }
            if (oldObj != null) {
                oldEntrustDeptId = oldObj.getPkValue().toString();
            }
            // Both ids are cached because the user answers the confirmation later in
            // confirmCallBack, which then either keeps the new id or writes the old one back.
            getPageCache().put("newXStockObj", newEntrustDeptId);
            getPageCache().put("oldXStockObj", oldEntrustDeptId);
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("treeentryentity");
            if (entryEntity != null && !entryEntity.isEmpty()) {
                // The confirmation appears only when the entry has rows and the new id differs
                // from the old id cached just above; e.g. "0" to "123" asks, while an unchanged id
                // does nothing. With an empty entry the change is simply kept.
                if (!newEntrustDeptId.equals(getPageCache().get("oldXStockObj"))) {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("orgChange", this);
                    String confirmTip = ResManager.loadKDString("委托组织切换，将清除产品明细信息，是否确认切换？",
                            "MftOrderPlanScopeEdit_1", "bd-mpdm-formplugin");
                    this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                            confirmCallBacks);
                }
            }
        }
        // 取值规则变化后，按新的取值规则重新处理当前行物料
        if ("supplyrule".equals(keyName)) {
            // 先设置取值规则 再查找物料
            int rowIndex = changeSet[0].getRowIndex();
            // A blank new rule is ignored. Otherwise the row's current material is validated
            // again, and its plan scope or inbound info is refilled under the new rule.
            String newValue = (String) changeSet[0].getNewValue();
            if (StringUtils.isNotBlank(newValue)) {
                DynamicObject material = (DynamicObject) getModel().getValue("material", rowIndex);
                dealSupplyRule(material, newValue, rowIndex, usePlanscope, keyName);
            }
        }
        if ("material".equals(keyName)) {
            // 先设置取值规则 再查找物料
            DynamicObject material = (DynamicObject) changeSet[0].getNewValue();
            // For a material change the row's existing supply rule is used. A null new material
            // still goes through dealSupplyRule, which returns after its empty lookups without
            // touching the row.
            String supplyrule = (String) getModel().getValue("supplyrule", changeSet[0].getRowIndex());
            dealSupplyRule(material, supplyrule, changeSet[0].getRowIndex(), usePlanscope, keyName);
        } else if ("planscope".equals(keyName)) {
            // Both ignore flags are raised before the dependent fields are written. This keeps the
            // entrywarehouse writes made by setValueByPlanscope from re-entering this handler
            // through its entrywarehouse branch.
            getPageCache().put("isIgnoreChangeListener", "true");
            getPageCache().put("isIgnoreChangeListenerPlan", "true");
            for (ChangeData change : changeSet) {
                DynamicObject planscope = (DynamicObject) change.getNewValue();
                if (planscope != null) {
                    // When entrustdept is set, it is the org used to derive the default inbound
                    // info; otherwise the work order org is used. Rows whose new plan scope is
                    // null are left as they are.
                    if (entrustdept != null) {
                        setValueByPlanscope(change.getRowIndex(), planscope, entrustdept);
                    } else {
                        setValueByPlanscope(change.getRowIndex(), planscope, mtfOrg);
                    }
                }
                getPageCache().put("isIgnoreChangeListener", "false");
                getPageCache().put("isIgnoreChangeListenerPlan", "false");
            }
        } else if ("entrywarehouse".equals(keyName) && usePlanscope) {
            // entrywarehouse is the product-detail copy of a row's warehouse. It is handled only
            // when plan scope is in use, and the target row is the first selected grid row, so
            // nothing happens when no row is selected.
            DynamicObject warehouse = (DynamicObject) e.getChangeSet()[0].getNewValue();
            int changeIndex = getSelectEntryRowIndex();// 获取产品的选中行
            if (changeIndex == -1) {
                return;
            }
            Long orgId = PlanScopeHelper.innerTypeOrgId(changeIndex, getModel());
            // Clearing the detail warehouse clears the row's warehouse and location together with
            // the detail warehouse and location, so the row and the detail panel stay matched.
            if (warehouse == null) {
                getModel().setValue("warehouse", null, changeIndex);
                getModel().setValue("location", null, changeIndex);
                getModel().setValue("entrywarehouse", null);
                getModel().setValue("entrylocation", null);
                return;
            }
            // 查找根据入库仓库的计划范围信息
            Map<String, Long> inwareInfo =
                    PlanScopeHelper.getInwareInfoByInwarehouse(warehouse.getLong("id"), orgId, true);
            // A null result means the warehouse belongs to no plan scope. The row keeps the
            // warehouse and falls back to the org's default plan scope, and both are written with
            // the ignore flags raised so the planscope branch does not overwrite the warehouse
            // just chosen.
            if (inwareInfo == null) {
                Long planScope = PlanScopeHelper.getPlanScope(orgId);
                getPageCache().put("isIgnoreChangeListener", "true");
                getPageCache().put("isIgnoreChangeListenerPlan", "true");
                getModel().setValue("warehouse", warehouse, changeIndex);
                getModel().setValue("planscope", planScope, changeIndex);
                getPageCache().put("isIgnoreChangeListener", "false");
                getPageCache().put("isIgnoreChangeListenerPlan", "false");
                // The detail location is cleared because it referred to the warehouse that was
                // just replaced.
                getModel().setValue("entrylocation", null);
                if (warehouse != null) {
                    // 入库仓库启用货位时，入库货位可编辑
                    DynamicObject warehouseDym = WarehouseQueryHelper.getDataCacheByID(warehouse.getLong("id"));
                    // Whether the location can be edited follows the cached warehouse record's
                    // isopenlocation flag; the code expects the cache to return a record for the
                    // chosen id.
                    boolean isopenlocation = warehouseDym.getBoolean("isopenlocation");
                    if (isopenlocation) {
                        this.getView().setEnable(Boolean.TRUE, "entrylocation");
                    } else {
                        this.getView().setEnable(Boolean.FALSE, "entrylocation");
                    }
                }
                return;
            }
            // The map holds the inbound org and the plan scope id that own this warehouse. Both
            // are needed later if the user agrees to switch.
            Long inwarOrg = inwareInfo.get("inwarorg");
            Long planScopeid = inwareInfo.get("planscope");
            // 当前存在的计划范围对象
            DynamicObject oldplanScope = (DynamicObject) getModel().getValue("planscope", changeIndex);
            // A confirmation is needed only when the row already has a plan scope that differs
            // from the warehouse's scope. With no current scope, or the same id, the warehouse is
            // applied directly in the else branch. Ids are compared as strings, so a Long 7 and a
            // Long 7 held in different objects still match.
            if (oldplanScope != null && !oldplanScope.getPkValue().toString().equals(planScopeid.toString())) {
                DynamicObject planScope =
                        BusinessDataServiceHelper.loadSingleFromCache(planScopeid, "msplan_planscope");
                // The pending org, plan scope and warehouse ids are parked under these keys
                // because confirmCallBack runs in a later event and reads them back from the page
                // cache.
                getPageCache().put("inwarOrg", inwarOrg.toString());
                getPageCache().put("planScope", planScopeid.toString());
                getPageCache().put("inwareHouse", warehouse.get("id").toString());
                this.getView().showConfirm(String.format(ResManager.loadKDString(
                                "入库仓库（%1$s）属于计划范围（%2$s），如修改入库仓库，计划范围也会修改，是否修改入库仓库？",
                                "MftOrderPlanScopeEdit_2", "bd-mpdm-formplugin"),
                                warehouse.getLocaleString("name").getLocaleValue(),
                                planScope.getLocaleString("name").getLocaleValue()),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("warehosecollback", this));
                getPageCache().put("isIgnoreChangeListener", "true");
                getPageCache().put("isIgnoreChangeListenerPlan", "true");
                // While the user has not answered, the detail warehouse is rolled back to its old
                // value. The ignore flags surround the rollback so that any change event it
                // triggers is skipped.
                setOldValue(this.getView(), this.getModel(), "entrywarehouse", e.getChangeSet()[0].getOldValue()); // 还原仓库数据
                getPageCache().put("isIgnoreChangeListener", "false");
                getPageCache().put("isIgnoreChangeListenerPlan", "false");
            } else {
                // Same plan scope, or none yet: the warehouse is accepted on the row without
                // asking, and the detail location is reset.
                getModel().setValue("warehouse", warehouse, changeIndex);
                getModel().setValue("entrylocation", null);
                if (warehouse != null) {
                    // 入库仓库启用货位时，入库货位可编辑
                    DynamicObject warehouseDym = WarehouseQueryHelper.getDataCacheByID(warehouse.getLong("id"));
                    boolean isopenlocation = warehouseDym.getBoolean("isopenlocation");
                    if (isopenlocation) {
                        this.getView().setEnable(Boolean.TRUE, "entrylocation");
                    } else {
                        this.getView().setEnable(Boolean.FALSE, "entrylocation");
                    }
                }
            }
        }
    }

    /**还原单据编辑体字段数据*/
    private static void setOldValue(IFormView fv, IDataModel dm, String propertyName, Object oldObject) {
        // The write is wrapped in beginInit and endInit, and updateView is then called so the
        // restored value is shown in that field on the form.
        dm.beginInit();
        dm.setValue(propertyName, oldObject);
        dm.endInit();
        fv.updateView(propertyName);
    }

    /**
     * 设置计划范围信息
     **/
    private void setPlanScopeInfo(DynamicObject mtfOrg, int changeIndex) {
        // Gets the org's default plan scope and writes it to the row. It then loads only the type
        // field of that scope from cache and, if a record comes back, fills the row's inbound
        // fields from it. The plan flag is up for the whole method so the planscope write does not
        // run propertyChanged's planscope branch a second time.
        Long planScope = PlanScopeHelper.getPlanScope((Long) mtfOrg.getPkValue());
        getPageCache().put("isIgnoreChangeListenerPlan", "true");
        getModel().setValue("planscope", planScope, changeIndex);
        DynamicObject planScopeDym =
                BusinessDataServiceHelper.loadSingleFromCache(planScope, "msplan_planscope", "type");
        // If no plan scope record is loaded, only the planscope field is written and the inbound
        // fields keep their current values.
        if (planScopeDym != null) {
            setValueByPlanscope(changeIndex, planScopeDym, mtfOrg);
        }
        getPageCache().put("isIgnoreChangeListenerPlan", "false");
    }

    /**
     * 设置计划范围相关信息
     **/
    private void setValueByPlanscope(int changeIndex, DynamicObject planscope, DynamicObject org) {
        // The selected grid row matters because the product detail fields (entry*) mirror only
        // that row. The row at changeIndex is always written; the detail fields are written only
        // when changeIndex is the selected row.
        int currentIndex = getSelectEntryRowIndex();// 获取产品的选中行
        DynamicObject material = (DynamicObject) getModel().getValue("material", changeIndex);
        // Without a material there is no master id to look up, so the row is left unchanged.
        // getDefInwareInfo takes the plan scope, the material master and the org.
        if (material != null) {
            DynamicObject masterid = material.getDynamicObject("masterid");
            Map<String, Long> inwareInfo = PlanScopeHelper.getDefInwareInfo(planscope, masterid, org);
            if (inwareInfo != null) {
                // The helper uses 0 to mean no value, and each 0 becomes null so the basedata
                // field is cleared rather than set to id 0. For example, {inwarorg=10,
                // inwarehouse=0, inwarelocation=0} sets inwardept to 10 and clears warehouse and
                // location.
                Long inwarorg =
                        inwareInfo.get("inwarorg").equals(Long.valueOf(0L)) ? null : inwareInfo.get("inwarorg");
                Long inwarehouse =
                        inwareInfo.get("inwarehouse").equals(Long.valueOf(0L)) ? null : inwareInfo.get("inwarehouse");
                Long inwarelocation = inwareInfo.get("inwarelocation").equals(Long.valueOf(0L)) ? null
                        : inwareInfo.get("inwarelocation");
                getModel().setValue("inwardept", inwarorg, changeIndex);
                getModel().setValue("warehouse", inwarehouse, changeIndex);
                getModel().setValue("location", inwarelocation, changeIndex);
                // 对产品明细赋值入库信息
                if (currentIndex == changeIndex) {
                    getModel().setValue("entryinwardept", inwarorg);
                    // The flags are raised before entrywarehouse is written, so propertyChanged's
                    // entrywarehouse branch does not run its plan-scope check against these
                    // derived values.
                    getPageCache().put("isIgnoreChangeListener", "true");
                    getPageCache().put("isIgnoreChangeListenerPlan", "true");
                    getModel().setValue("entrywarehouse", inwarehouse);
                    getModel().setValue("entrylocation", inwarelocation);
                }
            }
        }
    }

    /**
     * 获取单据编辑体当前选中的行
     *
     * @return -1表示没有选中行
     */
    private int getSelectEntryRowIndex() {
        // When several rows are selected, only the first one is used; -1 means no selection, and
        // the entrywarehouse branch returns on it.
        int currentEntryIndex = -1;
        EntryGrid entryGrid = this.getView().getControl("treeentryentity");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length > 0) {
            currentEntryIndex = selectRows[0];
        }
        return currentEntryIndex;
    }

    @Override
    public void afterBindData(EventObject e) {
        // After the data is bound, this recomputes whether planscope is required and which rows
        // may edit supplyrule and planscope, based on the loaded rows.
        super.afterBindData(e);
        this.setPlanscopeMustInput();
        this.setSupplyRuleEnable();
    }

    private void setPlanscopeMustInput() {
        // When plan scope is in use, the planscope field is shown and required; otherwise it is
        // hidden and not required. The null checks skip forms that have no such control.
        if (PlanScopeHelper.isUsePlanscope()) {
            FieldEdit planscopeEdit = (FieldEdit) this.getView().getControl("planscope");
            if (planscopeEdit != null) {
                planscopeEdit.setMustInput(true);
                planscopeEdit.setVisible("", true);
            }
        } else {
            FieldEdit planscopeEdit = (FieldEdit) this.getView().getControl("planscope");
            if (planscopeEdit != null) {
                planscopeEdit.setMustInput(false);
                planscopeEdit.setVisible("", false);
            }
        }
    }

    /**
     * 单据体逐行设置取值规则编辑
     * 非C 不能编辑
     * 委托组织为空 不能编辑
     * 未保存的行才能编辑
     **/
    private void setSupplyRuleEnable() {
        // ordername is the entity type name. It switches on the extra changetype rule below for
        // the pom_xmftorder and om_xmftorder forms.
        String ordername = getModel().getDataEntityType().getName();
        DynamicObject entrustdept = (DynamicObject) getModel().getValue("entrustdept");
        Boolean isEnable = Boolean.TRUE;
        if (entrustdept == null) {
            isEnable = Boolean.FALSE;
        }
        FieldEdit supplyruleEdit = (FieldEdit) this.getView().getControl("supplyrule");
        if (supplyruleEdit != null) {
            int entryRowCount = getModel().getEntryRowCount("treeentryentity");
            for (int i = 0; i < entryRowCount; i++) {
                String producttype = (String) this.getModel().getValue("producttype", i);
                boolean fromDatabase =
                        this.getModel().getEntryRowEntity("treeentryentity", i).getDataEntityState().getFromDatabase();
                // Example: a new row with producttype "C" on a bill whose entrustdept is set gets
                // an editable supplyrule. The same row once fromDatabase is true, or with
                // entrustdept empty, is locked.
                boolean rowEnable = (!fromDatabase) && isEnable;
                if (!"C".equals(producttype)) {
                    supplyruleEdit.setEnable("", false, i);
                } else {

                    supplyruleEdit.setEnable("", rowEnable, i);
                }
                // On those two forms the changetype check runs after the producttype decision and
                // can only lock a row. A row whose changetype is not "A" stays locked even if it
                // passed the rules above.
                if ("pom_xmftorder".equals(ordername) || "om_xmftorder".equals(ordername)) {
                    String changetype = (String) this.getModel().getValue("changetype", i);
                    if (!"A".equals(changetype)) {
                        supplyruleEdit.setEnable("", false, i);
                    }
                }
            }
        }
        FieldEdit planscopeEdit = (FieldEdit) this.getView().getControl("planscope");
        if (planscopeEdit != null) {
            int entryRowCount = getModel().getEntryRowCount("treeentryentity");
            for (int i = 0; i < entryRowCount; i++) {
                String producttype = (String) this.getModel().getValue("producttype", i);
                String sourcebilltype = (String) this.getModel().getValue("sourcebilltype", i);
                boolean fromDatabase =
                        this.getModel().getEntryRowEntity("treeentryentity", i).getDataEntityState().getFromDatabase();

                // planscope does not depend on entrustdept. It is locked for rows read from the
                // database, for rows whose producttype is not "C", and for rows sourced from
                // mrp_planorder or mps_scheduleplan.
                if (fromDatabase || !"C".equals(producttype) || "mrp_planorder".equals(sourcebilltype) || "mps_scheduleplan".equals(sourcebilltype)) {
                    planscopeEdit.setEnable("", false, i);
                } else {
                    planscopeEdit.setEnable("", true, i);
                }
                if ("pom_xmftorder".equals(ordername) || "om_xmftorder".equals(ordername)) {
                    String changetype = (String) this.getModel().getValue("changetype", i);
                    if (!"A".equals(changetype)) {
                        planscopeEdit.setEnable("", false, i);
                    }
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Handles the two confirmations raised in propertyChanged, reading back the page-cache
        // values that were stored when each one was shown.
        super.confirmCallBack(messageBoxClosedEvent);
        // 入库仓库回调
        if ("warehosecollback".equals(messageBoxClosedEvent.getCallBackId()) &&
                messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // The row is taken again from the current grid selection, so this relies on the
            // selection being the same row that was selected when the confirmation was shown.
            int changeIndex = getSelectEntryRowIndex();
            String inwarOrgStr = this.getPageCache().get("inwarOrg");
            String planScopeStr = this.getPageCache().get("planScope");
            String inwareHouseStr = this.getPageCache().get("inwareHouse");
            // The model writes are grouped between beginInit and endInit, and each changed row
            // field and detail field is then refreshed with updateView. The location is cleared
            // because the warehouse changed.
            getModel().beginInit();
            getModel().setValue("warehouse", Long.valueOf(inwareHouseStr), changeIndex);
            getModel().setValue("inwardept", Long.valueOf(inwarOrgStr), changeIndex);
            getModel().setValue("planscope", Long.valueOf(planScopeStr), changeIndex);
            getModel().setValue("location", null, changeIndex);
            getModel().setValue("entrywarehouse", Long.valueOf(inwareHouseStr));
            getModel().setValue("entryinwardept", Long.valueOf(inwarOrgStr));
            getModel().setValue("entrylocation", null);
            getModel().endInit();
            getView().updateView("planscope", changeIndex);
            getView().updateView("warehouse", changeIndex);
            getView().updateView("inwardept", changeIndex);
            getView().updateView("location", changeIndex);
            this.getView().updateView("entryinwardept");
            this.getView().updateView("entrywarehouse");
            this.getView().updateView("entrylocation");
            // 入库仓库启用货位时，入库货位可编辑
            DynamicObject warehouseDym = WarehouseQueryHelper.getDataCacheByID(Long.valueOf(inwareHouseStr));
            boolean isopenlocation = warehouseDym.getBoolean("isopenlocation");
            if (isopenlocation) {
                this.getView().setEnable(Boolean.TRUE, "entrylocation");
            } else {
                this.getView().setEnable(Boolean.FALSE, "entrylocation");
            }
        }
        // 委托组织切换
        if (StringUtils.equals("orgChange", messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                getModel().deleteEntryData("treeentryentity"); // 清空单据体数据
                this.clearEntryDetail(); // 清空产品明细数据
                this.getModel().setValue("entrustdept", this.getPageCache().get("newXStockObj"));
                PlanScopeHelper.setDefSupplyRule(this.getModel());
                setPlanscopeMustInput();
                setSupplyRuleEnable();
            } else {
                getPageCache().put("isIgnoreChangeListener", "true");
                getPageCache().put("isIgnoreChangeListenerPlan", "true");
                this.getModel().setValue("entrustdept", this.getPageCache().get("oldXStockObj"));
                getPageCache().put("isIgnoreChangeListener", "false");
                getPageCache().put("isIgnoreChangeListenerPlan", "false");
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // After adding, inserting or saving entry rows, requirement and per-row enablement are
        // recomputed, because the set of rows or their saved state may have changed.
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        if ("newentry".equals(operateKey) || "save".equals(operateKey) || "insertentry".equals(operateKey)) {
            this.setPlanscopeMustInput();
            this.setSupplyRuleEnable();
        }
        // 新增分录 提前设置取值模式
        if ("newentry".equals(operateKey)) {
            // A new row gets supply rule "C" only when entrustdept is set. The row index is the
            // entry's current row, which is taken to be the row just added.
            int index = this.getModel().getEntryCurrentRowIndex("treeentryentity");
            DynamicObject entrustdept = (DynamicObject) this.getModel().getValue("entrustdept");
            if (entrustdept != null) {
                getModel().setValue("supplyrule", "C", index);
            }
        }

    }

    /**单独处理产品明细字段*/
    private void clearEntryDetail() {
        // Resets the product detail fields, which mirror the selected row, after the entry rows
        // have been deleted. entryseq is set to -1 rather than null.
        this.getModel().setValue("entrymaterial", null);
        this.getModel().setValue("entryauxproperty", null);
        this.getModel().setValue("entryyieldrate", null);
        this.getModel().setValue("entryestscrapqty", null);
        this.getModel().setValue("entryinwardept", null);
        this.getModel().setValue("entrywarehouse", null);
        this.getModel().setValue("entrylocation", null);
        this.getModel().setValue("entryiscontrolqty", null);
        this.getModel().setValue("entryinwarmax", null);
        this.getModel().setValue("entryinwarmin", null);
        this.getModel().setValue("entryrcvinhighlimit", null);
        this.getModel().setValue("entryrcvinlowlimit", null);
        this.getModel().setValue("entryoutputoperation", null);
        this.getModel().setValue("entryrptqty", null);
        this.getModel().setValue("entryreportqty", null);
        this.getModel().setValue("entryworkwasteqty", null);
        this.getModel().setValue("entrymtlcostqty", null);
        this.getModel().setValue("entryqualifiedqty", null);
        this.getModel().setValue("entryunqualifiedqty", null);
        this.getModel().setValue("entryscrapqty", null);
        this.getModel().setValue("entryrepairqty", null);
        this.getModel().setValue("entryreworkqty", null);
        this.getModel().setValue("entrypickingpairs", null);
        this.getModel().setValue("entrystockqty", null);
        this.getModel().setValue("entryquainwaqty", null);
        this.getModel().setValue("entryunquainwaqty", null);
        this.getModel().setValue("entryscrinwaqty", null);
        this.getModel().setValue("entryrepinwaqty", null);
        this.getModel().setValue("entryplansuretime", null);
        this.getModel().setValue("entrytransmittime", null);
        this.getModel().setValue("entrystartworktime", null);
        this.getModel().setValue("entryendworktime", null);
        this.getModel().setValue("entryclosetime", null);
        this.getModel().setValue("entrycompletime", null);
        this.getModel().setValue("entrysourcebilltype", null);
        this.getModel().setValue("entrysourcebillnumber", null);
        this.getModel().setValue("entrysourceentryseq", null);
        this.getModel().setValue("entryunit", null);
        this.getModel().setValue("entryseq", -1);
        this.getModel().setValue("entrybaseunit", null);
        this.getModel().setValue("entrybaseqty", null);
        this.getModel().setValue("entryauxptyunit", null);
        this.getModel().setValue("entryauxptyqty", null);
        this.getModel().setValue("entryacceptqty", null);
        this.getModel().setValue("entrysrcsplitbillnumber", null);
        this.getModel().setValue("entrysrcsplitbillseq", null);
    }

    /**
     * 处理取值规则
     */
    private void dealSupplyRule(DynamicObject material, String supplyrule, int index, boolean usePlanscope,
            String keyName) {
        // The org that plans the material is entrustdept for rule "C" when entrustdept is set, and
        // the work order org otherwise. The material master id goes into entrustSet or masterIdSet
        // to match, so at most one of the two lookups below runs. With rule "C" and no
        // entrustdept, neither set is filled, and validation runs with empty maps.
        DynamicObject mtfOrg = (DynamicObject) this.getModel().getValue("org"); // 工单组织
        DynamicObject entrustdept = (DynamicObject) this.getModel().getValue("entrustdept"); // 委托组织
        // 物料+组织，查询对应计划物料对象
        Set<Long> masterIdSet = new HashSet<Long>(16);
        Set<Long> entrustSet = new HashSet<>(16);
        // 物料使用取值规则查找
        if ("C".equals(supplyrule) && (entrustdept != null) && material != null) {
            entrustSet.add((Long) material.getDynamicObject("masterid").getPkValue());
        }
        // 物料使用默认取值规则查找
        if (!"C".equals(supplyrule) && material != null) {
            masterIdSet.add((Long) material.getDynamicObject("masterid").getPkValue());
        }
        // orgplanMaterialMap is keyed by org id and holds the plan material records found for the
        // master id. supplynetworkMap collects the supply relations of those records, and both
        // maps feed validateAfterMaterialChanged.
        Map<Long, Map<Object, DynamicObject>> orgplanMaterialMap = new HashMap<>(16);
        Map<Object, DynamicObject> supplynetworkMap = new HashMap<>(16);
        if (!entrustSet.isEmpty() && (entrustdept != null)) {
            Map<Object, DynamicObject> planMaterialMap =
                    MaterialPlanQueryHelper.getDataCacheByMaterialSet(entrustSet, entrustdept.getLong("id"));
            orgplanMaterialMap.put(entrustdept.getLong("id"), planMaterialMap);
            // 供应关系
            supplynetworkMap.putAll(PlanScopeHelper.getSupplynetworkMap(planMaterialMap.values()));
        }
        if (!masterIdSet.isEmpty()) {
            Map<Object, DynamicObject> planMaterialMap =
                    MaterialPlanQueryHelper.getDataCacheByMaterialSet(masterIdSet, mtfOrg.getLong("id"));
            orgplanMaterialMap.put(mtfOrg.getLong("id"), planMaterialMap);
            // 供应关系
            supplynetworkMap.putAll(PlanScopeHelper.getSupplynetworkMap(planMaterialMap.values()));
        }
        // The lookups above run even for a null material, but they do nothing because the sets are
        // empty; the row is changed only for a non-null material.
        if (material == null) {
            return;
        } // 为空退出
        // The row's plan scope is cleared before validation, so a material that fails validation
        // does not leave behind a scope derived from the previous material.
        getModel().setValue("planscope", null, index);
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("treeentryentity", index);
        // 校验物料
        String errorInfo =
                PlanScopeHelper.validateAfterMaterialChanged(entryRowEntity, material, orgplanMaterialMap, supplynetworkMap, mtfOrg, entrustdept);
        // An empty string from the validator means the material passed; any other text is the
        // message shown to the user.
        if ("".equals(errorInfo)) {
            // With plan scope in use, the scope comes from the planning org chosen above. Without
            // it, inbound info is set directly. For rule "C" the org depends on the
            // transactiontype's isinnerprocess flag: the work order org for inner processing and
            // entrustdept otherwise. Nothing is set when transactiontype is empty.
            if (usePlanscope) {
                // 使用计划范围
                if ("C".equals(supplyrule) && (entrustdept != null)) {
                    // 使用委托组织
                    setPlanScopeInfo(entrustdept, index);
                } else {
                    // 使用工单组织
                    setPlanScopeInfo(mtfOrg, index);
                }
            } else {
                // 不使用计划范围
                if ("C".equals(supplyrule) && (entrustdept != null)) {
                    // 使用委托组织
                    DynamicObject transactiontype = (DynamicObject) getModel().getValue("transactiontype");
                    if (transactiontype != null) {
                        if (transactiontype.getBoolean("isinnerprocess")) {
                            PlanScopeHelper.setInWarInfo(getModel(), mtfOrg.getLong("id"),
                                    material.getDynamicObject("masterid").getLong("id"), index);
                        } else {
                            PlanScopeHelper.setInWarInfo(getModel(), entrustdept.getLong("id"),
                                    material.getDynamicObject("masterid").getLong("id"), index);
                        }
                    }
                } else {
                    // 使用工单组织
                    PlanScopeHelper.setInWarInfo(getModel(), mtfOrg.getLong("id"),
                            material.getDynamicObject("masterid").getLong("id"), index);
                }
            }

        } // 物料校验失败
        else {
            // Only a direct material change shows the error and clears the material. When the call
            // comes from a supplyrule change, the error is not shown and the material is kept.
            if ("material".equals(keyName)) {
                getView().showTipNotification(errorInfo);
                getModel().setValue("material", null, index);
            }
        }
    }
}
