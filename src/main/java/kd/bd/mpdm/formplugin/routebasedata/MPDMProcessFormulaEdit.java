/*
 * Backs a form where a user designs a formula over manufacturing bill entities, picks sample bills
 * by id and evaluates the formula against them. Clicking the alias field opens the formula
 * designer, and its JSON result fills the alias and script fields through closedCallBack. Clicking
 * an id field opens a bill list, and the primary key of the first selected row is written back to
 * that same field, because the close callback's action id is the field key. Running the formula
 * checks that each referenced entity has an id, loads those bills into a variable map keyed by
 * entity number and stores the engine's result. Save and submit are cancelled unless the alias
 * text ends with a semicolon.
 */
package kd.bd.mpdm.formplugin.routebasedata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.utils.MPDMCustFormulaFuntions;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.platform.api.VarInfo;
import kd.bos.formula.platform.builder.FormulaDesigner;
import kd.bos.formula.platform.builder.FormulaDesignerParameter;
import kd.bos.formula.platform.builder.FormulaDesignerResult;
import kd.bos.formula.platform.engine.FormulaEngine;
import kd.bos.formula.platform.engine.RunFormulaException;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 公式编辑界面
 * formulaalias：自定义公式别名
 * processactivity：工序活动内码
 * processreport：工序汇报单内码
 * processplan：工序计划内码
 * protransferbill：工序转移单内码
 * mftorderreport：工单汇报单内码
 * omprocessreport：委外工序汇报单内码
 * ommfttechnics：委外工序计划内码
 */
public class MPDMProcessFormulaEdit extends AbstractFormPlugin implements BeforeFilterF7SelectListener {

    /**
     * Shared by runFormula, which logs engine failures, and beforeDoOperation, which logs the
     * alias text that was rejected.
     */
    private static Log logger = LogFactory.getLog(MPDMProcessFormulaEdit.class);

    // 公式别名
    private static final String Key_Text_FormulaAlias = "formulaalias";
    // 公式文本框
    private static final String Key_Text_FormulaScript = "formula";
    // 显示公式按钮
    private static final String Key_Button_ShowFormula = "btn_showformula";
    // 运行公式按钮
    private static final String Key_Button_runFormula = "btn_runformula";
    // 返回结果
    private static final String Key_Text_Result = "result";
    // 业务对象实体标识
    private static final String BOS_ENTITYOBJECT = "bos_entityobject";
    // 工序活动实体标识
    private static final String PDM_PROCESSACTIVITY = "mpdm_processactivity";
    // 工序计划实体标识
    private static final String PDM_manufacturetechnics = "sfc_manftech";
    // 工序汇报单实体标识
    private static final String PDM_processreportbill = "sfc_processreportbill";
    // 工单汇报单实体标识
    private static final String POM_MFTORDERREPORT = "pom_mftorderreport";
    // 工序转移单实体标识
    private static final String POM_PROTRANSFERBILL = "pom_protransferbill";
    // 委外工序汇报单实体标识
    private static final String OM_PROCESSREPORT = "om_processreport";
    // 委外工序计划实体标识
    private static final String OM_MFTTECHNICS = "om_mfttechnics";
    // 委外订单实体标识
    private static final String OM_MFTORDER = "om_mftorder";
    // 流程工单汇报单实体标识
    private static final String PROP_MFTORDERREPORT = "prop_mftorderreport";
    // 流程工序汇报单实体标识
    private static final String PROP_PROCESSREPORTBILL = "prop_processreportbill";
    // 流程工序计划实体标识
    private static final String PROP_MANFTECH = "prop_manftech";
    // MPDM关闭回调事件（定义公式）
    private static final String CallBackActionId_FormulaForm = "formulaform";
    // MPDM关闭回调事件（工序活动）
    private static final String Key_Text_ActivityId = "processactivity";
    // MPDM关闭回调事件（工序汇报单）
    private static final String Key_Text_ReportId = "processreport";
    // MPDM关闭回调事件（工序计划）
    private static final String Key_Text_PlanId = "processplan";
    // MPDM关闭回调事件（工序转移单）
    private static final String Key_Text_protransferbill = "protransferbill";
    // MPDM关闭回调事件（工单汇报单）
    private static final String Key_Text_mftorderreport = "mftorderreport";
    // MPDM关闭回调事件（委外工序汇报单）
    private static final String Key_Text_omProcessreport = "omprocessreport";
    // MPDM关闭回调事件（委外工序计划）
    private static final String Key_Text_omMfttechnics = "ommfttechnics";
    // MPDM关闭回调事件（流程工单汇报单）
    private static final String Key_Text_propMftorderreport = "propmftorderreport";
    // MPDM关闭回调事件（流程工序汇报单）
    private static final String Key_Text_propProcessreportbill = "propprocessreportbill";
    // MPDM关闭回调事件（流程工序计划）
    private static final String Key_Text_propManftech = "propmanftech";

