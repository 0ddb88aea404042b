/*
 * Drives the edit pages of a split/restructure workbench. It registers lookup, row-click and click
 * listeners, defaults the production organization, and lets the user pick production order entries
 * into the source entry (beforesegmentrestruc). It copies the picked order entry's fields and
 * quantities into that row, narrows every lookup list (materials, BOMs, routes, warehouses,
 * locations, WBS, reasons, track numbers), and cascades field edits. Result rows in
 * endrestrucorder or endsegment are removed when their source row is deleted or repointed. Picking
 * follows showBillList, then closedCallBack, then updateOrderEntry. The page-cache flag doNoInvoke
 * is set to "true" around programmatic writes so that propertyChanged ignores them.
 */
package kd.bd.mpdm.formplugin.segresbench;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bd.mpdm.business.helper.MaterialInvInfoHelper;
import kd.bd.mpdm.business.mftorder.OrderCommonService;
import kd.bd.mpdm.business.splitandrestruct.util.SplitResBenchUtil;
import kd.bd.mpdm.business.splitresbench.SplitResBenchService;
import kd.bd.mpdm.common.mftorder.enums.ManuBillBizStatusEnum;
import kd.bd.mpdm.common.mftorder.enums.ManuBillPlanStatusEnum;
import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bd.mpdm.common.mftorder.helper.WarehouseHelper;
import kd.bd.mpdm.common.query.helper.BomVersionQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.common.query.helper.WarehouseQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsBomQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsManuVersionQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsProcessRouteQueryHelper;
import kd.bd.mpdm.common.utils.DyObjUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 拆分/改制工作台-编辑页面插件
 */
public class SplitResWorkBenchEdit extends AbstractFormPlugin implements BeforeF7SelectListener, ClickListener, RowClickEventListener {

    /**
     * Written to only by updateSegAbleQty, which logs the order-entry ids passed to the
     * separable-quantity calculation and the map it gets back.
     */
    private static final Log logger = LogFactory.getLog(SplitResWorkBenchEdit.class);

    //前端实体Key  0为退料 1为补料
    public static final String[] ENTRYKEY_MFTMATERIAL = new String[]{"retmftmaterial","feedmftmaterial"};//生产物料编码
    public static final String[] ENTRYKEY_MATERIELINV = new String[]{"retmaterielinv","feedmaterielinv"};//物料
    /**
     * These arrays are parallel and must be read with the index from getEntryType. The index is 0
     * when the changed or looked-up field sits in endrestrucreturn and 1 when it sits in
     * endrestrucfeed. Callers must therefore use them only for fields of those two entries; any
     * other entry yields -1.
     */
    public static final String[] ENTRYKEY_MFTMASTERID = new String[]{"retmftmaster","feedmftmaster"};//生产物料主数据
    public static final String[] ENTRYKEY_MATERIALUNITID = new String[]{"retmaterialunitid","feedmaterialunitid"};//基本单位
    public static final String[] ENTRYKEY_QTYDENOMINATOR = new String[]{"retqtydenominator","feedqtydenominator"};//用量分母
    public static final String[] ENTRYKEY_REASON = new String[]{"retreason","feedreason"};//原因
    public static final String[] ENTRYKEY_OPRPARENT = new String[]{"retoprparent","feedoprparent"};//挂接点
    public static final String[] ENTRYKEY_OPRNO = new String[]{"retoprno","feedoprno"};//工序号
    public static final String[] ENTRYKEY_SUPPLYORGID = new String[]{"retsupplyorgid","feedsupplyorgid"};//供货库存组织
    public static final String[] ENTRYKEY_WAREHOUSE = new String[]{"retwarehouse","feedwarehouse"};//仓库
    public static final String[] ENTRYKEY_TRACKNUMBER = new String[]{"rettracknumber","feedtracknumber"};//跟踪号
    public static final String[] ENTRYKEY_WBS = new String[]{"retwbs","feedwbs"};//工程WBS
    public static final String[] ENTRYKEY_BDPROJECT = new String[]{"retbdproject", "feedbdproject"};//工程项目
    public static final String[] ENTRYKEY_CONFIGUREDCODE = new String[]{"retconfiguredcode","feedconfiguredcode"};//配置代码
    public static final String[] ENTRYKEY_MANFTECH = new String[]{"retmanftech","feedmanftech"};//生产路线
    public static final String[] ENTRYKEY_REQUIRETYPE = new String[]{"retrequiretype","feedrequiretype"};//需求跟踪号
    public static final String[] ENTRYKEY_AUXPROPERTYID = new String[]{"retauxpropertyid","feedauxpropertyid"};//辅助属性
    public static final String[] ENTRYKEY_PLANBASEQTY = new String[]{"retplanreturnbaseqty","feedplanfeedbaseqty"};//计划退料/补料基本数量

    /**
     * Key of the source entry. Its rows hold the picked order (srcbillno, srcbillentryseq,
     * mftorderentryid, orderseq) and are the rows that result entries refer back to.
     */
    static final String beforeEntry = "beforesegmentrestruc";
    /**
     * After updateOrderEntry copies mapped values between beginInit and endInit, each of these
     * fields is pushed to the client through updateView for the affected row.
     */
    static final String[] updateFields = new String[]{"mftmaterial", "material","materialname","inwarbaseqty","modelnum","biztype"};
    /**
     * Field names shared by the source row and the production order entry.
     * closedCallBackByField(entry,row) copies them one to one. The three unit fields are set by id
     * and every other field by value.
     */
    static final List<String> useFields = Arrays.asList("unit", "qty", "baseunit", "baseqty", "auxproperty", "auxptyunit", "auxptyqty","batchno",
            "manuversion", "bomid", "processroute", "requiretype", "wbs", "bdproject", "tracknumber", "configuredcode",
            "workcenter", "ecostcenter", "planbegintime", "planendtime", "planstatus", "taskstatus","bizstatus","rptqty");

    /**
     * Fields of the source entry whose lookups are narrowed. beforeF7Select dispatches bomid and
     * processroute; the other keys reach its default branch.
     */
    public static final String[] beforeF7Key = new String[]{"billtype", "transactiontype", "mftmaterial", "bomid", "processroute"};//初始化需要监听F7的字段
    /**
     * Lookup fields of the return (ret*) and feed (feed*) result entries, including the location
     * fields. Each one is routed by name in beforeF7Select.
     */
    public static final String[] ENTRYKEY_REGISTERLISTENER = new String[]{"retmftmaterial", "feedmftmaterial", "retmaterialunitid",
            "feedmaterialunitid", "retreason", "feedreason", "retsupplyorgid", "feedsupplyorgid",
            "retwarehouse", "feedwarehouse", "rettracknumber", "feedtracknumber", "retwbs", "feedwbs", "retbdproject",
            "feedbdproject", "retconfiguredcode", "feedconfiguredcode", "retmanftech", "feedmanftech", "retrequiretype",
            "feedrequiretype","retlocation","feedlocation"};

