/*
 * Form plugin for editing a direct-delivery bill with a delivery entry (sou_entry), a receiving
 * entry (tar_entry) and an allocation entry (allo_entry) whose rows point back to the other two by
 * row id. registerListener hooks up F7 filters, click guards, hyperlinks and the tab listener, and
 * afterCreateNewData fills in default organizations and a matching rule. Header changes are
 * confirmed in two steps: propertyChanged stores the old pk under the page-cache key oldValue and
 * shows a confirm, then confirmCallBack restores that value or clears entries. Row edits check
 * quantities and derive production or expiry dates from shelf-life settings. Delete operations
 * store the selected row ids under deleteIds, and afterDeleteRow reads them to drop allocation
 * data.
 */
package kd.bd.mpdm.formplugin.directdel.bill;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.productdept.ProductDeptQueryHelper;
import kd.bd.mpdm.common.directdel.fieldmapping.SummaryDataLoader;
import kd.bd.mpdm.common.directdel.helper.DateCalHelper;
import kd.bd.mpdm.common.directsend.GenEntryUtils;
import kd.bd.mpdm.common.query.helper.OrgQueryHelper;
import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.UnitConvertHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class DirectDelBillEdit extends AbstractFormPlugin implements BeforeF7SelectListener, HyperLinkClickListener,
        TabSelectListener {

    /**
     * Base data field keys that get this plugin as their before-F7 listener, so beforeF7Select
     * receives their events. Each key must resolve to a BasedataEdit control on the form, because
     * registerListener calls the looked-up control without a null check.
     */
    private static final String[] BASEDATAARR = {"org", "inventorg", "productdept", "directdelrule", "sou_location"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        for (String basedata : BASEDATAARR) {
            BasedataEdit basedataEdit = this.getView().getControl(basedata);
            basedataEdit.addBeforeF7SelectListener(this);
        }
        // Registers beforeClick for these two keys; beforeClick routes them to
        // souBillNoBeforeClick and tarBillNoBeforeClick.
        this.addClickListeners("sou_billno", "tar_billno");
        // Hyperlink clicks in both grids go to hyperLinkClick, which opens the linked source or
        // target bill.
        EntryGrid entryGrid = this.getView().getControl("sou_entry");
        entryGrid.addHyperClickListener(this);
        EntryGrid tarEntryGrid = this.getView().getControl("tar_entry");
        tarEntryGrid.addHyperClickListener(this);
        Tab tab = this.getControl("tabap");
        //防止没有加载到控件导致加载空指针异常
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
    }//end registerListener

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        //当前生产组织
        Object productOrg = model.getValue("org");
        if (Objects.isNull(productOrg)) {
            return;
        }
        // The org pk is unboxed to a primitive long, so the org pk must be a Long here.
        long orgId = (long) getDyObjectPkValue(productOrg);
        // If the default org has no production role, getFirstHasPermissionOrg may replace it. If
        // no permitted org has that role, the non-producing org stays.
        if (!this.checkHasProduct(orgId)) {
            //当前默认组织没有生产
            this.getFirstHasPermissionOrg();
        }
        //生产组织同时具有库存职能时，默认带出为库存组织
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (Objects.nonNull(org) && checkHasInventory(org.getPkValue())) {
            // 新单默认值不触发“修改库存组织将清空分录信息”的确认
            model.beginInit();
            model.setValue("inventorg", org);
            model.endInit();
        }
        //自动根据内容设置规则
        getAutoMatchRule(true);
    }//end afterCreateNewData


    /**
     * 单据操作之后
     *
     * @param args 参数信息
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Only the allocation operation is handled here; other operation keys fall through to the
        // empty default.
        switch (operateKey) {
            //二级分配按钮
            case "allocation":
                //跳转二级分配单据
                allocationAfterDoOperation(args);
                break;
            default:
        }
    }

    /**
     * 打开二级分配单据，传参
     */
    private void allocationAfterDoOperation(AfterDoOperationEventArgs args) {
        //获取分录数据
        DynamicObject bill = this.getModel().getDataEntity(true);
        // Reads the allo_entry property list from the bill's metadata, so every field of the entry
        // is copied and none are listed by hand.
        DataEntityPropertyCollection properties = MetadataServiceHelper.getDataEntityType(bill.getDynamicObjectType()
                .getName()).getAllEntities().get("allo_entry").getProperties();
        DynamicObjectCollection allEntry = bill.getDynamicObjectCollection("allo_entry");
        //传递过去的参数list
        List<Map<String, Object>> params = new ArrayList<>(16);
        for (DynamicObject entry : allEntry) {
            //entry中的某一行
            Map<String, Object> rowValues = new HashMap<>(16);
            for (IDataEntityProperty property : properties) {
                String name = property.getName();
                Object value = entry.get(name);
                // Base data values are reduced to their pk so the custom parameter holds plain
                // values. For example, a warehouse object in a row becomes just its id.
                if (value instanceof DynamicObject) {
                    value = ((DynamicObject) value).getPkValue();
                }
                rowValues.put(name, value);
            }//end for property
            params.add(rowValues);
        }//end for entry
        // Opens the allocation form modally; it receives "data" as a list with one
        // field-name-to-value map per allocation row, in entry order.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("mpdm_directdelallocate");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("data", params);
        this.getView().showForm(showParameter);
    }//end method

    /**
     * Fills directdelrule in three steps. First it looks for a fault-tolerant rule created by this
     * org. Next it looks for any rule the org may use under base data control. If neither exists,
     * the rule is set to null. With isNeedResearch false an existing rule is kept. When org,
     * sourcebill or targetbill is empty, the method returns and the current rule is left
     * untouched.
     */
    private void getAutoMatchRule(boolean isNeedResearch) {
        Object rule = this.getModel().getValue("directdelrule");
        if (rule != null && !isNeedResearch) {
            return;
        }
        Object org = this.getModel().getValue("org");
        if (Objects.isNull(org)) {
            return;
        }
        Object sour = this.getModel().getValue("sourcebill");
        Object tar = this.getModel().getValue("targetbill");
        if (Objects.isNull(sour) || Objects.isNull(tar)) {
            return;
        }
        // 直发-自动匹配规则是否开启容错
        //优先取本组织创建的容错规则，否则取组织可用的规则，都没有则为空。
        QFilter qFilter = new QFilter("createorg", "=", getDyObjectPkValue(org));
        qFilter.and("consigneeobj", "=", getDyObjectPkValue(tar));
        qFilter.and("shippingobj", "=", getDyObjectPkValue(sour));
        qFilter.and("isfault", "=", true);
        qFilter.and("status", "=", "C");
        qFilter.and("enable", "=", "1");
        // A limit of -1 returns every matching row, but only the first is used. No order is given,
        // so with several matches the query decides which rule wins. try-with-resources closes the
        // DataSet on every path.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryRule", "mpdm_dirdelimatch",
                "id,createorg,consigneeobj,shippingobj,isfault", qFilter.toArray(), null, -1)) {
            if (dataSet.hasNext()) {
                Row next = dataSet.next();
                this.getModel().setValue("directdelrule", next.get("id"));
                return;
            }
            //查询不区分容错与否的规则
            QFilter orgRuleFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_dirdelimatch",
                    (long) getDyObjectPkValue(org));
            orgRuleFilter.and("status", "=", "C");
            orgRuleFilter.and("enable", "=", "1");
            orgRuleFilter.and("consigneeobj", "=", getDyObjectPkValue(tar));
            orgRuleFilter.and("shippingobj", "=", getDyObjectPkValue(sour));
            try (DataSet ds = QueryServiceHelper.queryDataSet("queryRuleByOrg", "mpdm_dirdelimatch",
                    "id,createorg,consigneeobj,shippingobj,isfault", orgRuleFilter.toArray(), null,
                    -1)) {
                if (ds.hasNext()) {
                    Row next = ds.next();
                    this.getModel().setValue("directdelrule", next.get("id"));
                } else {
                    // Clearing the rule when nothing matches stops a rule for the previous source
                    // or target pair from staying on the bill.
                    this.getModel().setValue("directdelrule", null);
                }
            }
        }//end try
    }//end getAutoMatchRule

    /**
     * Casts and returns the pk. A non-DynamicObject argument throws ClassCastException and null
     * throws NullPointerException, so callers check for null first.
     */
    private Object getDyObjectPkValue(Object object) {
        return ((DynamicObject) object).getPkValue();
    }//end getDyObjectPkValue

    /**
     * 检查是否有生产资格
     *
     * @param orgId 组织的主键id
     * @return true：有资格， false:无资格
     */
    private boolean checkHasProduct(Long orgId) {
        // Reads the fisproduce flag from the org's cached data, fetched by id through
        // OrgQueryHelper.
        return OrgQueryHelper.getDataCacheByID(orgId).getBoolean("fisproduce");
    }//end checkHasProduct

    private boolean checkHasInventory(Object orgId) {
        // Same lookup as checkHasProduct, but reads the fisinventory flag.
        return OrgQueryHelper.getDataCacheByID(orgId).getBoolean("fisinventory");
    }//end checkHasInventory

    /**
     * 获取当前有生产权限的组织里面的第一个有生产资质的组织
     */
    private void getFirstHasPermissionOrg() {
        //当前用户有权限的生产组织
        List<Long> allPermissionOrgs = GenEntryUtils.getAllPermissionOrgs();
        // Walks the permitted orgs in the order GenEntryUtils returns them and sets the first one
        // with a production role. The org field is set with a bare Long id rather than a
        // DynamicObject.
        for (Long allPermissionOrg : allPermissionOrgs) {
            if (checkHasProduct(allPermissionOrg)) {
                this.getModel().setValue("org", allPermissionOrg);
                break;
            }
        }
    }//end getFirstHasPermissionOrg

    //F7弹框
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Dispatches by the field key; the fields listed in BASEDATAARR without a case here
        // (inventorg) open their lists unfiltered.
        String name = evt.getProperty().getName();
        switch (name) {
            case "org":
                orgBeforeF7Select(evt);
                break;
            case "productdept":
                productBeforeF7Select(evt);
                break;
            case "directdelrule":
                // 自动匹配规则只能选取本单的送货方对象，收货方对象
                directDelRuleF7Select(evt);
                break;
            case "sou_location":
                souLocationF7Select(evt);
                break;
            default:
        }
    }//end beforeF7Select

    /**
     * 送货仓位过滤
     *
     * @param evt 事件
     */
    private void souLocationF7Select(BeforeF7SelectEvent evt) {
        // Runs inside a grid row, so the row index selects that row's warehouse.
        int row = evt.getRow();
        DynamicObject wareHouse = (DynamicObject) this.getModel().getValue("sou_warehouse", row);
        if (Objects.isNull(wareHouse)) {
            return;
        }
        List<Object> ids = new ArrayList<>(16);
        //所有仓位的id
        DynamicObjectCollection entrys = wareHouse.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entrys) {
            DynamicObject location = entry.getDynamicObject("location");
            if (Objects.nonNull(location)) {
                ids.add(location.getPkValue());
            }
        }
        // With no locations on the warehouse, ids is empty and the filter becomes id in an empty
        // list. With no warehouse on the row, no filter is set at all.
        QFilter qFilter = new QFilter("id", "in", ids);
        ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().setFilter(qFilter);
    }//end souLocationF7Select

    private void directDelRuleF7Select(BeforeF7SelectEvent evt) {
        Object tar = this.getModel().getValue("targetbill");
        Object sour = this.getModel().getValue("sourcebill");
        if (Objects.isNull(tar) || Objects.isNull(sour)) {
            return;
        }
        // The rule list is narrowed only by the shipping and consignee objects of this bill.
        // Unlike getAutoMatchRule, this filter applies no status, enable or org condition.
        QFilter qFilter = new QFilter("shippingobj", "=", getDyObjectPkValue(sour));
        qFilter.and("consigneeobj", "=", getDyObjectPkValue(tar));
        ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().setFilter(qFilter);
    }//end directDelRuleF7Select

    private void productBeforeF7Select(BeforeF7SelectEvent evt) {
        Object org = this.getModel().getValue("org");
        if (Objects.isNull(org)) {
            return;
        }
        // Assumes the org pk is a Long.
        Long pkValue = (Long) ((DynamicObject) org).getPkValue();
        // 按生产组织过滤可选的生产部门
        Set<Long> idSet = ProductDeptQueryHelper.getProductDeptIds(pkValue);
        // If the org has no departments, no filter is set and the department list is left
        // unrestricted.
        if (!idSet.isEmpty()) {
            ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().setFilter(new QFilter("id",
                    "in", idSet));
        }
    }//end productBeforeF7Select

    /**
     * 生产组织弹框过滤方法
     *
     * @param evt 事件
     */
    private void orgBeforeF7Select(BeforeF7SelectEvent evt) {
        //当前用户有权限的生产组织
        List<Long> allPermissionOrgs = GenEntryUtils.getAllPermissionOrgs();
        // Limits the org F7 to the ids GenEntryUtils returns as permitted, the same list
        // getFirstHasPermissionOrg searches.
        QFilter qFilter = new QFilter("id", "in", allPermissionOrgs);
        ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().setFilter(qFilter);
    }//end orgBeforeF7Select

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // The property name is fixed for the event, so every ChangeData in the set goes to the
        // same case; for entry fields, rowIndex tells the rows apart.
        for (ChangeData changeData : changeSet) {
            Object oldValue = changeData.getOldValue();
            Object newValue = changeData.getNewValue();
            int rowIndex = changeData.getRowIndex();
            switch (name) {
                case "inventorg":
                    //修改库存组织
                    this.getPageCache().put("oldValue", oldValue == null ? "" : String.valueOf(getDyObjectPkValue(oldValue)));
                    // The real restore or clearing happens in confirmCallBack under the callback
                    // id checkInventorg; the new value stays in the model until the user answers.
                    ConfirmCallBackListener listener = new ConfirmCallBackListener("checkInventorg", this);
                    this.getView().showConfirm(ResManager.loadKDString("修改库存组织将清空分录信息，是否确认？",
                            "DirectDelBillEdit_12", "bd-mpdm-formplugin"), MessageBoxOptions.YesNo, listener);
                    break;
                case "supplier":
                    //修改供应商
                    this.getPageCache().put("oldValue", oldValue == null ? "" : String.valueOf(getDyObjectPkValue(oldValue)));
                    ConfirmCallBackListener supListener = new ConfirmCallBackListener("checkSupplier", this);
                    this.getView().showConfirm(ResManager.loadKDString("修改供应商将清空送货方分录信息，是否确认？",
                            "DirectDelBillEdit_13", "bd-mpdm-formplugin"), MessageBoxOptions.YesNo, supListener);
                    break;
                case "productdept":
                    //修改生产部门
                    this.getPageCache().put("oldValue", oldValue == null ? "" : String.valueOf(getDyObjectPkValue(oldValue)));
                    ConfirmCallBackListener proListener = new ConfirmCallBackListener("checkProductDept", this);
                    this.getView().showConfirm(ResManager.loadKDString("修改生产部门将清空分录信息，是否确认？",
                            "DirectDelBillEdit_16", "bd-mpdm-formplugin"), MessageBoxOptions.YesNo, proListener);
                    break;
                case "sourcebill":
                    //修改送货方单据
                    this.getPageCache().put("oldValue", oldValue == null ? "" : String.valueOf(getDyObjectPkValue(oldValue)));
                    // On No, confirmCallBack restores sourcebill with the cached string itself; on
                    // Yes, it also runs the rule lookup again.
                    ConfirmCallBackListener sourcebillListener = new ConfirmCallBackListener("checkSourcebill", this);
                    this.getView().showConfirm(ResManager.loadKDString("修改送货方单据将清空分录信息，是否确认？",
                            "DirectDelBillEdit_24", "bd-mpdm-formplugin"), MessageBoxOptions.YesNo, sourcebillListener);
                    break;
                case "sou_prodate":
                    //生产日期修改
                    souProDateChange(oldValue, (Date) newValue, rowIndex);
                    // Each row-level handler can write model values, so the view is refreshed
                    // after every changed row.
                    this.getView().updateView();
                    break;
                case "sou_expiredate":
                    //到期日期修改
                    souExpireChange(oldValue, (Date) newValue, rowIndex);
                    this.getView().updateView();
                    break;
                case "sou_dirdelqty":
                    //本次直送数量
                    souDirDelQtyChange(oldValue, newValue, rowIndex);
                    this.getView().updateView();
                    break;
                case "tar_usebaseqty":
                    //本次接收基本数量
                    tarUseBaseQty(oldValue, newValue, rowIndex);
                    this.getView().updateView();
                    break;
                case "sou_warehouse":
                    //送货仓库
                    souWareHouse(oldValue, newValue, rowIndex);
                    this.getView().updateView();
                    break;
                case "sou_location":
                    //送货仓位
                    souLocationChange(oldValue, newValue, rowIndex);
                    this.getView().updateView();
                    break;
                default:
            }
        }
    }//end propertyChanged

    /**
     * 送货仓位
     *
     * @param oldValue 旧值
     * @param newValue 新值
     * @param rowIndex 行数
     */
    private void souLocationChange(Object oldValue, Object newValue, int rowIndex) {
        // Builds a map from allo_sourceid to the allocation row indexes that carry it. This is how
        // allocation rows find the delivery row they came from.
        DynamicObject bill = this.getModel().getDataEntity(true);
        DynamicObjectCollection alloEntrys = bill.getDynamicObjectCollection("allo_entry");
        HashMap<Long, Set<Integer>> sourceEntryMapping = new HashMap<>(16);
        for (int i = 0; i < alloEntrys.size(); i++) {
            DynamicObject alloEntry = alloEntrys.get(i);
            long id = alloEntry.getLong("allo_sourceid");
            Set<Integer> rowIndexes = sourceEntryMapping.get(id);
            if (Objects.isNull(rowIndexes)) {
                rowIndexes = new HashSet<>(16);
                sourceEntryMapping.put(id, rowIndexes);
            }
            rowIndexes.add(i);
            // The set is already in the map from the step above; this second put stores the same
            // reference again.
            sourceEntryMapping.put(id, rowIndexes);
        }
        DynamicObjectCollection souEntrys = bill.getDynamicObjectCollection("sou_entry");
        DynamicObject souEntry = souEntrys.get(rowIndex);
        // Looks up by the delivery row's pk. For example, if allocation rows 0 and 2 have
        // allo_sourceid 101 and the edited delivery row has pk 101, the set is {0, 2}.
        Set<Integer> alloRowIndexes = sourceEntryMapping.get(souEntry.getPkValue());
        if (Objects.isNull(alloRowIndexes)) {
            return;
        }
        // Copies the new location, or null, to every allocation row linked to the edited delivery
        // row, so allocation data follows the delivery row.
        for (Integer index : alloRowIndexes) {
            this.getModel().setValue("allo_location", newValue, index);
        }
    }//end souLocationChange

    /**
     * 送货仓库修改
     *
     * @param oldValue 旧值
     * @param newValue 新值
     * @param rowIndex 行数
     */
    private void souWareHouse(Object oldValue, Object newValue, int rowIndex) {
        //送货仓位
        this.getModel().setValue("sou_location", null, rowIndex);
        DynamicObject bill = this.getModel().getDataEntity(true);
        DynamicObjectCollection alloEntrys = bill.getDynamicObjectCollection("allo_entry");
        HashMap<Long, Set<Integer>> sourceEntryMapping = new HashMap<>(16);
        for (int i = 0; i < alloEntrys.size(); i++) {
            DynamicObject alloEntry = alloEntrys.get(i);
            long id = alloEntry.getLong("allo_sourceid");
            Set<Integer> rowIndexes = sourceEntryMapping.get(id);
            if (Objects.isNull(rowIndexes)) {
                rowIndexes = new HashSet<>(16);
                sourceEntryMapping.put(id, rowIndexes);
            }
            rowIndexes.add(i);
            sourceEntryMapping.put(id, rowIndexes);
        }
        DynamicObjectCollection souEntrys = bill.getDynamicObjectCollection("sou_entry");
        DynamicObject souEntry = souEntrys.get(rowIndex);
        Set<Integer> alloRowIndexes = sourceEntryMapping.get(souEntry.getPkValue());
        if (Objects.isNull(alloRowIndexes)) {
            return;
        }
        // Same mapping as souLocationChange; every allocation row linked to this delivery row gets
        // the new warehouse.
        for (Integer index : alloRowIndexes) {
            this.getModel().setValue("allo_warehouse", newValue, index);
        }
    }//end souWareHouse

    /**
     * 本次接收基本数量
     *
     * @param oldValue 旧值
     * @param newValue 新值
     * @param rowIndex 行数
     */
    private void tarUseBaseQty(Object oldValue, Object newValue, int rowIndex) {
        // A cleared quantity is not checked.
        if (Objects.isNull(newValue)) {
            return;
        }
        BigDecimal newVal = (BigDecimal) newValue;
        //可接收基本数量
        BigDecimal canUseBaseQty = (BigDecimal) this.getModel().getValue("tar_canusebaseqty", rowIndex);
        // Only a value strictly above the allowed one is rejected. For example, with 10 allowed,
        // 10 is kept and 12 is replaced by the previous value.
        if (canUseBaseQty.compareTo(newVal) < 0) {
            this.getView().showTipNotification(ResManager.loadKDString("本次接收基本数量不能大于可接收基本数量。",
                    "DirectDelBillEdit_14", "bd-mpdm-formplugin"));
            this.getModel().setValue("tar_usebaseqty", oldValue, rowIndex);
        }
    }//end tarUseBaseQty

    /**
     * 本次直送数量修改，校验并重算直送基本数量
     *
     * @param oldValue 旧值
     * @param newValue 新值
     * @param rowIndex 行数
     */
    private void souDirDelQtyChange(Object oldValue, Object newValue, int rowIndex) {
        if (Objects.isNull(newValue)) {
            return;
        }
        BigDecimal newVal = (BigDecimal) newValue;
        //可用于直送的数量
        BigDecimal canDirdelQty = (BigDecimal) this.getModel().getValue("sou_candirdelqty", rowIndex);
        // Same rule as tarUseBaseQty: a value above sou_candirdelqty is rolled back to the
        // previous value and a tip is shown.
        if (canDirdelQty.compareTo(newVal) < 0) {
            this.getView().showTipNotification(ResManager.loadKDString("本次直送数量不能大于可直送数量。", "DirectDelBillEdit_15",
                    "bd-mpdm-formplugin"));
            this.getModel().setValue("sou_dirdelqty", oldValue, rowIndex);
        }
        //直发基本数量
        DynamicObject souUnit = (DynamicObject) this.getModel().getValue("sou_unit", rowIndex);
        DynamicObject souBaseUnit = (DynamicObject) this.getModel().getValue("sou_baseunit", rowIndex);
        DynamicObject mainMaterial = (DynamicObject) this.getModel().getValue("sou_mainmaterial", rowIndex);
        // The quantity is read back from the model rather than taken from newValue, so after a
        // rollback the base quantity is computed from the restored value.
        BigDecimal dirdelqty = (BigDecimal) this.getModel().getValue("sou_dirdelqty", rowIndex);
        // UnitConvertHelper converts the row quantity using the row's base unit, unit and main
        // material; the StringBuilder receives any conversion message, which is not read.
        BigDecimal dirdelbaseqty = UnitConvertHelper.calculateNewQty(dirdelqty, (Long) souBaseUnit.getPkValue(),
                (Long) souUnit.getPkValue(), (Long) mainMaterial.getPkValue(), new StringBuilder());
        this.getModel().setValue("sou_dirdelbaseqty", dirdelbaseqty, rowIndex);
    }//end souDirDelQtyChange

    /**
     * 生产日期修改
     *
     * @param oldValue 旧值
     * @param date     新值
     * @param rowIndex 行数
     */
    private void souProDateChange(Object oldValue, Date date, int rowIndex) {
        // Clearing the production date changes nothing else on the row.
        if (date == null) {
            return;
        }
        IDataModel model = getModel();
        DynamicObject materialInvInfo = (DynamicObject) model.getValue("sou_materialinv", rowIndex);
        // Dates are checked or derived only when the row's material inventory info has shelf-life
        // management enabled.
        if (materialInvInfo != null && materialInvInfo.getBoolean("enableshelflifemgr")) {
            // When the material's calculation direction does not allow deriving the expiry date,
            // the new production date is only compared with the existing expiry date;
            // checkShelflifeDate clears sou_prodate if the expiry date is earlier.
            if (!isCalShelflife(materialInvInfo, true)) {
                Date oldExpirydate = (Date) model.getValue("sou_expiredate", rowIndex);
                checkShelflifeDate(date, oldExpirydate, rowIndex, "sou_prodate", materialInvInfo);
                return;
            }

            String shelflifeUnit = materialInvInfo.getString("shelflifeunit");
            int shelflife = materialInvInfo.getInt("shelflife");
            String calculationForEndDate = materialInvInfo.getString("calculationforenddate");
            // For example, with unit day, shelflife 10 and method "0", a production date of
            // 2024-05-08 gives an expiry of 2024-05-18.
            Date expirydate = shelflifeDateCal(shelflifeUnit, shelflife, date, calculationForEndDate);
            // An expiry before the production date can come from a negative shelf life. The
            // production date is cleared and no confirm is shown.
            if (expirydate.before(date)) {
                String newExpirydateStr = getDateStr(expirydate);
                String newProduceDateStr = getDateStr(date);
                String msg = String.format(ResManager.loadKDString("第%1$s行物料“%2$s”的到期日期“%3$s”小于生产日期“%4$s”，请修改到期日期或确认物料库存信息的“到期日计算方式”设置是否正确。",
                        "DirectDelBillEdit_18", "bd-mpdm-formplugin"), rowIndex + 1,
                        materialInvInfo.get("masterid.name"), newExpirydateStr, newProduceDateStr);
                this.getView().showErrorNotification(msg);
                // The reset is wrapped in beginInit/endInit, as in afterCreateNewData, so it does
                // not come back through propertyChanged.
                this.getModel().beginInit();
                this.getModel().setValue("sou_prodate", null, rowIndex);
                this.getModel().endInit();
                return;
            }
            Date oldExpirydate = (Date) model.getValue("sou_expiredate", rowIndex);
            // The old expiry date is read before showExpiryDateConfirm writes the new one, so the
            // confirm data can show both.
            showExpiryDateConfirm(rowIndex, materialInvInfo, oldExpirydate, expirydate, (Date) oldValue, date);
        }
    }//end souProDateChange

    /**
     * 显示可能过期
     *
     * @param rowIndex        当前行
     * @param materialInvInfo 物料库存信息
     * @param oldExpiryDate   旧的过期日期
     * @param newExpiryDate   新的过期日期
     * @param oldProducedate  旧的生产日期
     * @param newProducedate  新的生产日期
     */
    private void showExpiryDateConfirm(int rowIndex, DynamicObject materialInvInfo, Date oldExpiryDate, Date newExpiryDate, Date oldProducedate,
                                       Date newProducedate) {
        String leadTimeUnit = materialInvInfo.getString("leadtimeunit");
        // The offset is fixed at 0, so the check compares the current time against the expiry date
        // shifted by zero units of leadtimeunit.
        int dateOfOverdue = 0;
        Date overdueDate = getDateOfOverdue(leadTimeUnit, dateOfOverdue, newExpiryDate);
        Date nowDate = new Date();
        // The confirm is shown only when the current time is after that date. A future expiry date
        // skips it.
        boolean dateOver = nowDate.after(overdueDate);
        List<Map<String, Object>> alertMsgList = new ArrayList<>(2);
        if (dateOver) {
            Map<String, Object> params = new HashMap<>(4);
            String newExpirydateStr = getDateStr(newExpiryDate);
            String oldExpirydateStr = getDateStr(oldExpiryDate);
            String newProducedateStr = getDateStr(newProducedate);
            String oldProducedateStr = getDateStr(oldProducedate);

            params.put("newProduceDate", newProducedateStr);
            params.put("oldProduceDate", oldProducedateStr);
            params.put("newExpiryDate", newExpirydateStr);
            params.put("oldExpiryDate", oldExpirydateStr);
            params.put("index", rowIndex);
            // The list holds one map of yyyy-MM-dd strings plus the row index. It travels with the
            // confirm as JSON and materialData parses it back when the answer arrives, because the
            // dates are not written until then.
            alertMsgList.add(params);
            ConfirmCallBackListener cb = new ConfirmCallBackListener("MaterialLifeDate", this);
            String msg = String.format(ResManager.loadKDString("第%1$s行的物料“%2$s”到期日期为“%3$s”," + "即将过期或者已经过期，是否允许录入？",
                    "DirectDelBillEdit_19", "bd-mpdm-formplugin"), rowIndex + 1,
                    materialInvInfo.get("masterid.name"), newExpirydateStr);
            // The confirm uses OK and Cancel buttons; materialData compares the result with Yes
            // and with Cancel.
            this.getView().showConfirm(msg, null, MessageBoxOptions.OKCancel, ConfirmTypes.Default, cb, null,
                    SerializationUtils.toJsonString(alertMsgList));
        } else {
            // When no confirm is needed, both dates are written under init so the writes do not
            // raise propertyChanged for sou_prodate and sou_expiredate again.
            this.getModel().beginInit();
            this.getModel().setValue("sou_prodate", newProducedate, rowIndex);
            this.getModel().setValue("sou_expiredate", newExpiryDate, rowIndex);
            this.getModel().endInit();
        }
    }//end showExpiryDateConfirm

    /**
     * 获取过期附近的日期
     *
     * @param leadTimeUnit  提前期单位
     * @param dateOfOverdue 提前量
     * @param expirydate    到期日期
     * @return 到期日期向前推算提前量后的日期
     */
    private Date getDateOfOverdue(String leadTimeUnit, int dateOfOverdue, Date expirydate) {
        // The offset is negated so the date moves back from the expiry date. For example, unit
        // month and offset 2 call addMonth(expiry, -2).
        dateOfOverdue *= -1;
        if ("day".equals(leadTimeUnit)) {
            return DateUtils.addDay(expirydate, dateOfOverdue);
        } else if ("month".equals(leadTimeUnit)) {
            return DateCalHelper.addMonth(expirydate, dateOfOverdue);
        } else if ("year".equals(leadTimeUnit)) {
            return DateCalHelper.addYear(expirydate, dateOfOverdue);
        }
        // Any unit other than day, month or year, including null, falls back to days.
        return DateUtils.addDay(expirydate, dateOfOverdue);
    }//end getDateOfOverdue


    /**
     * Static shelf-life date arithmetic driven by unit (day, month or year) and end-date method
     * ("0", "1" or "2"). souProDateChange passes a positive shelf life to go forward from the
     * production date. souExpireChange passes the shelf life times -1 to go back from the expiry
     * date.
     */
    private static Date shelflifeDateCal(String shelflifeunit, int shelflife, Date inDate, String calculationforenddate) {

        if ("day".equals(shelflifeunit)) {
            //天的保质期计算
            if ("0".equals(calculationforenddate)) {
                //计算方式：当天起算，保质期天数直接相加  2024/05/08+2天=2024/05/10
                return DateUtils.addDay(inDate, shelflife);
            } else if ("1".equals(calculationforenddate)) {
                //计算方式：次日起算，保质期天数直接相加，减去一天（如果为负数，保质期天数直接相加，加上一天）  2024/05/08+2天=2024/05/09
                //2024/05/08+(-2天)= 2024/05/07
                return DateUtils.addDay(inDate, shelflife > 0 ? shelflife - 1 : shelflife + 1);
            } else if ("2".equals(calculationforenddate)) {
                //计算方式：当月/日结束，保质期天数直接相加，并取当月末日   2024/05/08+2天 = 2024/05/31
                return DateCalHelper.getLastMonthEndDayByDate(DateUtils.addDay(inDate, shelflife));
            }
        }

        if ("month".equals(shelflifeunit)) {
            //月的保质期计算
            if ("0".equals(calculationforenddate)) {
                //月按月加，当天按当天加,即到期日=生产日期+保质期天数，天数相同。（如果天数超出月的天数，默认取月末日 ） 2024/05/08+2个月=2024/07/08
                return DateCalHelper.addMonth(inDate, shelflife);
            } else if ("1".equals(calculationforenddate)) {
                //月按月加，当天按当天加，再减一天  2023/04/07+2个月=2023/06/07减一天=2023/06/06
                Date date = DateCalHelper.addMonth(inDate, shelflife);
                // A negative shelf life comes from the reverse calculation, so a day is added
                // instead of removed to mirror the forward case. Going forward, 2023/04/07 plus 2
                // months gives 2023/06/06; going back from 2023/06/06 with -2 gives 2023/04/06
                // plus one day, which is 2023/04/07.
                if (shelflife < 0) {
                    return DateCalHelper.addOneDay(date);
                }
                return DateCalHelper.reduceOneDay(date);
            } else if ("2".equals(calculationforenddate)) {
                //月按月加，当天取当天，取月末日  2023/04/07+2个月=2023/06/30
                return DateCalHelper.getLastMonthEndDayByDate(DateCalHelper.addMonth(inDate, shelflife));
            }
        }

        if ("year".equals(shelflifeunit)) {
            //年的保质期计算
            if ("0".equals(calculationforenddate)) {
                //年按年加，当月按当月加，当天按当天加  2023/04/07+2年=2025/04/07
                return DateCalHelper.addYear(inDate, shelflife);
            } else if ("1".equals(calculationforenddate)) {
                //年按年加，当月按当月加，当天按当天加，再减一天  2023/04/07+2年=2025/04/07-一天=2025/04/06
                Date date = DateCalHelper.addYear(inDate, shelflife);
                // Same mirroring as the month case: a reverse calculation adds the day back that
                // the forward calculation removed.
                if (shelflife < 0) {
                    return DateCalHelper.addOneDay(date);
                }
                return DateCalHelper.reduceOneDay(date);
            } else if ("2".equals(calculationforenddate)) {
                //年按年加，取月末日
                return DateCalHelper.getLastMonthEndDayByDate(DateCalHelper.addYear(inDate, shelflife));
            }
        }
        // Reached for any unit or method not handled above, including null. The shelf life is then
        // simply added as days.
        return DateUtils.addDay(inDate, shelflife);
    }//end shelflifeDateCal

    /**
     * 到期日期修改
     *
     * @param oldValue 旧值
     * @param date     新值
     * @param rowIndex 行数
     */
    private void souExpireChange(Object oldValue, Date date, int rowIndex) {
        // Clearing the expiry date changes nothing else on the row.
        if (date == null) {
            return;
        }
        IDataModel model = getModel();
        // The current production date is read before any update, because both branches below
        // compare with it or pass it on.
        Date oldProducedate = (Date) model.getValue("sou_prodate", rowIndex);
        DynamicObject materialInvInfo = (DynamicObject) model.getValue("sou_materialinv", rowIndex);
        if (materialInvInfo != null && materialInvInfo.getBoolean("enableshelflifemgr")) {
            if (!isCalShelflife(materialInvInfo, false)) {
                checkShelflifeDate(oldProducedate, date, rowIndex, "sou_expiredate", materialInvInfo);
                // 校验不通过时到期日期已清空，不再写回
                if (model.getValue("sou_expiredate", rowIndex) == null) {
                    return;
                }
                // Both production-date arguments are the current production date, so the confirm
                // data and the silent write keep the production date as it is and apply only the
                // new expiry date.
                showExpiryDateConfirm(rowIndex, materialInvInfo, (Date) oldValue, date, oldProducedate, oldProducedate);
                return;
            }

            String shelflifeUnit = materialInvInfo.getString("shelflifeunit");
            int shelflife = materialInvInfo.getInt("shelflife");
            String calculationForEndDate = materialInvInfo.getString("calculationforenddate");

            Date producedate = oldProducedate;

            // For methods other than "2", the production date is derived backwards from the expiry
            // date. For example, day unit, shelf life 10, method "0" and expiry 2024-05-18 give a
            // production date of 2024-05-08.
            if (!"2".equals(calculationForEndDate)) {
                producedate = shelflifeDateCal(shelflifeUnit, shelflife * -1, date, calculationForEndDate);
            } else {
                // Method "2" snaps to month end and cannot be reversed, so the production date is
                // kept. The only check is that the new expiry date is not earlier than the
                // production date.
                if (producedate != null && date.before(producedate)) {
                    Date oldExpirydate = (Date) oldValue;
                    // If the previous expiry date was also earlier than the production date, the
                    // field is set to null rather than restored to an invalid value.
                    if (oldExpirydate != null && oldExpirydate.before(producedate)) {
                        oldExpirydate = null;
                    }
                    String newExpirydateStr = getDateStr(date);
                    String newProduceDateStr = getDateStr(producedate);
                    String msg = String.format(ResManager.loadKDString("第%1$s行的物料“%2$s”的到期日期“%3$s”小于生产日期“%4$s”，" +
                                    "不允许录入。请确认物料库存信息保质期到期日计算方式和保质期设置。",
                            "DirectDelBillEdit_20", "bd-mpdm-formplugin"), rowIndex + 1,
                            materialInvInfo.get("masterid.name"), newExpirydateStr, newProduceDateStr);
                    this.getView().showErrorNotification(msg);
                    getModel().beginInit();
                    this.getModel().setValue("sou_expiredate", oldExpirydate, rowIndex);
                    getModel().endInit();
                    return;
                }
            }
            showExpiryDateConfirm(rowIndex, materialInvInfo, (Date) oldValue, date, oldProducedate,
                    producedate);
        }
    }//end souExpireChange

    /**
     * Checks only when both dates are set and the expiry date is strictly earlier than the
     * production date; equal dates pass. On failure, the field named by key is cleared under init.
     * That field is the one the user just edited.
     */
    private void checkShelflifeDate(Date produceDate, Date expirydate, int rowIndex, String key, DynamicObject materialInvInfo) {
        if (expirydate != null && produceDate != null && expirydate.before(produceDate)) {
            String newExpirydateStr = getDateStr(expirydate);
            String newProduceDateStr = getDateStr(produceDate);
            String msg = String.format(ResManager.loadKDString("第%1$s行物料“%2$s”的到期日期“%3$s”小于生产日期“%4$s”，" + "请修改到期日期或确认物料库存信息的“到期日计算方式”设置是否正确。",
                    "DirectDelBillEdit_18", "bd-mpdm-formplugin"), rowIndex + 1,
                    materialInvInfo.get("masterid.name"), newExpirydateStr, newProduceDateStr);
            this.getView().showErrorNotification(msg);
            getModel().beginInit();
            this.getModel().setValue(key, null, rowIndex);
            getModel().endInit();
        }
    }//end method

    /**
     * 日期转字符串
     *
     * @param date 日期
     * @return yyyy-MM-dd格式的日期字符串
     */
    private String getDateStr(Date date) {
        String dateStr = null;
        if (date == null) {
            return null;
        }
        // Each call builds its own SimpleDateFormat, since that class is not thread-safe. Any time
        // of day is dropped; for example, 2024-05-18 14:30 formats as "2024-05-18".
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
        dateStr = sd.format(date);
        return dateStr;
    }//end getDateStr

    /**
     * 是否计算保质期
     *
     * @param materialInvInfo 物料库存信息
     * @param isForward       true：由生产日期计算到期日期，false：由到期日期反算生产日期
     * @return true：需要计算
     */
    private boolean isCalShelflife(DynamicObject materialInvInfo, boolean isForward) {
        // Checks caldirection: blank or "3" allows calculation in both directions, "1" only
        // forward from the production date, and "2" only backward from the expiry date. Any other
        // value allows neither. For example, "1" with isForward false returns false.
        String caldirec = materialInvInfo.getString("caldirection");
        if ((StringUtils.isBlank(caldirec)) || "3".equals(caldirec)) {
            return true;
        }

        if ((isForward) && ("1".equals(caldirec))) {
            return true;
        }
        return (!isForward) && ("2".equals(caldirec));
    }//end isCalShelflife

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // The event source is cast to Control to read its key; the keys are those registered with
        // addClickListeners.
        Control sourceField = ((Control) evt.getSource());
        String key = sourceField.getKey();
        switch (key) {
            case "sou_billno":
                souBillNoBeforeClick(evt);
                break;
            case "tar_billno":
                tarBillNoBeforeClick(evt);
                break;
            default:
        }
    }//end beforeClick

    /**
     * 收货方单据编号点击事件
     *
     * @param evt 事件
     */
    private void tarBillNoBeforeClick(BeforeClickEvent evt) {
        Object org = this.getModel().getValue("org");
        if (Objects.isNull(org)) {
            evt.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请填写“生产组织”。",
                    "DirectDelBillEdit_0", "bd-mpdm-formplugin"));
        }
        Object inventorg = this.getModel().getValue("inventorg");
        if (Objects.isNull(inventorg)) {
            evt.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请填写“库存组织”。",
                    "DirectDelBillEdit_1", "bd-mpdm-formplugin"));
        }
        DynamicObjectCollection souEntrys = this.getModel().getEntryEntity("sou_entry");
        // noSourceBill stays true when no delivery row has a non-zero bill id, including when there are no
        // rows. The checks do not return early, so several tips can show for one click.
        boolean noSourceBill = true;
        // A bill id equal to Long 0 counts as empty, just like null. One filled delivery row is
        // enough to allow the click.
        for (DynamicObject souEntry : souEntrys) {
            Object billId = souEntry.get("sou_billid");
            if (Objects.nonNull(billId) && !Objects.equals(billId, 0L)) {
                noSourceBill = false;
            }
        }
        if (noSourceBill) {
            evt.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先填写“送货方单据编号”。",
                    "DirectDelBillEdit_22", "bd-mpdm-formplugin"));
        }
    }//end tarBillNoBeforeClick

    /**
     * 送货方单据编号点击事件
     *
     * @param evt 事件
     */
    private void souBillNoBeforeClick(BeforeClickEvent evt) {
        // The three checks do not return early, so each missing field cancels the click and shows
        // its own tip.
        Object org = this.getModel().getValue("org");
        if (Objects.isNull(org)) {
            evt.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请填写“生产组织”。",
                    "DirectDelBillEdit_2", "bd-mpdm-formplugin"));
        }
        Object inventorg = this.getModel().getValue("inventorg");
        if (Objects.isNull(inventorg)) {
            evt.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请填写“库存组织”。",
                    "DirectDelBillEdit_3", "bd-mpdm-formplugin"));
        }
        Object value = this.getModel().getValue("sourcebill");
        if (Objects.isNull(value)) {
            evt.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请填写“送货方单据”。",
                    "DirectDelBillEdit_4", "bd-mpdm-formplugin"));
        }
    }//end souBillNoBeforeClick

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        switch (fieldName) {
            case "sou_billno":
            // Both the bill number and the entry sequence columns open the same linked bill.
            case "sou_entryseq":
                souBillnoHyLinkClick(evt);
                break;
            case "tar_billno":
            case "tar_entryseq":
                tarBillnoHyLinkClick(evt);
                break;
            default:
        }
    }//end hyperLinkClick

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The source is cast to FormOperate to read the operation key.
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            //自动匹配
            case "automatch":
                autoMatchBeforeDoOperation(args);
                break;
            case "deletesouentry":
                deleteSouEntryBeforeDoOperation(args);
                break;
            case "deletetarentry":
                deleteTarEntryBeforeDoOperation(args);
                break;
            default:
        }
    }//end beforeDoOperation

    /**
     * 删除收货方分录行
     *
     * @param args 参数
     */
    private void deleteTarEntryBeforeDoOperation(BeforeDoOperationEventArgs args) {
        // The selected rows' pks are saved before the delete operation runs, because the rows are
        // gone by the time afterDeleteRow runs.
        EntryGrid entryGrid = this.getView().getControl("tar_entry");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            return;
        }
        DynamicObject bill = this.getModel().getDataEntity(true);
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("tar_entry");
        // The ids are joined with commas; for example, selected rows with pks 11 and 42 store
        // "11,42". Both delete operations share the deleteIds key, and when nothing is selected,
        // whatever an earlier delete stored stays in the cache.
        StringJoiner sj = new StringJoiner(",");
        for (int selectRow : selectRows) {
            DynamicObject entry = entrys.get(selectRow);
            sj.add(entry.getPkValue().toString());
        }
        this.getPageCache().put("deleteIds", sj.toString());
    }//end deleteTarEntryBeforeDoOperation


    /**
     * 删除送货方分录行
     *
     * @param args 参数
     */
    private void deleteSouEntryBeforeDoOperation(BeforeDoOperationEventArgs args) {
        EntryGrid entryGrid = this.getView().getControl("sou_entry");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            return;
        }
        DynamicObject bill = this.getModel().getDataEntity(true);
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("sou_entry");
        StringJoiner sj = new StringJoiner(",");
        for (int selectRow : selectRows) {
            DynamicObject entry = entrys.get(selectRow);
            sj.add(entry.getPkValue().toString());
        }
        this.getPageCache().put("deleteIds", sj.toString());
    }//end deleteSouEntryBeforeDoOperation

    /**
     * 自动匹配错误检验
     *
     * @param args 错误信息
     */
    private void autoMatchBeforeDoOperation(BeforeDoOperationEventArgs args) {
        // Passing false fills the rule only when it is empty, so a rule the user picked is kept.
        getAutoMatchRule(false);
        Object rule = this.getModel().getValue("directdelrule");
        if (Objects.isNull(rule)) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写“自动匹配规则”。",
                    "DirectDelBillEdit_5", "bd-mpdm-formplugin"));
            args.setCancel(true);
            return;
        }
        DynamicObject bill = this.getModel().getDataEntity(true);
        DynamicObjectCollection sou_entrys = bill.getDynamicObjectCollection("sou_entry");
        if (Objects.isNull(sou_entrys) || sou_entrys.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写“送货方单据分录”。",
                    "DirectDelBillEdit_6", "bd-mpdm-formplugin"));
            args.setCancel(true);
            return;
        }
        DynamicObjectCollection tar_entrys = bill.getDynamicObjectCollection("tar_entry");
        if (Objects.isNull(tar_entrys) || tar_entrys.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写“收货方单据分录”。",
                    "DirectDelBillEdit_7", "bd-mpdm-formplugin"));
            args.setCancel(true);
            return;
        }
        // 校验本次直送基本数量汇总是否大于本次接收基本数量汇总，大于则取消操作
        BigDecimal souSumNum = new BigDecimal(0);
        for (DynamicObject sou_entry : sou_entrys) {
            souSumNum = souSumNum.add(sou_entry.getBigDecimal("sou_dirdelbaseqty"));
        }
        BigDecimal tarSumNum = new BigDecimal(0);
        for (DynamicObject tar_entry : tar_entrys) {
            tarSumNum = tarSumNum.add(tar_entry.getBigDecimal("tar_usebaseqty"));
        }
        if (souSumNum.compareTo(tarSumNum) > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("本次直送基本数量汇总超过对应收货方单据本次接收基本数量汇总。",
                    "DirectDelBillEdit_8", "bd-mpdm-formplugin"));
            args.setCancel(true);
            return;
        }
        // 校验送货方单据分录仓库必填，仓库开启仓位管理时送货仓位不能为空
        for (int i = 0; i < sou_entrys.size(); i++) {
            DynamicObject sou_entry = sou_entrys.get(i);
            DynamicObject warehouse = sou_entry.getDynamicObject("sou_warehouse");
            DynamicObject location = sou_entry.getDynamicObject("sou_location");
            if (Objects.isNull(warehouse)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString(
                        "送货方单据分录第%1$s行需填写“仓库”。", "DirectDelBillEdit_9",
                        "bd-mpdm-formplugin"), i + 1));
                args.setCancel(true);
                return;
            }
            // A location is required only when the warehouse has location management switched on.
            if (warehouse.getBoolean("isopenlocation") && Objects.isNull(location)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString(
                        "送货方单据分录第%1$s行仓库已启用仓位管理，请填写“仓位”。",
                        "DirectDelBillEdit_10", "bd-mpdm-formplugin"), i + 1));
                args.setCancel(true);
                return;
            }
        }
        //若已经有分配数据提示是否继续清空
        DynamicObjectCollection allEntry = bill.getDynamicObjectCollection("allo_entry");
        if (Objects.nonNull(allEntry) && !allEntry.isEmpty()) {
            // The confirm callback is addressed to the plugin class named here, not to this class;
            // this class's confirmCallBack has no checkContinue case. The current operation is
            // cancelled either way.
            ConfirmCallBackListener listener = new ConfirmCallBackListener("checkContinue",
                    "kd.mmc.pom.formplugin.directdel.bill.PomDirectDelBillEdit");
            this.getView().showConfirm(ResManager.loadKDString("继续自动匹配将清空现有分配明细，是否确认？",
                    "DirectDelBillEdit_11", "bd-mpdm-formplugin"), MessageBoxOptions.YesNo, listener);
            args.setCancel(true);
        }
    }//end autoMatchBeforeDoOperation

    /**
     * 收货方单据编号点击
     *
     * @param evt 事件参数
     */
    private void tarBillnoHyLinkClick(HyperLinkClickEvent evt) {
        // Reads the hidden bill id of the clicked row; a row without an id opens nothing.
        Object billId = this.getModel().getValue("tar_billid", evt.getRowIndex());
        if (billId != null) {
            BillShowParameter showParameter = new BillShowParameter();
            //收货方单据formid
            showParameter.setFormId((String) getDyObjectPkValue(this.getModel().getValue("targetbill")));
            showParameter.setPkId(billId);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The linked bill opens in a new main tab in edit status.
            showParameter.setStatus(OperationStatus.EDIT);
            this.getView().showForm(showParameter);
        }
    }//end tarBillnoHyLinkClick

    /**
     * 送货方单据编号点击事件
     *
     * @param evt 事件参数
     */
    private void souBillnoHyLinkClick(HyperLinkClickEvent evt) {
        Object billId = this.getModel().getValue("sou_billid", evt.getRowIndex());
        if (billId != null) {
            BillShowParameter showParameter = new BillShowParameter();
            //送货方单据formid
            showParameter.setFormId((String) getDyObjectPkValue(this.getModel().getValue("sourcebill")));
            showParameter.setPkId(billId);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.EDIT);
            this.getView().showForm(showParameter);
        }
    }//end souBillnoHyLinkClick

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        // Only delegates to the base class; no field is handled here.
        super.beforeFieldPostBack(e);
    }//end beforeFieldPostBack

    /**
     * 根据弹框返回值，决定是否清空对应分录
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent msg) {
        super.confirmCallBack(msg);
        String callBackId = msg.getCallBackId();
        MessageBoxResult result = msg.getResult();
        //修改前的字段值
        String oldValue = this.getPageCache().get("oldValue");
        Object value = null;
        // The "" stored for an empty old value is not numeric, so value stays null and a No answer
        // restores an empty field.
        if (StringUtils.isNumeric(oldValue)) {
            value = Long.valueOf(oldValue);
        }
        DynamicObject bill = this.getModel().getDataEntity(true);
        DynamicObjectCollection sou_entry = bill.getDynamicObjectCollection("sou_entry");
        DynamicObjectCollection tar_entry = bill.getDynamicObjectCollection("tar_entry");
        DynamicObjectCollection allo_entry = bill.getDynamicObjectCollection("allo_entry");
        // The restores and clears below run under init so that restoring a field does not call
        // propertyChanged again and show another confirm.
        this.getModel().beginInit();
        switch (callBackId) {
            case "checkInventorg":
                if (MessageBoxResult.No.equals(result)) {
                    this.getModel().setValue("inventorg", value);
                } else {
                    // The collections of the bill's data entity are cleared in place; the
                    // updateView at the end shows the result.
                    sou_entry.clear();
                    tar_entry.clear();
                    allo_entry.clear();
                }
                break;
            case "checkSupplier":
                if (MessageBoxResult.No.equals(result)) {
                    this.getModel().setValue("supplier", value);
                } else {
                    sou_entry.clear();
                    allo_entry.clear();
                }
                break;
            case "checkProductDept":
                // What a Yes clears depends on the bill type number: type B clears allocation and
                // receiving rows, type S clears all three entries, and any other type clears
                // nothing. The bill type must be set, since its number is read without a null
                // check.
                DynamicObject billType = (DynamicObject) this.getModel().getValue("billtype");
                if (MessageBoxResult.No.equals(result)) {
                    this.getModel().setValue("productdept", value);
                } else {
                    if (StringUtils.equals("pom_directdelbill_BT_B", billType.getString("number"))) {
                        allo_entry.clear();
                        tar_entry.clear();
                    } else if (StringUtils.equals("pom_directdelbill_BT_S", billType.getString("number"))) {
                        allo_entry.clear();
                        sou_entry.clear();
                        tar_entry.clear();
                    }
                }
                break;
            case "checkSourcebill":
                if (MessageBoxResult.No.equals(result)) {
                    // Unlike the other header cases, sourcebill is restored with the cached string
                    // itself, not with the parsed Long.
                    this.getModel().setValue("sourcebill", oldValue);
                } else {
                    sou_entry.clear();
                    allo_entry.clear();
                    // A new source bill can change which rule applies, so the rule lookup runs
                    // again and is allowed to replace an existing rule.
                    getAutoMatchRule(true);
                }
                break;
            case "MaterialLifeDate":
                // Runs inside the same init block as the other cases, so the dates it writes do
                // not raise propertyChanged.
                materialData(msg, result);
                break;
            default:
        }//end switch callBackId
        this.getModel().endInit();
        this.getView().updateView();
    }//end confirmCallBack

    private void materialData(MessageBoxClosedEvent msg, MessageBoxResult result) {
        String customValue = msg.getCustomVaule();
        // Parses the JSON list that showExpiryDateConfirm attached to the confirm. Each map gives
        // a row index and the proposed dates as yyyy-MM-dd strings.
        List<Map<String, Object>> alertMsgList = (List<Map<String, Object>>) SerializationUtils.fromJsonString(customValue,
                List.class);
        // Holds one slot per map. Slots for maps that do not ask for deletion stay 0.
        int[] needDeleteRows = new int[alertMsgList.size()];
        boolean deleteEntry = false;
        for (int i = 0; i < alertMsgList.size(); i++) {
            Map<String, Object> params = alertMsgList.get(i);
            Date newExpirydate = parseDate((String) params.get("newExpiryDate"));
            Date newProducedate = parseDate((String) params.get("newProduceDate"));
            int rowIndex = (int) params.get("index");
            // The maps built in showExpiryDateConfirm have no deleteEntry key, so for those rows a
            // non-Yes answer clears both dates.
            if (null != params.get("deleteEntry")) {
                deleteEntry = (boolean) params.get("deleteEntry");
            }
            if (MessageBoxResult.Yes.equals(result)) {
                this.getModel().setValue("sou_expiredate", newExpirydate, rowIndex);
                this.getModel().setValue("sou_prodate", newProducedate, rowIndex);
            } else {
                if (deleteEntry) {
                    needDeleteRows[i] = rowIndex;
                } else {
                    this.getModel().setValue("sou_prodate", null, rowIndex);
                    this.getModel().setValue("sou_expiredate", null, rowIndex);
                }
            }
        }
        // Rows are deleted only when the answer is Cancel and the last map that carried a
        // deleteEntry flag set it to true.
        if (MessageBoxResult.Cancel.equals(result) && deleteEntry) {
            this.getModel().deleteEntryRows("sou_entry", needDeleteRows);
        }
    }//end method

    /**
     * Turns a yyyy-MM-dd string back into a date at the start of that day; null or empty input
     * gives null. A malformed string throws KDBizException instead of ParseException.
     */
    private Date parseDate(String dateStr) {
        if (StringUtils.isEmpty(dateStr)) {
            return null;
        }
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
        Date date;
        try {
            date = sd.parse(dateStr);
        } catch (ParseException e) {
            throw new KDBizException(ResManager.loadKDString("日期转换错误，请联系管理员。",
                    "ImBillEditPlugin_10", "scmc-im-formplugin"));
        }
        return date;
    }//end parseDate

    /**
     * 汇总页签选中时加载数据
     *
     * @param tabSelectEvent 事件
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // Summary data is built only when the summary tab is selected; the view is refreshed for
        // every tab.
        if ("sumpage".equals(tabKey)) {
            SummaryDataLoader summaryDataLoader = new SummaryDataLoader(this.getModel());
            summaryDataLoader.loadData();
        }
        this.getView().updateView();
    }//end tabSelected

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        // The entry name tells whether delivery or receiving rows were deleted, and so which
        // allocation field to match against.
        String name = e.getEntryProp().getName();
        DynamicObject bill = this.getModel().getDataEntity(true);
        String deleteIds = this.getPageCache().get("deleteIds");
        if (Objects.isNull(deleteIds)) {
            return;
        }
        String[] split = deleteIds.split(",");
        if (split.length == 0) {
            return;
        }
        // The comma-joined ids from deleteSouEntryBeforeDoOperation or
        // deleteTarEntryBeforeDoOperation become Long values. contains matches only when the
        // allocation field value is a Long too.
        Set<Long> entryIds = Arrays.stream(split).map(Long::valueOf).collect(Collectors.toSet());
        DynamicObjectCollection allEntrys = bill.getDynamicObjectCollection("allo_entry");
        ArrayList<DynamicObject> needRemove = new ArrayList<>(16);
        for (DynamicObject allEntry : allEntrys) {
            if (StringUtils.equals("sou_entry", name)) {
                Object sourceId = allEntry.get("allo_sourceid");
                if (entryIds.contains(sourceId)) {
                    needRemove.add(allEntry);
                }
            } else if (StringUtils.equals("tar_entry", name)) {
                Object targetId = allEntry.get("allo_targetid");
                if (entryIds.contains(targetId)) {
                    needRemove.add(allEntry);
                }
            }
        }
        // If any allocation row points at a deleted row, all allocation rows are removed, not just
        // the matched ones. For example, deleting one delivery row linked to one allocation row
        // clears every allocation. needRemove only decides whether to do this.
        if (!needRemove.isEmpty()) {
            allEntrys.clear();
            // With all allocations gone, the allocated and confirmed base quantities on every
            // remaining delivery and receiving row are reset to null.
            int entryRowCount = bill.getDynamicObjectCollection("sou_entry").size();
            for (int i = 0; i < entryRowCount; i++) {
                this.getModel().setValue("sou_allobaseqty", null, i);
            }
            entryRowCount = bill.getDynamicObjectCollection("tar_entry").size();
            for (int i = 0; i < entryRowCount; i++) {
                this.getModel().setValue("tar_confirmbaseqty", null, i);
            }
            this.getView().updateView();
        }
    }//end method
}//end class