    /**
     * click() only fires for controls registered here: the alias field, the run button and the ten
     * bill id fields. A new id field must be added both here and to the matching branches in
     * click, closedCallBack and showBillList, or clicking it does nothing.
     */
    @Override
    public void registerListener(EventObject e) {
        // 注册点击事件监听
        this.addClickListeners(new String[]{Key_Text_FormulaAlias, Key_Button_runFormula, Key_Text_ActivityId, Key_Text_ReportId, Key_Text_PlanId,
                Key_Text_protransferbill, Key_Text_mftorderreport, Key_Text_omProcessreport, Key_Text_omMfttechnics,Key_Text_propMftorderreport,
                Key_Text_propProcessreportbill,Key_Text_propManftech});
    }

    /**
     * The F7 filter hook is left empty, so no F7 list is narrowed by this plugin.
     */
    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent beforeFilterF7SelectEvent) {

    }

    /**
     * Adds nothing to the base initialization.
     */
    @Override
    public void initialize() {
        super.initialize();
    }
    /**
     * 页面控件的点击事件
     * @param evt 点击事件
     */
    @Override
    public void click(EventObject evt) {
        // Control keys are compared with the constants above. The alias and the first three id
        // keys are matched case-insensitively, while the remaining id keys use exact comparison.
        super.click(evt);
        // 控件的事件触发源
        Control source = (Control) evt.getSource();
        // 调用定义公式表单
        if (StringUtils.equalsIgnoreCase(Key_Text_FormulaAlias, source.getKey())) {
            // Opening the designer is asynchronous. Its result arrives later in closedCallBack
            // under the action id "formulaform", not as a return value here.
            showFormulaForm();
        } else if (StringUtils.equalsIgnoreCase(Key_Button_runFormula, source.getKey())) {
            // 调用运行公式方法
            runFormula();
            // 单据内码字段：打开对应单据列表
        } else if (StringUtils.equalsIgnoreCase(Key_Text_ActivityId, source.getKey())|| StringUtils.equalsIgnoreCase(Key_Text_ReportId, source.getKey())|| StringUtils.equalsIgnoreCase(Key_Text_PlanId, source.getKey())
                || StringUtils.equals(Key_Text_protransferbill, source.getKey()) || StringUtils.equals(Key_Text_mftorderreport, source.getKey()) ||StringUtils.equals(Key_Text_omProcessreport, source.getKey())
                || StringUtils.equals(Key_Text_omMfttechnics, source.getKey())|| StringUtils.equals(Key_Text_propManftech, source.getKey())|| StringUtils.equals(Key_Text_propMftorderreport, source.getKey())
                || StringUtils.equals(Key_Text_propProcessreportbill, source.getKey())) {
            // The clicked field's key is passed on because it does two jobs: it selects the entity
            // whose list is shown, and it becomes the close-callback action id that routes the
            // picked row back into this same field.
            showBillList(source.getKey());
        }
    }

    /**
     * 定义公式-显示公式设计器
     */
    private void showFormulaForm() {
        // Builds the designer's parameters in order: mode and editability, the starting text, one
        // entity and variable per business object found, then the function sets, and only then
        // shows the modal.
        FormulaDesignerParameter parameter = new FormulaDesignerParameter();
        // The run mode value is passed through as a literal.
        parameter.setRunMode(0);
        parameter.setEditable(true);
        // The designer is seeded with the alias field's text, not the script field's, so reopening
        // it continues from what the user saw last.
        parameter.setFormulaStr((String) this.getModel().getValue(Key_Text_FormulaAlias));
        // 指定哪些 映像对象 可以参与公式定义
        QFilter filter = new QFilter("number", "in", new String[]{PDM_PROCESSACTIVITY, PDM_manufacturetechnics,PDM_processreportbill,
                POM_MFTORDERREPORT,OM_PROCESSREPORT,OM_MFTTECHNICS,PROP_MANFTECH,PROP_PROCESSREPORTBILL,PROP_MFTORDERREPORT});
        // Looks up the entity-object records for the nine numbers in the filter. The transfer bill
        // number is not among them here, although runFormula does include it. Only rows that exist
        // in bos_entityobject become designer entities.
        DataSet queryDataSet = QueryServiceHelper.queryDataSet("kd.bd.mpdm.formplugin.routebasedata.MPDMProcessFormulaEdit.showFormulaForm",
                BOS_ENTITYOBJECT, "id,number,name", new QFilter[]{filter}, null);
        // e remembers a failure from the loop, so that the finally block can tell an exceptional
        // close from a normal one.
        Throwable e = null;
        try {
            // Each row adds one entity and one variable, so the designer offers exactly as many
            // entities as the lookup returned rows.
            for (Row row : queryDataSet) {
                // The record's id is used as the entity number, matching how runFormula keys its
                // variable map and how showBillList opens a list from the primary key.
                String entityNumber = row.getString("id");
                parameter.addEntity(entityNumber);
                // Each entity is also declared as a variable named by that same id, passing its
                // display name, the type string "Long" and a localized business-object label. The
                // variable name in a script therefore matches the key runFormula later puts in
                // varValues.
                parameter.addVarInfo(new VarInfo(entityNumber, row.getString("name"), "Long", "", "in", ResManager.loadKDString("业务对象", "MPDMProcessFormulaEdit_0", "bd-mpdm-formplugin", new Object[0])));
            }
        } catch (Throwable e1) {
            // The failure is kept before it is rethrown, so the finally block can attach any close
            // error to it instead of replacing it.
            e = e1;
            throw e1;
        } finally {
            // The dataset is always closed. If the loop failed, an error from close is added as
            // suppressed to the original exception. Otherwise a close error propagates by itself.
            if (queryDataSet != null) {
                if (e != null) {
                    try {
                        queryDataSet.close();
                    } catch (Throwable e2) {
                        e.addSuppressed(e2);
                    }
                } else {
                    queryDataSet.close();
                }
            }
        }
        // 增加基础函数
        parameter.addBaseFormulaFunctions();
        // 增加自定义函数
        parameter.addFormulaFunctions(new MPDMCustFormulaFuntions());

        // The action id "formulaform" is what closedCallBack compares against to tell the
        // designer's return apart from the bill-list returns.
        CloseCallBack closeCallBack = new CloseCallBack(this, CallBackActionId_FormulaForm);
        FormulaDesigner.showModal(this.getView(), closeCallBack, parameter);
    }
    // 页面关闭回调事件
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Two kinds of callback arrive here: the designer, with a JSON string, and the bill lists,
        // with a selected-row collection. The action id decides which cast on the return data is
        // correct.
        if (closedCallBackEvent != null) {
            if (StringUtils.equalsIgnoreCase(CallBackActionId_FormulaForm, closedCallBackEvent.getActionId())) {
                // A closed designer that returns blank data leaves both formula fields unchanged.
                this.receiveFormulaDesignResult(closedCallBackEvent.getReturnData());
                // 单据列表返回：回填所选单据内码
            } else if (StringUtils.equalsIgnoreCase(Key_Text_ActivityId, closedCallBackEvent.getActionId())|| StringUtils.equalsIgnoreCase(Key_Text_ReportId, closedCallBackEvent.getActionId())|| StringUtils.equalsIgnoreCase(Key_Text_PlanId, closedCallBackEvent.getActionId())
                    || StringUtils.equalsIgnoreCase(Key_Text_protransferbill, closedCallBackEvent.getActionId())|| StringUtils.equalsIgnoreCase(Key_Text_mftorderreport, closedCallBackEvent.getActionId())
                    || StringUtils.equalsIgnoreCase(Key_Text_omProcessreport, closedCallBackEvent.getActionId())|| StringUtils.equalsIgnoreCase(Key_Text_omMfttechnics, closedCallBackEvent.getActionId())
                    || StringUtils.equalsIgnoreCase(Key_Text_propManftech, closedCallBackEvent.getActionId())|| StringUtils.equalsIgnoreCase(Key_Text_propMftorderreport, closedCallBackEvent.getActionId())
                    || StringUtils.equalsIgnoreCase(Key_Text_propProcessreportbill, closedCallBackEvent.getActionId())) {
                // For the list callbacks the action id equals the field key, so it doubles as the
                // name of the field to fill.
                ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                // Cancelling the list, or confirming with nothing selected, yields null or an
                // empty collection, and the field keeps its previous value.
                if (rows != null && !rows.isEmpty()) {
                    // Only the first selected row is used, even if more were returned. Its primary
                    // key is stored as the bill id that runFormula later loads.
                    this.getModel().setValue(closedCallBackEvent.getActionId(), rows.get(0).getPrimaryKeyValue());
                    // The programmatic fill is flagged as not being a business change on that
                    // property, so picking a sample bill does not by itself mark the record as
                    // modified.
                    this.getModel().getDataEntity().getDataEntityState().setBizChanged(this.getModel().getDataEntityType().getProperty(closedCallBackEvent.getActionId()).getOrdinal(), false);
                }
            }
        }
    }

    /**
     * Deserializes the designer's JSON into FormulaDesignerResult. The readable alias goes to the
     * alias field and the executable script to the script field, and only the script is what
     * runFormula evaluates.
     */
    private void receiveFormulaDesignResult(Object returnStr) {
        // A null or blank return, such as a designer closed without confirming, skips
        // deserialization entirely.
        if (!StringUtils.isBlank(returnStr)) {
            FormulaDesignerResult designResult = SerializationUtils.fromJsonString((String) returnStr, FormulaDesignerResult.class);
            this.getModel().setValue(Key_Text_FormulaAlias, designResult.getFormulaAliasStr());
            this.getModel().setValue(Key_Text_FormulaScript, designResult.getFormulaStr());
        }
    }

    // 运行公式方法
    private void runFormula() {
        // 获取公式
        String formulaStr = (String) this.getModel().getValue(Key_Text_FormulaScript);
        // Evaluation runs on the script field. A blank script stops here with a tip, before any
        // database lookup.
        if (StringUtils.isBlank(formulaStr)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先设置计算公式。", "MPDMProcessFormulaEdit_1", "bd-mpdm-formplugin", new Object[0]));
        } else {
            // Maps each entity number to a loaded bill, or to null. The formula engine resolves
            // the entity variables from this map.
            Map<String, Object> varValues = new HashMap();
            // 业务对象实体编码
            QFilter filter = new QFilter("number", "in", new String[]{PDM_PROCESSACTIVITY, PDM_manufacturetechnics,PDM_processreportbill,
                    POM_PROTRANSFERBILL,OM_PROCESSREPORT,OM_MFTTECHNICS,POM_MFTORDERREPORT,PROP_MANFTECH,
                    PROP_PROCESSREPORTBILL,PROP_MFTORDERREPORT});
            // The capacity matches the ten entity numbers in the filter above.
            List<String> objectTypes = new ArrayList(10);
            // Same lookup as in showFormulaForm, but with the transfer bill number added. The ids
            // collected here become the variable names bound in varValues.
            DataSet queryDataSet = QueryServiceHelper.queryDataSet("kd.bd.mpdm.formplugin.routebasedata.MPDMProcessFormulaEdit.runFormula",
                    BOS_ENTITYOBJECT, "id,number,name", new QFilter[]{filter}, null);
            Throwable e = null;
            try {
                // Collects the ids, which serve as entity numbers, in whatever order the query
                // returns them. The binding loop below then follows this order.
                queryDataSet.forEach(row -> objectTypes.add(row.getString("id")));
            } catch (Throwable e1) {
                e = e1;
                throw e1;
            } finally {
                // Closes the dataset on every path. A close failure after a loop error is attached
                // to that error as suppressed.
                if (queryDataSet != null) {
                    if (e != null) {
                        try {
                            queryDataSet.close();
                        } catch (Throwable e2) {
                            e.addSuppressed(e2);
                        }
                    } else {
                        queryDataSet.close();
                    }
                }
            }
            // 工序活动内码
            String activityId = (String) this.getModel().getValue(Key_Text_ActivityId);
            // A missing id only matters when the script actually references the entity. For
            // example, a script containing "mpdm_processactivity." with an empty activity field
            // stops here with a tip, while a script that never mentions that entity passes even
            // with the field empty.
            if (StringUtils.isEmpty(activityId) && formulaStr.contains(PDM_PROCESSACTIVITY + ".")) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写工序活动内码。", "MPDMProcessFormulaEdit_2", "bd-mpdm-formplugin", new Object[0]));
                return;
            }
            // 工序计划内码
            String planId = (String) this.getModel().getValue(Key_Text_PlanId);
            // Same rule for the process plan: an empty id is an error only when the script
            // contains "sfc_manftech.".
            if (StringUtils.isEmpty(planId) && formulaStr.contains(PDM_manufacturetechnics + ".")) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写工序计划内码。", "MPDMProcessFormulaEdit_3", "bd-mpdm-formplugin", new Object[0]));
                return;
            }
            // 工序汇报单内码
            String reportId = (String) this.getModel().getValue(Key_Text_ReportId);
            if (StringUtils.isEmpty(reportId) && formulaStr.contains(PDM_processreportbill + ".")) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写工序汇报单内码。", "MPDMProcessFormulaEdit_4", "bd-mpdm-formplugin", new Object[0]));
                return;
            }
            // 工单汇报单内码
            String mftorderreport = (String) this.getModel().getValue(Key_Text_mftorderreport);
            if (StringUtils.isEmpty(mftorderreport) && formulaStr.contains(POM_MFTORDERREPORT + ".")) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写工单汇报单内码。", "MPDMProcessFormulaEdit_5", "bd-mpdm-formplugin", new Object[0]));
                return;
            }
            // 工序转移单内码
            String protransferbill = (String) this.getModel().getValue(Key_Text_protransferbill);
            // The transfer bill check, like every check here, returns on the first missing id. The
            // user sees one tip at a time, in this fixed order.
            if (StringUtils.isEmpty(protransferbill) && formulaStr.contains(POM_PROTRANSFERBILL + ".")) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写工序转移内码。", "MPDMProcessFormulaEdit_6", "bd-mpdm-formplugin", new Object[0]));
                return;
            }
            // 委外工序汇报单内码
            String processreport = (String) this.getModel().getValue(Key_Text_omProcessreport);
            if (StringUtils.isEmpty(processreport) && formulaStr.contains(OM_PROCESSREPORT + ".")) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写委外工序汇报单内码。", "MPDMProcessFormulaEdit_7", "bd-mpdm-formplugin", new Object[0]));
                return;
            }
            // 委外工序计划内码
            String mfttechnics = (String) this.getModel().getValue(Key_Text_omMfttechnics);
            if (StringUtils.isEmpty(mfttechnics) && formulaStr.contains(OM_MFTTECHNICS + ".")) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写委外工序计划内码。", "MPDMProcessFormulaEdit_8", "bd-mpdm-formplugin", new Object[0]));
                return;
            }


            // 流程工序计划内码
            String manftech = (String) this.getModel().getValue(Key_Text_propManftech);
            // The three process-flow checks follow the same substring rule, keyed on the "prop_"
            // entity numbers.
            if (StringUtils.isEmpty(manftech) && formulaStr.contains(PROP_MANFTECH + ".")) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写“流程工序计划内码”。", "MPDMProcessFormulaEdit_11", "bd-mpdm-formplugin", new Object[0]));
                return;
            }
            // 流程工序汇报单内码
            String processreportbill = (String) this.getModel().getValue(Key_Text_propProcessreportbill);
            if (StringUtils.isEmpty(processreportbill) && formulaStr.contains(PROP_PROCESSREPORTBILL + ".")) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写“流程工序汇报单内码”。", "MPDMProcessFormulaEdit_12", "bd-mpdm-formplugin", new Object[0]));
                return;
            }
            // 流程工单汇报单内码
            String propMftorderreport = (String) this.getModel().getValue(Key_Text_propMftorderreport);
            if (StringUtils.isEmpty(propMftorderreport) && formulaStr.contains(PROP_MFTORDERREPORT + ".")) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写“流程工单汇报单内码”。", "MPDMProcessFormulaEdit_13", "bd-mpdm-formplugin", new Object[0]));
                return;
            }

            // Bills are loaded only when the lookup found entities and at least one id field is
            // filled. If every id is blank, varValues stays empty and the script runs with no
            // entity variables bound.
            if (objectTypes != null && objectTypes.size() > 0) {
                if (StringUtils.isNotBlank(activityId) || StringUtils.isNotBlank(planId) || StringUtils.isNotBlank(reportId)|| StringUtils.isNotBlank(protransferbill)|| StringUtils.isNotBlank(processreport)
                        || StringUtils.isNotBlank(mfttechnics)|| StringUtils.isNotBlank(mftorderreport) || StringUtils.isNotBlank(manftech)|| StringUtils.isNotBlank(processreportbill)
                        || StringUtils.isNotBlank(propMftorderreport)) {
                    // Every entity found by the lookup gets a map entry. Entities whose id field
                    // is empty get an explicit null value rather than being left out.
                    DynamicObject billObj = null;

                    for (String entityNumber : objectTypes) {
                        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
                        // Reset on every pass, so an entity without an id is bound to null instead
                        // of inheriting the bill loaded for the previous entity.
                        billObj = null;
                        // Each branch pairs one entity number with its own id field and loads that
                        // single bill by primary key using the entity's metadata type. For
                        // example, a filled activity id with the entity "mpdm_processactivity"
                        // loads that activity, and the resulting map entry is mpdm_processactivity
                        // to that bill.
                        if (StringUtils.equalsIgnoreCase(entityNumber, PDM_PROCESSACTIVITY) && StringUtils.isNotEmpty(activityId)) {
                            billObj = BusinessDataReader.loadSingle(activityId, mainType);
                        } else if (StringUtils.equalsIgnoreCase(entityNumber, PDM_manufacturetechnics) && StringUtils.isNotEmpty(planId)) {
                            billObj = BusinessDataReader.loadSingle(planId, mainType);
                        } else if (StringUtils.equalsIgnoreCase(entityNumber, PDM_processreportbill) && StringUtils.isNotEmpty(reportId)) {
                            billObj = BusinessDataReader.loadSingle(reportId, mainType);
                        } else if (StringUtils.equalsIgnoreCase(entityNumber, POM_MFTORDERREPORT) && StringUtils.isNotEmpty(mftorderreport)) {
                            billObj = BusinessDataReader.loadSingle(mftorderreport, mainType);
                        } else if (StringUtils.equalsIgnoreCase(entityNumber, POM_PROTRANSFERBILL) && StringUtils.isNotEmpty(protransferbill)) {
                            billObj = BusinessDataReader.loadSingle(protransferbill, mainType);
                        } else if (StringUtils.equalsIgnoreCase(entityNumber, OM_PROCESSREPORT) && StringUtils.isNotEmpty(processreport)) {
                            billObj = BusinessDataReader.loadSingle(processreport, mainType);
                        } else if (StringUtils.equalsIgnoreCase(entityNumber, OM_MFTTECHNICS) && StringUtils.isNotEmpty(mfttechnics)) {
                            billObj = BusinessDataReader.loadSingle(mfttechnics, mainType);
                        } else if (StringUtils.equalsIgnoreCase(entityNumber, PROP_MANFTECH) && StringUtils.isNotEmpty(manftech)) {
                            billObj = BusinessDataReader.loadSingle(manftech, mainType);
                        } else if (StringUtils.equalsIgnoreCase(entityNumber, PROP_MFTORDERREPORT) && StringUtils.isNotEmpty(propMftorderreport)) {
                            billObj = BusinessDataReader.loadSingle(propMftorderreport, mainType);
                        } else if (StringUtils.equalsIgnoreCase(entityNumber, PROP_PROCESSREPORTBILL) && StringUtils.isNotEmpty(processreportbill)) {
                            billObj = BusinessDataReader.loadSingle(processreportbill, mainType);
                        }
                        // The key is the same entity id that showFormulaForm declared as the
                        // variable name, which lets a script reference such as "sfc_manftech.x"
                        // resolve against the loaded plan.
                        varValues.put(entityNumber, billObj);
                    }
                }
            }
            try {
                // The custom functions are registered with the engine on each run. Adding them to
                // the designer parameter only made them available while editing, not while
                // evaluating.
                FormulaEngine.registerFunctions(new MPDMCustFormulaFuntions());
                Object result = FormulaEngine.runFormula(formulaStr, varValues);
                // The engine's result is written to the result field as returned, without
                // conversion.
                this.getModel().setValue(Key_Text_Result, result);
                // The result property is marked as not changed, so a test run alone does not flag
                // the record as modified.
                this.getModel().getDataEntity().getDataEntityState().setBizChanged(this.getModel().getDataEntityType().getProperty(Key_Text_Result).getOrdinal(), false);
            } catch (RunFormulaException exp) {
                this.getView().showConfirm(ResManager.loadKDString("公式执行失败,请检查公式语法是否正确。", "MPDMProcessFormulaEdit_9", "bd-mpdm-formplugin", new Object[0]), MessageBoxOptions.OK);
                logger.error("公式执行失败！", exp);
            } catch (NullPointerException poexp) {
                this.getView().showConfirm(ResManager.loadKDString("公式执行失败,请检查公式语法是否正确。", "MPDMProcessFormulaEdit_9", "bd-mpdm-formplugin", new Object[0]), MessageBoxOptions.OK);
                logger.error("公式执行失败！", poexp);
            }
        }
    }
    /**
     * 打开所点击内码字段对应的单据列表
     * @param sourcekey 触发的字段标识，同时作为关闭回调标识
     */
    private void showBillList(String sourcekey) {
        // Stays null when the key matches no branch or the entity-object lookup finds no record.
        // In that case no list is opened.
        DynamicObject objectType = null;
        if (StringUtils.equalsIgnoreCase(sourcekey, Key_Text_ActivityId)) {
            // 如果事件触发源是工序活动内码
            QFilter filter = new QFilter("number", "in", new String[]{PDM_PROCESSACTIVITY});
            // Each branch fetches the single bos_entityobject record for the one entity number
            // tied to the clicked field. Its primary key is the entity number the list form is
            // built from.
            objectType = BusinessDataServiceHelper.loadSingle(BOS_ENTITYOBJECT, "id,number,name", new QFilter[]{filter});
        } else if (StringUtils.equalsIgnoreCase(sourcekey, Key_Text_PlanId)) {
            // 如果事件触发源是工序计划内码
            QFilter filter = new QFilter("number", "in", new String[]{PDM_manufacturetechnics});
            objectType = BusinessDataServiceHelper.loadSingle(BOS_ENTITYOBJECT, "id,number,name", new QFilter[]{filter});
        } else if (StringUtils.equalsIgnoreCase(sourcekey, Key_Text_ReportId)) {
            // 如果事件触发源是工序汇报单内码
            QFilter filter = new QFilter("number", "in", new String[]{PDM_processreportbill});
            objectType = BusinessDataServiceHelper.loadSingle(BOS_ENTITYOBJECT, "id,number,name", new QFilter[]{filter});
        } else if (StringUtils.equalsIgnoreCase(sourcekey, Key_Text_protransferbill)) {
            // 如果事件触发源是工序转移内码
            QFilter filter = new QFilter("number", "in", new String[]{POM_PROTRANSFERBILL});
            objectType = BusinessDataServiceHelper.loadSingle(BOS_ENTITYOBJECT, "id,number,name", new QFilter[]{filter});
        } else if (StringUtils.equalsIgnoreCase(sourcekey, Key_Text_omProcessreport)) {
            // 如果事件触发源是委外工序汇报单内码
            QFilter filter = new QFilter("number", "in", new String[]{OM_PROCESSREPORT});
            objectType = BusinessDataServiceHelper.loadSingle(BOS_ENTITYOBJECT, "id,number,name", new QFilter[]{filter});
        } else if (StringUtils.equalsIgnoreCase(sourcekey, Key_Text_omMfttechnics)) {
            // 如果事件触发源是委外工序计划内码
            QFilter filter = new QFilter("number", "in", new String[]{OM_MFTTECHNICS});
            objectType = BusinessDataServiceHelper.loadSingle(BOS_ENTITYOBJECT, "id,number,name", new QFilter[]{filter});
        } else if (StringUtils.equalsIgnoreCase(sourcekey, Key_Text_mftorderreport)) {
            // 如果事件触发源是工单汇报单内码
            QFilter filter = new QFilter("number", "in", new String[]{POM_MFTORDERREPORT});
            objectType = BusinessDataServiceHelper.loadSingle(BOS_ENTITYOBJECT, "id,number,name", new QFilter[]{filter});
        } else if (StringUtils.equalsIgnoreCase(sourcekey, Key_Text_propManftech)) {
            // 如果事件触发源是流程工序计划内码
            QFilter filter = new QFilter("number", "in", new String[]{PROP_MANFTECH});
            objectType = BusinessDataServiceHelper.loadSingle(BOS_ENTITYOBJECT, "id,number,name", new QFilter[]{filter});
        } else if (StringUtils.equalsIgnoreCase(sourcekey, Key_Text_propMftorderreport)) {
            // 如果事件触发源是流程工单汇报单内码
            QFilter filter = new QFilter("number", "in", new String[]{PROP_MFTORDERREPORT});
            objectType = BusinessDataServiceHelper.loadSingle(BOS_ENTITYOBJECT, "id,number,name", new QFilter[]{filter});
        } else if (StringUtils.equalsIgnoreCase(sourcekey, Key_Text_propProcessreportbill)) {
            // 如果事件触发源是流程工序汇报单内码
            QFilter filter = new QFilter("number", "in", new String[]{PROP_PROCESSREPORTBILL});
            objectType = BusinessDataServiceHelper.loadSingle(BOS_ENTITYOBJECT, "id,number,name", new QFilter[]{filter});
        }
        if (objectType != null) {
            // The record's primary key is read as a String and used directly as the entity number
            // of the list to open.
            String entityNumber = (String) objectType.getPkValue();
            ListShowParameter showParameter = ShowFormHelper.createShowListForm(entityNumber, false);
            // The callback action id is the clicked field key, which is how closedCallBack knows
            // which field to fill with the picked row.
            CloseCallBack closeCallBack = new CloseCallBack(this, sourcekey);
            showParameter.setCloseCallBack(closeCallBack);
            // Process activities are filtered on "status" equal to "C" and on being enabled. All
            // other bill lists use a "billstatus" of "C" instead, so each branch depends on the
            // field names of its own entity.
            if (StringUtils.equalsIgnoreCase(sourcekey, Key_Text_ActivityId)) {
                QFilter auditFilter = new QFilter("status", "=", "C");
                QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
                showParameter.getListFilterParameter().setQFilters(Arrays.asList(enableFilter, auditFilter));
            } else {
                QFilter auditFilter = new QFilter("billstatus", "=", "C");
                List<QFilter> qfilters = new ArrayList<QFilter>();
                qfilters.add(auditFilter);
                showParameter.getListFilterParameter().setQFilters(qfilters);
            }
            // Non-modal in the sense that this method returns at once. The selected row comes back
            // through closedCallBack.
            this.getView().showForm(showParameter);
        }
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        // Only two cases are handled. Save and submit validate the alias text, and an operation
        // whose key equals the run button key triggers evaluation. Any other operation passes
        // through untouched.
        FormOperate op = (FormOperate) e.getSource();
        // Despite the variable's name, this value is read from the alias field, not the script
        // field. The semicolon rule therefore applies to the alias text.
        String formulaScript = (String) this.getModel().getValue(Key_Text_FormulaAlias);
        if (!StringUtils.equals("save", op.getOperateKey()) && !StringUtils.equals("submit", op.getOperateKey())) {
            if (StringUtils.equals(Key_Button_runFormula, op.getOperateKey())) {
                // Lets the formula also run as a form operation whose key equals the run button
                // key, in addition to the click path.
                this.runFormula();
            }
        } else {
            // For example, an alias ending in "+ 1" fails here and the save is cancelled, while
            // the same alias ending with "1;" passes. The rejected alias text is written to the
            // error log.
            if (!formulaScript.endsWith(";")) {
                this.getView().showConfirm(ResManager.loadKDString("公式应以“;”结尾。", "MPDMProcessFormulaEdit_10", "bd-mpdm-formplugin", new Object[0]), MessageBoxOptions.OK);
                logger.error(formulaScript);
                e.setCancel(true);
            }
        }
    }
}
