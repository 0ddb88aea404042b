/*
 * Drives the edit form that links a budget-control bill (controlbill) to a budget model (epm) and
 * keeps an entry grid of dimensions, each with a default member, parent member, default view and
 * bill-field mapping. When the form opens with a controlbill custom parameter, the stored record
 * for that bill is loaded, or else created with the bill's configured dimensions and saved at
 * once. Grid rows flagged projectdimension come from the bill's mpdm_epm_bill_dim_config record
 * and are replaced when the bill changes, while choosing a model rebuilds the other rows from
 * EpmBudgetApiHelper and only updates the flagged ones. The bill must be chosen before the model,
 * and the model before the member pickers and the defaultview and bizmodel lookups, which are
 * filtered by it. Picker buttons open modal forms whose results come back through closedCallBack,
 * routed by action id, and are written to the grid's current row or to the amount field.
 */
package kd.bd.mpdm.formplugin.epmmodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.state.helper.StateHelper;
import kd.bd.mpdm.common.state.utils.StateUtils;
import kd.bd.mpdm.common.utils.BillFieldEntityHelper;
import kd.bd.mpdm.common.utils.EpmBudgetApiHelper;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 预算体系关系编辑页面插件（mpdm_epm_model_rel）
 * 支持配置预算体系与单据字段的映射关系
 */
