/*
 * Validates and fills the after-restructure order rows of the pom_restructure_product and
 * pom_restructure_invent bills: beforeDoOperation checks rows and cancels operations, while
 * afterDoOperation and chooseStock open the BOM compare form or the pom_mftstock list.
 * closedCallBack turns what those forms return into endrestrucreturn rows through
 * setDiffStockEntry or addDiffStockentryFromStock. Route import runs from the routecompareimport
 * operation and from splitprocessroute or splitoprno changes, and goes through confirmCallBack
 * when the row already has routes. endrestrucrouteLock, driven by the row's transaction type on
 * row click, row add and field change, enables or locks the route tab. Route rows get operation
 * numbers placed above the current largest one.
 */
package kd.bd.mpdm.formplugin.segresbench;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.helper.MaterialInvInfoHelper;
import kd.bd.mpdm.business.mftorder.StockCulUtils;
import kd.bd.mpdm.business.splitandrestruct.util.RestructurManftechRouteForEntryUtils;
import kd.bd.mpdm.business.splitandrestruct.util.RestructurManftechRouteUtils;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.utils.BomCompareUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Extends AfterSplitResTplEdit and calls several of its helpers (getSegResType,
 * checkCostFieldMustInput, updateTotalResSegQty, auxPropertyControl, getMaxTooprno, isInteger); it
 * also implements RowClickEventListener so that entryRowClick runs for the endrestrucorder grid
 * once registerListener adds it.
 */
public class ResInProductEdit extends AfterSplitResTplEdit implements RowClickEventListener {
    /**
     * Array of twenty-one field keys: mostly fields of the after-restructure order row, plus
     * supplyorg and tooprworkcenter.
     */
    public static final String[] afterF7Key = new String[]{"splitbilltype","splittransactiontype", "splitmaterial", "splitoprno",
            "splitcostorg" ,"splitcostwarehouse", "splitcostlocation", "splitcostmaterial",
                "splitconfiguredcode","splitproducedept", "splitmanuversion", "splitbomid",
            "splitprocessroute", "splitinwardept", "splitwarehouse", "splitlocation", "splitwbs",
            "splitbdproject", "supplyorg", "splitomsupplier", "tooprworkcenter"};