    /**
     * Every control is fetched by key and skipped when null. This lets one plugin serve several
     * page entities whose layouts lack some of these grids or fields.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        EntryGrid entryGrid = this.getView().getControl(beforeEntry);
        if (entryGrid != null) entryGrid.addRowClickListener(this);

        EntryGrid endrestrucreturn = this.getView().getControl("endrestrucreturn");
        EntryGrid endrestrucfeed = this.getView().getControl("endrestrucfeed");
        if (endrestrucreturn != null) endrestrucreturn.addRowClickListener(this);
        if (endrestrucfeed != null) endrestrucfeed.addRowClickListener(this);

        for (String key : ENTRYKEY_REGISTERLISTENER){
            BasedataEdit edit = this.getView().getControl(key);
            if(edit != null) edit.addBeforeF7SelectListener(this);
        }

        for (String key : beforeF7Key){
            BasedataEdit edit = this.getView().getControl(key);
            if(edit != null) edit.addBeforeF7SelectListener(this);
        }

        // The three be* fields get their own filters: supplyOrgFieldBeforeF7Select,
        // warehouseFieldBeforeF7Select and locationFieldBeforeF7Select.
        BasedataEdit pbsupplyorg = this.getView().getControl("besupplyorg");
        if (pbsupplyorg != null) pbsupplyorg.addBeforeF7SelectListener(this);

        BasedataEdit pbwarehouse = this.getView().getControl("bewarehouse");
        if (pbwarehouse != null) pbwarehouse.addBeforeF7SelectListener(this);

        BasedataEdit pblocation = this.getView().getControl("belocation");
        if (pblocation != null) pblocation.addBeforeF7SelectListener(this);

        //注册点击事件
        this.addClickListeners("srcbillno");
        // Clicks on a batch number open a lot list through SplitResBenchService. click maps
        // retbatchno to endrestrucreturn and feedbatchno to endrestrucfeed.
        this.addClickListeners("retbatchno");
        this.addClickListeners("feedbatchno");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The default org comes from the request context when its id is nonzero. Otherwise it is
        // the first org the user holds for the workbench permission item on pom_segreswork. When
        // that list is empty, org stays blank.
        super.afterCreateNewData(e);
        RequestContext rc = RequestContext.get();
        long orgId = rc.getOrgId();
        if(0L != orgId){
            this.getView().getModel().setValue("org", orgId);
        }else {
            // The permission cache is cleared before getAllPermissionOrgs runs, so the org list is
            // read after the cache reset rather than from earlier cached entries.
            PermissionServiceHelper.clearAllCache();
            Long userId = Long.parseLong(RequestContext.get().getUserId());
            String appId = ShowFormHelper.getBizAppId(getView().getFormShowParameter());
            String permItemId = "47150e89000000ac";//拆分改制工作台权限控制点
            List<Long> allPermissionOrgs = PermissionServiceHelper.getAllPermissionOrgs(userId, appId, "pom_segreswork", permItemId);
            if(allPermissionOrgs.size() > 0){
                this.getView().getModel().setValue("org", allPermissionOrgs.get(0));
            }
        }
    }

    /**
     * 点击事件：选择源单据或批号
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        // The clicked control's key chooses the action. srcbillno needs an org and then opens the
        // production order list. The two batch keys open the lot list for their own result entry.
        Control sourceField = (Control) evt.getSource();
        String key = sourceField.getKey();
        switch (key) {
            case "srcbillno": {
                DynamicObject org = (DynamicObject) this.getView().getModel().getValue("org");
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先录入“生产组织”。", "MftOrderEditTpl_11","bd-mpdm-formplugin",  new Object[0]));
                    break;
                }
                // showBillList opens the order list with a close callback under the same key.
                // closedCallBack later receives the selection under the action id srcbillno.
                this.showBillList(sourceField.getKey());
                break;
            }
            case "retbatchno":
            case "feedbatchno":{
                String entry = "retbatchno".equals(key)? "endrestrucreturn" : "endrestrucfeed";
                SplitResBenchService.showPageLotMainfileList(this,this.getView(),this.getView().getModel(),entry,key);
                break;
            }
            default:
                break;
        }
    }

    /**
     * @description 单据操作前事件，删除分录前同步删除关联的拆分/改制结果行
     * @param e
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        // Only beforedeleteentry is handled. On the order-based pages, the result rows tied to the
        // selected source row are deleted first, so no result rows outlive the source row they
        // came from.
        String key = ((AbstractOperate) e.getSource()).getOperateKey();
        if ("beforedeleteentry".equals(key)) {
            String entityId = this.getView().getEntityId();
            // The grid selection decides which source row is affected. When nothing is selected
            // the index is -1.
            int currentRowIndex = this.getSelectEntryRowIndex(beforeEntry);

            switch (entityId){
                case "pom_restructure_product":
                case "pom_segmentation_out":
                case "pom_segmentation_product":{
                    Object bill = this.getView().getModel().getValue("srcbillno", currentRowIndex);
                    // The match key joins bill number and entry sequence with "_". For bill MO1
                    // and seq 2 the key is "MO1_2", which matches result rows whose splitorderno
                    // is MO1 and splitorderentryno is 2. Other entries of the same order are kept.
                    // The key is built before the null check but used only when bill is not null.
                    String billNo = bill + "_" + this.getView().getModel().getValue("srcbillentryseq", currentRowIndex);
                    if(bill != null){
                        // getSegResType returns "seg" for the segmentation pages, whose results
                        // live in endsegment. The restructure pages use endrestrucorder.
                        String pageType = getSegResType(entityId);
                        String entryName = "endrestrucorder";
                        if("seg".equals(pageType)){
                            entryName = "endsegment";
                        }
                        DynamicObjectCollection afterDc = this.getView().getModel().getEntryEntity(entryName);
                        if(afterDc != null ){
                            // Positions come from indexOf on the same collection, so every
                            // matching row is passed to one deleteEntryRows call before the view
                            // is refreshed.
                            int[] afterRows = afterDc.stream().filter(d->(d.getString("splitorderno") + "_" + d.getString("splitorderentryno")).equals(billNo))
                                    .mapToInt(d -> afterDc.indexOf(d)).toArray();

                            this.getView().getModel().deleteEntryRows(entryName,afterRows);
                            this.getView().updateView(entryName);
                        }

                    }
                    break;
                }
                // On the inventory restructure page, result rows are matched by material instead
                // of by order. Every row whose splitsourcematerial equals the mftmaterial value
                // (read without a row index) is removed.
                case "pom_restructure_invent": {
                    DynamicObject oldMaterial = (DynamicObject) this.getView().getModel().getValue("mftmaterial");
                    clearEntryRowByMft(oldMaterial,"endrestrucorder");
                    break;
                }

                default:
                    break;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // After a segmentation or restructure run, SplitResBenchUtil.isRefreshQty inspects the
        // operation message. When it returns true, the page runs its dorefresh operation. A
        // missing operation result ends the handler.
        String operateKey = e.getOperateKey();

        OperationResult operationResult = e.getOperationResult();

        switch(operateKey){
            case "dosegmentation":
            case "dorestruc":{
                if(operationResult == null)return;
                String message = operationResult.getMessage();
                if(SplitResBenchUtil.isRefreshQty(message)){
                    this.getView().invokeOperation("dorefresh");
                }
                break;
            }

            default:
                break;
        }

    }

    /**
     * F7选择前事件，按字段设置可选范围
     * @param e
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // The lookup filter is chosen by field key. The parent entry name gives the return/feed
        // index used by the WBS and configured-code cases. For fields outside those two entries
        // the index is -1 and is not read.
        String fieldKey = e.getProperty().getName();
        String entry = e.getProperty().getParent().getName();
        int type = getEntryType(entry);
        switch (fieldKey) {
            case "retmftmaterial":
                // On the inventory restructure page the return material lookup is left open.
                // Elsewhere it needs the parent result row to name an order entry.
                if (!this.getView().getEntityId().equals("pom_restructure_invent")) {
                    retMftMaterialBeforeF7Select(e);
                }
                break;
            case "retsupplyorgid":
            case "feedsupplyorgid":
                retSupplyOrgBeforeF7Select(e);
                break;
            case "retwarehouse":
            case "feedwarehouse":
                retWarehouseBeforeF7Select(e);
                break;
            case "retlocation":
            case "feedlocation":
                locationBeforeF7Select(e);
                break;
            case "rettracknumber":
            case "feedtracknumber":
                retTrackNumberBeforeF7Select(e);
                break;
            case "retwbs":
            case "feedwbs":
                wbsBeforeF7Select(e, ENTRYKEY_MFTMATERIAL[type], ENTRYKEY_BDPROJECT[type]);
                break;
            case "retconfiguredcode":
            case "feedconfiguredcode":
                configuredCodeBeforeF7Select(e, ENTRYKEY_MFTMATERIAL[type]);
                break;
            case "retmanftech":
            case "feedmanftech":
                retmanftechBeforeF7Select(e);
                break;
            case "retreason":
            case "feedreason":
                reasonBeforeF7Select(e, fieldKey);
                break;
            case "bomid":
                // The inventory restructure page filters BOMs only by material and by version
                // validity at the current time. Other pages also apply business-type BOM types,
                // configured code, BOM time and WBS.
                if (this.getView().getEntityId().equals("pom_restructure_invent")) {
                    setResBOMF7Filter(e, entry);
                    break;
                }
                setBOMF7Filter(e, entry);
                break;
            case "processroute":
                processRouteBeforeF7Select(e, entry);
                break;
            case "besupplyorg":
                supplyOrgFieldBeforeF7Select(e);
                break;
            case "bewarehouse":
                warehouseFieldBeforeF7Select(e);
                break;
            case "belocation":
                locationFieldBeforeF7Select(e);
                break;
            default:
                break;
        }
    }

    /**
     * 添加行之后事件
     * @param e
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Each added row is handled by its own index, so a multi-row add processes every row.
        String propertyName = e.getEntryProp().getName();
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        for (RowDataEntity rowDataEntity : rowDataEntities) {
            int rowIndex = rowDataEntity.getRowIndex();

            // Only rows added to beforesegmentrestruc get mftorderentryid -1. Because case 10 of
            // propertyChanged reverts srcbillno edits while that id is nonzero, a new row rejects
            // a typed bill number until one is picked through the order list.
            if(!StringUtils.equals("endrestrucreturn",propertyName) && !StringUtils.equals("endrestrucfeed",propertyName)){
                if(beforeEntry.equals(propertyName)){
                    this.getView().getModel().setValue("mftorderentryid", -1l, rowIndex);
                }
            }

            // Rows of any entry that carries bewarehouse get the location field enabled or
            // disabled from the row's warehouse value. A new row without a warehouse has it
            // disabled.
            if (rowDataEntity.getDataEntity().containsProperty("bewarehouse")) {
                this.lockLocationField(getModel().getValue("bewarehouse", rowIndex), rowIndex);
            }
        }


    }

    /**
     * 单据中字段值改变事件
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        //设置doNoInvoke之后所有的关联操作都不执行，用于代码批量更新数据使用
        if (Objects.equals(getPageCache().get("doNoInvoke"), "true")) {
            // Both this plugin's handling and super.propertyChanged are skipped while the flag is
            // "true". Every writer in this class resets the flag to "false" once its write is
            // done.
            return;
        }

        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();

        // One iteration per changed row. A batch change to several rows runs the selected handler
        // once per row with that row's old and new values.
        for (ChangeData changeData : e.getChangeSet()) {
            IDataModel model = this.getView().getModel();
            Object newValue = changeData.getNewValue();
            Object oldValue = changeData.getOldValue();
            int rowIndex = changeData.getRowIndex();
            String entityName = e.getProperty().getParent().getName();
            // The return/feed index from the entity owning the changed property. It is -1 for
            // every other entry and the header.
            int type = getEntryType(entityName);
            String pageId = this.getView().getEntityId();
            int handlerIndex = -1;

            // Indexes 7 and 8 (the two result requiretype fields) and -1 have no case below, so
            // they fall to the default and do nothing.
            handlerIndex = getPropertyNameIndex(propertyName, handlerIndex);

            switch (handlerIndex) {
                // The org value is already changed when this runs. A first assignment (old value
                // null) is accepted silently; otherwise a Yes/No confirm is shown, and
                // confirmCallBack either clears the entries or restores the old org.
                case 0://生产组织
                    if (oldValue != null) {
                        this.showOrgClearForm((DynamicObject)oldValue, (DynamicObject)newValue,"org");
                    }
                    break;
                case 15:
                case 16://拆分/改制结果的供货组织实体
                    // The warehouse on the same side is cleared because retWarehouseBeforeF7Select
                    // only offers warehouses of the chosen supply org. A warehouse from the
                    // previous org would no longer match.
                    this.getView().getModel().setValue("retsupplyorgid".equals(propertyName) ? "retwarehouse" : "feedwarehouse", null, rowIndex);
                    break;
                case 1:
                case 2: //生产物料，赋值生产物料，辅助属性，基本单位
                    DynamicObject newMaterial = (DynamicObject)newValue;
                    // Clearing the material clears the linked master, inventory info, WBS,
                    // project, requiretype and unit fields of the same return or feed row.
                    if(newValue==null) {
                        this.getView().getModel().setValue(ENTRYKEY_MFTMASTERID[type], null, rowIndex);
                        this.getView().getModel().setValue(ENTRYKEY_MATERIELINV[type], null, rowIndex);
                        this.getView().getModel().setValue(ENTRYKEY_WBS[type], null, rowIndex);
                        this.getView().getModel().setValue(ENTRYKEY_BDPROJECT[type], null, rowIndex);
                        this.getView().getModel().setValue(ENTRYKEY_REQUIRETYPE[type], null, rowIndex);
                        this.getView().getModel().setValue(ENTRYKEY_MATERIALUNITID[type], null, rowIndex);

                    } else {
                        //获取生产物料库存信息
                        DynamicObject org = (DynamicObject)this.getView().getModel().getValue("org");
                        DynamicObject masterid = (DynamicObject) newMaterial.get("masterid");
                        // Inventory info is looked up by the current production org and the
                        // material master. The base unit is taken from that master.
                        DynamicObject materialInvInfo = MaterialInvInfoHelper.getMaterialInvInfo(org, masterid);
                        this.getView().getModel().setValue(ENTRYKEY_MATERIELINV[type],materialInvInfo,rowIndex);
                        this.getView().getModel().setValue(ENTRYKEY_MFTMASTERID[type], masterid, rowIndex);
                        this.getView().getModel().setValue(ENTRYKEY_MATERIALUNITID[type], masterid.getDynamicObject("baseunit"), rowIndex);
                    }
                    // The master is read back from the model, so the enable state of the auxiliary
                    // property field follows what was just written. Without a master, the field is
                    // disabled.
                    DynamicObject masterId = (DynamicObject) this.getView().getModel().getValue(ENTRYKEY_MFTMASTERID[type]);
                    auxPropertyControl(rowIndex, masterId, entityName, ENTRYKEY_AUXPROPERTYID[type]);
                    break;
                case 3: //拆分/改制结果的工程项目
                case 4:
                    // A new project keeps the row's WBS only when the WBS belongs to it. Otherwise
                    // the WBS is cleared.
                    projectPropertyChange((DynamicObject)newValue, ENTRYKEY_WBS[type], rowIndex);
                    break;
                case 5://拆分/改制结果的WBS
                case 6:
                    // A chosen WBS writes its own project into the project field of the same row.
                    wbsPropertyChange((DynamicObject)newValue, ENTRYKEY_BDPROJECT[type], rowIndex);
                    break;
                // Runs only when the parent result row names an order entry (splitorderseq) and
                // the return row has a material. Without a material, it shows a tip and stops.
                case 9://退料结果行的计划退料基本数量
                    if (newValue != null) {
                        BigDecimal returnbaseqty = (BigDecimal)newValue;
                        DynamicObject endrestrucreturn = model.getEntryRowEntity("endrestrucreturn", rowIndex);
                        DynamicObject endrestrucorder = (DynamicObject) endrestrucreturn.getParent();
                        if (endrestrucorder != null) {
                            DynamicObject orderentryid = endrestrucorder.getDynamicObject("splitorderseq");
                            if (orderentryid != null) {
                                DynamicObject material = endrestrucreturn.getDynamicObject("retmftmaterial");
                                if(material == null){
                                    this.getView().showTipNotification(ResManager.loadKDString("请先录入物料。", "MftOrderEditTpl_9","bd-mpdm-formplugin", new Object[0]));
                                    break;
                                }
                                DynamicObjectCollection entrys = QueryServiceHelper.query("pom_mftstock", "stockentry.materialid, stockentry.cansendqty", new QFilter[]{new QFilter("orderentryid.id", QCP.equals, orderentryid.get("id"))});
                                if (entrys != null) {
                                    // Takes the cansendqty of the first stock entry whose material
                                    // id equals the return row's material. It is zero when no
                                    // stock entry matches.
                                    BigDecimal cansendqty = entrys.stream().filter(entry->entry.getLong("stockentry.materialid") == material.getLong("id")).map(d -> d.getBigDecimal("stockentry.cansendqty")).findFirst().orElse(BigDecimal.ZERO);
                                    if (returnbaseqty.compareTo(cansendqty) < 0) {
                                    }
                                }

                            }
                        }
                    }
                    break;
                case 10: //源单据编码的单据编号
                    // A nonzero mftorderentryid means the row is bound to a picked order entry;
                    // new rows hold -1. In that case the typed value is replaced by the old one
                    // (with doNoInvoke set), and the user is told to pick a production order
                    // instead.
                    Object entryId = this.getView().getModel().getValue("mftorderentryid",rowIndex);
                    if ( entryId != null && !Objects.equals(entryId,0L)) {
                        setOrderInfo(oldValue, rowIndex);
                        this.getView().showTipNotification(ResManager.loadKDString("请选择生产工单。", "SplitResWorkBenchEdit_7","bd-mpdm-formplugin", new Object[0]));
                        break;
                    }
                    // When a bill number is replaced, the row's total separable quantities are
                    // cleared. Result rows whose splitorderno equals the old number are deleted.
                    // This happens under doNoInvoke, so these writes do not re-enter this handler.
                    if (oldValue != null){
                        String oldBillNo = oldValue.toString();
                        this.getPageCache().put("doNoInvoke", "true");
                        clearEntryRow(beforeEntry, rowIndex);
                        String pageType = getSegResType(pageId);
                        String entryName = "endrestrucorder";
                        if("seg".equals(pageType)){
                            entryName = "endsegment";
                        }
                        DynamicObjectCollection afterDc = this.getView().getModel().getEntryEntity(entryName);
                        if(afterDc != null ){
                            // This match uses the order number alone, so result rows of every
                            // entry of the old order are removed. beforeDoOperation instead
                            // matches bill number plus entry sequence.
                            int[] afterRows = afterDc.stream().filter(d->d.getString("splitorderno").equals(oldBillNo))
                                    .mapToInt(d -> afterDc.indexOf(d)).toArray();
                            this.getView().getModel().deleteEntryRows(entryName,afterRows);
                            this.getView().updateView(beforeEntry);
                            this.getView().updateView(entryName);
                        }
                        this.getPageCache().put("doNoInvoke", "false");
                    }
                    // A typed number is re-checked against getOrderFilter. If no order matches,
                    // srcbillno is blanked; otherwise it is rewritten with the stored billno. Both
                    // writes go through setOrderInfo.
                    String orderno = (String) this.getView().getModel().getValue("srcbillno",rowIndex);
                    if ( !StringUtils.isBlank(orderno)) {
                        QFilter filter = new QFilter("billno", QCP.equals, orderno);
                        List<QFilter> filters = getOrderFilter();
                        filters.add(filter);
                        QFilter[] filterArray = new QFilter[filters.size()];
                        DynamicObject order = BusinessDataServiceHelper.loadSingle("pom_mftorder", "billno", filters.toArray(filterArray));
                        if (order == null) {
                            setOrderInfo(null,rowIndex);
                            break;
                        }
                        setOrderInfo(order.getString("billno"),rowIndex);

                    } else {
                        setOrderInfo(null,rowIndex);
                    }
                    break;
                case 11:
                    // Only the inventory restructure page reacts. A material already used on
                    // another source row is rejected and cleared. Otherwise result rows built from
                    // the old material are removed, and the unit, inventory, route and BOM fields
                    // are refilled for the new one.
                    if("pom_restructure_invent".equals(pageId)){
                        DynamicObject material = (DynamicObject)newValue;
                        if(checkInvMaterial(material,rowIndex)){
                            this.getPageCache().put("doNoInvoke", "true");
                            this.getView().getModel().setValue("mftmaterial", null, rowIndex);
                            this.getPageCache().put("doNoInvoke", "false");
                            this.getView().showTipNotification(ResManager.loadKDString("当前所选物料已存在。", "SplitResWorkBenchEdit_9","bd-mpdm-formplugin", new Object[0]));
                            break;
                        }

                        clearEntryRowByMft( (DynamicObject)oldValue,"endrestrucorder");
                        updateMaterialFields(material,rowIndex,entityName);
                    }
                    break;


                case 12://需求跟踪号
                case 13:
                    // Runs for splitrequiretype on any page, and for either requiretype field on
                    // the inventory restructure page. The route and BOM are recomputed from the
                    // material in effect for that row.
                    if("splitrequiretype".equals(propertyName) || "pom_restructure_invent".equals(pageId)){
                        // The material key is mftmaterial only when requiretype changes on the
                        // inventory restructure page. Every other accepted combination reads
                        // splitmaterial.
                        String materialKey = "pom_restructure_invent".equals(pageId) && "requiretype".equals(propertyName)? "mftmaterial"
                                : "splitmaterial";
                        Map<String, String> fields = SplitResBenchService.getChangeFields(entityName);
                        DynamicObject mftmaterial = (DynamicObject) this.getView().getModel().getValue(materialKey);

                        setProcessRoute(fields,mftmaterial,rowIndex);

                        // setBom needs the material master. With no material, it is called with a
                        // null master.
                        setBom(rowIndex,mftmaterial == null ? null : mftmaterial.getDynamicObject("masterid"),fields);
                    }
                    break;
                case 14:
                    DynamicObject transactiontype = (DynamicObject) newValue;
                    if (transactiontype != null) {
                        // The transaction type is reloaded from cache by id to read its
                        // transactiontype reference, which fills biztype. The separable quantities
                        // are then recomputed, because updateSegAbleQty requires a transaction
                        // type.
                        long transId = (long) transactiontype.getPkValue();
                        transactiontype = TransactionTypeQueryHelper.getDataCacheByID(transId);
                        DynamicObject bizType = (DynamicObject) transactiontype.get("transactiontype");
                        if (bizType != null) {
                            this.getView().getModel().setValue("biztype", bizType,rowIndex);
                        }
                        updateSegAbleQty(rowIndex);
                    }
                    break;

                // Operation numbers must be digits and greater than every number in earlier rows.
                // With earlier rows 10 and 20, typing 15 resets to "10" with a tip, and typing 30
                // is kept. A valid number has no break here and continues into the checks of cases
                // 19 and 20.
                case 17:
                case 18:{

                    String newTooprNo = (newValue == null ? "" : newValue.toString());
                    if(StringUtils.isNotEmpty(newTooprNo) && newTooprNo.matches("\\d+")  ){
                        int newTooprNoValue = Integer.parseInt(newTooprNo);
                        int maxTooprno = getMaxTooprno(rowIndex,propertyName);

                        if (newTooprNoValue <= maxTooprno) {
                            this.getView().getModel().setValue(propertyName,"10",rowIndex);
                            this.getView().showTipNotification(ResManager.loadKDString("请根据当前已有工序号填写正确顺序排列的工序号。", "ResInProductEdit_0","bd-mpdm-formplugin", new Object[0]));
                            break;
                        }
                    }else{
                        this.getView().getModel().setValue(propertyName,"10",rowIndex);
                        this.getView().showTipNotification(ResManager.loadKDString("请根据当前已有工序号填写正确顺序排列的工序号。", "ResInProductEdit_0","bd-mpdm-formplugin", new Object[0]));
                        break;
                    }
                }
                case 19:
                case 20:
                    // A value that is not a positive digit string ("0" counts as invalid) is
                    // replaced. The old value is used when it passes isInteger; otherwise "10" is
                    // used for operation numbers and "1" for the other fields. val differs from
                    // newValue only when a replacement was chosen.
                    if (!isInteger(newValue)) {
                        Object val = newValue;
                        if (isInteger(oldValue)) {
                            val = oldValue;
                        } else {
                            if ("retoprno".equals(propertyName)
                                    || "feedoprno".equals(propertyName)) {
                                val = "10";
                            } else {
                                val = "1";
                            }
                        }
                        if (val != newValue) {
                            this.getView().getModel().setValue(propertyName, val);
                        }
                    }
                    break;
                case 21:
                    // 切换供货组织时清除仓库
                    this.getModel().setValue("bewarehouse", null, rowIndex);
                    break;
                case 22:

                    // A new warehouse invalidates the chosen location. The location field is then
                    // enabled only if the warehouse has isopenlocation set.
                    this.getModel().setValue("belocation", null, rowIndex);
                    this.lockLocationField(newValue, rowIndex);
                    break;

                default:
                    break;

            }

        }
    }

    /**
     * Maps each handled property name to a case number of propertyChanged, or -1. The handlerIndex
     * argument is overwritten on every path.
     */
    private int getPropertyNameIndex(String propertyName, int handlerIndex) {
        switch (propertyName) {
            case "org":
                handlerIndex = 0;
                break;
            case "retmftmaterial":
                handlerIndex = 1;
                break;
            case "feedmftmaterial":
                handlerIndex = 2;
                break;
            case "retbdproject":
                handlerIndex = 3;
                break;
            case "feedbdproject":
                handlerIndex = 4;
                break;
            case "retwbs":
                handlerIndex = 5;
                break;
            case "feedwbs":
                handlerIndex = 6;
                break;
            case "retrequiretype":
                handlerIndex = 7;
                break;
            case "feedrequiretype":
                handlerIndex = 8;
                break;
            case "retplanreturnbaseqty":
                handlerIndex = 9;
                break;
            case "srcbillno":
                handlerIndex = 10;
                break;
            case "mftmaterial":
                handlerIndex = 11;
                break;
            case "requiretype":
                handlerIndex = 12;
                break;
            case "splitrequiretype":
                handlerIndex = 13;
                break;
            case "transactiontype":
                handlerIndex = 14;
                break;
            case "retsupplyorgid":
                handlerIndex = 15;
                break;
            case "feedsupplyorgid":
                handlerIndex = 16;
                break;
            case "retoprno":
                handlerIndex = 17;
                break;
            case "feedoprno":
                handlerIndex = 18;
                break;
            case "retoprparent":
                handlerIndex = 19;
                break;
            case "feedoprparent":
                handlerIndex = 20;
                break;
            case "besupplyorg":
                handlerIndex = 21;
                break;
            case "bewarehouse":
                handlerIndex = 22;
                break;
            default:
                handlerIndex = -1;
        }
        return handlerIndex;
    }