public class EpmModelRelEditPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

    /**
     * Warnings here cover a failed member or view lookup for one dimension, which the user is not
     * told about; errors cover a failed config load or grid refresh, which are also shown as
     * notifications.
     */
    private static final Log log = LogFactory.getLog(EpmModelRelEditPlugin.class);

    /** 单据维度必录配置实体标识 */
    private static final String BILL_DIM_CONFIG_ENTITY = "mpdm_epm_bill_dim_config";
    /** 单据维度必录配置分录 */
    private static final String BILL_DIM_CONFIG_ENTRY = "entryentity";
    /** 维度字段名 */
    private static final String BILL_DIM_CONFIG_DIMENSION = "dimension";

    /** 维度视图实体标识 */
    private static final String DIMENSION_VIEW_ENTITY = "eb_dimensionview";

    /** 无需查询视图的维度编码集合 */
    private static final Set<String> NO_VIEW_DIM_NUMS = new HashSet<>(Arrays.asList(
            "Account", "DataType", "Version", "Currency", "Metric",
            "AuditTrail", "BudgetPeriod", "Year", "Period"));

    /** 回调标识：字段映射选择 */
    private static final String CALLBACK_FIELD_SELECT = "epm_fieldmapping_select";
    /** 回调标识：成员选择 */
    private static final String CALLBACK_MEMBER_SELECT = "epm_member_select";
    /** 回调标识：父级成员选择 */
    private static final String CALLBACK_PARENT_MEMBER_SELECT = "epm_parent_member_select";
    /** 回调标识：金额字段选择 */
    private static final String CALLBACK_AMOUNT_SELECT = "epm_amount_select";

    /**
     * 新增时初始化：根据传入的 controlbill 参数进行初始化或查询
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        // Runs only when the form builds new data; if initControlBillFromCustomParams sets no
        // entity, the form keeps the blank new record the platform made.
        initControlBillFromCustomParams(e);
    }

    /**
     * 根据自定义参数 controlbill 初始化或查询数据
     */
    private void initControlBillFromCustomParams(BizDataEventArgs e) {
        // The parameter is cast to String and used both as the controlbill filter value and as the
        // bos_entityobject id; a blank or missing value leaves the new data untouched.
        String controlBillStr = (String) getView().getFormShowParameter().getCustomParams().get("controlbill");
        if (StringUtils.isBlank(controlBillStr)) {
            return;
        }

        // 先查询是否有此单据的数据
        QFilter filter = new QFilter("controlbill", QCP.equals, controlBillStr);
        // Looks for an already stored relation record whose controlbill matches the parameter, so
        // opening the form again for the same bill edits that record instead of creating a second
        // one.
        DynamicObject existingRecord = BusinessDataServiceHelper.loadSingle("mpdm_epm_model_rel", new QFilter[] { filter });
        if (existingRecord != null) {
            // 如果存在，设置为当前数据实体
            e.setDataEntity(existingRecord);
        } else {
            // 如果不存在，新建数据
            DynamicObject newObj = BusinessDataServiceHelper.newDynamicObject("mpdm_epm_model_rel");
            
            // 加载 controlbill，赋值数据
            DynamicObject controlBill = BusinessDataServiceHelper.loadSingle("bos_entityobject", new QFilter[] { new QFilter("id", QCP.equals, controlBillStr) });
            // If no bos_entityobject has this id, the newly built object is dropped unsaved and
            // the form falls back to its own blank new data.
            if (controlBill != null) {
                newObj.set("controlbill", controlBill);
                // The bill, the creator and the project dimensions are all set before the save
                // below, so they are stored together.
                newObj.set("creator", UserServiceHelper.getCurrentUser("name"));
                
                // 自动带出项目维度
                initProjectDimEntries(newObj, controlBill);
                
                // 保存新建的业务数据
                SaveServiceHelper.save(new DynamicObject[] { newObj });
                
                // The record is saved before it is handed to the form, so the form opens on a
                // persisted record and later edits update it.
                e.setDataEntity(newObj);
            }
        }
    }
    
    /**
     * 带出项目维度分录
     */
    private void initProjectDimEntries(DynamicObject modelRel, DynamicObject controlBill) {
        // The entity object's id is the value the dimension config is keyed by, the same key
        // onControlBillChanged uses.
        String billNumber = controlBill.getString("id");
        QFilter filter = new QFilter("controlbill", QCP.equals, billNumber);
        DynamicObject[] configs = BusinessDataServiceHelper.load(BILL_DIM_CONFIG_ENTITY,
                "id,entryentity.dimension", new QFilter[] { filter });
        
        // A bill without dimension config simply gets no project rows; the caller still saves the
        // record.
        if (configs == null || configs.length == 0) {
            return;
        }
        
        // 获取分录集合
        DynamicObjectCollection entryCollection = modelRel.getDynamicObjectCollection("entryentity");
        // For a brand-new object the grid is empty, so this set mainly stops a dimension listed
        // twice in the config from producing two rows, together with the add at the end of the
        // loop.
        Set<String> existingDims = new HashSet<>();
        // 收集分录中已存在的维度
        for (DynamicObject entry : entryCollection) {
            String dim = entry.getString("dimension");
            if (StringUtils.isNotBlank(dim)) {
                existingDims.add(dim);
            }
        }

        // Only the first config record returned for the bill is read; any further matching records
        // are ignored.
        DynamicObject config = configs[0];
        DynamicObjectCollection configEntries = config.getDynamicObjectCollection(BILL_DIM_CONFIG_ENTRY);
        // 遍历单据维度配置分录
        for(DynamicObject configEntry : configEntries) {
            String dimension = configEntry.getString(BILL_DIM_CONFIG_DIMENSION);
            if (StringUtils.isBlank(dimension)) {
                continue;
            }
            if(existingDims.contains(dimension)) {
                continue;
            }
            
            // 创建新行
            DynamicObject row = new DynamicObject(entryCollection.getDynamicObjectType());
            // Rows are added straight to the object's entry collection rather than through
            // getModel(), since the object has not yet become the form's data entity; the
            // projectdimension flag lets later model refreshes keep these rows.
            row.set("dimension", dimension);
            row.set("projectdimension", true);
            entryCollection.add(row);
            existingDims.add(dimension);
        }
    }

    /**
     * Registers clicks for the four picker fields and makes this plugin the BeforeF7Select handler
     * of the epm, defaultview and bizmodel lookups, which beforeF7Select tells apart by property
     * name.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] { "fieldmapping", "defalutmember", "parentmember", "amount" });

        BasedataEdit baseDataEditEpm = this.getView().getControl("epm");
        baseDataEditEpm.addBeforeF7SelectListener(this);

        BasedataEdit baseDataEditView = this.getView().getControl("defaultview");
        baseDataEditView.addBeforeF7SelectListener(this);

        BasedataEdit baseBizModel = this.getView().getControl("bizmodel");
        baseBizModel.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
    	// The key is lowercased before comparing, so the lowercase literals below match whatever
    	// case the control key uses.
    	String key = c.getKey().toLowerCase();
    	if ("fieldmapping".equals(key)) {
            onFieldMappingClick();
        } else if ("defalutmember".equals(key)) {
            onDefaultMemberClick();
        }else if("parentmember".equals(key)) {
            onParentMemberClick();
        } else if ("amount".equals(key)) {
            onAmountClick();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Lookups other than the three registered fields fall through every branch and open
        // unchanged.
        String fieldName = e.getProperty().getName();

        // 预算体系参照：不使用默认过滤条件
        if ("epm".equals(fieldName)) {
            Map<String, Object> customParams = e.getFormShowParameter().getCustomParams();
            // Only a flag is put into the lookup's custom parameters for the list it opens; no
            // filter is added for this field.
            customParams.put("noNeedDefaultQFilter", true);
        }
        // 默认视图参照：根据体系 + 维度过滤
        else if ("defaultview".equals(fieldName)) {
            DynamicObject epmModel = (DynamicObject) this.getModel().getValue("epm");
            if (epmModel == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。",
                        "EpmModelRelEditPlugin_0", "bd-mpdm-formplugin",
                        new Object[0]));
                e.setCancel(true);
                return;
            }
            // The grid row the lookup was opened from. Its dimensionid is filled in this code only
            // by refreshDimensionEntry, so a project row added before any model refresh has none
            // and the lookup is cancelled.
            int row = e.getRow();
            Object dimId = this.getModel().getValue("dimensionid", row);
            if (dimId == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择维度。",
                        "EpmModelRelEditPlugin_1", "bd-mpdm-formplugin",
                        new Object[0]));
                e.setCancel(true);
                return;
            }

            // Both filters are appended to the list's existing filters, so only views whose model
            // is the chosen model's id and whose dimension is the row's dimension id are listed,
            // the same pair queryFirstView uses.
            ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
            listShowParameter.getListFilterParameter().getQFilters()
                    .add(new QFilter("model", QCP.equals, epmModel.getLong("id")));
            listShowParameter.getListFilterParameter().getQFilters()
                    .add(new QFilter("dimension", QCP.equals, dimId));
        }
        // 业务模型参照：根据当前预算体系过滤
        else if ("bizmodel".equals(fieldName)) {
            DynamicObject epmModel = (DynamicObject) this.getModel().getValue("epm");
            if (epmModel == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。",
                        "EpmModelRelEditPlugin_0", "bd-mpdm-formplugin",
                        new Object[0]));
                e.setCancel(true);
                return;
            }
            // Business models are narrowed to the chosen model's id; unlike defaultview, no row
            // value is needed.
            Long modelId = epmModel.getLong("id");
            ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
            listShowParameter.getListFilterParameter().getQFilters()
                    .add(new QFilter("model", QCP.equals, modelId));
        }
    }

    /**
     * 属性变化监听
     * 预算体系变化时带出维度数据，控制单据变化时带出项目维度，字段映射清空时同步清空字段名称。
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();

        // Each handler runs after the new value is already in the model, so the handlers read it
        // back with getValue.
        if ("epm".equals(key)) {
            onEpmModelChanged();
        }
        else if ("controlbill".equals(key)) {
            onControlBillChanged();
        }
        else if ("fieldmapping".equals(key)) {
            onFieldMappingChanged(e);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // The action id is the one each picker was opened with; callbacks with any other id are
        // ignored.
        String actionId = e.getActionId();
        if (CALLBACK_FIELD_SELECT.equals(actionId)) {
            handleFieldSelectCallback(e);
        } else if (CALLBACK_MEMBER_SELECT.equals(actionId)) {
            handleMemberSelectCallback(e);
        } else if (CALLBACK_PARENT_MEMBER_SELECT.equals(actionId)) {
            handleParentMemberSelectCallback(e);
        } else if (CALLBACK_AMOUNT_SELECT.equals(actionId)) {
            handleAmountSelectCallback(e);
        }
    }

    /**
     * 预算体系改动，同步编码、名称、报表类型，并按体系维度刷新分录。
     */
    private void onEpmModelChanged() {
        // 未选择预算控制单据时给出提示并清空预算体系
        DynamicObject controlBill = (DynamicObject) this.getModel().getValue("controlbill");
        // A model chosen before any bill is cleared again, since the project dimensions and field
        // choices depend on the bill.
        if (controlBill == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择预算控制单据。", "EpmModelRelEditPlugin_2", "bd-mpdm-formplugin", new Object[0]));
            this.getModel().setValue("epm", null);
            return;
        }
        DynamicObject epmModel = (DynamicObject) this.getModel().getValue("epm");
        // Clearing the model resets the header fields copied from it and removes the model-derived
        // rows, while rows brought by the bill's config stay.
        if (epmModel == null) {
            this.getModel().setValue("number", null);
            this.getModel().setValue("name", null);
            this.getModel().setValue("reporttype", null);
            // 清空非项目维度分录
            clearEntryKeepProjectDim();
            this.getView().updateView(BILL_DIM_CONFIG_ENTRY);
            return;
        }
        // shownumber is the model code passed to queryDimensions and, later, to the member
        // pickers; it is also copied into this record's number.
        String shownumber = epmModel.getString("shownumber");
        String name = epmModel.getString("name");
        String reporttype = epmModel.getString("reporttype");

        this.getModel().setValue("number", shownumber);
        this.getModel().setValue("name", name);
        this.getModel().setValue("reporttype", reporttype);

        // The whole model object is passed so the refresh can read its reporttype and id.
        refreshDimensionEntry(shownumber, epmModel);
    }

    /**
     * 单据改动，自动带出维度配置中的项目维度数据到分录。
     */
    private void onControlBillChanged() {
        // 清空项目维度分录
        clearProjectDimRows();
        // 清空金额字段
        this.getModel().setValue("amount", null);
        // The amount names a field of the previous bill, so it is cleared whenever the bill
        // changes, even when the new bill is empty.
        this.getView().updateView("amount");
        DynamicObject controlBill = (DynamicObject) this.getModel().getValue("controlbill");
        if (controlBill == null) {
            this.getView().updateView(BILL_DIM_CONFIG_ENTRY);
            return;
        }
        // Old project rows were removed above before the new bill's config is read, so only the
        // new bill's dimensions end up flagged.
        String billNumber = controlBill.getString("id");
        try {
            QFilter filter = new QFilter("controlbill", QCP.equals, billNumber);
            DynamicObject[] configs = BusinessDataServiceHelper.load(BILL_DIM_CONFIG_ENTITY,
                    "id,entryentity.dimension", new QFilter[] { filter });
            // No config means the old project rows are gone and none replace them.
            if (configs == null || configs.length == 0) {
                return;
            }

            // 查询分录中已存在的维度，避免重复插入
            Set<String> existingDims = new HashSet<>();
            // The rows left here are model rows, so a configured dimension that the model already
            // supplied is skipped and stays a non-project row.
            DynamicObjectCollection entries = this.getModel().getEntryEntity(BILL_DIM_CONFIG_ENTRY);
            for (DynamicObject entry : entries) {
                String dim = entry.getString("dimension");
                if (StringUtils.isNotBlank(dim)) {
                    existingDims.add(dim);
                }
            }

            // 带出项目维度：取所有配置的维度，过滤掉已存在于分录中的维度。
            DynamicObject config = configs[0];
            DynamicObjectCollection configEntries = config.getDynamicObjectCollection(BILL_DIM_CONFIG_ENTRY);
            // 遍历单据维度配置分录
            for(DynamicObject configEntry : configEntries) {
                String dimension = configEntry.getString(BILL_DIM_CONFIG_DIMENSION);
                if (StringUtils.isBlank(dimension)) {
                    continue;
                }
                if(existingDims.contains(dimension)) {
                    continue;
                }
                
                // 创建新行
                int row = this.getModel().createNewEntryRow(BILL_DIM_CONFIG_ENTRY);
                // createNewEntryRow appends to the grid and returns the new row index, which both
                // writes address.
                this.getModel().setValue("dimension", dimension, row);
                this.getModel().setValue("projectdimension", true, row);
                existingDims.add(dimension); // 防止配置中重复的维度插入多条
            }

            // 刷新UI
            this.getView().updateView(BILL_DIM_CONFIG_ENTRY);
        } catch (Exception e) {
            // A failed config read leaves the old project rows deleted and the amount cleared; the
            // message is logged and shown with the exception text.
            log.error(ResManager.loadKDString("查询单据维度必录配置失败：%1$s。",
                "EpmModelRelEditPlugin_6", "bd-mpdm-formplugin", new Object[0]), e.getMessage(), e);
            this.getView().showErrorNotification(String.format(
                    ResManager.loadKDString("查询单据维度必录配置失败：%1$s。",
                            "EpmModelRelEditPlugin_6", "bd-mpdm-formplugin", new Object[0]), e.getMessage()));
        }
    }

    /**
     * 清空分录中所有项目维度行（projectdimension=true）。
     * 用于控制单据变化时移除旧的项目维度。
     */
    private void clearProjectDimRows() {
        DynamicObjectCollection entries = this.getModel().getEntryEntity(BILL_DIM_CONFIG_ENTRY);
        // Deleting from the end keeps the indices of rows not yet visited valid; with rows P0, N1,
        // P2 the loop deletes index 2, then index 0, leaving the single non-project row.
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (entries.get(i).getBoolean("projectdimension")) {
                this.getModel().deleteEntryRow(BILL_DIM_CONFIG_ENTRY, i);
            }
        }
    }

    /**
     * 根据预算体系查询维度数据，并刷新到分录中。
     * 非项目维度行先被清空后重建；
     * 已存在的项目维度行（projectdimension=true）不重复生成，仅更新维度id、默认成员、父级成员及默认视图。
     */
    private void refreshDimensionEntry(String modelNumber, DynamicObject epmModel) {
        // Used only to fill the error message at the end of this method.
        String datasourceNumber = "default";
        try {
            // 调用维度接口
            List<Map<String, Object>> dimensions = EpmBudgetApiHelper.queryDimensions(modelNumber);
            // An empty dimension list clears the non-project rows, as clearing the model does, so
            // no rows of the previous model stay.
            if (dimensions == null || dimensions.isEmpty()) {
                clearEntryKeepProjectDim();
                this.getView().updateView(BILL_DIM_CONFIG_ENTRY);
                this.getView().showTipNotification(ResManager.loadKDString("该体系下未查询到维度数据。",
                        "EpmModelRelEditPlugin_3", "bd-mpdm-formplugin",
                        new Object[0]));
                return;
            }

            // 报表类型决定是否需要查询维度视图
            int reportType = getReportType(epmModel);
            // The model id is needed only for the default view lookup.
            Long modelId = epmModel.getLong("id");

            // 清空分录中非项目维度的行（保留项目维度）
            clearEntryKeepProjectDim();

            // 收集分录中已存在的项目维度及其行号，避免重复生成
            Map<String, Integer> existingProjectDimRows = new HashMap<>();
            // Indices are collected after clearEntryKeepProjectDim so they match the shrunken
            // grid: for rows N, P, N before the clear, P maps to index 0, not 1. Rows appended
            // below come after these, so the stored indices stay correct.
            DynamicObjectCollection entries = this.getModel().getEntryEntity(BILL_DIM_CONFIG_ENTRY);
            for (int i = 0; i < entries.size(); i++) {
                DynamicObject entry = entries.get(i);
                if (entry.getBoolean("projectdimension")) {
                    String dimNum = entry.getString("dimension");
                    if (StringUtils.isNotBlank(dimNum)) {
                        existingProjectDimRows.put(dimNum, i);
                    }
                }
            }

            for (Map<String, Object> dim : dimensions) {
                // String.valueOf turns a missing number into the text null rather than failing.
                String dimNumber = String.valueOf(dim.get("number"));
                Object dimId = dim.get("id");

                // 查询默认成员：取第一个不是其他成员父级的成员（即叶子成员）
                String defaultMember = null;
                String parentMember = null;
                try {
                    // Members are queried per dimension; if this call throws, the error is only
                    // logged, the loop goes on, and the row gets null default and parent members.
                    List<Map<String, Object>> members = EpmBudgetApiHelper.queryMembers(modelNumber, dimNumber);
                    if (members != null && !members.isEmpty()) {
                        // 构建父级成员编码集合
                        Set<String> parentNumbers = new HashSet<>(members.size());
                        // The set holds every code that appears as some member's parent.number, so
                        // any member in it is not a leaf.
                        for (Map<String, Object> m : members) {
                            Object pNo = m.get("parent.number");
                            if (pNo != null) {
                                parentNumbers.add(pNo.toString());
                            }
                        }

                        // For members A (no parent), A1 (parent A) and A2 (parent A) the set is
                        // {A}, so A1, the first in list order outside it, becomes the default
                        // member and A its parent; a lone member A with no parent becomes the
                        // default with no parent.
                        for (Map<String, Object> m : members) {
                            Object no = m.get("number");
                            if (no != null && !parentNumbers.contains(no.toString())) {
                                defaultMember = no.toString();

                                Object pNo = m.get("parent.number");
                                if (pNo != null) {
                                    parentMember = pNo.toString();
                                }

                                break;
                            }
                        }
                    }
                } catch (Exception ex) {
                    log.warn(ResManager.loadKDString("查询维度成员失败：%1$s。",
                            "EpmModelRelEditPlugin_12", "bd-mpdm-formplugin", new Object[0]),
                            modelNumber + ",dimNumber=" + dimNumber + ",error=" + ex.getMessage());
                }

                // 查询维度视图：仅报表类型为 6 或 7 且维度不在免视图集合中
                DynamicObject defaultViewObj = null;
                // A default view is looked up only for report types 6 and 7, only for dimensions
                // outside NO_VIEW_DIM_NUMS, and only when the dimension has an id.
                if ((reportType == 6 || reportType == 7) && !NO_VIEW_DIM_NUMS.contains(dimNumber) && dimId != null) {
                    defaultViewObj = queryFirstView(modelId, dimId);
                }

                // 若已存在项目维度则同步更新，否则新建行
                boolean isExistingProjectDim = existingProjectDimRows.containsKey(dimNumber);
                int row;
                if (isExistingProjectDim) {
                    // A project row for the same dimension is reused, so it keeps its
                    // projectdimension flag and dimension code; a new row starts as a non-project
                    // row.
                    row = existingProjectDimRows.get(dimNumber);
                } else {
                    row = this.getModel().createNewEntryRow(BILL_DIM_CONFIG_ENTRY);
                    this.getModel().setValue("dimension", dimNumber, row);
                }
                // dimensionid is written on both kinds of rows, and the defaultview lookup relies
                // on it. Default and parent members are overwritten even when the member query
                // failed and both are null.
                this.getModel().setValue("dimensionid", dimId, row);
                this.getModel().setValue("defalutmember", defaultMember, row);
                // 默认父级成员取默认成员的父级，无父级时取默认成员本身。
                this.getModel().setValue("parentmember", (parentMember != null) ? parentMember : defaultMember, row);
                // A missing view leaves whatever defaultview the reused or new row already held.
                if (defaultViewObj != null) {
                    this.getModel().setValue("defaultview", defaultViewObj, row);
                }
            }

            this.getView().updateView(BILL_DIM_CONFIG_ENTRY);

            // The count is every dimension returned by the interface, reused project rows
            // included.
            this.getView().showSuccessNotification(String.format(
                    ResManager.loadKDString("维度关系配置已更新，共%1$s个维度。",
                            "EpmModelRelEditPlugin_4", "bd-mpdm-formplugin", new Object[0]), dimensions.size()));

        } catch (Exception e) {
            // Any failure stops the loop; rows already cleared or written stay as they are, and
            // the message names the datasourceNumber value set at the top.
            log.error("刷新维度关系配置失败", e);
            this.getView().showErrorNotification(String.format(
                    ResManager.loadKDString("根据数据集“%1$s”查询维度数据失败：%2$s。",
                            "EpmModelRelEditPlugin_5", "bd-mpdm-formplugin", new Object[0]),
                    datasourceNumber, e.getMessage()));
        }
    }

    /**
     * 清空分录中所有非项目维度的行（保留 projectdimension=true 的行）。
     */
    private void clearEntryKeepProjectDim() {
        DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
        // Deletes from the end for the same index reason as clearProjectDimRows; the literal
        // entryentity key is the same grid as BILL_DIM_CONFIG_ENTRY.
        for (int i = entries.size() - 1; i >= 0; i--) {
            DynamicObject entry = entries.get(i);
            boolean isProjectDim = entry.getBoolean("projectdimension");
            if (!isProjectDim) {
                this.getModel().deleteEntryRow("entryentity", i);
            }
        }
    }

    /**
     * 获取预算体系的报表类型，为空或无法解析时返回 -1
     */
    private static int getReportType(DynamicObject epmObj) {
        if (epmObj == null) {
            return -1;
        }
        Object val = epmObj.get("reporttype");
        if (val == null) {
            return -1;
        }
        // reporttype is read as a number: a stored value of 6 parses to 6, while non-numeric text
        // gives -1, which never triggers a view lookup.
        try {
            return Integer.parseInt(val.toString());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * 根据预算体系和维度查询第一个维度视图。
     */
    private DynamicObject queryFirstView(Long modelId, Object dimensionId) {
        try {
            // The two conditions are combined into one filter; the result is the first view load
            // returns, and the query sets no order.
            QFilter filter = new QFilter("model", QCP.equals, modelId);
            filter.and(new QFilter("dimension", QCP.equals, dimensionId));
            DynamicObject[] views = BusinessDataServiceHelper.load(DIMENSION_VIEW_ENTITY,
                    "id,number,name",
                    new QFilter[] { filter });
            if (views != null && views.length > 0) {
                return views[0];
            }
            return null;
        } catch (Exception e) {
            log.warn(ResManager.loadKDString("查询维度视图失败：%1$s。",
                    "EpmModelRelEditPlugin_13", "bd-mpdm-formplugin", new Object[0]),
                    modelId + ",dimensionId=" + dimensionId + ",error=" + e.getMessage());
            // A failed query is logged and treated as no view, so the dimension row is still
            // written.
            return null;
        }
    }

    /**
     * 点击字段映射——弹出单据字段选择窗口。
     * 通过 StateHelper.buildCalTreeNodes 构建单据字段树，
     * 由 StateUtils.showBillFieldForm 展示树状字段选择控件。
     * 选中字段后通过回调写入当前分录行的 fieldmapping 字段。
     */
    private void onFieldMappingClick() {
        // 获取预算控制单据
        DynamicObject controlBill = (DynamicObject) this.getModel().getValue("controlbill");
        // The field tree is built from the bill's metadata, so nothing can be offered without a
        // bill.
        if (controlBill == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择预算控制单据。",
                    "EpmModelRelEditPlugin_2", "bd-mpdm-formplugin",
                    new Object[0]));
            return;
        }

        // 获取预算控制单据的 MainEntityType
        MainEntityType mainType = StateUtils.getMainEntityType(controlBill);
        // When no metadata can be obtained for the chosen bill, the picker is not opened.
        if (mainType == null) {
            this.getView().showTipNotification(ResManager.loadKDString("无法获取预算控制单据的元数据信息。",
                    "EpmModelRelEditPlugin_7", "bd-mpdm-formplugin",
                    new Object[0]));
            return;
        }

        // 构建树节点
        // includePKField=true: 包含主键字段
        // onlyPhysicsField=true: 只获取物理字段
        BillTreeBuildParameter parameter = new BillTreeBuildParameter(mainType);
        parameter.setIncludePKField(true);
        parameter.setOnlyPhysicsField(true);
        // The tree is rebuilt on each click from the bill's current metadata and serialized to
        // JSON for the picker form.
        TreeNode treeNode = StateHelper.buildCalTreeNodes(parameter);
        // showBillFieldForm receives the JSON, the callback id and this plugin, so the chosen
        // field comes back through closedCallBack to handleFieldSelectCallback.
        String nodesJson = SerializationUtils.toJsonString(treeNode);

        // 弹出树状字段选择框，回调标识为字段映射选择标识
        StateUtils.showBillFieldForm(nodesJson, CALLBACK_FIELD_SELECT, this.getView(), this);
    }


    /**
     * 点击"金额"字段——弹出单据字段选择窗口（复用层级树形字段选择器）。
     * 选中后回调写入 amount 字段。
     */
    private void onAmountClick() {
        // 获取预算控制单据
        DynamicObject controlBill = (DynamicObject) this.getModel().getValue("controlbill");
        // Same preconditions as the field-mapping picker: a bill, and metadata for it.
        if (controlBill == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择预算控制单据。",
                    "EpmModelRelEditPlugin_2", "bd-mpdm-formplugin",
                    new Object[0]));
            return;
        }

        // 获取预算控制单据的 MainEntityType
        MainEntityType mainType = StateUtils.getMainEntityType(controlBill);
        if (mainType == null) {
            this.getView().showTipNotification(ResManager.loadKDString("无法获取预算控制单据的元数据信息。",
                    "EpmModelRelEditPlugin_7", "bd-mpdm-formplugin",
                    new Object[0]));
            return;
        }

        // 构建树节点
        // includePKField=false: 不包含主键字段
        // onlyPhysicsField=true: 只获取物理字段
        BillTreeBuildParameter parameter = new BillTreeBuildParameter(mainType);
        // The primary key is excluded from the amount choices, while the field-mapping picker
        // includes it. Both trees hold physical fields only.
        parameter.setIncludePKField(false);
        parameter.setOnlyPhysicsField(true);
        // The tree is pruned in place before serialization, so only numeric fields, and the groups
        // that still hold one, reach the popup.
        TreeNode treeNode = StateHelper.buildCalTreeNodes(parameter);

        // 字段过滤仅保留数值型字段
        filterTreeNodesByType(treeNode, mainType);

        // The same picker is opened with CALLBACK_AMOUNT_SELECT, so its result goes to
        // handleAmountSelectCallback.
        String nodesJson = SerializationUtils.toJsonString(treeNode);
 
        // 弹出树形字段选择框，回调标识为金额字段选择标识
        StateUtils.showBillFieldForm(nodesJson, CALLBACK_AMOUNT_SELECT, this.getView(), this);
    }

    /**
     * 递归过滤树形字段节点，仅保留数值型字段，剔除其他类型字段及过滤后为空的分组。
     * @param treeNode 树形节点
     * @param mainType 主实体类型
     */
    private void filterTreeNodesByType(TreeNode treeNode, MainEntityType mainType) {
        // A node with null children is a leaf and has nothing to prune.
        if (treeNode.getChildren() == null) {
            return;
        }

        // Removals are collected and applied after the loop, since removing from the children list
        // while iterating it would break the iteration.
        List<TreeNode> toRemove = new ArrayList<>();
        for (TreeNode child : treeNode.getChildren()) {
            // A node whose children list is empty but not null is not treated as a group; it falls
            // through and is judged as a field by its id, like a leaf.
            String childId = child.getId();
            // 若子节点是分组/父节点(有children)，递归处理
            if (child.getChildren() != null && !child.getChildren().isEmpty()) {
                // Groups are pruned depth-first; a group left with no children is then removed
                // from its parent too, so empty branches vanish all the way up.
                filterTreeNodesByType(child, mainType);
                // 递归处理后若该分组子节点全被剔除，则一并剔除
                if (child.getChildren().isEmpty()) {
                    toRemove.add(child);
                }
                continue;
            }

            // 判断是否为数值型字段，不是则剔除
            if (!isNumberField(childId, mainType)) {
                toRemove.add(child);
            }
        }

        // 剔除非数值型字段，保留数值型字段和分组
        treeNode.getChildren().removeAll(toRemove);
    }

    /**
     * 判断给定字段 id 是否为数值型字段。
     * 字段 id 含点时，第一个点之前为实体名，之后为字段名；否则实体为主实体。
     * 定位对应实体后，通过字段名获取属性；若字段为整数、长整型、金额或数量字段则返回 true，否则返回 false。
     */
    private boolean isNumberField(String fieldId, MainEntityType mainType) {
        // 拆分实体名与字段名
        String entityName;
        String fieldName;
        // split with limit 2 splits only at the first dot: billentry.qty gives entity billentry
        // and field qty, and a.b.c gives entity a and field b.c.
        if (fieldId.contains(".")) {
            String[] parts = fieldId.split("\\.", 2);
            entityName = parts[0];
            fieldName = parts[1];
        } else {
            // An id without a dot is looked up under the main entity's name.
            entityName = mainType.getName();
            fieldName = fieldId;
        }

        // 遍历所有实体，查找字段
        for (EntityType entityType : mainType.getAllEntities().values()) {
            // 方式1：通过实体 extendName 匹配
            if (entityType.getExtendName() != null && entityType.getExtendName().equalsIgnoreCase(entityName)) {
                // Each entity is matched first by extendName, then by name, both ignoring case;
                // the first matching entity that has the field decides the result, and a matching
                // entity without it lets the search go on.
                IDataEntityProperty prop = entityType.getFields().get(fieldName);
                if (prop != null) {
                    return isNumberProp(prop);
                }
            }
            // 方式2：通过实体 name 匹配
            if (entityName.equalsIgnoreCase(entityType.getName())) {
                IDataEntityProperty prop = entityType.getFields().get(fieldName);
                if (prop != null) {
                    return isNumberProp(prop);
                }
            }
        }
        // 找不到字段时返回 false
        return false;
    }

    /**
     * 判断实体属性是否为整数/长整数/金额/数量类型。
     * @param prop 实体属性
     * @return 是数值类型返回 true
     */
    private boolean isNumberProp(IDataEntityProperty prop) {
        // Only these four property types count as numeric; any other property type makes the field
        // non-numeric.
        return prop instanceof IntegerProp
                || prop instanceof LongProp
                || prop instanceof DecimalProp
                || prop instanceof QtyProp;
    }

    /**
     * 点击"默认成员"按钮
     * 打开成员选择列表，根据预算体系编码和当前维度编码查询，
     * 选中成员后回写到当前分录行的默认成员字段。
     */
    private void onDefaultMemberClick() {
        // 获取当前分录行维度编码
        int currentRow = this.getModel().getEntryCurrentRowIndex("entryentity");
        // Uses the focused grid row; its dimension code and the model's shownumber must both be
        // filled before the picker opens.
        String dimNumber = (String) this.getModel().getValue("dimension", currentRow);
        if (StringUtils.isBlank(dimNumber)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先填写维度编码。",
                    "EpmModelRelEditPlugin_8", "bd-mpdm-formplugin",
                    new Object[0]));
            return;
        }

        // 获取预算体系编码
        DynamicObject epmModel = (DynamicObject) this.getModel().getValue("epm");
        if (epmModel == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择预算体系。",
                    "EpmModelRelEditPlugin_9", "bd-mpdm-formplugin",
                    new Object[0]));
            return;
        }
        String modelNumber = epmModel.getString("shownumber");
        if (StringUtils.isBlank(modelNumber)) {
            this.getView().showTipNotification(ResManager.loadKDString("预算体系编码为空。",
                    "EpmModelRelEditPlugin_10", "bd-mpdm-formplugin",
                    new Object[0]));
            return;
        }

        // 打开成员选择列表（仅叶子节点）
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("mpdm_epm_member_list");
        // modelNumber and dimNumber go to the member list as custom parameters so it can query
        // this model and dimension.
        showParameter.getCustomParams().put("modelNumber", modelNumber);
        showParameter.getCustomParams().put("dimNumber", dimNumber);
        // The default-member picker is limited to leaves. The parent-member picker passes
        // no leafOnly flag.
        showParameter.getCustomParams().put("leafOnly", "true");

        // The modal's result returns through closedCallBack under CALLBACK_MEMBER_SELECT and is
        // written to defalutmember of the row that is current when it closes.
        showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_MEMBER_SELECT));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 点击"父级成员"按钮
     * 打开成员选择列表，根据预算体系编码和当前维度编码查询。
     */
    private void onParentMemberClick() {
        // 获取当前分录行维度编码
        int currentRow = this.getModel().getEntryCurrentRowIndex("entryentity");
        // Same checks as onDefaultMemberClick; only the callback id and the absent leafOnly flag
        // differ.
        String dimNumber = (String) this.getModel().getValue("dimension", currentRow);
        if (StringUtils.isBlank(dimNumber)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先填写维度编码。",
                    "EpmModelRelEditPlugin_8", "bd-mpdm-formplugin",
                    new Object[0]));
            return;
        }

        // 获取预算体系编码
        DynamicObject epmModel = (DynamicObject) this.getModel().getValue("epm");
        if (epmModel == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择预算体系。",
                    "EpmModelRelEditPlugin_9", "bd-mpdm-formplugin",
                    new Object[0]));
            return;
        }
        String modelNumber = epmModel.getString("shownumber");
        if (StringUtils.isBlank(modelNumber)) {
            this.getView().showTipNotification(ResManager.loadKDString("预算体系编码为空。",
                    "EpmModelRelEditPlugin_10", "bd-mpdm-formplugin",
                    new Object[0]));
            return;
        }

        // 打开成员选择列表
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("mpdm_epm_member_list");
        showParameter.getCustomParams().put("modelNumber", modelNumber);
        showParameter.getCustomParams().put("dimNumber", dimNumber);
        // Results come back under CALLBACK_PARENT_MEMBER_SELECT and go to
        // handleParentMemberSelectCallback.
        showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_PARENT_MEMBER_SELECT));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 单据字段映射变化监听。
     * 当字段映射被清空时，将字段名称同步清空
     */
    private void onFieldMappingChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is handled, so its row decides which fieldname is
        // cleared.
        int row = e.getChangeSet()[0].getRowIndex();
        Object newVal = this.getModel().getValue("fieldmapping", row);
        String fieldId = (newVal == null) ? null : newVal.toString();
        // A null or blank mapping clears fieldname so the caption does not describe a field that
        // is no longer mapped; a non-blank value leaves fieldname as is.
        if (StringUtils.isBlank(fieldId)) {
            this.getModel().setValue("fieldname", null, row);
            this.getView().updateView("entryentity");
        }
    }

    /**
     * 处理字段选择弹窗的关闭回调。
     * 从返回数据中取得选中字段的 id，写入当前分录行的 fieldmapping 字段，
     * 同时获取该字段的完整显示名称，写入 fieldname 字段。
     */
    private void handleFieldSelectCallback(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        // The field picker's result is used only when it is a String; any other result is ignored.
        if (returnData == null || !(returnData instanceof String)) {
            return;
        }
        String fieldId = (String) returnData;
        if (StringUtils.isBlank(fieldId)) {
            return;
        }
        // 获取当前分录行索引
        int row = this.getModel().getEntryCurrentRowIndex("entryentity");
        // 将选中的字段键赋值给 fieldmapping 字段
        this.getModel().setValue("fieldmapping", fieldId, row);

        // 根据字段id获取字段完整名称，写入 fieldname 字段
        DynamicObject controlBill = (DynamicObject) this.getModel().getValue("controlbill");
        // fieldname is set only when the bill and its metadata are available and a non-blank
        // caption is built; otherwise the earlier fieldname stays, since a non-blank fieldmapping
        // does not clear it.
        if (controlBill != null) {
            MainEntityType mainType = StateUtils.getMainEntityType(controlBill);
            if (mainType != null) {
                // The caption is built from the bill's metadata and the chosen field id.
                String displayName = BillFieldEntityHelper.buildPropFullCaption(mainType, fieldId);
                if (StringUtils.isNotBlank(displayName)) {
                    this.getModel().setValue("fieldname", displayName, row);
                }
            }
        }
        // 刷新 UI 使字段显示更新
        this.getView().updateView("entryentity");
    }

    /**
     * 处理金额字段选择弹窗的关闭回调。
     * 从返回数据中获取选中字段的 id，写入 amount 字段。
     */
    private void handleAmountSelectCallback(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        // A non-String or blank result leaves amount unchanged.
        if (returnData == null || !(returnData instanceof String)) {
            return;
        }
        String fieldId = (String) returnData;
        if (StringUtils.isBlank(fieldId)) {
            return;
        }
        // 将选中的字段键赋值给 amount 字段
        this.getModel().setValue("amount", fieldId);
        // 刷新金额字段，确保字段值实时显示
        this.getView().updateView("amount");
    }

    /**
     * 处理成员选择列表的关闭回调。
     * 从返回数据中取得选中成员的 memberno（成员编码），
     * 写入当前分录行的默认成员字段。
     */
    private void handleMemberSelectCallback(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        // The member list's result is read as a Map whose memberno holds the chosen member code.
        if (returnData == null || !(returnData instanceof Map)) {
            return;
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> data = (Map<String, Object>) returnData;

        Object memberNo = data.get("memberno");

        // A missing or blank memberno leaves the current default member unchanged.
        if (memberNo == null || StringUtils.isBlank(memberNo.toString())) {
            return;
        }

        // 写入当前分录行的默认成员字段
        int row = this.getModel().getEntryCurrentRowIndex(BILL_DIM_CONFIG_ENTRY);

        // The row is read when the popup closes, using the grid's current row index.
        this.getModel().setValue(
                "defalutmember",
                memberNo.toString(),
                row
            );

        this.getView().updateView(BILL_DIM_CONFIG_ENTRY);
    }

    /**
     * Mirrors handleMemberSelectCallback but writes the chosen memberno to parentmember of the
     * current grid row; non-Map results and blank codes are ignored.
     */
    private void handleParentMemberSelectCallback(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        if (returnData == null || !(returnData instanceof Map)) {
            return;
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> data = (Map<String, Object>) returnData;

        Object memberNo = data.get("memberno");

        if (memberNo == null || StringUtils.isBlank(memberNo.toString())) {
            return;
        }

        int row = this.getModel().getEntryCurrentRowIndex(BILL_DIM_CONFIG_ENTRY);

        this.getModel().setValue(
                "parentmember",
                memberNo.toString(),
                row
        );

        // Refreshes the grid so the new parent member code shows.
        this.getView().updateView(BILL_DIM_CONFIG_ENTRY);
    }
}