    @Override
    public void registerListener(EventObject e) {
        // The parent registration runs first; then this plugin adds itself as row-click listener
        // on endrestrucorder, which is what makes entryRowClick fire and re-evaluate the route
        // lock for the clicked row.
        super.registerListener(e);

        EntryGrid grid = this.getView().getControl("endrestrucorder");
        grid.addRowClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {


        // Only the two restructure entities are handled; any other entity id leaves all controls
        // as bound. On the invent bill the three route buttons start locked and are enabled only
        // when endrestrucrouteLock sees a transaction type with isprocedure set.
        if (this.getView().getEntityId().equals("pom_restructure_product")) {
            //本次改制工序部分字段根据改制生产事务类型是否启用工艺带出
            this.getView().setEnable(Boolean.FALSE, new String[]{"tooprparent"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"tooprno"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"tooproperation"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"toprocessseqname"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"tooprdescription"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"tooprnoutil"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"toprocessorg"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"tooprworkcenter"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"tooprworkshop"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"tomachiningtype"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"tooprctrlstrategy"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"toinspectiontype"});
        }else if (this.getView().getEntityId().equals("pom_restructure_invent")) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"routenewentry"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"routedeleteentry"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"routecompareimport"});
        }
    }

    /**
     * 执行父类方法
     *
     * @param e
     */
    public void doSuperDoOperation(BeforeDoOperationEventArgs e) {
        // beforeDoOperation reaches the parent's checks only through this public method, so the
        // parent checks run before every check below, and overriding this method decides whether
        // they run at all.
        super.beforeDoOperation(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {

        //执行父类方法
        doSuperDoOperation(e);

        //操作Key
        String key = ((AbstractOperate) e.getSource()).getOperateKey();

        //改制类型
        String entityName = this.getView().getEntityId();




        // The dorestruc checks run only when getSegResType returns "res" for the bill's entity id.
        // Rows are scanned once to collect seq numbers for each kind of missing field; every kind
        // found shows its own tip and cancels, so several tips can appear together.
        if ("dorestruc".equals(key)) {
            if ("res".equals(getSegResType(entityName))) {

                DynamicObjectCollection splitDc = this.getView().getModel().getEntryEntity("endrestrucorder");
                // Each list holds row seq numbers as text, joined later with commas; rows 2 and 5
                // both missing a config code give "2,5" in the message.
                List<String> auxPropertyRows = new ArrayList<>();
                List<String> configCodeRows = new ArrayList<>();
                List<String> locationRows = new ArrayList<>();
                List<String> costLocationRows = new ArrayList<>();

                for(DynamicObject split:splitDc){
                    DynamicObject splitmaterial = split.getDynamicObject("splitmaterial");
                    if (splitmaterial != null) {
                        // The master record is read from the cache by the split material's
                        // masterid, so configproperties, isuseauxpty and auxptyentry come from
                        // that master, while isbompauxattmust is read from the split material
                        // itself.
                        DynamicObject material = MaterialQueryHelper.getDataCacheByID(splitmaterial.getDynamicObject("masterid").getPkValue());
                        if (material != null) {
                            if (split.getDynamicObject("splitconfiguredcode") == null) {
                                // A config code is demanded only when the row has none and the
                                // master's configproperties equals "2".
                                if ("2".equals(material.getString("configproperties"))) {
                                    configCodeRows.add(split.getInt("seq")+"");
                                }
                            }
                            //当物料使用辅助属性时[该物料是否启用了辅助属性] 改制物料在启用了辅助属性 物料物料按用量分配[是]时 且 根据辅助属性计算物料单耗[是] 改制后辅助属性必录
                            if (split.getDynamicObject("splitauxproperty") == null) {
                                // An aux property is demanded only when all three hold: the split
                                // material has isbompauxattmust, the master has isuseauxpty, and
                                // at least one auxptyentry row has isaffectplan. An empty
                                // auxptyentry never triggers it.
                                if (splitmaterial.getBoolean("isbompauxattmust") && material.getBoolean("isuseauxpty")) {
                                    //辅助属性
                                    DynamicObjectCollection dc = material.getDynamicObjectCollection("auxptyentry");

                                    boolean affectsPlan = dc.stream().anyMatch(auxEntry -> auxEntry.getBoolean("isaffectplan"));
                                    if (affectsPlan) {
                                        // 判断 是否影响计划 是则进行后续判断
                                        auxPropertyRows.add(split.getInt("seq")+"");
                                    }
                                }
                            }

                        }
                    }else{
                        // A row without a split material shows this tip and cancels, but the loop
                        // goes on, so the tip repeats once for each such row and the location
                        // checks below still run for it.
                        this.getView().showTipNotification(ResManager.loadKDString("请录入分割后或改制后的物料编码。", "ResInProductEdit_6", "bd-mpdm-formplugin"));
                        e.setCancel(true);
                    }
                    // A warehouse with isopenlocation set needs a location; a warehouse without
                    // that flag, or a row with no warehouse, passes. The next block applies the
                    // same rule to splitcostwarehouse and splitcostlocation.
                    if(split.getDynamicObject("splitwarehouse")!=null){
                        if(split.getDynamicObject("splitlocation")==null){
                            DynamicObject warehouse = split.getDynamicObject("splitwarehouse");
                            if(warehouse.getBoolean("isopenlocation")){
                                locationRows.add(split.getInt("seq") + "");
                            }
                        }
                    }
                    if(split.getDynamicObject("splitcostwarehouse")!=null){
                        if(split.getDynamicObject("splitcostlocation")==null){
                            DynamicObject warehouse = split.getDynamicObject("splitcostwarehouse");
                            if(warehouse.getBoolean("isopenlocation")){
                                costLocationRows.add(split.getInt("seq") + "");
                            }
                        }
                    }
                }
                // The tips appear in a fixed order: aux property, config code, location, cost
                // location, then downstream orders; each non-empty list cancels on its own.
                if (!auxPropertyRows.isEmpty()) {
                    String billRes = String.join(",", auxPropertyRows);
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("改制后工单信息第%1$s行需录入“辅助属性”。",
                            "ResInProductEdit_1", "bd-mpdm-formplugin"), billRes));
                    e.setCancel(true);
                }
                if (!configCodeRows.isEmpty()) {
                    String billRes = String.join(",", configCodeRows);
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("改制后工单信息第%1$s行需录入“配置号”。",
                            "ResInProductEdit_2", "bd-mpdm-formplugin"), billRes));
                    e.setCancel(true);
                }
                if (!locationRows.isEmpty()) {
                    String billRes = String.join(",", locationRows);
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("改制后工单信息第%1$s行需录入“仓位”。",
                            "ResInProductEdit_3", "bd-mpdm-formplugin"), billRes));
                    e.setCancel(true);
                }
                if (!costLocationRows.isEmpty()) {
                    String billRes = String.join(",", costLocationRows);
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("改制后工单信息第%1$s行需录入“成本结转仓位”。",
                            "ResInProductEdit_4", "bd-mpdm-formplugin"), billRes));
                    e.setCancel(true);
                }

                //投产改制增加校验 如果该分录行的用单来源分录存在下游  则要求成本互转部分字段必录
                String downstreamOrderNos = super.checkCostFieldMustInput(splitDc);
                if(!"".equals(downstreamOrderNos)){
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("改制前生产工单“%1$s”分录行存在下游单据，请录入成本结转业务相关的字段。",
                            "ResInProductEdit_5", "bd-mpdm-formplugin"), downstreamOrderNos));
                    e.setCancel(true);
                }
            }
        }else if ("routecompareimport".equalsIgnoreCase(key)) {//工艺路线引入
            // Route import works on the currently selected endrestrucorder row; a negative index
            // means no row is selected, and the operation is cancelled before any import.
            int rowIndex = this.getModel().getEntryCurrentRowIndex("endrestrucorder");
            if (rowIndex < 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选中一行生产工单信息。", "ResInProductEdit_7", "bd-mpdm-formplugin"));
                e.setCancel(true);
                return;
            }
             // The source operation number comes from splitoprno, or "0" when the row has none. No
             // route value is passed, so importRouteEntry reads splitprocessroute from the model
             // because args is not null.
             String parestructuroprno=getSourceOprno(rowIndex);
            doImporttoentryentity(e,null,parestructuroprno,rowIndex);
        } else if ("diffstockimport".equals(key)) {
            //物料来源引入
            chooseStock(e, key);
        } else if ("diffbomimport".equals(key)) {

            //BOM比较引入
            //选择改制前已投产的生产工单信息BOM 如果未选择优先报错
            int rowIndex = this.getModel().getEntryCurrentRowIndex("beforesegmentrestruc");
            // The diffbomimport checks run in a fixed order and stop at the first failure: a
            // selected before row, its material and BOM, then a selected after row, its material
            // and BOM, a non-zero splitqty and a transaction type. afterDoOperation later reads
            // these same fields to build the compare parameters.
            if (rowIndex < 0 || this.getModel().getEntryEntity("beforesegmentrestruc").isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选中一行改制前的生产工单信息。",
                        "ResInProductEdit_10", "bd-mpdm-formplugin"));
                e.setCancel(true);
                return;
            }

            DynamicObject pbOrderEntry = this.getModel().getDataEntity().getDynamicObjectCollection("beforesegmentrestruc").get(rowIndex);
            if (pbOrderEntry == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选中一行生产工单信息。",
                        "ResInProductEdit_7", "bd-mpdm-formplugin"));
                e.setCancel(true);
                return;
            }

            DynamicObject mftmaterial = pbOrderEntry.getDynamicObject("mftmaterial");
            if (mftmaterial == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请录入改制前的物料编码。", "ResInProductEdit_11", "bd-mpdm-formplugin"));
                e.setCancel(true);
                return;
            }

            DynamicObject bom = pbOrderEntry.getDynamicObject("bomid");
            if (bom == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请录入改制前的BOM。", "ResInProductEdit_12", "bd-mpdm-formplugin"));
                e.setCancel(true);
                return;
            }

            // The same variable is reused for the after-restructure entry; its selected row is
            // independent of the one chosen in the before entry.
            rowIndex = this.getModel().getEntryCurrentRowIndex("endrestrucorder");

            if (rowIndex < 0 || this.getModel().getEntryEntity("endrestrucorder").isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选中一行改制后的生产工单信息。",
                        "ResInProductEdit_13", "bd-mpdm-formplugin"));
                e.setCancel(true);
                return;
            }

            DynamicObject paOrderEntry = this.getModel().getDataEntity().getDynamicObjectCollection("endrestrucorder").get(rowIndex);

            if (paOrderEntry == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选中一行改制后的生产工单信息。",
                        "ResInProductEdit_13", "bd-mpdm-formplugin"));
                e.setCancel(true);
                return;
            }

            DynamicObject splitmaterial = paOrderEntry.getDynamicObject("splitmaterial");
            if (splitmaterial == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请录入改制后的“物料编码”。",
                        "ResInProductEdit_14", "bd-mpdm-formplugin"));
                e.setCancel(true);
                return;
            }

            DynamicObject splitbom = paOrderEntry.getDynamicObject("splitbomid");
            if (splitbom == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请录入改制后的BOM。",
                        "ResInProductEdit_15", "bd-mpdm-formplugin"));
                e.setCancel(true);
                return;
            }

            BigDecimal splitqty = paOrderEntry.getBigDecimal("splitqty");
            // A null or zero splitqty is rejected, because it becomes the qty parameter and the
            // denominator of every row created from the compare result. compareTo treats 0.00 as
            // zero too; negative values pass.
            if (splitqty == null || BigDecimal.ZERO.compareTo(splitqty) == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("请录入“本次改制数量”。", "ResInProductEdit_16", "bd-mpdm-formplugin"));
                e.setCancel(true);
                return;
            }
            DynamicObject splittransactiontype = paOrderEntry.getDynamicObject("splittransactiontype");
            if (splittransactiontype == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("改制后生产事务类型不能为空。", "ResInProductEdit_18", "bd-mpdm-formplugin"));
                e.setCancel(true);
                return;
            }
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // The parent handling runs first. For diffbomimport the selected rows are read again by
        // index and their fields are used without null checks, relying on the checks that
        // beforeDoOperation made for the same key.
        super.afterDoOperation(afterDoOperationEventArgs);
        String entityName = this.getView().getEntityId();
        String key = ((AbstractOperate) afterDoOperationEventArgs.getSource()).getOperateKey();
        if ("diffbomimport".equals(key)) {
            //获取改制前生产工单分录
            Map<String, Object> map = new HashMap<>();
            int rowIndex = this.getModel().getEntryCurrentRowIndex("beforesegmentrestruc");
            DynamicObject pbOrderEntry = this.getModel().getDataEntity().getDynamicObjectCollection("beforesegmentrestruc").get(rowIndex);
            map.put("pbmftmaterial", pbOrderEntry.getString("mftmaterial.id"));
            map.put("pbbom", pbOrderEntry.getString("bomid.id"));
            rowIndex = this.getModel().getEntryCurrentRowIndex("endrestrucorder");
            DynamicObject paOrderEntry = this.getModel().getDataEntity().getDynamicObjectCollection("endrestrucorder").get(rowIndex);
            map.put("pamftmaterial", paOrderEntry.getString("splitmaterial.id"));
            map.put("pabom", paOrderEntry.getString("splitbomid.id"));
            map.put("qty", paOrderEntry.getBigDecimal("splitqty").toString());
            map.put("bomexpandconfig", paOrderEntry.getString("splittransactiontype.bomexpandconfig.id"));

            // picksqty stays an empty string except on the pom_restructure_product form, where
            // BomCompareUtils builds it from the after row's splitorderseq entry id.
            String picksqtyMapStr = "";
            String formId = this.getView().getFormShowParameter().getFormId();
            if ("pom_restructure_product".equalsIgnoreCase(formId)) {

                Long pborderentryid = paOrderEntry.getLong("splitorderseq.id");
                picksqtyMapStr = BomCompareUtils.getPicksqtyMapStr(pborderentryid);
            }
            map.put("picksqty", picksqtyMapStr);
            importBom(key, map);
        }else if("orderdeleteentry".equals(key)){//对改制前的行删除进行方案回写
            // After orderdeleteentry, each row still in beforesegmentrestruc is passed to
            // updateTotalResSegQty against endrestrucorder; an empty or missing entry does
            // nothing.
            DynamicObjectCollection beforeDc = this.getView().getModel().getEntryEntity("beforesegmentrestruc");
            if(beforeDc!=null&&beforeDc.size()>0){
                // The invent bill identifies each row by its mftmaterial object with an empty bill
                // number. The other bills pass srcbillno and srcbillentryseq joined by an
                // underscore, so srcbillno "A" with seq "3" becomes "A_3".
                if ("pom_restructure_invent".equals(entityName)){
                    DynamicObject[] materials = beforeDc.stream()
                            .map(beforeRow -> beforeRow.getDynamicObject("mftmaterial"))
                            .toArray(DynamicObject[]::new);
                    for (DynamicObject material : materials) {
                         updateTotalResSegQty("",material, "endrestrucorder");
                    }
                }else{
                    // 获取所有删除行的srcbillno和srcbillentryseq（组合键）
                    String[] billNos = beforeDc.stream()
                            .map(beforeRow -> beforeRow.getString("srcbillno") + "_" +
                                    beforeRow.getString("srcbillentryseq"))

                            .toArray(String[]::new);
                    for (String billno : billNos) {
                        updateTotalResSegQty(billno,null, "endrestrucorder");
                    }
                }
            }
        }
    }


    /**
     * bom差异对比 引入
     *
     * @param action
     * @param map
     */
    private void importBom(String action, Map<String, Object> map) {
        // Nothing opens when the action is blank or the map is empty. The compare form opens
        // modal, and its close callback carries the action key, so closing it leads to the
        // diffbomimport branch of closedCallBack.
        if (!StringUtils.isBlank(action)) {
            if (!map.isEmpty()) {
                String formId = "mpdm_bomcompare";
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId(formId);
                showParameter.setCaption(ResManager.loadKDString("BOM差异对比", "ResInProductEdit_17", "bd-mpdm-formplugin"));
                showParameter.setCloseCallBack(new CloseCallBack(this, action));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.getCustomParams().putAll(map);
                this.getView().showForm(showParameter);
            }
        }
    }

    private void chooseStock(BeforeDoOperationEventArgs args, String key) {
        // The list opens only when the entry has rows and the current row has a splitorderseq.
        // Every other case shows the same error and cancels the operation.
        if (!this.getModel().getEntryEntity("endrestrucorder").isEmpty()) {
            int rowIndex = this.getModel().getEntryCurrentRowIndex("endrestrucorder");
            if (this.getModel().getEntryEntity("endrestrucorder").get(rowIndex) != null) {
                DynamicObject endrestrucorder = this.getModel().getEntryEntity("endrestrucorder").get(rowIndex);
                //改制后工单分录
                DynamicObject srcOrderEntryDyn = endrestrucorder.getDynamicObject("splitorderseq");
                if (srcOrderEntryDyn != null) {
                    // The pom_mftstock list allows several rows to be picked, and BomCompareUtils
                    // sets its filters from the source order entry. The picked rows come back to
                    // closedCallBack under the operation key.
                    ListShowParameter showParameter = ShowFormHelper.createShowListForm("pom_mftstock", false);
                    BomCompareUtils.genShowFiltersForDiffStockImport(showParameter, srcOrderEntryDyn);
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    showParameter.setMultiSelect(Boolean.TRUE);
                    CloseCallBack closeCallBack = new CloseCallBack(this, key);
                    showParameter.setCloseCallBack(closeCallBack);
                    // 打开列表
                    this.getView().showForm(showParameter);
                    // Returning here leaves the operation running while the list is open.
                    return;
                }
                this.getView().showErrorNotification(ResManager.loadKDString("请先选中一行改制后的生产工单信息。",
                        "ResInProductEdit_13", "bd-mpdm-formplugin"));
                args.setCancel(true);
                return;

            }
            this.getView().showErrorNotification(ResManager.loadKDString("请先选中一行改制后的生产工单信息。",
                    "ResInProductEdit_13", "bd-mpdm-formplugin"));
            args.setCancel(true);
            return;

        }

        this.getView().showErrorNotification(ResManager.loadKDString("请先选中一行改制后的生产工单信息。",
                "ResInProductEdit_13", "bd-mpdm-formplugin"));
        args.setCancel(true);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        //物料来源引入
        if ("diffstockimport".equals(actionId)) {
            // Only selected rows that carry an entry primary key are collected, parsed to Long. A
            // null or empty selection adds nothing.
            ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (rows != null && !rows.isEmpty()) {
                Set<Long> stockEntryIds = new HashSet<>(10);
                for (ListSelectedRow listSelectedRow : rows) {
                    Object pkValue = listSelectedRow.getEntryPrimaryKeyValue();
                    if (null != pkValue) {
                        stockEntryIds.add(Long.parseLong(pkValue.toString()));
                    }
                }
                String stockEntityId = "pom_mftstock";
                // loadSingle fetches one pom_mftstock bill that has a stockentry id in the set,
                // with the fields StockCulUtils lists. Its stockentry rows are then filtered back
                // to the selected ids, since the loaded bill may hold entries that were not
                // picked. A null bill adds nothing.
                DynamicObject stockBill = BusinessDataServiceHelper.loadSingle(stockEntityId,
                        StockCulUtils.selectStockProperties(stockEntityId),
                        new QFilter[]{new QFilter("stockentry.id", "in", stockEntryIds)});
                if (null != stockBill) {
                    Map<String, DynamicObject> stockEntryMap = new HashMap<>(16);
                    DynamicObjectCollection stockentrys = stockBill.getDynamicObjectCollection("stockentry");
                    for (DynamicObject stockentry : stockentrys) {
                        if (stockEntryIds.contains(stockentry.getLong("id"))) {
                            // Keys are "importFromStock:" plus the entry id, so each selected
                            // entry appears once. addDiffStockentryFromStock uses only the values,
                            // not these keys.
                            stockEntryMap.put("importFromStock"+":"+stockentry.getString("id"), stockentry);
                        }
                    }
                    // The new rows are written between beginInit and endInit, and the grid is then
                    // refreshed with updateView.
                    getModel().beginInit();
                    addDiffStockentryFromStock(getModel(), stockEntryMap);
                    getModel().endInit();
                    getView().updateView("endrestrucreturn");
                    // auxPropertyControl runs for every endrestrucreturn row, including rows that
                    // existed before this import, each with its own retmftmaster.
                    int rowNumber = getModel().getEntryRowCount("endrestrucreturn");
                    //设置辅助属性
                    for (int i = 0; i < rowNumber; i++) {
                        DynamicObject retmftmaster = (DynamicObject) getModel().getValue("retmftmaster",i);
                        auxPropertyControl(i, retmftmaster, null, "retauxpropertyid");
                    }
                }
            }
        }
        //bom对比引入
        else if ("diffbomimport".equalsIgnoreCase(actionId)) {
            // The compare form returns a map of compare entries; a null map adds nothing. The rows
            // are built for the after row currently selected in endrestrucorder.
            Map<String, DynamicObject> returnDataMap = (Map<String, DynamicObject>) closedCallBackEvent.getReturnData();
            IDataModel model = getModel();
            DynamicObject dataEntity = model.getDataEntity();
            if (returnDataMap != null) {
                int rowIndex = getModel().getEntryCurrentRowIndex("endrestrucorder");

                DynamicObject paOrderEntry = getModel().getEntryRowEntity("endrestrucorder", rowIndex);

                DynamicObjectCollection stockentrys = null;
                // When the after row has a splitorderseq, the issue quantities of the pom_mftstock
                // entries with that order entry id are queried once here. setDiffStockEntry uses
                // them only for entries without a positive picksqty. Without splitorderseq,
                // stockentrys stays null.
                DynamicObject splitorderseq = paOrderEntry.getDynamicObject("splitorderseq");
                if (splitorderseq != null) {
                    stockentrys = QueryServiceHelper.query("pom_mftstock",
                            "stockentry.materialid materialid, stockentry.actissueqty actissueqty, stockentry.rejectedqty rejectedqty,  stockentry.feedingqty feedingqty",
                            new QFilter[]{new QFilter("orderentryid", "=", splitorderseq.getPkValue())});
                }
                model.setEntryCurrentRowIndex("endrestrucorder", rowIndex);

                // Both maps hold one key, the bill's org id, mapped to the distinct
                // entrymaterialid ids of the compare result. One feeds the require-type service
                // and the other the inventory info lookup.
                Map<Long, Set<Long>> orgmaterials = new HashMap<>(16);
                Map<Long, List<Long>> orgMasterMap = new HashMap<>(16);
                //获取供料方式
                long orgId = dataEntity.getDynamicObject("org").getLong("id");

                HashSet<Long> materialSet = new HashSet<>(16);
                returnDataMap.values().forEach(entry -> materialSet.add(entry.getDynamicObject("entrymaterialid").getLong("id")));
                orgmaterials.put(orgId, materialSet);
                orgMasterMap.put(orgId, new ArrayList<>(materialSet));


                // The bill's entity id is passed to the service as the bill type, next to the
                // org-to-materials map.
                String  billType =  this.getView().getEntityId();
                // The result map is keyed by org id and material id joined as text without a
                // separator, as built again in setDiffStockEntry.
                Map<String, Long> orgMaterialRequretype = (Map<String, Long>) DispatchServiceHelper.invokeBizService("bd", "sbd",
                        "RequireTypeService", "getRequireType", new Object[]{orgmaterials, billType});

                // The inventory info comes back keyed by org id and then by material id, which is
                // how setDiffStockEntry reads it.
                Map<Long, Map<Long, DynamicObject>> materialInvInfoMap = MaterialInvInfoHelper.batchGetMaterialInvInfo(orgMasterMap);
                model.beginInit();
                for (Map.Entry<String, DynamicObject> entryMap : returnDataMap.entrySet()) {
                    // One new endrestrucreturn row is created for each compare entry, and each
                    // gets the after row's splitqty.
                    int rowNumber = model.createNewEntryRow("endrestrucreturn");
                    BigDecimal splitqty = paOrderEntry.getBigDecimal("splitqty");
                    setDiffStockEntry(model, rowNumber, entryMap.getValue(), splitqty, stockentrys, orgMaterialRequretype, materialInvInfoMap);
                }
                model.endInit();
                getView().updateView("endrestrucreturn");
                int rowNumber = model.getEntryRowCount("endrestrucreturn");
                for (int i = 0; i < rowNumber; i++) {
                    DynamicObject retmftmaster = (DynamicObject) model.getValue("retmftmaster",i);
                    auxPropertyControl(i, retmftmaster, null, "retauxpropertyid");
                }
            }
        }
    }

    private void setDiffStockEntry(IDataModel model, int rowNumber,
                                   DynamicObject compareEntry,
                                   BigDecimal splitqty,
                                   DynamicObjectCollection stockentrys,
                                   Map<String, Long> orgMaterialRequretype,
                                   Map<Long, Map<Long, DynamicObject>> materialInvInfoMap) {
        // Fills one new endrestrucreturn row from a compare entry; a null entry leaves the row
        // empty.
        DynamicObject dataEntity = model.getDataEntity();
        if (null != compareEntry) {
            model.setValue("retmftmaterial", compareEntry.get("entrymaterial"), rowNumber);
            model.setValue("retmftmaster", compareEntry.get("entrymaterialid"), rowNumber);
            long orgId = dataEntity.getDynamicObject("org").getLong("id");
            // retmaterielinv is set only when the map has the org; if the org is present but the
            // material is not, null is written.
            if (materialInvInfoMap.containsKey(orgId)) {
                model.setValue("retmaterielinv", materialInvInfoMap.get(orgId)
                        .get(compareEntry.getDynamicObject("entrymaterialid").getLong("id")), rowNumber);
            }
            model.setValue("retqtydenominator", splitqty, rowNumber);
            // Every row from the compare result gets quantity type "A", splitqty as denominator,
            // and planrejectedqty as both numerator and planned return quantity.
            String qtytype = "A";
            model.setValue("retqtytype", qtytype, rowNumber);
            model.setValue("retmaterialunitid", compareEntry.get("baseunit"), rowNumber);
            // The sent quantity is picksqty when it is positive. Otherwise it is taken from the
            // first queried stock entry with the same material id, as actissueqty minus
            // rejectedqty plus feedingqty, with nulls counted as zero: 100 issued, 5 rejected and
            // 2 fed give 97. With no queried entries or no match, retsendqty is left unset.
            if (compareEntry.getBigDecimal("picksqty") != null && compareEntry.getBigDecimal("picksqty").compareTo(BigDecimal.ZERO) > 0) {
                model.setValue("retsendqty", compareEntry.getBigDecimal("picksqty"), rowNumber);
            } else {
                DynamicObject entryMaterial = compareEntry.getDynamicObject("entrymaterial");
                if (stockentrys != null) {
                    DynamicObject stockEntry = stockentrys.stream().filter((stock) -> {
                        return stock.getLong("materialid") == Long.parseLong(String.valueOf(entryMaterial.getPkValue()));
                    }).findFirst().orElse(null);
                    if (stockEntry != null) {
                        BigDecimal actissueqty = BigDecimal.ZERO;
                        if (stockEntry.getBigDecimal("actissueqty") != null) {
                            actissueqty = stockEntry.getBigDecimal("actissueqty");
                        }
                        BigDecimal rejectedqty = BigDecimal.ZERO;
                        if (stockEntry.getBigDecimal("rejectedqty") != null) {
                            rejectedqty = stockEntry.getBigDecimal("rejectedqty");
                        }
                        BigDecimal feedingqty = BigDecimal.ZERO;
                        if (stockEntry.getBigDecimal("feedingqty") != null) {
                            feedingqty = stockEntry.getBigDecimal("feedingqty");
                        }
                        BigDecimal retsendqty = actissueqty.subtract(rejectedqty).add(feedingqty);
                        model.setValue("retsendqty", retsendqty, rowNumber);
                    }
                }
            }
            model.setValue("retplanreturnbaseqty", compareEntry.get("planrejectedqty"), rowNumber);
            model.setValue("retqtynumerator", compareEntry.get("planrejectedqty"), rowNumber);
            // sourcetype is set to "C" for rows built from the compare result, while the stock
            // import sets "B"; the call passes no row index.
            model.setValue("sourcetype", "C");

            // The lookup key is the org id and the material id joined as text: org 12 with
            // material 345 gives "12345". A material without a require type leaves retrequiretype
            // unset.
            String orgMaterial = dataEntity.getDynamicObject("org").getLong("id") + "" + compareEntry.getDynamicObject("entrymaterialid").getLong("id");
            if (orgMaterialRequretype.containsKey(orgMaterial)) {
                model.setValue("retrequiretype", orgMaterialRequretype.get(orgMaterial), rowNumber);
            }
        }
    }

    private void addDiffStockentryFromStock(IDataModel model, Map<String, DynamicObject> stockEntryMap) {
        // Copies each selected stock entry, field by field, into a new endrestrucreturn row whose
        // denominator is the current after row's splitqty. A row is created even for a null map
        // value, but it then stays empty.
        int rowIndex = getModel().getEntryCurrentRowIndex("endrestrucorder");
        DynamicObject paOrderEntry = getModel().getEntryEntity("endrestrucorder").get(rowIndex);
        for (Map.Entry<String, DynamicObject> entryMap : stockEntryMap.entrySet()) {
            int rowNumber = model.createNewEntryRow("endrestrucreturn");
            DynamicObject stockEntry = entryMap.getValue();
            if (null != stockEntry) {
                model.setValue("retmftmaterial", stockEntry.get("materialid"), rowNumber);
                model.setValue("retmftmaster", stockEntry.get("materielmasterid"), rowNumber);
                model.setValue("retmaterielinv", stockEntry.get("materielinv"), rowNumber);
                model.setValue("retauxpropertyid", stockEntry.get("childauxpropertyid"), rowNumber);
                model.setValue("retqtytype", stockEntry.get("qtytype"), rowNumber);
                model.setValue("retqtydenominator", paOrderEntry.get("splitqty"), rowNumber);
                model.setValue("retuseratio", stockEntry.get("useratio"), rowNumber);
                model.setValue("retsupplyorgid", stockEntry.get("supplyorgid"), rowNumber);
                model.setValue("retwarehouse", stockEntry.get("warehouseid"), rowNumber);
                model.setValue("retlocation", stockEntry.get("location"), rowNumber);
                model.setValue("retwbs", stockEntry.get("entrywbs"), rowNumber);
                model.setValue("retbdproject", stockEntry.get("entrybdproject"), rowNumber);
                model.setValue("rettracknumber", stockEntry.get("entrytracknumber"), rowNumber);
                model.setValue("retconfiguredcode", stockEntry.get("entryconfiguredcode"), rowNumber);
                model.setValue("retmanftech", stockEntry.get("manftechentryid"), rowNumber);
                model.setValue("retoprparent", stockEntry.get("processseq"), rowNumber);
                model.setValue("retoprno", stockEntry.get("oprno"), rowNumber);
                model.setValue("retmaterialunitid", stockEntry.get("materialunitid"), rowNumber);
                model.setValue("retrequiretype", stockEntry.get("entryrequiretype"), rowNumber);
                model.setValue("retbatchno", stockEntry.get("batchno"), rowNumber);
                // retsendqty is actissueqty minus rejectedqty plus feedingqty, with missing values
                // counted as zero. The same figure also fills the planned return quantity and the
                // numerator, so the three start equal: 50 issued, 0 rejected and 10 fed give 60
                // for all three.
                BigDecimal actissueqty = BigDecimal.ZERO;
                if (stockEntry.getBigDecimal("actissueqty") != null) {
                    actissueqty = stockEntry.getBigDecimal("actissueqty");
                }

                BigDecimal rejectedqty = BigDecimal.ZERO;

                if (stockEntry.getBigDecimal("rejectedqty") != null) {
                    rejectedqty = stockEntry.getBigDecimal("rejectedqty");
                }

                BigDecimal feedingqty = BigDecimal.ZERO;
                if (stockEntry.getBigDecimal("feedingqty") != null) {
                    feedingqty = stockEntry.getBigDecimal("feedingqty");
                }
                BigDecimal retsendqty = actissueqty.subtract(rejectedqty).add(feedingqty);

                model.setValue("retsendqty", retsendqty, rowNumber);
                model.setValue("retplanreturnbaseqty", retsendqty, rowNumber);
                model.setValue("retqtynumerator", retsendqty, rowNumber);
                model.setValue("sourcetype", "B");
            }
        }
    }



    /**
     * 工艺路线引入
     * @param e
     * @param newValue
     * @param parestructuroprno
     * @param rowIndex
     */
    private void doImporttoentryentity(BeforeDoOperationEventArgs e, Object newValue, String parestructuroprno,int rowIndex) {
            // Nothing happens when the entry is empty. If the row already has endrestrucroute
            // rows, the user is asked first, and the import moves to confirmCallBack under the id
            // routecompareimport. That callback uses the current endrestrucorder row and its
            // splitprocessroute, not the rowIndex and newValue passed here. Otherwise the import
            // runs at once with the given values.
            if (!this.getModel().getEntryEntity("endrestrucorder").isEmpty() && this.getModel().getEntryEntity("endrestrucorder").get(rowIndex) != null) {
                //改制后工单
                DynamicObject endrestrucorder = this.getModel().getEntryEntity("endrestrucorder").get(rowIndex);
                DynamicObjectCollection endrestrucroute = endrestrucorder.getDynamicObjectCollection("endrestrucroute");
                if (!endrestrucroute.isEmpty()) {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("routecompareimport", this);
                    String tipMsg = String.format(ResManager.loadKDString("改制后工艺已存在数据，是否重新引入？",
                            "ResInProductEdit_8", "bd-mpdm-formplugin"));
                    this.getView().showConfirm(tipMsg, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                } else {
                    //工艺路线引入
                    importRouteEntry(e, newValue, parestructuroprno, rowIndex);
                }
            }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        // Only a Yes on the routecompareimport confirmation acts; No keeps the existing routes
        // unchanged.
        if ("routecompareimport".equalsIgnoreCase(callBackId)) {
            if (MessageBoxResult.Yes == e.getResult()) {
                // 前台确认框，确认是按钮，业务处理
                int rowIndex = this.getModel().getEntryCurrentRowIndex("endrestrucorder");
                DynamicObject endrestrucorder = this.getModel().getEntryEntity("endrestrucorder").get(rowIndex);
                DynamicObjectCollection endrestrucroute = endrestrucorder.getDynamicObjectCollection("endrestrucroute");
                // Rows with toroutesourcetype "B", which afterAddRow sets on hand-added rows, are
                // kept aside before the route entry is cleared and re-imported, so only imported
                // rows are replaced.
                List<DynamicObject> handAddedRoutes = endrestrucroute.stream().filter(x -> x.get("toroutesourcetype").equals("B")).collect(Collectors.toList());
                getModel().deleteEntryData("endrestrucroute");
                String parestructuroprno=getSourceOprno(rowIndex);
                importRouteEntry(null,getModel().getValue("splitprocessroute",rowIndex),parestructuroprno,rowIndex);
                if(!handAddedRoutes.isEmpty()){
                    DynamicObjectCollection newEndrestrucroute = this.getModel().getEntryEntity("endrestrucroute");
                    // The kept rows are renumbered above the imported ones, starting at the next
                    // multiple of ten above the largest numeric tooprno and stepping by ten. A
                    // largest value of 35 gives 40, 50 and so on; a largest of 40 gives 50; an
                    // import with no rows gives 10.
                    int tooprno = getMaxProcessSeq(newEndrestrucroute, "tooprno") ;
                    //更新工序号为引入的数据
                    AtomicInteger tooprnoCounter = new AtomicInteger((tooprno / 10 + 1) * 10);
                    handAddedRoutes.forEach(route -> {
                        int newTooprno = tooprnoCounter.getAndAdd(10);
                        route.set("tooprno", String.valueOf(newTooprno));
                    });
                    //将自建的数据工艺数据的拷贝到引入的列表中
                    newEndrestrucroute.addAll(handAddedRoutes);
                    getView().updateView("endrestrucroute");
                }
            }
        }
    }

    /**
     * 引入工艺路线分录
     * @param args 事件对象
     * @param newValue 新值
     * @param parestructuroprno 来源工序号
     * @param rowIndex 当前行索引
     */
    private void importRouteEntry(BeforeDoOperationEventArgs args, Object newValue, String parestructuroprno, int rowIndex) {

        // An empty splitprocessroute on the row stops the import with an error. The operation is
        // cancelled only when this is called from beforeDoOperation, because the other callers
        // pass null args.
        if (this.getModel().getValue("splitprocessroute", rowIndex) == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("工艺路线为空。", "ResInProductEdit_9",
                    "bd-mpdm-formplugin"));
            if (args != null) {
                args.setCancel(true);
            }
            return;
        }

        DynamicObject paprocessroute = null;
        // Called from the operation, the route is the row's splitprocessroute; called from a field
        // change or from the confirmation, it is newValue.
        if (args != null) {
            paprocessroute = (DynamicObject) this.getModel().getValue("splitprocessroute", rowIndex);
        } else {
            paprocessroute = (DynamicObject) newValue;
        }

        // If the passed value is empty or does not load as a pdm_route, the model's splitprocessroute is
        // loaded instead. An example is the operation object passed when splitoprno changes. If
        // neither loads, nothing is imported and no message is shown.
        paprocessroute = paprocessroute == null ? null : BusinessDataServiceHelper.loadSingleFromCache(paprocessroute.getPkValue(), "pdm_route");
        if (paprocessroute == null) {
            paprocessroute = (DynamicObject) this.getModel().getValue("splitprocessroute", rowIndex);
            if (paprocessroute != null) {
                paprocessroute = BusinessDataServiceHelper.loadSingleFromCache(paprocessroute.getPkValue(), "pdm_route");
            }
        }

        // 工艺路线为空 
        if (paprocessroute == null) {
            return;
        }

        //获取投产的生产工单分录id
        Long orderEntryId = 0L;
        if (getModel().getValue("orderseq", rowIndex) != null) {
            DynamicObject pborderentryidDyn = (DynamicObject) getModel().getValue("orderseq", rowIndex);
            // 获取生产工单分录id
            orderEntryId = (Long) pborderentryidDyn.getPkValue();
        }

        DynamicObject manftech = null;
        if (Long.compare(orderEntryId, 0) != 0) {
            // 根据生产工单分录获取工艺主表
            manftech = RestructurManftechRouteUtils.getManftechByOrderEntryId(orderEntryId);
        }
        // 设置数据到目标实体分录中
        RestructurManftechRouteForEntryUtils.setToEntryentity(getModel(), manftech, paprocessroute, parestructuroprno, rowIndex);
    }


    /**
     * 获取当前来源工序号
     * @param rowIndex
     * @return
     */
    private String getSourceOprno(int rowIndex) {
        // Returns the oprno of the row's splitoprno, or "0" when none is chosen; importRouteEntry
        // passes it on to setToEntryentity.
        String parestructuroprno="0";
        if(getModel().getValue("splitoprno", rowIndex)!=null){
            DynamicObject parestructuroprnoDyn  =(DynamicObject)getModel().getValue("splitoprno", rowIndex) ;
            parestructuroprno = parestructuroprnoDyn.getString("oprno");
        }
     return parestructuroprno;
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        String entityName = this.getView().getEntityId();
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();

        //本次改制工艺分录新增行
        if ("endrestrucroute".equals(entryName) && "pom_restructure_invent".equals(entityName)) {
            // When the page cache holds isbatchAdd "1", numbering is skipped for all added rows;
            // any other value, or none, lets it run.
            if (getPageCache().get("isbatchAdd") != null) {
                if ("1".equals(getPageCache().get("isbatchAdd"))) {
                    return;
                }
            }
            for (RowDataEntity rowDataEntity : rowDataEntities) {
                DynamicObjectCollection endrestrucroute = this.getView().getModel().getEntryEntity("endrestrucroute");
                int rowIndex = rowDataEntity.getRowIndex();
                // The first row starts with parent 1, sequence type "A" and operation number "10".
                // A later row gets parent "1" when its type is "A", else the largest numeric
                // tooprparent plus one. Its operation number is ten above the largest numeric
                // tooprno in the earlier rows: earlier rows "10" and "20" give "30".
                if (rowIndex == 0) {
                    this.getView().getModel().setValue("tooprparent", 1, 0);
                    this.getView().getModel().setValue("toprocessseqtype", "A", 0);
                    this.getView().getModel().setValue("tooprno", "10", 0);
                } else {
                    int maxProcessSeq = getMaxProcessSeq(endrestrucroute, "tooprparent");
                    Object seqType = this.getView().getModel().getValue("toprocessseqtype", rowIndex);
                    this.getView().getModel().setValue("tooprparent", "A".equals(seqType) ? "1" : maxProcessSeq + 1 + "", rowIndex);
                    int maxTooprno = 0;
                    for (int i = 0; i < rowIndex; i++) {
                        String tooprno = this.getView().getModel().getValue("tooprno", i).toString();
                        if (StringUtils.isNotEmpty(tooprno) && tooprno.matches("\\d+")) {
                            maxTooprno = Math.max(maxTooprno, Integer.parseInt(tooprno));
                        }
                    }
                    getModel().beginInit();
                    this.getView().getModel().setValue("tooprno", maxTooprno + 10 + "", rowIndex);
                    getModel().endInit();
                    this.getView().updateView("tooprno", rowIndex);
                }
                // Every added route row also takes the bill's org as its processing org, and
                // toroutesourcetype "B", which confirmCallBack uses to keep the row across a
                // re-import.
                DynamicObject org = (DynamicObject) this.getView().getModel().getValue("org");
                this.getView().getModel().setValue("toprocessorg", org, rowIndex);

                this.getView().getModel().setValue("toroutesourcetype", "B", rowIndex);
            }
        } else if ("endrestrucorder".equals(entryName) && "pom_restructure_invent".equals(entityName)) {
            // On the invent bill, each new endrestrucorder row re-evaluates the route lock from
            // its transaction type. A row without a type locks the route tab and clears the route
            // data.
            for (RowDataEntity rowDataEntity : rowDataEntities) {
                int rowIndex = rowDataEntity.getRowIndex();
                if (rowIndex >= 0) {
                    DynamicObject entry = this.getView().getModel().getEntryRowEntity("endrestrucorder", rowIndex);
                    endrestrucrouteLock(entry.getDynamicObject("splittransactiontype"), this.getView().getEntityId());
                }
            }
        }
    }


    @Override
    public void entryRowClick(RowClickEvent evt) {
        // The parent handling runs first. Clicking an endrestrucorder row re-evaluates the route
        // lock for that row's transaction type; the index comes from the inherited
        // getSelectEntryRowIndex, and a negative value is ignored.
        super.entryRowClick(evt);
        Control sourceField = (Control) evt.getSource();
        String key = sourceField.getKey();
        if (StringUtils.equals(key, "endrestrucorder")) {
            int rowIndex = super.getSelectEntryRowIndex("endrestrucorder");
            if (rowIndex >= 0) {
                DynamicObject entry = this.getView().getModel().getEntryRowEntity("endrestrucorder", rowIndex);
                endrestrucrouteLock(entry.getDynamicObject("splittransactiontype"), this.getView().getEntityId());
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        String fieldKey = e.getProperty().getName();
        // The work center picker opens only after the header org is set; without an org the
        // selection is cancelled with a tip.
        if (StringUtils.equals(fieldKey, "tooprworkcenter")) {
            DynamicObject org =  (DynamicObject)this.getView().getModel().getValue("org");
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入“生产组织”。", "MftOrderEditTpl_11",
                        "bd-mpdm-formplugin"));
                e.setCancel(true);
                return;
            }
        }
       
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // The entity name here comes from the model's data entity type, while the other methods
        // use the view's entity id. Each change in the set is handled with its own row index.
        String entityName = this.getView().getModel().getDataEntityType().getName();
        for (ChangeData changeData : e.getChangeSet()) {
            Object newValue = changeData.getNewValue();
            Object oldValue = changeData.getOldValue();
            int rowIndex = changeData.getRowIndex();
            switch (propertyName) {
                case "splittransactiontype":
                    //根据事务类型是否启用工序,判断是否可编辑“本次改制工艺”
                    DynamicObject transactionType = (DynamicObject) newValue;
                    endrestrucrouteLock(transactionType, entityName);
                    break;
                case "tooprworkcenter":
                    // On the invent bill, a chosen work center copies its workshop and
                    // processstrategy into the same route row; clearing the work center leaves
                    // both as they were.
                    if ("pom_restructure_invent".equals(entityName)) {
                        DynamicObject workcenter = (DynamicObject) newValue;
                        if (workcenter != null) {
                            this.getView().getModel().setValue("tooprworkshop", workcenter.getDynamicObject("workshop"), rowIndex);
                            this.getView().getModel().setValue("tooprctrlstrategy", workcenter.getDynamicObject("processstrategy"), rowIndex);
                        }
                    }
                    break;
                case "tooproperation":
                    // A chosen operation fills the sequence name and the description with its
                    // name. The unit comes from the route unit of the parent endrestrucorder row,
                    // or from its splitunit when that row has no route.
                    if ("pom_restructure_invent".equals(entityName)) {
                        DynamicObject operation = (DynamicObject) newValue;
                        if (operation != null) {
                            this.getView().getModel().setValue("toprocessseqname", operation.getString("name"), rowIndex);
                            this.getView().getModel().setValue("tooprdescription", operation.getString("name"), rowIndex);
                            DynamicObject endrestrucorder = (DynamicObject) changeData.getDataEntity().getParent();
                            DynamicObject splitprocessroute = endrestrucorder.getDynamicObject("splitprocessroute");
                            if (splitprocessroute == null) {
                                this.getView().getModel().setValue("tooprnoutil", endrestrucorder.getDynamicObject("splitunit"), rowIndex);
                            } else {
                                this.getView().getModel().setValue("tooprnoutil", splitprocessroute.getDynamicObject("unit"), rowIndex);
                            }
                        }
                    }
                    break;
                case "tooprno":
                    if ("pom_restructure_invent".equals(entityName)) {


                        // A new tooprno must be all digits and greater than what getMaxTooprno
                        // returns for this row. Otherwise the old value is put back with a tip,
                        // and the break skips the integer check. A valid value falls through to
                        // the tooprparent case for that check.
                        String newTooprNo = newValue.toString();
                        if (StringUtils.isNotEmpty(newTooprNo) && newTooprNo.matches("\\d+")) {
                            int newTooprNoValue = Integer.parseInt(newTooprNo);
                            int maxTooprno = getMaxTooprno(rowIndex, "tooprno");
                            if (newTooprNoValue <= maxTooprno) {
                                this.getView().getModel().setValue("tooprno", oldValue, rowIndex);
                                this.getView().showTipNotification(ResManager.loadKDString("请根据当前已有工序号填写正确顺序排列的工序号。",
                                        "ResInProductEdit_0", "bd-mpdm-formplugin"));
                                break;
                            }
                        } else {
                            // 不是正整数，不给修改。
                            this.getView().getModel().setValue("tooprno", oldValue, rowIndex);
                            this.getView().showTipNotification(ResManager.loadKDString("请根据当前已有工序号填写正确顺序排列的工序号。",
                                    "ResInProductEdit_0", "bd-mpdm-formplugin"));
                            break;
                        }
                    }
                    // 继续进行整数校验
                case "tooprparent":

                    // Both tooprno and tooprparent must pass isInteger. A failing value is
                    // replaced by the old value when that passes, else by "10" for tooprno or "1"
                    // for tooprparent. The write happens only when the replacement is a different
                    // object from the new value.
                    if (!isInteger(newValue)) {
                        Object val = newValue;
                        if (isInteger(oldValue)) {
                            val = oldValue;
                        } else {
                            if ("tooprno".equals(propertyName)) {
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
                case "splitprocessroute":
                    //改制后工单引用工艺路线-引入
                    if (newValue != null)
                    {
                      String parestructuroprno=getSourceOprno(rowIndex);
                      doImporttoentryentity(null,newValue,parestructuroprno,rowIndex);
                    }
                    break;

                /**
                 * 改制前工单的工序带出来源工序号
                 */
                case "splitoprno":
                    //选择改制工序 触发--引入工艺路线
                    String parestructuroprno = "0";
                    // The chosen operation's oprno becomes the source operation number, or "0"
                    // when cleared. Even a cleared operation triggers the import, which then uses
                    // the row's splitprocessroute.
                    if (newValue != null) {
                        DynamicObject parestructuroprnoDyn = (DynamicObject) newValue;
                        parestructuroprno = parestructuroprnoDyn.getString("oprno");
                    }
                    doImporttoentryentity(null,newValue,parestructuroprno,rowIndex);
                    break;


                case "tooprctrlstrategy":
                    //改制后工单工序控制策略-带出-机器类型
                    if (newValue != null) {
                        DynamicObject oprCtrlStrategy = (DynamicObject) newValue;
                        getModel().setValue("tomachiningtype", oprCtrlStrategy.get("promode"), rowIndex);
                        this.getView().getModel().setValue("toinspectiontype", oprCtrlStrategy.get("checkmethod"), rowIndex);
                    } else {
                        //改制后工单工序控制策略-清空-机器类型
                        getModel().setValue("tomachiningtype",null, rowIndex);
                    }
                    break;
                default:
                    break;
            }


        }


    }


    /**
     * Acts only on the two restructure entities. A transaction type with isprocedure enables
     * tabpageap1 and the three route buttons. A null type, or one without that flag, disables them
     * and deletes the endrestrucroute data, so selecting or adding such a row also discards route
     * rows.
     */
    public void endrestrucrouteLock(DynamicObject transactionType, String entityName) {
        // 工艺路线页签锁定还是解锁
        if ("pom_restructure_product".equals(entityName) || "pom_restructure_invent".equals(entityName)) {
            if (transactionType != null && transactionType.getBoolean("isprocedure")) {
                this.getView().setEnable(Boolean.TRUE, new String[]{"tabpageap1"});
                this.getView().setEnable(Boolean.TRUE, new String[]{"routenewentry"});
                this.getView().setEnable(Boolean.TRUE, new String[]{"routedeleteentry"});
                this.getView().setEnable(Boolean.TRUE, new String[]{"routecompareimport"});


            } else {
                this.getView().setEnable(Boolean.FALSE, new String[]{"tabpageap1"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"routenewentry"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"routedeleteentry"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"routecompareimport"});
           
                this.getView().getModel().deleteEntryData("endrestrucroute");
            }
        }
    }


    /**
     * Returns the largest value of the named field across the rows, counting blank or non-digit
     * text as 0: values "10", "abc" and "30" give 30, and an empty collection gives 0. afterAddRow
     * uses it on tooprparent and confirmCallBack on tooprno.
     */
    public int getMaxProcessSeq(DynamicObjectCollection entrys, String oprNo) {
        OptionalInt maxProcessSeq = entrys.stream()
                .mapToInt(proEntry -> {
                    String value = proEntry.getString(oprNo);
                    if (StringUtils.isNotEmpty(value) && value.matches("\\d+")) {
                        return Integer.parseInt(value);
                    } else {
                        return 0;
                    }
                }).max();
        return maxProcessSeq.orElse(0);
    }

}