    /**
     * 关闭窗口后回调事件
     * @param e
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // A null return (closed without a choice) or the diffbomimport action ends here. Any other
        // return is treated as a list selection of production order entries.
        String actionKey = e.getActionId();
        if (e.getReturnData() == null || "diffbomimport".equalsIgnoreCase(actionKey)) {
            return;
        }

        ListSelectedRowCollection rows = (ListSelectedRowCollection)e.getReturnData();
        //获取选择的单据主键
        Object pk = rows.get(0).getPrimaryKeyValue();
        String billNo = rows.get(0).getBillNo();
        Object entryKey = rows.get(0).getEntryPrimaryKeyValue();

        DynamicObjectCollection dc = this.getView().getModel().getEntryEntity(beforeEntry);
        if(dc != null ){
            // Rejects an order entry already bound to a source row. existingRow is the 1-based row
            // number for the message: a match at index 2 reports row 3.
            int existingRow =  dc.stream().filter(d->entryKey.equals(d.getLong("mftorderentryid"))).findFirst()
                    .map(d->dc.indexOf(d) + 1).orElse(-1);

            if(existingRow != -1){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("生产工单“%1$s”当前所选分录已存在于第“%2$s”行，请勿重复选取。", "SplitResWorkBenchEdit_8", "bd-mpdm-formplugin", new Object[0]), billNo, existingRow));
                return;
            }
        }

        // Reached only when the picked entry id is not already on a source row. The row filled is
        // the one selected in the source grid.
        if( StringUtils.equalsIgnoreCase("srcbillno", actionKey)) {
            //获取当前单据行号
            int currentRowIndex = this.getSelectEntryRowIndex(beforeEntry);

            DynamicObject mftorder = BusinessDataServiceHelper.loadSingle(pk, "pom_mftorder");
            //更新生产件分录中的数据
            updateOrderEntry(mftorder, rows, currentRowIndex);
        }
    }

    /**
     * Fills a source row from a picked order entry. srcbillno is written while mftorderentryid is
     * null, so case 10 of propertyChanged does not revert it. The real entry id is written
     * afterwards. On the three order-based pages, the mapped fields, units, quantities and
     * separable amounts follow.
     */
    public void updateOrderEntry(DynamicObject mftorder,ListSelectedRowCollection rows,int currentRowIndex){

        if ( mftorder != null) {
            this.getView().getModel().setValue("mftorderentryid", null, currentRowIndex);
            DynamicObjectCollection dc = mftorder.getDynamicObjectCollection("treeentryentity");
            Object entryId = rows.get(0).getEntryPrimaryKeyValue();
            // The entry is found in the order's treeentryentity by primary key. When none matches,
            // srcbillentryseq is left as it was, and the later copy and quantity steps skip
            // because entry is null.
            DynamicObject entry =  dc.stream().filter(d -> Objects.equals(entryId, d.getPkValue())).findFirst().orElse(null);

            if (entry != null) {
                int index = entry.getInt("seq");
                this.getView().getModel().setValue("srcbillentryseq", index, currentRowIndex);
            }
            this.getView().getModel().setValue("srcbillno", rows.get(0).getBillNo(), currentRowIndex);
            // A null entry id is stored as 0.
            this.getView().getModel().setValue("mftorderentryid", Long.valueOf(entryId == null ? "0" : entryId.toString()), currentRowIndex);
            DynamicObject transactiontype = mftorder.getDynamicObject("transactiontype");
            this.getView().getModel().setValue("transactiontype", transactiontype, currentRowIndex);

            this.getView().getModel().setValue("orderseq", entry, currentRowIndex);
            // Order entry fields whose names differ from the row's field names, keyed source to
            // target. Fields with the same name are handled through useFields.
            Map<String,String> fieldMap = new HashMap<>(4); //不是同名的
            fieldMap.put("producedept", "orderproducedept");
            fieldMap.put("stockqty", "inwarbaseqty");
            fieldMap.put("material", "mftmaterial");
            fieldMap.put("materielmasterid", "material");

            String entityName = this.getView().getEntityId();
            if ("pom_restructure_product".equals(entityName) ||
                    "pom_segmentation_out".equals(entityName) ||
                    "pom_segmentation_product".equals(entityName)) {
                // The mapped copy runs between beginInit and endInit; the updateFields loop then
                // refreshes those fields in the view. billtype, biztype and auxproperty are
                // written after endInit.
                this.getView().getModel().beginInit();
                this.closedCallBackByField(entry,fieldMap,currentRowIndex);
                this.getView().getModel().endInit();

                for(String field : updateFields){
                    this.getView().updateView(field, currentRowIndex);
                }
                //处理产品改制中单据类型和业务类型不是独立取值的
                this.getView().getModel().setValue("billtype", mftorder.getDynamicObject("billtype"), currentRowIndex);
                if(transactiontype != null){
                    this.getView().getModel().setValue("biztype", transactiontype.getDynamicObject("transactiontype"), currentRowIndex);
                }

                this.getView().getModel().setValue("auxproperty",entry == null ? null : entry.getDynamicObject("auxproperty"),currentRowIndex);
                this.closedCallBackByField(entry,currentRowIndex);
                // updateQty derives the base and unit quantities from the entry. updateSegAbleQty
                // then reads the transactiontype and orderseq values set just above.
                this.updateQty(entry, currentRowIndex);
                this.updateSegAbleQty(currentRowIndex);
            }
        }
    }

    /**
     * 获取生产工单对单过滤条件:单据状态为已审核，业务状态为"正常"，计划状态为"下达"或"计划确认"，且属于当前生产组织
     *
     * @return 对单过滤条件列表
     */
    private List<QFilter> getOrderFilter(){
        // Used only to re-check a typed bill number in case 10. It requires plan status TRANSMIT
        // or PLANSURE, biz status NORMAL and billstatus "C". Without an org it filters on org.id
        // equal to 0.
        IDataModel model = this.getView().getModel();
        QFilter planFilter = new QFilter("treeentryentity.planstatus", QCP.in, new String[]{ManuBillPlanStatusEnum.TRANSMIT.getValue(), ManuBillPlanStatusEnum.PLANSURE.getValue()});
        QFilter bizFilter = new QFilter("treeentryentity.bizstatus", QCP.equals, ManuBillBizStatusEnum.NORMAL.getValue());
        QFilter auditFilter = new QFilter("billstatus", QCP.equals, "C");

        List<QFilter> filters = new ArrayList<>();
        DynamicObject org = (DynamicObject)model.getValue("org");
        QFilter orgFilter ;
        if (org != null) {
            orgFilter = new QFilter("org.id", QCP.equals, org.getPkValue());
        } else {
            orgFilter = new QFilter("org.id", QCP.equals, 0L);
        }
        filters.add(planFilter);
        filters.add(bizFilter);
        filters.add(auditFilter);
        filters.add(orgFilter);
        return filters;
    }

    /**
     * Opens the production order list with a close callback keyed by the source field. Only
     * srcbillno maps to an entity; any other key opens nothing.
     */
    private void showBillList(String sourcekey) {
        IDataModel model = this.getView().getModel();
        String entityNumber = null;
        if (StringUtils.equalsIgnoreCase(sourcekey, "srcbillno")) {
            entityNumber = "pom_mftorder";
        }

        if (!StringUtils.isEmpty(entityNumber)) {
            List<QFilter> qFilters = new ArrayList<>();
            // The list requires billstatus "C", NORMAL biz status, no init bills, producttype "C"
            // on the entry, and the current org (or org 0 when none is set).
            qFilters.add(new QFilter("billstatus", QCP.equals, "C"));
            qFilters.add(new QFilter("treeentryentity.bizstatus", QCP.equals, ManuBillBizStatusEnum.NORMAL.getValue()));
            qFilters.add(new QFilter("isinitbill", QCP.equals, Boolean.FALSE));
            qFilters.add(new QFilter("treeentryentity.producttype", QCP.equals, "C"));

            DynamicObject org = (DynamicObject)model.getValue("org");
            QFilter orgFilter;
            if (org != null) {
                orgFilter = new QFilter("org", QCP.equals, org.getPkValue());
            } else {
                orgFilter = new QFilter("org", QCP.equals, 0L);
            }
            // Order entries already referenced by a source row's orderseq are excluded with
            // not_in, so an entry cannot be picked twice from the list. closedCallBack also checks
            // for duplicates.
            Set<Long> ids = new HashSet<>(8);
            DynamicObjectCollection before = this.getModel().getEntryEntity(beforeEntry);
            for (DynamicObject dynamicObject : before) {
                DynamicObject orderSeq = dynamicObject.getDynamicObject("orderseq");
                if(orderSeq != null){
                    ids.add((Long) orderSeq.getPkValue());
                }
            }
            qFilters.add(new QFilter("treeentryentity.id", QCP.not_in, ids));
            qFilters.add(orgFilter);
            ListShowParameter showParameter = ShowFormHelper.createShowListForm(entityNumber, false);
            showParameter.getListFilterParameter().setQFilters(qFilters);
            CloseCallBack closeCallBack = new CloseCallBack(this,sourcekey);
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Writes srcbillno with doNoInvoke set, so case 10 does not react to its own write.
     */
    private void setOrderInfo(Object billNo,int currentRowIndex) {
        this.getPageCache().put("doNoInvoke", "true");
        this.getView().getModel().setValue("srcbillno", billNo, currentRowIndex);
        this.getPageCache().put("doNoInvoke", "false");
    }


    /**
     *  按字段映射把选择数据的值赋给当前行
     *
     * @param returnData 选择的数据
     * @param fieldMap 来源字段与目标字段的映射
     */
    private void closedCallBackByField(DynamicObject returnData, Map<String,String> fieldMap, int rowIndex){

        // Nothing is written when the order entry is missing. Otherwise each source field value is
        // set on its mapped target field of the row.
        if(returnData != null){
            fieldMap.forEach((key,value)->{
                Object sourceValue = returnData.get(key);

                this.getView().getModel().setValue(value, sourceValue, rowIndex);
            });
        }
    }

    /**
     * 更新拆分/改制数据
     */
    private void closedCallBackByField(DynamicObject returnData,int rowIndex) {
        // The unit fields are cleared and then set by id. A missing unit on the order entry
        // becomes id 0.
        if(returnData != null){
            //先清空单位字段，再按ID重新赋值
            this.getView().getModel().setValue("unit", null, rowIndex);
            this.getView().getModel().setValue("baseunit", null, rowIndex);
            this.getView().getModel().setValue("auxptyunit", null, rowIndex);
            for(String field : useFields){
                if(field.equals("unit") || field.equals("baseunit") || field.equals("auxptyunit")){
                    this.getView().getModel().setItemValueByID(field, returnData.getDynamicObject(field) == null ? 0 : returnData.getDynamicObject(field).getPkValue(), rowIndex);

                }else {
                    this.getView().getModel().setValue(field, returnData.get(field), rowIndex);
                }
            }
        }
    }

    /**
     * Runs only when the row has both a transaction type and an order entry (orderseq).
     * OrderCommonService computes the separable base quantity for that single entry id. The result
     * is converted from the base unit to the row unit through the row material and stored in both
     * fields.
     */
    public void updateSegAbleQty(int rowIndex){
        DynamicObject transactiontype = (DynamicObject) this.getView().getModel().getValue("transactiontype",rowIndex);
        DynamicObject orderseq = (DynamicObject) this.getView().getModel().getValue("orderseq",rowIndex);
        if(transactiontype != null && orderseq != null){
            DynamicObject material = (DynamicObject) this.getView().getModel().getValue("material",rowIndex);

            Set<Long> orderseqs = new HashSet<>();
            long entryOrderId = Long.parseLong(orderseq.getPkValue().toString());
            orderseqs.add(entryOrderId);
            OrderCommonService os = new OrderCommonService();
            logger.info("可拆分基本数量参数：{工单分录}："+orderseqs);
            Map<Long, BigDecimal> separablebaseqtyMap = os.calSeparableBaseQty("pom_mftorder", orderseqs);
            logger.info("可拆分基本数量："+separablebaseqtyMap);
            BigDecimal separablebaseqty = separablebaseqtyMap.get(entryOrderId);

            DynamicObject baseUnit = (DynamicObject) this.getView().getModel().getValue("baseunit",rowIndex);
            DynamicObject unit = (DynamicObject) this.getView().getModel().getValue("unit",rowIndex);

            BigDecimal separableqty =  BillUnitAndQtytHelper.getDesQtyConv(material,baseUnit,separablebaseqty,unit);

            this.getView().getModel().setValue("separablebaseqty", separablebaseqty, rowIndex);
            this.getView().getModel().setValue("separableqty", separableqty,rowIndex);
        }
    }



    /**
     * 更新拆分/改制数量
     */
    private void updateQty(DynamicObject returnData,int rowIndex) {
        // The reported quantity is converted from the entry unit to the base unit. The stock
        // quantity is converted from the base unit to the entry unit. Both conversions use the
        // entry's material master.
        if(returnData != null) {
            DynamicObject unit = returnData.getDynamicObject("unit");
            BigDecimal rptqty = returnData.getBigDecimal("rptqty");
            BigDecimal inwarbaseqty = returnData.getBigDecimal("stockqty");
            DynamicObject baseunit = returnData.getDynamicObject("baseunit");
            DynamicObject masteridObj = returnData.getDynamicObject("materielmasterid");

            //计算基本数量
            BigDecimal rptbaseqty = BillUnitAndQtytHelper.getDesQtyConv(masteridObj,unit, rptqty, baseunit);
            //计算主单位数量
            BigDecimal inwarqty= BillUnitAndQtytHelper.getDesQtyConv(masteridObj,baseunit, inwarbaseqty, unit);

            this.getView().getModel().setValue("rptbaseqty", rptbaseqty, rowIndex);
            this.getView().getModel().setValue("inwarqty", inwarqty,rowIndex);
        }
    }

    /**
     * Checks a copy of the source rows with the current row removed by index. Rows [A,B,A] with
     * rowIndex 2 leave [A,B], so A counts as a duplicate. A null material or empty entry returns
     * false.
     */
    public boolean checkInvMaterial(DynamicObject material,int rowIndex ){
        DynamicObjectCollection dc = this.getView().getModel().getEntryEntity(beforeEntry);

        if(material != null && dc != null && !dc.isEmpty()){
            //在副本上排除当前行，避免改动分录数据
            List<DynamicObject> others = new ArrayList<>(dc);
            others.remove(rowIndex);
            return others.stream().filter(d->d.getDynamicObject("mftmaterial") != null).map(d->d.getDynamicObject("mftmaterial"))
                    .anyMatch(d->d.getPkValue().equals(material.getPkValue()));
        }
        return false;
    }

    /**
     * Field keys come from SplitResBenchService.getChangeFields for the entry. For any entry
     * except the source entry, the split quantities reset to 0 first. Only endrestrucorder also
     * gets inventory info, process route and BOM.
     */
    public void updateMaterialFields(DynamicObject mftMaterial,int rowIndex,String entryName){
        Map<String, String> fields = SplitResBenchService.getChangeFields(entryName);

        String orgKey = "org";
        String masteridKey = fields.get("masteridKey");   //分录物料字段
        String unitKey = fields.get("unitKey");           //分录单位字段
        String baseunitKey = fields.get("baseunitKey");   //分录基本单位字段
        String auxptyunitKey = fields.get("auxptyunitKey");   //分录辅助单位字段
        String auxpropertyKey = fields.get("auxpropertyKey");   //分录辅助属性字段
        String processRouteKey = fields.get("processRouteKey");
        String bomKey = fields.get("bomKey");

        if (!beforeEntry.equals(entryName)) {  //拆分结果/改制结果批量赋值
            //切换物料时，清空拆分改制数量
            this.getView().getModel().setValue("splitqty", 0, rowIndex);
            this.getView().getModel().setValue("splitbaseqty", 0, rowIndex);
            this.getView().getModel().setValue("splitauxptyqty", 0, rowIndex);
        }
        if (mftMaterial != null) {
            DynamicObject org = (DynamicObject) this.getView().getModel().getValue(orgKey);

            // The master is reloaded through MaterialQueryHelper's cache by id. The master, base
            // unit and auxiliary unit come from it, while the unit comes from the production
            // material's mftunit.
            DynamicObject bdMaterial = MaterialQueryHelper.getDataCacheByID(mftMaterial.getDynamicObject("masterid").getPkValue());
            this.getView().getModel().setValue(masteridKey, bdMaterial, rowIndex);
            this.getView().getModel().setValue(unitKey, mftMaterial.getDynamicObject("mftunit"), rowIndex);
            this.getView().getModel().setValue(baseunitKey, bdMaterial.getDynamicObject("baseunit"), rowIndex);
            this.getView().getModel().setValue(auxptyunitKey, bdMaterial.getDynamicObject("auxptyunit"), rowIndex);

            if("endrestrucorder".equals(entryName)) { //拆分/改制结果
                //获取生产物料库存信息
                DynamicObject materialInvInfo = MaterialInvInfoHelper.getMaterialInvInfo(org, bdMaterial);
                this.getView().getModel().setValue("splitmaterielinv", materialInvInfo, rowIndex);


                //生产方式+工艺路线
                setProcessRoute(fields,mftMaterial,rowIndex);

                //设置BOM
                setBom(rowIndex, mftMaterial.getDynamicObject("masterid"),fields);
            }

        } else {
            if("endrestrucorder".equals(entryName)) {
                this.getView().getModel().setValue("splitmaterielinv", null, rowIndex);

            }
            // Clearing the material clears the linked master, units, auxiliary property, route and
            // BOM of the row.
            this.getView().getModel().setValue(masteridKey, null, rowIndex);
            this.getView().getModel().setValue(unitKey, null, rowIndex);
            this.getView().getModel().setValue(baseunitKey, null, rowIndex);
            this.getView().getModel().setValue(auxptyunitKey, null, rowIndex);
            this.getView().getModel().setValue(auxpropertyKey, null, rowIndex);
            this.getView().getModel().setValue(processRouteKey, null, rowIndex);
            this.getView().getModel().setValue(bomKey, null, rowIndex);

        }
    }

    /**
     * Routes are recomputed only when SplitResBenchService.checkProcessRoute accepts the row's
     * transaction type; otherwise the existing route stays. Candidates are queried by material,
     * org, requiretype and WBS, and OrderCommonService.filterByorderBy picks the one stored.
     */
    public void setProcessRoute(Map<String, String> fields,DynamicObject mftMaterial,int rowIndex){
        String processRouteKey = fields.get("processRouteKey");
        String transactiontypeKey = fields.get("transactiontypeKey"); //分录业务类型字段
        String requiretypeKey = fields.get("requiretypeKey"); //分录跟踪号字段
        String wbsKey = fields.get("wbsKey");

        DynamicObject transactionType = (DynamicObject) this.getView().getModel().getValue(transactiontypeKey, rowIndex);
        DynamicObject org = (DynamicObject)this.getView().getModel().getValue("org");

        if(SplitResBenchService.checkProcessRoute(transactionType)){

            Map<Object, DynamicObject> processrouteMap = MsProcessRouteQueryHelper.queryRouteMapFromCache(mftMaterial, org, null, null, (DynamicObject) this.getView().getModel().getValue(requiretypeKey, rowIndex),
                    (DynamicObject) this.getView().getModel().getValue(wbsKey, rowIndex), null, null, null);

            OrderCommonService orderCommonService = new OrderCommonService();
            DynamicObject processroute = orderCommonService.filterByorderBy(processrouteMap);
            this.getView().getModel().setValue(processRouteKey, processroute, rowIndex);
        }
    }

    /**
     * A WBS is kept only when its project.number equals the new project's number. A null project,
     * or a WBS of another project, clears the WBS. An empty WBS is left as is.
     */
    public void projectPropertyChange(DynamicObject bdproject, String wbsKey, int rowIndex){
        DynamicObject wbs;

        if (this.getView().getModel().getValue(wbsKey, rowIndex) != null) {
            wbs = (DynamicObject)this.getView().getModel().getValue(wbsKey, rowIndex);
            if (bdproject != null && StringUtils.equals(bdproject.getString("number"), wbs.getString("project.number"))) {
                return;
            }
            this.getView().getModel().setValue(wbsKey, null, rowIndex);
        }

    }

    /**
     * A WBS that is null, or whose text form is "0", leaves the project unchanged.
     */
    public void wbsPropertyChange(DynamicObject wbs,String projectKey,int rowIndex){
        if (wbs != null && !"0".equals(wbs.toString())) {
            this.getView().getModel().setValue(projectKey, wbs.get("project"), rowIndex);
        }
    }


    /**
     * The BOM is chosen from cache by master, org, manufacturing version, BOM types of the
     * transaction type, auxiliary property, configured code, requiretype, WBS and the BOM time.
     * Without a BOM time, the current time is used; without a configured code, id 0 is passed.
     */
    public void setBom(int rowIndex, DynamicObject masterId,Map<String, String> fields){
        IDataModel model = this.getView().getModel();

        String orgKey = fields.get("orgKey");
        String bomtimeKey = fields.get("bomtimeKey");
        String manuversionKey = fields.get("manuversionKey"); //生产版本字段
        String configuredcodeKey = fields.get("configuredcodeKey"); //配置代码字段
        String auxpropertyKey = fields.get("auxpropertyKey"); //辅助属性字段
        String requiretypeKey = fields.get("requiretypeKey"); //需求跟踪号字段
        String wbsKey = fields.get("wbsKey"); //工程WBS字段
        String bomKey = fields.get("bomKey");
        String transactiontypeKey = fields.get("transactiontypeKey");
        Date expendbomtime = (Date) model.getValue(bomtimeKey, rowIndex);
        if (expendbomtime == null) {
            expendbomtime = new Date();
        }
        DynamicObject org = (DynamicObject) model.getValue(orgKey);

        // The transaction type is read without a row index. With no transaction type, or one
        // without BOM types, an empty type set is passed.
        DynamicObject transactiontype = (DynamicObject)model.getValue(transactiontypeKey);
        Set<Long> bomTypeIDSet = getBomTypeIDSet(transactiontype);
        String orderByStr = "";

        DynamicObject manuversion = (DynamicObject) model.getValue(manuversionKey, rowIndex);
        if (manuversion != null) {
            manuversion = MsManuVersionQueryHelper.getDataCacheByID(manuversion.getPkValue());
        }

        DynamicObject configcode = (DynamicObject) model.getValue(configuredcodeKey, rowIndex);
        Long configcodeId = configcode == null ? 0 : Long.parseLong(configcode.getPkValue().toString());
        DynamicObject auxproperty = (DynamicObject) model.getValue(auxpropertyKey, rowIndex);
        DynamicObject requireType = (DynamicObject) model.getValue(requiretypeKey, rowIndex);
        DynamicObject wbs = (DynamicObject) model.getValue(wbsKey, rowIndex);

        DynamicObject bom = MsBomQueryHelper.getBomFromCache(masterId, org.getLong("id"), manuversion, bomTypeIDSet, auxproperty, configcodeId, requireType, wbs, null, null, expendbomtime, null, orderByStr);
        this.getView().getModel().setValue(bomKey, bom, rowIndex);
    }

    /**
     * Collects the ids of the transaction type's bomtypes. It returns an empty set when the type
     * is null or lists no BOM types.
     */
    private Set<Long> getBomTypeIDSet(DynamicObject transactiontype) {
        Set<Long> bomTypeIDSet = new HashSet<>(16);
        if (transactiontype != null) {
            DynamicObjectCollection bomtypes = transactiontype.getDynamicObjectCollection("bomtypes");
            if (CollectionUtils.isNotEmpty(bomtypes)) {
                bomTypeIDSet = new HashSet<>(16);
                for (DynamicObject dyn : bomtypes) {
                    bomTypeIDSet.add(dyn.getLong("fbasedataid_id"));
                }
            }
        }
        return bomTypeIDSet;
    }

    /**
     * Sets the producing department in this order. First comes the transaction type's department,
     * if queryProduceDeptBoolean accepts it for the org. Then comes the material's
     * departmentorgid, if accepted. Otherwise the field is set to null. The source entry uses its
     * own field names; every other entry uses the split* fields.
     */
    public void setDefaultDep(String entryName,int rowIndex) {
        String transactionKey = "splittransactiontype";
        String materialKey = "splitmaterial";
        String deptKey = "splitproducedept";
        if(beforeEntry.equals(entryName)) {
            transactionKey = "transactiontype";
            materialKey = "mftmaterial";
            deptKey = "orderproducedept";
        }

        DynamicObject transactiontype = (DynamicObject)this.getView().getModel().getValue(transactionKey, rowIndex);
        DynamicObject org = (DynamicObject)this.getView().getModel().getValue("org");
        DynamicObject material = (DynamicObject)this.getView().getModel().getValue(materialKey, rowIndex);
        DynamicObject producedept = null;
        if (transactiontype != null) {
            producedept = transactiontype.getDynamicObject("producedept");
        }
        if (producedept != null && SplitResBenchService.queryProduceDeptBoolean((Long) producedept.getPkValue(), org)) {
            this.getView().getModel().setValue(deptKey, producedept, rowIndex);
        } else {
            DynamicObject departmentorg = material == null ? null : (DynamicObject) material.get("departmentorgid");
            if (departmentorg != null && SplitResBenchService.queryProduceDeptBoolean((Long) departmentorg.getPkValue(), org)) {
                this.getView().getModel().setValue(deptKey, departmentorg, rowIndex);
            } else {
                this.getView().getModel().setValue(deptKey, null, rowIndex);
            }
        }
    }

    /**
     * 工程WBS过滤关联工程项目
     * @param e
     */
    public void wbsBeforeF7Select(BeforeF7SelectEvent e,String materialKey,String projectKey) {
        IDataModel model = this.getView().getModel();
        String entry = e.getProperty().getParent().getName();
        int index = model.getEntryCurrentRowIndex(entry);
        DynamicObject entryRow =  model.getEntryRowEntity(entry, index);

        // Setting cancel does not return here, so the project filter below is still built. Both
        // the missing-material tip and the missing-org tip can show on one call.
        if (model.getValue(materialKey, index) == null) {
            if("endrestrucorder".equals(entry)){
                this.getView().showTipNotification(ResManager.loadKDString("请录入改制后的“物料编码”。", "ResInProductEdit_14","bd-mpdm-formplugin", new Object[0]));
            }else{
                this.getView().showTipNotification(ResManager.loadKDString("请先录入组件编码。", "SplitResWorkBenchEdit_1","bd-mpdm-formplugin", new Object[0]));
            }
            e.setCancel(true);
        }

        if (model.getValue("org") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入“生产组织”。", "MftOrderEditTpl_11","bd-mpdm-formplugin", new Object[0]));
            e.setCancel(true);
        }
        DynamicObject bdProject = entryRow.getDynamicObject(projectKey);
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();

        // With a project on the row, the WBS list is limited to ids returned by the bd
        // BdWbsService queryBdWbs call for the project number. If the service fails or throws, an
        // error shows and idList stays empty. The id filter is still applied with that empty list.
        // With no project, no id filter is added.
        if(bdProject != null){
            String projectNumber = bdProject.getString("number");

            ArrayList<Long> idList = new ArrayList<>();
            try {
                // 使用DispatchServiceHelper调用queryBdWbs服务
                Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService(
                        "bd",
                        "bd",
                        "BdWbsService",
                        "queryBdWbs",
                        new Object[]{projectNumber,  null, null, null,null}
                );

                // 检查返回结果
                Boolean isSuccess = (Boolean) resultMap.get("success");
                if (isSuccess) {
                    // 获取结果
                    ArrayList<Map<String, Object>> dataList = (ArrayList<Map<String, Object>>) resultMap.get("data");
                    for (final Map<String, Object> stringObjectMap : dataList) {
                        if (stringObjectMap.get("wbsId") != null) {
                            idList.add(Long.valueOf(stringObjectMap.get("wbsId").toString()));
                        }
                    }
                } else {
                    // 错误处理
                    this.getView().showErrorNotification(resultMap.get("errorMsg").toString());
                }

            } catch (Exception exception) {
                // 异常处理
                this.getView().showErrorNotification("An unexpected error occurred: " + exception.getMessage());
            }
            QFilter qFilter = new QFilter("id", QCP.in,idList);
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
        // Every path ends with single-select for the WBS list.
        showParameter.setMultiSelect(false);
    }


    /**
     * The auxiliary property field is enabled only when the given material has isuseauxpty set. A
     * null material disables it.
     */
    public void auxPropertyControl(int rowIndex,DynamicObject material,String entityName,String auxProp) {
        if (material != null) {
            boolean isuseauxpty = material.getBoolean("isuseauxpty");
            if (isuseauxpty) {
                this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{auxProp});
            } else {
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{auxProp});

            }
        } else {
            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{auxProp});

        }
    }


    /**
     * 退料/补料原因范围过滤-两个字段都是同样的过滤条件，所以要区分退料还是补料
     * @param e
     * @param propName
     */
    private void reasonBeforeF7Select(BeforeF7SelectEvent e,String propName) {
        // Both reason fields share one lookup. retreason filters on group attribute "A" and
        // feedreason on "B", and both require enable "1".
        QFilter qFilter = new QFilter("group.groupattribute", QCP.equals, propName.equals("retreason") ? "A" : "B").and(new QFilter("enable", QCP.equals, "1"));
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().add(qFilter);
    }


    /**
     * 配置代码字段值过滤：按组件物料过滤
     * @param e
     */
    public void configuredCodeBeforeF7Select(BeforeF7SelectEvent e,String materialKey) {
        // Configured codes are limited to the material master of the row. Without a material, the
        // lookup is cancelled with a tip.
        IDataModel model = this.getView().getModel();
        int rowIndex = e.getRow();

        DynamicObject material = (DynamicObject)model.getValue(materialKey,rowIndex);

        if (material == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入组件编码。", "SplitResWorkBenchEdit_1","bd-mpdm-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }

        Long materialId = material.getDynamicObject("masterid").getLong("id");
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("material.id", QCP.equals, materialId));
    }


    /**
     * 生产路线字段值过滤：仅可选择拆分/改制结果行对应工单分录的工序
     * @param e
     */
    private void retmanftechBeforeF7Select(BeforeF7SelectEvent e){
        // Operations are limited to the manufacturing-route operation entries whose mftentryseq is
        // the parent result row's order entry. A missing order entry queries id 0. An empty result
        // becomes id in 0.
        IDataModel model = this.getView().getModel();
        int rowIndex = e.getRow();
        String entry = e.getProperty().getParent().getName();
        DynamicObject endrestrucreturn = model.getEntryRowEntity(entry, rowIndex);
        DynamicObject endrestrucorder = (DynamicObject) endrestrucreturn.getParent();
        DynamicObjectCollection mftEntry = QueryServiceHelper.query("sfc_manftech", "oprentryentity",
                new QFilter[]{new QFilter("mftentryseq.id", QCP.equals, endrestrucorder.getDynamicObject("splitorderseq") == null ? 0L : endrestrucorder.getDynamicObject("splitorderseq").get("id"))});
        if (mftEntry != null) {
            long[] ids = mftEntry.stream().mapToLong(m -> m.getLong("oprentryentity")).toArray();
            ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", QCP.in, ids.length == 0 ? Long.valueOf("0") : ids));
        }
    }

    /**
     * 跟踪号字段前端值过滤
     * 1.只能选择状态为“已审核”，禁用状态为“否”的跟踪号信息
     * @param e
     */
    private void retTrackNumberBeforeF7Select(BeforeF7SelectEvent e) {
        // Track numbers need trackstatus "0", status "C" and enable "1", joined with and.
        QFilter trackstatusFilter = new QFilter("trackstatus", QCP.equals, "0");
        QFilter qfilter = new QFilter("status", QCP.equals, "C");
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");

        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().add(trackstatusFilter.and(qfilter).and(enableFilter));
    }

    /**
     * A return row's material lookup needs the parent result row to name an order entry. The tip
     * shows the current endrestrucorder row as a 1-based number: index 0 is shown as row 1.
     */
    private void retMftMaterialBeforeF7Select(BeforeF7SelectEvent e){
        IDataModel model = this.getView().getModel();
        int rowIndex = e.getRow();
        String entry = e.getProperty().getParent().getName();
        DynamicObject endrestrucreturn = model.getEntryRowEntity(entry, rowIndex);
        DynamicObject endrestrucorder = (DynamicObject) endrestrucreturn.getParent();
        if (endrestrucorder != null) {
            DynamicObject orderentryid = endrestrucorder.getDynamicObject("splitorderseq");
            if (orderentryid == null) {

                this.getView().showTipNotification(String.format(ResManager.loadKDString("请先录入差异退料组件对应的第%1$s行工单信息。", "SplitResWorkBenchEdit_3","bd-mpdm-formplugin", new Object[0]), model.getEntryCurrentRowIndex("endrestrucorder") + 1));
                e.setCancel(true);
            }

        }
    }


    /**
     * 设置BOM可选范围
     * 按物料、业务类型的BOM类型、配置代码过滤；
     * 物料启用版本或BOM类型启用版本时，仅可选择在BOM展开时间有效的版本；
     * 有WBS时，仅可选择对应WBS或未设置WBS的BOM
     * @param evt
     */
    public void setBOMF7Filter(BeforeF7SelectEvent evt,String entryName) {

        // Field keys differ by entry and come from getChangeFields. The base filter is on the
        // material master. When the row's transaction type lists BOM types, the BOM type must be
        // among them.
        Map<String, String> fields = SplitResBenchService.getChangeFields(entryName);
        String materialKey = fields.get("materialKey"); //分录物料字段
        String transactiontypeKey = fields.get("transactiontypeKey");
        String configuredcodeKey = fields.get("configuredcodeKey");
        String bomtimeKey = fields.get("bomtimeKey");
        String wbsKey = fields.get("wbsKey");

        int rowIndex = evt.getRow();

        DynamicObject mftmaterial = (DynamicObject) this.getView().getModel().getValue(materialKey,rowIndex);
        if (mftmaterial == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入物料。", "MftOrderEditTpl_9", "bd-mpdm-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        QFilter qfilter = new QFilter("materialid", QCP.equals, mftmaterial.getDynamicObject("masterid").getPkValue());

        DynamicObject transactiontype = (DynamicObject) this.getView().getModel().getValue(transactiontypeKey, rowIndex);
        if( transactiontype != null){
            DynamicObjectCollection bomtypes = transactiontype.getDynamicObjectCollection("bomtypes");
            if(CollectionUtils.isNotEmpty(bomtypes)){
                List<Object> pkValues = new ArrayList<>();
                for (DynamicObject dyn : bomtypes) {
                    pkValues.add(dyn.get("fbasedataid_id"));
                }
                qfilter.and(new QFilter("type", QCP.in, pkValues));
            }
        }
        // 根据配置代码配置的bom类型过滤
        DynamicObject configuredcode = (DynamicObject)this.getView().getModel().getValue(configuredcodeKey, rowIndex);

        if (null != configuredcode) {
            QFilter qfilterConfig = new QFilter("configuredcode", QCP.equals, configuredcode.getPkValue());
            // With a configured code, BOMs must carry that code or have a type of purpose "B".
            qfilterConfig.or(new QFilter("type.purpose",QCP.equals,"B"));
            qfilter.and(qfilterConfig);
        }
        listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        // The same filter loads candidate BOMs from cache so that version validity can be checked
        // in memory. The surviving ids are then added as a second filter.
        Map<Object, DynamicObject> boms = BusinessDataServiceHelper.loadFromCache("pdm_mftbom", "id,type,type.isversion,version", new QFilter[]{qfilter});
        DynamicObject bdmaterial = mftmaterial.getDynamicObject("masterid");
        boolean isenablematerialversion = false;

        if (bdmaterial != null) {
            bdmaterial = MaterialQueryHelper.getDataCacheByID(bdmaterial.getPkValue());
            isenablematerialversion = bdmaterial.getBoolean("isenablematerialversion");
        }
        List<Long> pkValues = new ArrayList();
        Iterator iterator = boms.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<Object, DynamicObject> entry = (Map.Entry) iterator.next();
            DynamicObject bom = entry.getValue();
            if (null != bom && null != bom.getDynamicObject("type")) {
                // Versions are checked when the material enables versions or the BOM type is
                // versioned; other BOMs pass as is. A versioned BOM is skipped when the row has no
                // BOM time or the BOM has no version. It is kept only when the BOM time lies
                // strictly between the effect and invalid dates, so a time equal to the effect
                // date is excluded.
                if (isenablematerialversion || bom.getDynamicObject("type").getBoolean("isversion")) {

                    Object exptendtimeObj = this.getView().getModel().getValue(bomtimeKey, rowIndex);

                    if (null == exptendtimeObj) {
                        continue;
                    }

                    Date expendbomtime = (Date) exptendtimeObj;
                    if(bom.getDynamicObject("version") == null){
                        continue;
                    }
                    DynamicObject bomVersion = BomVersionQueryHelper.getDataCacheByID(bom.getDynamicObject("version").getPkValue());
                    Date effectDate = bomVersion.getDate("effectdate");
                    Date invalidDate = bomVersion.getDate("invaliddate");
                    if (null != effectDate && null != invalidDate && expendbomtime.before(invalidDate) && expendbomtime.after(effectDate)) {
                        pkValues.add(bom.getLong("id"));
                    }
                } else {
                    pkValues.add(bom.getLong("id"));
                }
            }
        }
        QFilter bomIdFilter = new QFilter("id", QCP.in, pkValues);
        listShowParameter.getListFilterParameter().getQFilters().add(bomIdFilter);

        DynamicObject wbs = (DynamicObject) this.getView().getModel().getValue(wbsKey, rowIndex);
        if (wbs != null) {
            // With a WBS on the row, BOMs must carry that WBS, WBS 0, or no WBS at all.
            QFilter wbsFilter = new QFilter("wbs", QCP.equals, wbs.getPkValue()).or(new QFilter("wbs",QCP.equals, 0L)).or(new QFilter("wbs",QCP.is_null, null));
            listShowParameter.getListFilterParameter().getQFilters().add(wbsFilter);
        }
    }

    /**
     * Narrower than setBOMF7Filter. It filters by material master only, and checks version
     * validity against the current time instead of the row's BOM time. It adds no BOM type,
     * configured code or WBS condition.
     */
    public void setResBOMF7Filter(BeforeF7SelectEvent evt,String entryName) {

        Map<String, String> fields = SplitResBenchService.getChangeFields(entryName);
        String materialKey = fields.get("materialKey"); //分录物料字段

        int rowIndex = evt.getRow();

        DynamicObject mftmaterial = (DynamicObject) this.getView().getModel().getValue(materialKey,rowIndex);
        if (mftmaterial == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入物料。", "MftOrderEditTpl_9", "bd-mpdm-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        QFilter qfilter = new QFilter("materialid", QCP.equals, mftmaterial.getDynamicObject("masterid").getPkValue());
        listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        Map<Object, DynamicObject> boms = BusinessDataServiceHelper.loadFromCache("pdm_mftbom", "id,type,type.isversion,version", new QFilter[]{qfilter});
        DynamicObject bdmaterial = mftmaterial.getDynamicObject("masterid");
        boolean isenablematerialversion = false;

        if (bdmaterial != null) {
            bdmaterial = MaterialQueryHelper.getDataCacheByID(bdmaterial.getPkValue());
            isenablematerialversion = bdmaterial.getBoolean("isenablematerialversion");
        }
        List<Long> pkValues = new ArrayList();
        Iterator iterator = boms.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<Object, DynamicObject> entry = (Map.Entry) iterator.next();
            DynamicObject bom = entry.getValue();
            if (null != bom && null != bom.getDynamicObject("type")) {
                if (isenablematerialversion || bom.getDynamicObject("type").getBoolean("isversion")) {

                    Date expendbomtime = new Date();//  获取当前日期
                    if(bom.getDynamicObject("version") == null){
                        continue;
                    }
                    DynamicObject bomVersion = BomVersionQueryHelper.getDataCacheByID(bom.getDynamicObject("version").getPkValue());
                    Date effectDate = bomVersion.getDate("effectdate");
                    Date invalidDate = bomVersion.getDate("invaliddate");
                    if (null != effectDate && null != invalidDate && expendbomtime.before(invalidDate) && expendbomtime.after(effectDate)) {
                        pkValues.add(bom.getLong("id"));
                    }
                } else {
                    pkValues.add(bom.getLong("id"));
                }
            }
        }
        QFilter bomIdFilter = new QFilter("id", QCP.in, pkValues);
        listShowParameter.getListFilterParameter().getQFilters().add(bomIdFilter);

    }

    /**
     * 工艺路线字段前端值过滤
     *
     * @param e
     */
    public void processRouteBeforeF7Select(BeforeF7SelectEvent e,String entryName) {
        // The lookup needs an org and a material; an absent one or a key of "0" cancels it with a
        // tip. getProcessRouteFilter supplies the route conditions. A WBS on the row adds the same
        // WBS, 0, or null rule used for BOMs.
        Map<String, String> fields = SplitResBenchService.getChangeFields(entryName);
        String materialKey = fields.get("materialKey"); //分录物料字段
        String wbsKey = fields.get("wbsKey"); //分录WBS字段

        int rowIndex = e.getRow();

        DynamicObject org = (DynamicObject) this.getView().getModel().getValue("org");

        if (org == null || "0".equals(org.getPkValue().toString())) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入“生产组织”。", "MftOrderEditTpl_11","bd-mpdm-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }

        DynamicObject mftmaterial = (DynamicObject) this.getView().getModel().getValue(materialKey,rowIndex);

        if (mftmaterial == null || "0".equals(mftmaterial.getPkValue().toString())) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入物料。", "MftOrderEditTpl_9","bd-mpdm-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        QFilter routeFilter = getProcessRouteFilter(mftmaterial, org);
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        if(routeFilter!=null){
            listShowParameter.getListFilterParameter().getQFilters().add(routeFilter);
        }
        DynamicObject wbs = (DynamicObject) this.getView().getModel().getValue(wbsKey,rowIndex);
        if(wbs != null) {
            QFilter wbsFilter = new QFilter("wbs", QCP.equals, wbs.getPkValue()).or(new QFilter("wbs",QCP.equals, 0L)).or(new QFilter("wbs",QCP.is_null, null));
            listShowParameter.getListFilterParameter().getQFilters().add(wbsFilter);
        }
    }

    /**
     * Routes must fall within the org's base-data scope and have status "C". They must also be of
     * type "A" for this material, or "B" for one of the material's control groups, or type "C".
     * The "B" branch is added only when the material lists control groups.
     */
    private QFilter getProcessRouteFilter(DynamicObject mftmaterial, DynamicObject org) {
        QFilter orgqFilter = BaseDataServiceHelper.getBaseDataFilter("pdm_route", (Long) org.getPkValue());
        QFilter typeA = new QFilter("processtype", QCP.equals, "A");
        QFilter typeB = new QFilter("processtype", QCP.equals, "B");
        QFilter typeC = new QFilter("processtype", QCP.equals, "C");
        mftmaterial = MaterialMftQueryHelper.getDataCacheByID(mftmaterial.getPkValue());
        DynamicObject bdmaterial = mftmaterial.getDynamicObject("masterid");
        QFilter materialFilter = new QFilter("material.id", QCP.equals, bdmaterial.getPkValue());
        DynamicObjectCollection materialgroup = mftmaterial.getDynamicObjectCollection("mftcontrolentry");

        List<Long> grouplist = new ArrayList();
        for (DynamicObject group : materialgroup) {
            grouplist.add((Long)group.getDynamicObject("materialcontrol").getPkValue());
        }

        QFilter result = orgqFilter.and(new QFilter("status", QCP.equals, "C"));
        QFilter processTypeFilter = typeA.and(materialFilter);
        if (grouplist.size() > 0) {
            processTypeFilter.or(typeB.and(new QFilter("materialgroup", QCP.in, grouplist)));
        }
        processTypeFilter.or(typeC);
        result.and(processTypeFilter);

        return result;
    }


    /**
     * 供货库存组织前置F7事件
     * @param e
     */
    private void retSupplyOrgBeforeF7Select(BeforeF7SelectEvent e) {
        // Supply orgs are limited to the ids from OrgUnitServiceHelper.getAllToOrg for the
        // production org, in single-select. Without an org, the lookup is cancelled with a tip.
        DynamicObject org = (DynamicObject)this.getView().getModel().getValue("org");
        if (org != null) {
            List<Long> idList = OrgUnitServiceHelper.getAllToOrg("04", "05", Long.valueOf(org.getPkValue().toString()), true);
            e.getFormShowParameter().setCustomParam("isIncludeAllSub", Boolean.TRUE);
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", QCP.in, idList));
            showParameter.setMultiSelect(false);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入“生产组织”。", "SplitResWorkBenchEdit_4","bd-mpdm-formplugin", new Object[0]));
            e.setCancel(true);
        }
    }


    /**
     * 仓库前置F7事件
     * @param e
     */
    private void retWarehouseBeforeF7Select(BeforeF7SelectEvent e) {
        // Warehouses are limited to those set up under the row's supply org with startstatus "B"
        // and enable "1". With no such setup, the id filter holds an empty list.
        String entry = e.getProperty().getParent().getName();
        int rowIndex = e.getRow();
        int type = getEntryType(entry);

        DynamicObject supplyOrg = (DynamicObject)this.getView().getModel().getValue(ENTRYKEY_SUPPLYORGID[type],rowIndex);
        if (supplyOrg == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入“供货库存组织”。", "SplitResWorkBenchEdit_0","bd-mpdm-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        QFilter orgqFilter = new QFilter("org.id", QCP.equals, supplyOrg.getPkValue());
        QFilter qfilter = new QFilter("startstatus", QCP.equals, "B");
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        DynamicObjectCollection col = QueryServiceHelper.query("im_warehousesetup", "warehouse.id", new QFilter[]{orgqFilter, qfilter, enableFilter});
        ArrayList warehouseIds = new ArrayList();
        for(int i=0;i < col.size();i++){
            warehouseIds.add(col.get(i).get("warehouse.id"));
        }
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", QCP.in, warehouseIds));
    }

    /**
     * 仓位前置F7事件
     * 按当前行所选仓库过滤仓位
     * @param e
     */
    public void locationBeforeF7Select(BeforeF7SelectEvent e) {
        // Locations are limited to those listed on the row's warehouse. Without a warehouse on the
        // same side, the lookup is cancelled with a tip.
        String entry = e.getProperty().getParent().getName();
        int type = getEntryType(entry);
        int rowIndex = e.getRow();
        DynamicObject wareHouse = (DynamicObject)this.getView().getModel().getValue(ENTRYKEY_WAREHOUSE[type],rowIndex);
        if (wareHouse == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入“仓库”，再录入“仓位”。", "SplitResWorkBenchEdit_5","bd-mpdm-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        setLocationFilter(wareHouse.getLong("id"), e);
    }


    /**
     * 设置仓位帮助的框过滤条件
     * @param warehouseId 仓库ID
     * @param e 前置F7条件
     */
    public void setLocationFilter(Long warehouseId, BeforeF7SelectEvent e) {
        // Collects the location ids from the warehouse's entry rows. When there are none, no
        // filter is added, and the list is left unfiltered.
        List<Object> locationList = new ArrayList<>();
        DynamicObject warehouse = BusinessDataServiceHelper.loadSingle(warehouseId, "bd_warehouse");
        DynamicObjectCollection col = warehouse.getDynamicObjectCollection("entryentity");
        for (DynamicObject dynamicObject : col){
            DynamicObject location = dynamicObject.getDynamicObject("location");
            if (location != null) {
                locationList.add(location.getPkValue());
            }
        }
        if(!locationList.isEmpty()){
            ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
            QFilter qfilter = new QFilter("id", QCP.in, locationList);
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
            listShowParameter.setMultiSelect(false);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);

        String callBack = e.getCallBackId();
        if("routecompareimport".equalsIgnoreCase(callBack)){
        }else {
            MessageBoxResult result = e.getResult();
            JSONObject callBackJson = (JSONObject) JSONObject.parse(callBack);
            String callBackId=callBackJson.getString("callBackId");
            String field=callBackJson.getString("field");
            if("orgChange".equals(callBackId)){
                if (MessageBoxResult.Yes.equals(result)){
                    this.getModel().deleteEntryData(beforeEntry);
                    if(this.getModel().getDataEntityType().getAllEntities().containsKey("endrestrucorder")){
                        this.getModel().deleteEntryData("endrestrucorder");
                    }
                    if(this.getModel().getDataEntityType().getAllEntities().containsKey("endsegment")){
                        this.getModel().deleteEntryData("endsegment");
                    }

                }else {
                    this.getPageCache().put("doNoInvoke", "true");
                    Long oldOrg= Long.valueOf(callBackJson.getString("oldVal"));
                    this.getView().getModel().setItemValueByID(field, oldOrg);
                    this.getPageCache().put("doNoInvoke", "false");
                }
            }
        }
    }


    /**
     * Returns true for a digit-only text form other than "0". null → false, "0" → false, "20" →
     * true, "1a" → false, "-5" → false. An empty string matches [0-9]* and returns true.
     */
    public static boolean isInteger(Object str) {
        if(str == null || "0".equals(str.toString()) ){
            return false;
        }
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str != null ? str.toString() : "").matches();
    }

    /**
     * Scans only rows before rowIndex and ignores values that are not all digits. Rows
     * "10","x","30" before row 3 give 30, and row 0 gives 0.
     */
    public int getMaxTooprno(int rowIndex,String oprNoKey) {
        int maxTooprno = 0;
        for (int i = 0; i < rowIndex; i++) {
            String tooprno = this.getView().getModel().getValue(oprNoKey, i).toString();
            if(StringUtils.isNotEmpty(tooprno) && tooprno.matches("\\d+")){
                maxTooprno = Math.max(maxTooprno, Integer.parseInt(tooprno));
            }

        }
        return maxTooprno;
    }


    /**
     * 切换生产组织弹框
     * @param oldVal 旧值
     * @param newVal 新值
     * @param field 字段
     */
    public void showOrgClearForm(DynamicObject oldVal, DynamicObject newVal, String field){
        // The callback id joins the field name with "Change", so the field org yields "orgChange",
        // which confirmCallBack expects. The old and new primary keys travel in the same JSON.
        JSONObject json = new JSONObject();
        json.put("callBackId",field+"Change");
        json.put("oldVal", oldVal !=null ? oldVal.getPkValue() : null);
        json.put("newVal", newVal !=null ? newVal.getPkValue() : null);
        json.put("field",field);
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(json.toJSONString(), this);
        this.getView().showConfirm(ResManager.loadKDString("切换生产组织将会清空当前工作台所有数据，是否切换？","SplitResWorkBenchEdit_6","bd-mpdm-formplugin", new Object[0]),
                MessageBoxOptions.YesNo,
                ConfirmTypes.Default,
                confirmCallBacks);
    }

    /**
     * Clears the two total separable quantity fields on the given row.
     */
    public void clearEntryRow(String entry,int rowIndex){
        this.getView().getModel().setValue("totalseparableqty",null,rowIndex);
        this.getView().getModel().setValue("totalseparablebaseqty",null,rowIndex);
    }

    /**
     * Deletes every row of the entry whose splitsourcematerial has the old material's primary key.
     * A null old material or an empty entry does nothing.
     */
    public void clearEntryRowByMft(DynamicObject oldMaterial,String entry){
        if(oldMaterial != null){
            DynamicObjectCollection afterDc = this.getView().getModel().getEntryEntity(entry);
            if(afterDc != null && !afterDc.isEmpty() ){
                int[] afterRows = afterDc.stream().filter(d->d.getDynamicObject("splitsourcematerial") != null
                                && d.getDynamicObject("splitsourcematerial").getPkValue().equals(oldMaterial.getPkValue()))
                        .mapToInt(d -> afterDc.indexOf(d)).toArray();

                this.getView().getModel().deleteEntryRows(entry,afterRows);
                this.getView().updateView(entry);
            }
        }
    }

    /**
     * Restructure pages return "res" and segmentation pages "seg". Any other entity returns an
     * empty string, which callers treat like "res".
     */
    public String getSegResType(String entity){
        if("pom_restructure_product".equals(entity) || "pom_restructure_invent".equals(entity)){
            return "res";
        }else if("pom_segmentation_product".equals(entity) || "pom_segmentation_out".equals(entity)){
            return "seg";
        }
        return "";
    }

    /**
     * 获取当前分录选择表格行索引(表格单选)
     * @param entry
     * @return
     */
    public int getSelectEntryRowIndex(String entry) {
        // Returns the first selected row of the grid, or -1 when no row is selected.
        int currentEntryIndex = -1;
        EntryGrid entryGrid = this.getView().getControl(entry);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length > 0) {
            currentEntryIndex = selectRows[0];
        }
        return currentEntryIndex;
    }

    /**
     * endrestrucreturn gives 0 and endrestrucfeed gives 1, matching the ENTRYKEY_* arrays. Any
     * other name gives -1.
     */
    public int getEntryType(String entryName){
        int type = -1;
        if("endrestrucreturn".equals(entryName))type = 0;
        if("endrestrucfeed".equals(entryName))type = 1;
        return type;
    }

    /**
     * 供货组织值过滤
     * @param e 前置F7触发事件
     */
    private void supplyOrgFieldBeforeF7Select(BeforeF7SelectEvent e) {
        // Same org list as retSupplyOrgBeforeF7Select, but without an org it neither filters nor
        // cancels.
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if (org != null) {
            List<Long> idList = OrgUnitServiceHelper.getAllToOrg("04", "05", Long.valueOf(org.getPkValue().toString()), true);
            e.getFormShowParameter().setCustomParam("isIncludeAllSub", Boolean.TRUE);
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", QCP.in, idList));
        }
    }

    /**
     * 仓库值过滤
     * 仅可选择供货组织下已完成初始化的仓库。
     * @param e 前置F7事件触发
     */
    private void warehouseFieldBeforeF7Select(BeforeF7SelectEvent e) {
        // Warehouses are limited to the fully initialized ones of the row's supply org, with null
        // ids dropped. When none remain, the filter is id in 0.
        int row = e.getRow();
        DynamicObject org = (DynamicObject)this.getModel().getValue("besupplyorg", row);
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入“供货组织”。", "SplitResWorkBenchEdit_10", "bd-mpdm-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        Long[] warehouseids = WarehouseHelper.getAllFinishInitWarehouseIDs(Long.parseLong(org.getPkValue().toString()));
        List<Long> ids = new ArrayList<>();


        for(Long warehouseid : warehouseids){
            if(warehouseid != null){
                ids.add(warehouseid);
            }
        }

        if(!ids.isEmpty()){
            ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
            QFilter qfilter = new QFilter("id", QCP.in, ids);
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        }else {
            ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
            QFilter qfilter = new QFilter("id", QCP.in, Long.valueOf("0"));
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        }

    }

    /**
     * 仓位值过滤
     * @param e
     */
    private void locationFieldBeforeF7Select(BeforeF7SelectEvent e) {

        // Without a warehouse on the row, the lookup is cancelled silently. Otherwise locations
        // are limited to the warehouse's entry rows. Unlike setLocationFilter, an empty list still
        // adds the filter.
        int row = e.getRow();
        List<Object> locationList = new ArrayList<>();
        DynamicObject warehouse = (DynamicObject)this.getModel().getValue("bewarehouse", row);
        if (warehouse == null) {
            e.setCancel(true);
            return;
        }
        warehouse = BusinessDataServiceHelper.loadSingle(warehouse.getPkValue(), "bd_warehouse");
        DynamicObjectCollection col = warehouse.getDynamicObjectCollection("entryentity");
        for(int i=0;i<col.size();i++){
            DynamicObject locationEntry = col.get(i);
            DynamicObject location = (DynamicObject) locationEntry.get("location");
            if (location != null) {
                locationList.add(location.getPkValue());
            }
        }
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        QFilter qfilter = new QFilter("id", QCP.in, locationList);
        listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
    }

    /**
     * belocation is enabled only when the warehouse id is set and the cached warehouse has
     * isopenlocation. An empty id or a warehouse without locations disables it.
     */
    private void lockLocationField(Object warehouseValue, int rowIndex) {
        Long dyObjId = DyObjUtils.getDyObjId(warehouseValue);
        if(!DyObjUtils.isEmptyId(dyObjId)) {
            long warehouseId = dyObjId;
            DynamicObject warehouse = WarehouseQueryHelper.getDataCacheByID(warehouseId);
            boolean isopenlocation = warehouse.getBoolean("isopenlocation");
            if (isopenlocation) {
                this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"belocation"});
            } else {
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"belocation"});
            }
        }else {
            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"belocation"});
        }
    }


}
