/*
 * Attaches a component replacement plan to selected rows of the "stockentry" grid, removes it
 * again, and mirrors the clicked row's replacement data into header fields. The "replacesetbtn"
 * operation goes from afterDoOperation through order-state checks to showReplaceList, whose plan
 * list returns through closedCallBack into setReplaceInfo. That path creates one group id, updates
 * each matching selected row and, for main entries flagged "isreplace", inserts one child row per
 * date-valid replacement through insertReplaceEntry and setReplaceValue. The "replacedelbtn"
 * operation is handled entirely in beforeDoOperation, which checks the selection, saved quantities
 * and source type, then clears the main rows and deletes the group's child rows. Rows belong
 * together when they share a replace plan or a "newreplacegroupid" value, and programmatic writes
 * are bracketed by page-cache flags.
 */
package kd.bd.mpdm.formplugin.mftorder;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

import kd.bd.mpdm.business.bom.ReplacePlanBusiness;
import kd.bd.mpdm.business.mftorder.StockCulUtils;
import kd.bd.mpdm.common.bombasedata.ReplaceUpdateBomUtils;
import kd.bd.mpdm.common.business.AdvanceReplaceStockUtils;
import kd.bd.mpdm.common.ext.IMftStockCallBackInterveneMapper;
import kd.bd.mpdm.common.mftorder.utils.CreateStockUtils;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.stockchange.utils.EntityNameUtils;
import kd.bd.mpdm.common.utils.ManuSysParameterUtil;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.id.ID;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Desc 分录替代基本信息插件
 */

public class ReplaceStockEdit extends AbstractBillPlugIn implements RowClickEventListener {

    private static final Log logger = LogFactory.getLog(ReplaceStockEdit.class);

    /**
     * Grid column keys of the advanced replacement settings; beforeBindData shows or hides all
     * five together according to ReplaceUpdateBomUtils.isAdvanceRep().
     */
    public static final String[] ADV_REPLACE_COL = {
        "entrybyratio",
        "replaceratio",
        "repbynum",
        "grouprepclass",
        "kittingrepclass"
    };

    /**
     * Header-level counterparts of ADV_REPLACE_COL, toggled with the same flag so the header
     * detail area and the grid columns are always visible together or hidden together.
     */
    public static final String[] ADV_REPLACE_COL_FIELD = {
        "entrybyratiofield",
        "replaceratiofield",
        "repbynumfield",
        "grouprepclassfield",
        "kittingrepclassfield"
    };

    /**
     * Subscribes this plugin to row clicks on the "stockentry" grid, so entryRowClick can copy the
     * clicked row's replacement data into the header fields.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl("stockentry");
        entryGrid.addRowClickListener(this);
    }

    /**
     * Sets the visibility of the advanced replacement controls before data binding, then adjusts a
     * bill that has not been loaded from the database.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        boolean advance = ReplaceUpdateBomUtils.isAdvanceRep();
        this.getView().setVisible(advance, ADV_REPLACE_COL);
        this.getView().setVisible(advance, ADV_REPLACE_COL_FIELD);
        DynamicObject stockEntity = this.getModel().getDataEntity(true);
        boolean isFromDataBase = stockEntity.getDataEntityState().getFromDatabase();
        // Only an entity that was not read from the database, such as a newly created bill, is
        // passed to MPDMMftGenStocksUtils.updateRepPid, as a one-element list; bills opened from
        // storage are bound unchanged.
        if (!isFromDataBase) {
            MPDMMftGenStocksUtils.updateRepPid(Collections.singletonList(stockEntity));
        }
    }

    /**
     * 展示分录具体信息
     */
    private void showEntryDetail() {
        // Refreshes the header detail from the first selected grid row; with no selection the
        // header is left untouched. afterDoOperation calls this after "previousentry" and
        // "nextentry" move the selection.
        EntryGrid entryGrid = this.getView().getControl("stockentry");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length > 0) {
            DynamicObject entry = this.getModel().getEntryRowEntity("stockentry", selectRows[0]);
            showEntryDetail(entry);
        }
    }

    /**
     * Copies the given row's replace plan, priority, main-replace flag and advanced values into
     * the header fields, or clears them when there is no row or no selection.
     */
    private void showEntryDetail(DynamicObject entryentity) {
        // The "isIgnoreChangeListenerReplace" page-cache entry is "true" while the header fields
        // are written and is reset to "false" at the end, marking these writes as row display
        // rather than user edits.
        getPageCache().put("isIgnoreChangeListenerReplace", "true");
        IDataModel model = this.getModel();
        // Both a row entity and a selected grid row are needed. Editability follows the bill
        // status: the three header fields are enabled only when "billstatus" is "A" and are
        // disabled for every other status.
        if (entryentity != null && this.getSelectEntryRowIndex() != -1) {
            // 根据单据状态判断字段是否可维护
            if (StringUtils.equals(this.getModel().getValue("billstatus").toString(), "A")) {
                setControlState(true);
            } else {
                setControlState(false);
            }
            model.setValue("replaceplanfield", entryentity.get("replaceplan"));
            // The priority is copied only when StockCulUtils.hasReplacePlan accepts the row's plan
            // and group id; otherwise "priorityfield" keeps whatever value it held before.
            if (StockCulUtils.hasReplacePlan(entryentity.getDynamicObject("replaceplan"), entryentity.getString("newreplacegroupid"))) {
                model.setValue("priorityfield", entryentity.get("priority"));
            }
            model.setValue("ismainreplacefield", entryentity.get("ismainreplace"));
            // Fills the advanced header fields from the same row so they stay in step with the
            // three basic fields set above.
            AdvanceReplaceStockUtils.setReplaceAdvanceField(this.getModel(), entryentity);
        } else {
            // With no usable row, all header replacement fields, including the advanced ones, are
            // reset to empty.
            model.setValue("replaceplanfield", null);
            model.setValue("priorityfield", null);
            model.setValue("ismainreplacefield", null);
            AdvanceReplaceStockUtils.resetReplaceAdvanceField(this.getModel());
        }
        getPageCache().put("isIgnoreChangeListenerReplace", "false");
    }

    /**
     * Returns the index of the first selected "stockentry" row, or -1 when nothing is selected;
     * with several rows selected, only the first one counts.
     */
    public int getSelectEntryRowIndex() {
        int currentEntryIndex = -1;
        EntryGrid entryGrid = this.getView().getControl("stockentry");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length > 0) {
            currentEntryIndex = selectRows[0];
        }
        return currentEntryIndex;
    }

    /**
     * 设置字段的可维护状态
     *
     * @param flag 可用状态
     */
    private void setControlState(boolean flag) {
        this.getView().setEnable(flag, "replaceplanfield", "priorityfield", "ismainreplacefield");
    }

    /**
     * Only clicks on the "stockentry" grid are handled. The row is taken from the grid's current
     * selection rather than from the event, then shown in the header.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        if (StringUtils.equals("stockentry", entryGrid.getKey())) {
            DynamicObject entryentity = this.getModel().getEntryRowEntity("stockentry", this.getSelectEntryRowIndex());
            showEntryDetail(entryentity);
        }
    }

    /**
     * 操作事前事件
     *
     * @param e 事前属性
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        // Guards two operations: "deleteentry" on four bill types is blocked for rows that carry a
        // replace plan, and "replacedelbtn" performs the whole replacement removal here and then
        // cancels the operation itself.
        FormOperate op = (FormOperate) e.getSource();
        // The check applies only when the bill entity is om_componentlist, pom_mftstock,
        // om_mftstock or prop_mftstock; other bill types delete rows without this check.
        if (StringUtils.equals("deleteentry", op.getOperateKey()) && (StringUtils.equals(this.getModel().getDataEntityType().getName(), "om_componentlist")
            || StringUtils.equals(this.getModel().getDataEntityType().getName(), "pom_mftstock")
            || StringUtils.equals(this.getModel().getDataEntityType().getName(), "om_mftstock")
            || StringUtils.equals(this.getModel().getDataEntityType().getName(), "prop_mftstock"))) {
            EntryGrid entryGrid = this.getView().getControl("stockentry");
            int[] selectRows = entryGrid.getSelectRows();
            List<Integer> errReplaceList = new ArrayList<>(selectRows.length);
            for (int j = 0; j < selectRows.length; j++) {
                int i = selectRows[j];
                // Only "replaceplan" is tested here, not "newreplacegroupid". Row numbers are
                // reported one-based and formatted by List.toString, so selected indices 1 and 4
                // appear as "[2, 5]".
                if (this.getModel().getValue("replaceplan", i) != null) {
                    errReplaceList.add(i + 1);
                }
            }
            if (!errReplaceList.isEmpty()) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行分录存在组件替代关系。",
                    "ReplaceStockEdit_18", "bd-mpdm-formplugin"), errReplaceList.toString()));
                e.setCancel(true);
                return;
            }
        }
        // Removal is refused when a selected row has no replacement, when the selected rows
        // disagree on plan or group, when saved quantities exist, or when the group came from BOM
        // expansion.
        if (StringUtils.equals("replacedelbtn", op.getOperateKey())) {
            EntryGrid entryGrid = this.getView().getControl("stockentry");
            int[] selectRows = entryGrid.getSelectRows();
            List<Integer> errReplaceList = new ArrayList<>(selectRows.length);
            List<Integer> errMuchList = new ArrayList<>(selectRows.length);
            List<Integer> errExistList = new ArrayList<>(selectRows.length);

            for (int j = 0; j < selectRows.length; j++) {
                int i = selectRows[j];
                DynamicObject replacePlan = (DynamicObject) this.getModel().getValue("replaceplan", i);
                long replacePlanId = replacePlan == null ? 0 : replacePlan.getLong("id");
                String replacePlanGroupId = (String) this.getModel().getValue("newreplacegroupid", i);
                // A row with neither a plan nor a group id has nothing to remove, and its
                // one-based number is collected for the first message.
                if (replacePlan == null && StringUtils.isEmpty(replacePlanGroupId)) {
                    errReplaceList.add(i + 1);
                } else if (selectRows.length > 1) {
                    DynamicObject firstDym = (DynamicObject) this.getModel().getValue("replaceplan", selectRows[0]);
                    long firstReplacePlanId = firstDym == null ? 0 : firstDym.getLong("id");
                    String firstReplacePlanGroupId = (String) this.getModel().getValue("newreplacegroupid", selectRows[0]);
                    if (firstReplacePlanId != replacePlanId || !Objects.equals(firstReplacePlanGroupId, replacePlanGroupId)) {
                        errMuchList.clear();
                        errMuchList.add(selectRows[0] + 1);
                        errMuchList.add(i + 1);
                    }
                }
            }
            // The messages are checked in a fixed order and only the first failing one is shown:
            // rows without a replacement, then inconsistent rows, then saved quantities, then BOM
            // expansion.
            if (!errReplaceList.isEmpty()) {
                StringJoiner stringJoiner = new StringJoiner("、");
                errReplaceList.forEach(t -> stringJoiner.add(String.valueOf(t)));
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行分录不存在组件替代关系。",
                    "ReplaceStockEdit_19", "bd-mpdm-formplugin"), stringJoiner));
                e.setCancel(true);
                return;
            }
            if (!errMuchList.isEmpty()) {
                StringJoiner stringJoiner = new StringJoiner("、");
                errMuchList.forEach(t -> stringJoiner.add(String.valueOf(t)));
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行分录组件替代关系不一致。",
                    "ReplaceStockEdit_20", "bd-mpdm-formplugin"), stringJoiner));
                e.setCancel(true);
                return;
            }
            if (selectRows.length > 0) {
                // From here on, the first selected row's plan and group id identify the whole
                // replacement group; the checks above ensure every selected row agrees with it.
                DynamicObject firstReplaceDym = (DynamicObject) this.getModel().getValue("replaceplan", selectRows[0]);
                String firstReplacePlanGroupId = (String) this.getModel().getValue("newreplacegroupid", selectRows[0]);
                // 按数据库中的数据校验是否已发生领料或调拨业务
                errExistList = getExistList(firstReplaceDym, firstReplacePlanGroupId);
                if (!errExistList.isEmpty()) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行分录已经发生领料或调拨业务。",
                        "ReplaceStockEdit_21", "bd-mpdm-formplugin"), errExistList.toString()));
                    e.setCancel(true);
                    return;
                }
                // 如果是BOM展开生成的分录，不能直接删除
                if (isSourceFromBomExtend(firstReplaceDym, firstReplacePlanGroupId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("来源方式为BOM展开的组件，不允许替代删除。",
                            "ReplaceStockEdit_27", "bd-mpdm-formplugin"));
                    e.setCancel(true);
                    return;
                }
                // Child-row indices are collected before any row is removed. clearReplaceInfo
                // changes only values on main rows and never the row count, so the collected
                // indices still point at the right rows when deleteEntryRows runs.
                int[] replaceRows = getSameReplaceRows(firstReplaceDym, firstReplacePlanGroupId);
                // Main rows of the group (pid "0") keep their place but lose their replacement
                // data and get their use ratio back. Only the inserted replacement rows are
                // deleted on the next step.
                clearReplaceInfo(firstReplaceDym, firstReplacePlanGroupId);
                this.getModel().deleteEntryRows("stockentry", replaceRows);
                // The removal is carried out here against the model, so the framework operation
                // itself is cancelled, and nothing of it runs on the server.
                e.setCancel(true);
                // 刷新页面数据
                MPDMMftGenStocksUtils.setUseratioEnable(this.getModel(), this.getView());
                MPDMMftGenStocksUtils.setMaterialEnable(this.getModel(), this.getView());
                // The operation is cancelled, so afterDoOperation does not run: success is told here.
                this.getView().showTipNotification(String.format(ResManager.loadKDString("替代删除成功，请手工执行生产工单的【计算已领套数】",
                    "ReplaceStockEdit_26", "bd-mpdm-formplugin")));
            }
        }
    }

    /**
     * Resets every main row of the given group: priority 0, not main-replace, no plan, no group
     * id, no advanced values, and use ratio restored. The header is also cleared when it currently
     * shows that row.
     */
    private void clearReplaceInfo(DynamicObject firstDym, String firstReplacePlanGroupId) {
        // The system parameter "stock_enableNewUseratio" in "mmcconfig" chooses how the restored
        // use ratio is found; when the parameter is missing, the default "false" applies and the
        // ratio is always 100.
        boolean enableNewUseratio = Boolean.parseBoolean(ManuSysParameterUtil.getParamCacheVal(
            "mmcconfig", "stock_enableNewUseratio", "false"));
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("stockentry");
        // Maps each row's material id to that row's "useratio", covering every row, replaced or
        // not. When a material appears on several rows, the last row wins.
        Map<Long, BigDecimal> fatherRatioMap = new HashMap<>(4);
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            DynamicObject currentMaterial = entry.getDynamicObject("materialid");
            if (currentMaterial != null) {
                fatherRatioMap.put(currentMaterial.getLong("id"), entry.getBigDecimal("useratio"));
            }
        }
        // The second pass skips rows without any replacement data and rows outside the group, then
        // resets only main rows; child rows are left for the deletion that follows.
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            DynamicObject replacePlan = entry.getDynamicObject("replaceplan");
            String replacePlanGroupId = entry.getString("newreplacegroupid");
            if (replacePlan == null && StringUtils.isEmpty(replacePlanGroupId)) {
                continue;
            }
            // A row is in the group when both plans exist and have equal primary keys, or when the
            // group id strings are equal. Objects.equals treats two nulls as equal.
            if ((replacePlan == null || firstDym == null || !replacePlan.getPkValue().equals(firstDym.getPkValue()))
                && !Objects.equals(firstReplacePlanGroupId, replacePlanGroupId)) {
                continue;
            }
            // 是主物料时，删除替代信息
            if ("0".equals(entry.getString("pid"))) {
                // Without the new use-ratio parameter the ratio goes back to 100. With it, the
                // ratio is taken from the row whose material is this row's parent material: a
                // parent row at 80 gives 80. A missing parent looks up id 0 and normally falls
                // back to 100.
                BigDecimal fatherRatio = new BigDecimal(100);
                if (enableNewUseratio) {
                    DynamicObject parentMaterial = entry.getDynamicObject("parentmaterial");
                    Long parentMaterialId = 0L;
                    if (parentMaterial != null) {
                        parentMaterialId = parentMaterial.getLong("id");
                    }
                    fatherRatio = fatherRatioMap.getOrDefault(parentMaterialId, new BigDecimal("100"));
                }
                this.getModel().setValue("priority", 0, i);
                // 设置是否主替代为否
                this.getModel().setValue("ismainreplace", false, i);
                // 设置替代方案为空
                this.getModel().setValue("replaceplan", null, i);
                // 恢复用量比例
                this.getModel().setValue("useratio", fatherRatio, i);
                // 设置替代分组为空
                this.getModel().setValue("newreplacegroupid", null, i);
                // Advanced replacement columns are cleared on the same row so no stale advanced
                // setting survives the removal.
                AdvanceReplaceStockUtils.resetReplaceAdvanceCol(this.getModel(), i);
                // "isIgnoreChangeMftstock" is "true" during the header sync and quantity
                // recalculation below and is reset to "false" afterwards, marking these changes as
                // internal.
                getPageCache().put("isIgnoreChangeMftstock", "true");
                // "seqfield" holds the one-based number of the row shown in the header, so a match
                // means the header displays this row and must be cleared. change4qtyRes then
                // receives (i, i) in that case and (i, i + 1) otherwise.
                if (this.getModel().getValue("seqfield").equals(i + 1)) {
                    this.getModel().setValue("priorityfield", 0);
                    this.getModel().setValue("ismainreplacefield", false);
                    this.getModel().setValue("replaceplanfield", null);
                    AdvanceReplaceStockUtils.resetReplaceAdvanceField(this.getModel());
                    MPDMMftGenStocksUtils.change4qtyRes("useratio", BigDecimal.ONE, this.getModel(), i, i, this.getView());
                } else {
                    MPDMMftGenStocksUtils.change4qtyRes("useratio", BigDecimal.ONE, this.getModel(), i, i + 1, this.getView());
                }
                getPageCache().put("isIgnoreChangeMftstock", "false");
            }
        }
    }

    /**
     * 获取替代分组或替代方案相同的行号
     *
     * @param firstDym             选中行替代方案
     * @param firstReplacePlanGroupId 选中行替代分组
     * @return 行号
     */
    private int[] getSameReplaceRows(DynamicObject firstDym, String firstReplacePlanGroupId) {
        // Collects the indices of the group's non-main rows, that is, the replacement rows to
        // delete. For example, a main row at index 3 with replacements at 4 and 5 gives [4, 5].
        List<String> delListSeq = new ArrayList<>();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("stockentry");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            DynamicObject replacePlan = entry.getDynamicObject("replaceplan");
            String replacePlanGroupId = entry.getString("newreplacegroupid");
            if (replacePlan == null && StringUtils.isEmpty(replacePlanGroupId)) {
                continue;
            }
            if ((replacePlan == null || firstDym == null || !replacePlan.getPkValue().equals(firstDym.getPkValue()))
                && !Objects.equals(firstReplacePlanGroupId, replacePlanGroupId)) {
                continue;
            }
            // A pid of "0" marks a main row, which is excluded. The indices pass through strings
            // and are parsed back into the int array below.
            if (!"0".equals(entry.getString("pid"))) {
                delListSeq.add(i + "");
            }
        }
        int[] replaceRows = new int[delListSeq.size()];
        for (int i = 0; i < delListSeq.size(); i++) {
            replaceRows[i] = Integer.parseInt(delListSeq.get(i));
        }
        return replaceRows;
    }

    /**
     * 获取是否已经发生领料或调拨业务
     *
     * @param firstDym             选中行替代方案
     * @param firstReplacePlanGroupId 选中行替代分组
     * @return 行号
     */
    private List<Integer> getExistList(DynamicObject firstDym, String firstReplacePlanGroupId) {
        // Reports, as one-based row numbers in stored order, the saved replacement rows of the
        // group that already carry any issue, return, feeding, allotment or outbound quantity.
        List<Integer> errExistList = new ArrayList<>();
        DynamicObject stockDym = this.getModel().getDataEntity();
        // Reads the bill from the database by its primary key, so only saved quantities count and
        // unsaved grid edits are ignored. Row numbers follow the stored entry order.
        DynamicObject[] load = BusinessDataServiceHelper.load(stockDym.getDataEntityType().getName(),
            "newreplacegroupid,replaceplan,pid,actissueqty,rejectedqty,feedingqty,allotqty,outqty",
            new QFilter[]{new QFilter("id", "=", stockDym.getPkValue())});
        // If the bill has not been saved yet, nothing is found and the removal is not blocked
        // here.
        if (load == null || load.length == 0) {
            return errExistList;
        }
        DynamicObjectCollection entryEntity = load[0].getDynamicObjectCollection("stockentry");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            DynamicObject replacePlan = entry.getDynamicObject("replaceplan");
            String replacePlanGroupId = entry.getString("newreplacegroupid");
            if (replacePlan == null && StringUtils.isEmpty(replacePlanGroupId)) {
                continue;
            }
            if ((replacePlan == null || firstDym == null || !replacePlan.getPkValue().equals(firstDym.getPkValue()))
                && !Objects.equals(firstReplacePlanGroupId, replacePlanGroupId)) {
                continue;
            }
            if (!"0".equals(entry.getString("pid"))) {
                // Only non-main rows are checked. The else-if chain adds a row at most once: a row
                // with issue quantity 5 and outbound quantity 3 appears a single time.
                BigDecimal actissueQty = entry.getBigDecimal("actissueqty");
                BigDecimal rejectedQty = entry.getBigDecimal("rejectedqty");
                BigDecimal feedingQty = entry.getBigDecimal("feedingqty");
                BigDecimal allotQty = entry.getBigDecimal("allotqty");
                BigDecimal outqty = entry.getBigDecimal("outqty");
                // 领料申请确认数量不等于零
                if (actissueQty.compareTo(BigDecimal.ZERO) != 0) {
                    errExistList.add(i + 1);
                    // 退料申请确认数量不等于零
                } else if (rejectedQty.compareTo(BigDecimal.ZERO) != 0) {
                    errExistList.add(i + 1);
                    // 喂料申请确认数量不等于零
                } else if (feedingQty.compareTo(BigDecimal.ZERO) != 0) {
                    errExistList.add(i + 1);
                    // 调拨申请确认数量不等于零
                } else if (allotQty.compareTo(BigDecimal.ZERO) != 0) {
                    errExistList.add(i + 1);
                    // 出库数量不等于零
                } else if (outqty.compareTo(BigDecimal.ZERO) != 0) {
                    errExistList.add(i + 1);
                }
            }
        }
        return errExistList;
    }

    /**
     * Returns true as soon as any row of the group, main rows included, has "sourcetype" "A",
     * which the shown message treats as created by BOM expansion. The group match uses the same
     * plan-or-group rule as clearReplaceInfo.
     */
    private boolean isSourceFromBomExtend(DynamicObject firstDym, String firstReplacePlanGroupId) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("stockentry");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            DynamicObject replacePlan = entry.getDynamicObject("replaceplan");
            String replacePlanGroupId = entry.getString("newreplacegroupid");
            if (replacePlan != null || !StringUtils.isEmpty(replacePlanGroupId)) {
                boolean isSameGroup = (replacePlan != null && firstDym != null && replacePlan.getPkValue().equals(firstDym.getPkValue()))
                        || Objects.equals(replacePlanGroupId, firstReplacePlanGroupId);
                if (isSameGroup) {
                    if ("A".equals(entry.getString("sourcetype"))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 操作事后事件
     *
     * @param e 操作事后属性
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // "replacesetbtn" validates the related order first and opens the replace-plan list only
        // when every check passes. Independently, "audit" refreshes the whole view, and the entry
        // navigation keys refresh the header detail.
        String operateKey = e.getOperateKey();
        if (StringUtils.equals("replacesetbtn", e.getOperateKey())) {
            // For om_componentlist the related order is a "pm_om_purorderbill". The order must
            // exist, the order entry must be set and found, its row close and terminate statuses
            // must be "A", and the order's close status must not be "B".
            if (StringUtils.equals(this.getModel().getDataEntityType().getName(), "om_componentlist")) {
                DynamicObject orderEntryId = (DynamicObject) this.getModel().getValue("orderentryid");
                String orderId = (String) this.getModel().getValue("orderid");
                // "orderid" is read as a String and parsed to a long before the query; only the
                // close-status fields are loaded.
                QFilter idFilter = new QFilter("id", "=", Long.parseLong(orderId));
                DynamicObject orderDym = BusinessDataServiceHelper.loadSingle("pm_om_purorderbill",
                    "closestatus,billentry.rowclosestatus,billentry.rowterminatestatus",
                    new QFilter[]{idFilter});
                if (orderDym == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("没有关联的委外订单。",
                        "ReplaceStockEdit_4", "bd-mpdm-formplugin"));
                } else if (orderEntryId == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("委外订单行号为空。",
                        "ReplaceStockEdit_5", "bd-mpdm-formplugin"));
                } else {
                    DynamicObject OmEntry = getOmEntry(orderEntryId.getPkValue(), orderDym);
                    if (OmEntry == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("委外订单行号对应的行不存在。",
                            "ReplaceStockEdit_6", "bd-mpdm-formplugin"));
                    } else if (!"A".equals(OmEntry.getString("rowclosestatus"))) {
                        this.getView().showTipNotification(ResManager.loadKDString("委外订单行关闭状态不等于正常。",
                            "ReplaceStockEdit_7", "bd-mpdm-formplugin"));
                    } else if (!"A".equals(OmEntry.getString("rowterminatestatus"))) {
                        this.getView().showTipNotification(ResManager.loadKDString("委外订单行终止状态不等于正常。",
                            "ReplaceStockEdit_8", "bd-mpdm-formplugin"));
                    } else if ("B".equals(orderDym.getString("closestatus"))) {
                        this.getView().showTipNotification(ResManager.loadKDString("委外订单已关闭。",
                            "ReplaceStockEdit_9", "bd-mpdm-formplugin"));
                    } else {
                        showReplaceList();
                    }
                }
            } else {
                // Other bill types check only the "bizstatus" of the referenced order entry, which
                // must be "A". When no order entry is referenced, the plan list opens directly.
                if (null != this.getModel().getValue("orderentryid")) {
                    if (!"A".equals(((DynamicObject)this.getModel().getValue("orderentryid")).getString("bizstatus"))) {
                        this.getView().showTipNotification(ResManager.loadKDString("生产工单业务状态不等于正常。",
                            "ReplaceStockEdit_10", "bd-mpdm-formplugin"));
                    } else {
                        showReplaceList();
                    }
                }else {
                    showReplaceList();
                }
            }
        }
        // This switch runs for every operation key, including "replacesetbtn", after the branch
        // above.
        switch (operateKey) {
            case "audit":
                this.getView().updateView();
                break;
            case "previousentry":
            case "nextentry":
                this.showEntryDetail();
                break;
            default:
                break;
        }
    }

    /**
     * Linear search of the order's "billentry" rows by primary key; returns null when no row has
     * that key, which afterDoOperation reports as a missing row.
     */
    private DynamicObject getOmEntry(Object pkValue, DynamicObject orderDym) {
        DynamicObjectCollection orderDymCol = orderDym.getDynamicObjectCollection("billentry");
        for (DynamicObject omEntry : orderDymCol) {
            if (omEntry.getPkValue().equals(pkValue)) {
                return omEntry;
            }
        }
        return null;
    }

    /**
     * Validates the selected rows and opens the "mpdm_replaceplan" list, filtered to plans that
     * ReplacePlanBusiness finds for the selected materials in the bill's organization. The chosen
     * plan comes back through closedCallBack.
     */
    private void showReplaceList() {
        EntryGrid entryGrid = this.getView().getControl("stockentry");
        if (entryGrid.getSelectRows().length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择至少一条分录。",
                "ReplaceStockEdit_11", "bd-mpdm-formplugin"));
        } else {
            // The configuration returned here is discarded; setReplaceInfo fetches it again when
            // the plan comes back.
            kd.bd.mpdm.common.mftorder.utils.StockCulUtils.getRepConfigSet();
            int selectSize = entryGrid.getSelectRows().length;
            List<Integer> errMaterialList = new ArrayList<>(selectSize);
            List<Integer> errOutList = new ArrayList<>(selectSize);
            List<Integer> errReplaceList = new ArrayList<>(selectSize);
            // 选中的行包括主物料时不允许被替代
            List<Integer> mainList = new ArrayList<>(selectSize);
            Long materialIdFind = 0L;
            // 获取主产品
            DynamicObject pro = (DynamicObject) this.getModel().getValue("productid");
            JSONArray dataJs = new JSONArray();
            // Each selected row is classified: missing material, same material as the product,
            // "iscannegative" set, or already replaced. Every row with a material, even a flagged
            // one, adds a JSON entry to dataJs.
            for (int i = 0; i < selectSize; i++) {
                //具体的物料行
                DynamicObject entry = this.getModel().getEntryRowEntity("stockentry", entryGrid.getSelectRows()[i]);
                DynamicObject material = entry.getDynamicObject("materialid");
                if (material == null) {
                    errMaterialList.add(entryGrid.getSelectRows()[i] + 1);
                } else {
                    // 分录物料等于主产品时
                    if (pro != null && material.getPkValue().equals(pro.getPkValue())) {
                        mainList.add(entryGrid.getSelectRows()[i] + 1);
                    }
                    // 退料分录不允许替代
                    if (entry.getBoolean("iscannegative")) {
                        errOutList.add(entryGrid.getSelectRows()[i] + 1);
                    }
                    // 判断物料是否已经发生过组件替代
                    if (entry.getDynamicObject("replaceplan") != null
                        || StringUtils.isNotEmpty(entry.getString("newreplacegroupid"))) {
                        errReplaceList.add(entryGrid.getSelectRows()[i] + 1);
                    }
                    // The lookup is keyed by the material's master id, not by the row's material
                    // id, together with BOM version, auxiliary property and quantity numerator and
                    // denominator.
                    materialIdFind = (Long) material.getDynamicObject("masterid").getPkValue();
                    JSONObject data = new JSONObject();
                    data.put("entrymaterialid", materialIdFind);
                    DynamicObject bomVersion = entry.getDynamicObject("bomreversion");
                    if (bomVersion != null) {
                        data.put("entryversion", bomVersion.getPkValue());
                    }
                    DynamicObject auxProperty = entry.getDynamicObject("childauxpropertyid");
                    if (auxProperty != null) {
                        data.put("entryauxproperty", auxProperty.getPkValue());
                    }
                    data.put("entryqtynumerator", entry.getBigDecimal("qtynumerator"));
                    data.put("entryqtydenominator", entry.getBigDecimal("qtydenominator"));
                    dataJs.add(data);
                }
            }
            // Only the first failing category is reported, in the order missing material, main
            // product, return row, already replaced; the others stay hidden until it is resolved.
            if (!errMaterialList.isEmpty()) {
                StringJoiner stringJoiner = new StringJoiner("、");
                errMaterialList.forEach(t -> stringJoiner.add(String.valueOf(t)));
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行分录组件编码不能为空。",
                    "ReplaceStockEdit_22", "bd-mpdm-formplugin"), stringJoiner));
                return;
            }
            if (!mainList.isEmpty()) {
                StringJoiner stringJoiner = new StringJoiner("、");
                mainList.forEach(t -> stringJoiner.add(String.valueOf(t)));
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行分录物料与主产品相同，不允许被替代。",
                    "ReplaceStockEdit_23", "bd-mpdm-formplugin"), stringJoiner));
                return;
            }
            if (!errOutList.isEmpty()) {
                StringJoiner stringJoiner = new StringJoiner("、");
                errOutList.forEach(t -> stringJoiner.add(String.valueOf(t)));
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行分录退料为是。",
                    "ReplaceStockEdit_24", "bd-mpdm-formplugin"), stringJoiner));
                return;
            }
            if (!errReplaceList.isEmpty()) {
                StringJoiner stringJoiner = new StringJoiner("、");
                errReplaceList.forEach(t -> stringJoiner.add(String.valueOf(t)));
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行分录已经做过组件替代。",
                    "ReplaceStockEdit_25", "bd-mpdm-formplugin"), stringJoiner));
                return;
            }
            // The production organization is needed to look up plans, so the check comes before
            // the plan search.
            DynamicObject mtfOrg = (DynamicObject) this.getModel().getValue("org");
            if (mtfOrg == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入“生产组织”。",
                    "ReplaceStockEdit_15", "bd-mpdm-formplugin"));
                return;
            }
            List<Long> ids = new ArrayList<>(selectSize);
            ReplacePlanBusiness replacePlanBusiness = new ReplacePlanBusiness();
            // Plan ids are searched with the organization id, the JSON rows and the "bom"
            // argument; the list below shows only plans whose id is in this result.
            ids.addAll(replacePlanBusiness.getReplacePlanIdByMat(mtfOrg.getLong("id"), dataJs, "bom"));
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("mpdm_replaceplan", false);
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("id", "in", ids));
            showParameter.getListFilterParameter().setQFilters(filters);
            // The action id "replacesetbtn" is what closedCallBack tests to recognise that this
            // list form has closed.
            CloseCallBack closeCallBack = new CloseCallBack(this, "replacesetbtn");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 窗口关闭回调
     *
     * @param e 回调属性
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Handles the plan list closing. Nothing happens when the user returns no data, and only
        // the "replacesetbtn" action is processed.
        String actionKey = e.getActionId();
        if (e.getReturnData() != null) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
            // Only the first returned row is used: its primary key loads the full replace plan,
            // which is then applied to the selected grid rows.
            Object pk = rows.get(0).getPrimaryKeyValue();
            if (StringUtils.equalsIgnoreCase("replacesetbtn", actionKey)) {
                DynamicObject replacePlan = BusinessDataServiceHelper.loadSingle(pk, "mpdm_replaceplan");
                setReplaceInfo(replacePlan);
                MPDMMftGenStocksUtils.setUseratioEnable(this.getModel(), this.getView());
                MPDMMftGenStocksUtils.setMaterialEnable(this.getModel(), this.getView());

                // 回调扩展
                PluginProxy<IMftStockCallBackInterveneMapper> extPlugin = PluginProxy.create(null, IMftStockCallBackInterveneMapper.class,
                        "POM_MFTSTOCK_RUNRULEAFTERCALLBACK_EXT", null);
                // After the replacement rows are written and field enablement is refreshed, every
                // extension registered under "POM_MFTSTOCK_RUNRULEAFTERCALLBACK_EXT" gets the view
                // and model through runRuleAfterCallBackStock.
                extPlugin.callReplace((mapper) -> {
                    mapper.runRuleAfterCallBackStock(this.getView(), this.getModel());
                    return null;
                });
            }
        }
    }

    /**
     * 将带出的替代带入
     *
     * @param replacePlan replacePlan
     */
    private void setReplaceInfo(DynamicObject replacePlan) {
        // Converts the plan against the selected rows with AdvanceReplaceStockUtils, validates it,
        // then applies every main entry of the plan to every selected row.
        Map<String, Boolean> repConfigSet = kd.bd.mpdm.common.mftorder.utils.StockCulUtils.getRepConfigSet();
        replacePlan = AdvanceReplaceStockUtils.covertPutMainEntryToRepEntry(
            replacePlan, getSelectStockEntry(), repConfigSet);
        // When validReplace finds no matching main entry with a date-valid replacement, a tip is
        // shown and no row changes.
        if (!validReplace(replacePlan, repConfigSet)) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("所选组件替代关系不存在有效的替代物料。",
                "ReplaceStockEdit_16", "bd-mpdm-formplugin")));
        } else {
            DynamicObjectCollection planMainEntry = replacePlan.getDynamicObjectCollection("mainmaterentry");
            EntryGrid entryGrid = this.getView().getControl("stockentry");
            if (entryGrid.getSelectRows().length > 0) {
                // One group id is generated per application and shared by all selected rows and
                // all inserted child rows, which is what lets "replacedelbtn" find and remove them
                // together.
                long replaceGroupId = ID.genLongId();
                // The selection is re-read on each pass because insertReplaceEntry shifts and
                // reselects the selected indices after inserting rows; each pass therefore still
                // addresses an original row at its new position.
                for (int i = 0; i < entryGrid.getSelectRows().length; i++) {
                    for (DynamicObject mainEntry : planMainEntry) {
                        setReplaceInfoByID(entryGrid.getSelectRows()[i], mainEntry,
                            replacePlan, repConfigSet, replaceGroupId);
                    }
                }
            }
        }
    }

    /**
     * Returns the entities of the selected "stockentry" rows in selection order; the list is empty
     * when nothing is selected.
     */
    private List<DynamicObject> getSelectStockEntry() {
        List<DynamicObject> selectEntrys = new ArrayList<>();
        EntryGrid entryGrid = this.getView().getControl("stockentry");
        int entrySize = entryGrid.getSelectRows().length;
        if (entrySize > 0) {
            for (int i = 0; i < entrySize; i++) {
                int row = entryGrid.getSelectRows()[i];
                DynamicObject entry = this.getModel().getEntryRowEntity("stockentry", row);
                selectEntrys.add(entry);
            }
        }
        return selectEntrys;
    }

    /**
     * The first pair of a selected row and a main entry flagged "isreplace" whose comparison
     * strings match decides the result. Other rows and entries are not checked, and no match gives
     * false.
     */
    private boolean validReplace(DynamicObject replacePlan, Map<String, Boolean> repConfigSet) {
        DynamicObjectCollection dymCol = replacePlan.getDynamicObjectCollection("mainmaterentry");
        // 选择的行集合
        EntryGrid entryGrid = this.getView().getControl("stockentry");
        // 遍历选择的行和替代方案主物料，按第一条比较属性符合的主替代校验替代物料是否有效
        for (int i = 0; i < entryGrid.getSelectRows().length; i++) {
            for (DynamicObject dym : dymCol) {
                DynamicObject entry = this.getModel().getEntryRowEntity("stockentry", entryGrid.getSelectRows()[i]);
                // Row and main entry are compared through the strings StockCulUtils builds from
                // the same replacement configuration, so which attributes count depends on that
                // configuration.
                if (kd.bd.mpdm.common.mftorder.utils.StockCulUtils
                        .getStockCompareString(entry, repConfigSet).equals(
                        kd.bd.mpdm.common.mftorder.utils.StockCulUtils
                                .getReplaceCompareString(dym, repConfigSet))
                    && dym.getBoolean("isreplace")) {
                    return validReplaceEntry(entryGrid.getSelectRows()[i], replacePlan);
                }
            }
        }
        return false;
    }

    /**
     * True when any replacement entry is valid on the row's demand date, or on today when the row
     * has none. Both bounds are inclusive: demand date 10 inside effect 1 and invalid 31 of one
     * month qualifies, and demand date exactly 31 qualifies too.
     */
    private boolean validReplaceEntry(int currentIndex, DynamicObject replacePlan) {
        DynamicObjectCollection dymCol = replacePlan.getDynamicObjectCollection("repmaterentry");
        DynamicObject[] dymList = sortByReppriority(dymCol);
        for (int i = 0; i < dymList.length; i++) {
            Date demandDate = (Date) this.getModel().getValue("demanddate", currentIndex);
            demandDate = demandDate == null ? new Date() : demandDate;
            Date validDate = dymList[i].getDate("repeffectdate");
            Date invalidDate = dymList[i].getDate("repinvaliddate");
            if (demandDate.compareTo(validDate) >= 0 && demandDate.compareTo(invalidDate) <= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 设置单据替代和优先主替代字段
     *
     * @param selectedIndex  被替代分录行号
     * @param mainEntry      mainEntry
     * @param repConfigSet   替代配置
     */
    private void setReplaceInfoByID(int selectedIndex, DynamicObject mainEntry,
                                    DynamicObject replacePlan,
                                    Map<String, Boolean> repConfigSet, long replaceGroupId) {
        // Applies one main entry of the plan to one selected row, and only when the row's
        // comparison string matches that entry; otherwise the row is left as it was.
        DynamicObject stockEntry = this.getModel().getEntryRowEntity("stockentry", selectedIndex);
        if (kd.bd.mpdm.common.mftorder.utils.StockCulUtils.getStockCompareString(stockEntry, repConfigSet).equals(
            kd.bd.mpdm.common.mftorder.utils.StockCulUtils.getReplaceCompareString(mainEntry, repConfigSet))) {
            // 优先级
            this.getModel().setValue("priority", mainEntry.get("priority"), selectedIndex);
            // 是否主替代
            this.getModel().setValue("ismainreplace", mainEntry.get("isreplace"), selectedIndex);
            // 替代方案
            this.getModel().setValue("replaceplan", replacePlan.getPkValue(), selectedIndex);
            this.getModel().setValue("replacestra", replacePlan.get("replacestra"), selectedIndex);
            // 替代分组ID
            this.getModel().setValue("newreplacegroupid", replaceGroupId, selectedIndex);
            AdvanceReplaceStockUtils.setReplaceAdvanceCol(this.getModel(), selectedIndex, mainEntry);
            // 替代比例
            this.getModel().setValue("replaceratio", mainEntry.get("replaceratio"), selectedIndex);
            // When the header currently shows this row (one-based "seqfield" equals the index plus
            // 1), the header fields are updated as well so the detail area matches the grid.
            if (this.getModel().getValue("seqfield").equals(selectedIndex + 1)) {
                this.getModel().setValue("priorityfield", mainEntry.get("priority"));
                this.getModel().setValue("ismainreplacefield", mainEntry.get("isreplace"));
                this.getModel().setValue("replaceplanfield", replacePlan.getPkValue());
                this.getModel().setValue("replacestrafield", replacePlan.get("replacestra"));
                AdvanceReplaceStockUtils.setReplaceAdvanceField(this.getModel(), selectedIndex);
            }
            // Only main entries flagged "isreplace" produce child replacement rows; other matching
            // entries just stamp plan, priority and group on the row.
            if (mainEntry.getBoolean("isreplace")) {
                insertReplaceEntry(selectedIndex, replacePlan, mainEntry, repConfigSet, replaceGroupId);
            }
        }
    }

    /**
     * 将替代分录信息带入
     *
     * @param replacePlan 替代关系标识
     * @param mainEntry   主分录
     */
    private void insertReplaceEntry(int selectedIndex, DynamicObject replacePlan,
                                    DynamicObject mainEntry, Map<String, Boolean> repConfigSet, long replaceGroupId) {
        // 选择的行集合
        EntryGrid entryGrid = this.getView().getControl("stockentry");
        // The selection is copied now and shifted as rows are inserted, then reapplied at the end
        // so callers reading the selection see the original rows.
        int[] selectRows = entryGrid.getSelectRows();
        // 获取替代数据
        DynamicObjectCollection planRepEntry = replacePlan.getDynamicObjectCollection("repmaterentry");
        // Replacement entries are handled in ascending "reppriority", and only those valid on the
        // demand date get a row.
        DynamicObject[] sortedRepEntry = sortByReppriority(planRepEntry);
        // 遍历替代集合
        for (int i = 0; i < sortedRepEntry.length; i++) {
            Date demandDate = (Date) this.getModel().getValue("demanddate", selectedIndex);
            demandDate = demandDate == null ? new Date() : demandDate;
            Date validDate = sortedRepEntry[i].getDate("repeffectdate");
            Date invalidDate = sortedRepEntry[i].getDate("repinvaliddate");
            // 如果替代数据有效
            if (demandDate.compareTo(validDate) >= 0 && demandDate.compareTo(invalidDate) <= 0) {
                // After each insert, every selected index at or after the new row moves down by
                // one. If selection [2, 5] gets a row inserted at index 3, it becomes [2, 6].
                int insertEntryRow = this.getModel().insertEntryRow("stockentry", selectedIndex);
                for (int j = 0; j < selectRows.length; j++) {
                    if (selectRows[j] >= insertEntryRow) {
                        selectRows[j] = selectRows[j] + 1;
                    }
                }
                setReplaceValue(insertEntryRow, sortedRepEntry[i], selectedIndex, replacePlan, mainEntry, repConfigSet, replaceGroupId);
                // 填充成本中心
                String entityName = this.getModel().getDataEntityType().getName();
                // For a pom_mftstock bill whose "billstatus" is not "A", empty cost-center fields
                // are filled after each inserted row.
                if(entityName.equals("pom_mftstock") && !"A".equals(this.getModel().getValue("billstatus"))){
                    costCenterFill(entityName);
                }
            }
        }
        // Reapplies the adjusted selection with the replaced row as the focus and expands it in
        // the tree grid so its new child rows are visible.
        entryGrid.selectRows(selectRows, selectedIndex);
        TreeEntryGrid grid = this.getView().getControl("stockentry");
        grid.expand(selectedIndex);
    }

    /**
     * 设置替代分录信息
     *
     * @param repEntry    替代分录
     * @param selectedIndex 被替代分录行号
     * @param replacePlan  替代关系
     * @param mainEntry    主分录
     */
    private void setReplaceValue(int insertEntryRow, DynamicObject repEntry, int selectedIndex,
                                 DynamicObject replacePlan, DynamicObject mainEntry,
                                 Map<String, Boolean> repConfigSet, long replaceGroupId) {
        // Fills an inserted replacement row from the replacement entry, the parent row and the
        // replacement material's manufacturing info; numerator and denominator come from
        // StockCulUtils.calRepRes.
        DynamicObject stockEntry = this.getModel().getEntryRowEntity("stockentry", selectedIndex);
        // 根据分录的汇总结果来算比例
        Map<String, BigDecimal> res = kd.bd.mpdm.common.mftorder.utils.StockCulUtils.calRepRes(repEntry, mainEntry, stockEntry, repConfigSet);
        // "isIgnoreChangeMftstock" stays "true" while the row is filled. Each early return and the
        // normal end reset it to "false".
        getPageCache().put("isIgnoreChangeMftstock", "true");
        // 设置替代方案
        this.getModel().setValue("replaceplan", replacePlan.getPkValue(), insertEntryRow);
        // 设置替代优先级
        this.getModel().setValue("priority", repEntry.get("reppriority"), insertEntryRow);
        // 替代分组ID
        this.getModel().setValue("newreplacegroupid", replaceGroupId, insertEntryRow);
        // 设置是否替代分录
        this.getModel().setValue("entryisreplace", "1", insertEntryRow);
        // 设置替代策略
        this.getModel().setValue("replacestra", replacePlan.get("replacestra"), insertEntryRow);
        AdvanceReplaceStockUtils.setReplaceAdvanceCol(this.getModel(), insertEntryRow, repEntry);
        // 替代比例
        this.getModel().setValue("replaceratio", repEntry.get("repreplaceratio"), insertEntryRow);
        //  获取完工产品
        DynamicObject pro = (DynamicObject) this.getModel().getValue("productid");
        // 设置替代物料
        DynamicObject repMaterial = repEntry.getDynamicObject("repmaterial");
        // Without a replacement material or a production organization, the row keeps only the
        // plan, priority, group and ratio values set so far.
        if (repMaterial == null) {
            getPageCache().put("isIgnoreChangeMftstock", "false");
            return;
        }
        // 获取组织
        DynamicObject mtfOrg = (DynamicObject) this.getModel().getValue("org");
        if (mtfOrg == null) {
            getPageCache().put("isIgnoreChangeMftstock", "false");
            return;
        }
        // Candidate manufacturing info records share the replacement material's master id, have
        // status "C" and enable "1", and pass the base-data filter of the production organization.
        DynamicObject masterid = repMaterial.getDynamicObject("masterid");
        QFilter filter = new QFilter("masterid", "=", masterid.getPkValue());
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", (Long) mtfOrg.getPkValue());
        // The record loaded directly by the replacement material's primary key is the fallback
        // when the filtered query finds nothing.
        DynamicObject repMaterialInfo = BusinessDataServiceHelper.loadSingle(repMaterial.getPkValue(), "bd_materialmftinfo");
        DynamicObject[] materialinfos = BusinessDataServiceHelper.load("bd_materialmftinfo", "supplyorgunitid," +
            "warehouse,location,outstorageunit,outwarehouse,outwarelocation,issuemode,isbackflush,iskeypart,isquotacontrol," +
            "issinhighlimit,issinlowlimit,isstockallot,isbulkmaterial,createorg,considerminbatch", new QFilter[]{filter, orgFilter});
        DynamicObject materialinfo = repMaterialInfo;
        if (materialinfos != null && materialinfos.length > 0) {
            // Among the candidates, the first one created by the production organization wins; if
            // none was, the first candidate is used.
            materialinfo = Arrays.stream(materialinfos).filter(d -> Long.parseLong(d.getDynamicObject("createorg").getPkValue().toString()) == ((Long) mtfOrg.getPkValue())).findFirst().orElseGet(() -> materialinfos[0]);
        }
        // 判断是否返工件
        if (pro != null && pro.getPkValue().equals(materialinfo.getPkValue())) {
            // "rework" is set when the product's primary key equals the chosen info record's
            // primary key.
            this.getModel().setValue("rework", Boolean.TRUE, insertEntryRow);
        }
        this.getModel().setValue("materialid", materialinfo, insertEntryRow);
        this.getModel().setValue("materielmasterid", materialinfo.get("masterid"), insertEntryRow);
        // 设置子件辅助属性
        this.getModel().setValue("childauxpropertyid", repEntry.get("repauxpty"), insertEntryRow);
        // 设置子件BOM版本
        this.getModel().setValue("bomreversion", repEntry.get("repbomversion"), insertEntryRow);
        // 设置主替代
        this.getModel().setValue("ismainreplace", repEntry.get("isrep"), insertEntryRow);
        // 设置单位--调用换算
        this.getModel().setValue("materialunitid", repEntry.get("repunit"), insertEntryRow);
        // 设置分子分母
        this.getModel().setValue("qtynumerator", res.get("mole"), insertEntryRow);
        // Numerator and denominator come from the calculated map under "mole" and "deno"; the use
        // ratio of the new row is then set to 0.
        this.getModel().setValue("qtydenominator", res.get("deno"), insertEntryRow);
        // 替代后用量类型的值不变
        this.getModel().setValue("qtytype", stockEntry.get("qtytype"), insertEntryRow);
        // 设置用量比例
        this.getModel().setValue("useratio", 0, insertEntryRow);
        // 设置固定损耗
        this.getModel().setValue("fixscrap", stockEntry.get("fixscrap"), insertEntryRow);
        // 设置损耗率
        this.getModel().setValue("scraprate", stockEntry.get("scraprate"), insertEntryRow);
        // 设置行损耗率计算公式
        this.getModel().setValue("wastagerateformula", stockEntry.get("wastagerateformula"), insertEntryRow);
        // 设置bom展开
        this.getModel().setValue("isbomextend", Boolean.FALSE, insertEntryRow);
        // 设置可负库存
        this.getModel().setValue("iscannegative", stockEntry.get("iscannegative"), insertEntryRow);
        // 设置供应模式
        this.getModel().setValue("supplymode", stockEntry.get("supplymode"), insertEntryRow);
        // 设置供应商
        this.getModel().setValue("supplierid", stockEntry.get("supplierid"), insertEntryRow);
        // 设置父分录
        this.getModel().setValue("parentid", stockEntry.getPkValue(), insertEntryRow);
        // Operation, routing and work-center fields are copied from the parent row only on
        // pom_mftstock bills.
        if (StringUtils.equals(this.getModel().getDataEntityType().getName(), "pom_mftstock")) {
            // 设置工序
            this.getModel().setValue("workprocedureid", stockEntry.get("workprocedureid"), insertEntryRow);
            // 设置工艺分录
            this.getModel().setValue("manftechentryid", stockEntry.get("manftechentryid"), insertEntryRow);
            // 设置工序序号
            this.getModel().setValue("oprno", stockEntry.get("oprno"), insertEntryRow);
            // 设置工序级序号
            this.getModel().setValue("processseq", stockEntry.get("processseq"), insertEntryRow);
            // 设置工序工作中心
            this.getModel().setValue("oprworkcenter", stockEntry.get("oprworkcenter"), insertEntryRow);
            // 设置加工类型
            this.getModel().setValue("machiningtype", stockEntry.get("machiningtype"), insertEntryRow);
            // 设置供货单位
            this.getModel().setValue("outsupplier", stockEntry.get("outsupplier"), insertEntryRow);
            // 设置工位
            this.getModel().setValue("workstation", stockEntry.get("workstation"), insertEntryRow);
        }
        // 需求日期
        this.getModel().setValue("demanddate", stockEntry.get("demanddate"), insertEntryRow);
        // 订货提前期
        this.getModel().setValue("leadtime", stockEntry.get("leadtime"), insertEntryRow);
        // 设置父物料
        if (StringUtils.equals(this.getModel().getDataEntityType().getName(), "pom_mftstock")
            || StringUtils.equals(this.getModel().getDataEntityType().getName(), "om_mftstock")
            || StringUtils.equals(this.getModel().getDataEntityType().getName(), "prop_mftstock")) {
            // Parent material and parent stock-entry id are copied for pom_mftstock, om_mftstock
            // and prop_mftstock bills only.
            this.getModel().setValue("parentmaterial", stockEntry.get("parentmaterial"), insertEntryRow);
            this.getModel().setValue("pstockentryid", stockEntry.get("pstockentryid"), insertEntryRow);
        }
        // 设置供应组织
        this.getModel().setValue("supplyorgid", materialinfo.get("supplyorgunitid"), insertEntryRow);
        // 设置领料类字段
        String entityName = this.getModel().getDataEntityType().getName();
        // 仓库
        this.getModel().setValue("warehouseid", materialinfo.get("warehouse"), insertEntryRow);
        // 库位
        this.getModel().setValue("location", materialinfo.get("location"), insertEntryRow);
        // 退料库存组织
        this.getModel().setValue("outorgunitid", materialinfo.get("outstorageunit"), insertEntryRow);
        // 退料仓库
        this.getModel().setValue("outwarehouseid", materialinfo.get("outwarehouse"), insertEntryRow);
        // 退料库位
        this.getModel().setValue("outlocation", materialinfo.get("outwarelocation"), insertEntryRow);
        // 领料方式
        String modestring = MPDMMftGenStocksUtils.getIssuemode(materialinfo.get("issuemode"));
        // The info record's issue mode is converted by MPDMMftGenStocksUtils.getIssuemode before
        // it is stored.
        this.getModel().setValue("issuemode", modestring, insertEntryRow);
        // 是否倒冲
        DynamicObject orderEntry = null;
        // Stock-change bills take the order entry from the parent row's "entryorderentryid"; all
        // other bills take it from the header "orderentryid".
        if (!EntityNameUtils.getAllStockChangeName().contains(entityName)) {
            orderEntry = (DynamicObject) this.getModel().getValue("orderentryid");
        } else {
            orderEntry = stockEntry.getDynamicObject("entryorderentryid");
        }
        // CreateStockUtils.getIsbackflush derives the backflush value from the info record, parent
        // row, order entry and organization id. The value is stored and then applied through
        // setbackflush.
        Object isbackflush = CreateStockUtils.getIsbackflush(materialinfo.get("isbackflush"), stockEntry, null, orderEntry, mtfOrg.getLong("id"));
        this.getModel().setValue("isbackflush", isbackflush, insertEntryRow);
        MPDMMftGenStocksUtils.setbackflush(isbackflush, insertEntryRow, this.getModel(), this.getView(), true);
        //  根据倒冲获取生产仓库
        if (StringUtils.equals(entityName, "pom_mftstock") || StringUtils.equals(entityName, "om_mftstock")) {
            // The production warehouse is set by MPDMMftGenStocksUtils for pom_mftstock and
            // om_mftstock, and by CreateStockUtils on the inserted row entity for prop_mftstock.
            MPDMMftGenStocksUtils.setStockEntryWarehouse(mtfOrg, entityName, this.getModel(), insertEntryRow);
        } else if (StringUtils.equals(entityName, "prop_mftstock")) {
            DynamicObject stockEntryRep = this.getModel().getEntryRowEntity("stockentry", insertEntryRow);
            CreateStockUtils.getStockWareHouse(stockEntryRep, orderEntry, mtfOrg, entityName);
        }
        //  设置是否关键件
        this.getModel().setValue("iskeypart", materialinfo.get("iskeypart"), insertEntryRow);
        //设置继续领料控制
        String isquotacontrol = materialinfo.get("isquotacontrol") == null ? "" : materialinfo.getString("isquotacontrol");
        // Only the exact string "true" for "isquotacontrol" selects "B"; a null or any other value
        // selects "A".
        if (StringUtils.equals(isquotacontrol, "true")) {
            this.getModel().setValue("overissuecontrl", "B", insertEntryRow);
        } else {
            this.getModel().setValue("overissuecontrl", "A", insertEntryRow);
        }
        //设置超发限量控制
        BigDecimal issinhighlimit = materialinfo.get("issinhighlimit") == null ? BigDecimal.ZERO : materialinfo.getBigDecimal("issinhighlimit");
        // Missing over- and under-issue limits become zero rather than null.
        this.getModel().setValue("issinhighlimit", issinhighlimit, insertEntryRow);
        //设置欠发限量控制
        BigDecimal issinlowlimit = materialinfo.get("issinlowlimit") == null ? BigDecimal.ZERO : materialinfo.getBigDecimal("issinlowlimit");
        this.getModel().setValue("issinlowlimit", issinlowlimit, insertEntryRow);
        //是否对应库存分配
        this.getModel().setValue("isstockallot", materialinfo.get("isstockallot"), insertEntryRow);
        // 设置是否散装物料
        this.getModel().setValue("isbulkmaterial", materialinfo.get("isbulkmaterial"), insertEntryRow);
        // 设置是否最小批量
        this.getModel().setValue("considerminbatch", materialinfo.get("considerminbatch"), insertEntryRow);
        //按订单分录设置跟踪号、项目、WBS
        requireTypeUpdateValue(insertEntryRow, stockEntry);
        getPageCache().put("isIgnoreChangeMftstock", "false");
    }

    /**
     * Copies track number, project and WBS from the order entry onto the inserted row. Which order
     * entity and order entry are used depends on the bill type.
     */
    private void requireTypeUpdateValue(int insertEntryRow, DynamicObject stockEntry) {
        // The header order entry is the default; the "x" bill types replace it with the order
        // entry of the bill referenced by the parent row's "stockid" when that id is not 0.
        long orderEntryId = (Long) getModel().getValue("orderentryid_id");
        String orderName = "pom_mftorder";
        switch (getModel().getDataEntityType().getName()) {
            case "pom_mftstock":
                break;
            case "pom_xmftstock":
                long pomStockId = Long.parseLong(stockEntry.getString("stockid"));
                if (pomStockId != 0) {
                    DynamicObject stock = QueryServiceHelper.queryOne("pom_mftstock",
                            "orderentryid", new QFilter[]{new QFilter("id", "=", pomStockId)});
                    orderEntryId = stock.getLong("orderentryid");
                }
                break;
            case "om_mftstock":
                orderName = "om_mftorder";
                break;
            case "om_xmftstock":
                orderName = "om_mftorder";
                long omStockId = Long.parseLong(stockEntry.getString("stockid"));
                if (omStockId != 0) {
                    DynamicObject stock = QueryServiceHelper.queryOne("om_mftstock",
                            "orderentryid", new QFilter[]{new QFilter("id", "=", omStockId)});
                    orderEntryId = stock.getLong("orderentryid");
                }
                break;
            case "om_componentlist":
                orderName = "pm_om_purorderbill";
                break;
            case "om_xxcomponentlist":
                orderName = "pm_om_purorderbill";
                long comStockId = Long.parseLong(stockEntry.getString("stockid"));
                if (comStockId != 0) {
                    DynamicObject stock = QueryServiceHelper.queryOne("om_componentlist",
                            "orderentryid", new QFilter[]{new QFilter("id", "=", comStockId)});
                    orderEntryId = stock.getLong("orderentryid");
                }
                break;
            default:
                // Bill types not listed here leave these fields untouched.
                return;
        }
        String selectFields = "treeentryentity,tracknumber,bdproject,wbs";
        String qFilterFields = "treeentryentity.id";
        // Purchase orders keep their entries under "billentry" with a "project" field, while the
        // other order types use "treeentryentity" with "bdproject".
        if ("pm_om_purorderbill".equals(orderName)) {
            selectFields = "billentry,tracknumber,project,wbs";
            qFilterFields = "billentry.id";
        }
        DynamicObject order = BusinessDataServiceHelper.loadSingle(orderName, selectFields, new QFilter[]{new QFilter(qFilterFields, "=", orderEntryId)});
        if (order != null) {
            DynamicObjectCollection treeEntries = order.getDynamicObjectCollection(
                    "pm_om_purorderbill".equals(orderName) ? "billentry" : "treeentryentity");
            for (DynamicObject newOrderEntry : treeEntries) {
                long entryId = newOrderEntry.getLong("id");
                // Only the order entry whose id equals the resolved order entry id is copied. The
                // grid cells are refreshed only for the fields the parent row's entity actually
                // has.
                if (entryId == orderEntryId) {
                    DynamicObject entryRowEntity = getModel().getEntryRowEntity("stockentry", insertEntryRow);
                    CreateStockUtils.setStockEntryFieldByOrderEntry(entryRowEntity, newOrderEntry, getModel().getDataEntityType().getName());
                    if (stockEntry.containsProperty("entrytracknumber")) {
                        this.getView().updateView("entrytracknumber", insertEntryRow);
                    }
                    if (stockEntry.containsProperty("entrybdproject")) {
                        this.getView().updateView("entrybdproject", insertEntryRow);
                        this.getView().updateView("entrybdprojectname", insertEntryRow);
                    }
                    //设置WBS
                    if (stockEntry.containsProperty("entrywbs")) {
                        this.getView().updateView("entrywbs", insertEntryRow);
                    }
                }
            }
        }
    }

    /**
     * Returns a new array sorted by ascending "reppriority" with a bubble sort; the collection
     * itself keeps its order. Only strictly greater values are swapped, so equal priorities keep
     * their original order: priorities [3, 1, 2] come out as [1, 2, 3].
     */
    private DynamicObject[] sortByReppriority(DynamicObjectCollection dymCol) {
        DynamicObject[] dymList = new DynamicObject[dymCol.size()];
        for (int i = 0; i < dymCol.size(); i++) {
            dymList[i] = dymCol.get(i);
        }
        for (int i = 0; i < dymList.length - 1; i++) {
            for (int j = 0; j < dymList.length - 1 - i; j++) {
                if (dymList[j].getInt("reppriority") > dymList[j + 1].getInt("reppriority")) {
                    DynamicObject temp = dymList[j];
                    dymList[j] = dymList[j + 1];
                    dymList[j + 1] = temp;
                }
            }
        }
        return dymList;
    }

    /**
     * 判断两个列表是否包含相同元素
     *
     * @param list1 列表一
     * @param list2 列表二
     * @return 是否相同
     */
    public static boolean isListEqual(List<String> list1, List<String> list2) {
        // 检查两个列表的引用是否相同，如果相同则直接返回 true
        if (list1 == list2) {
            return true;
        }

        // 检查两个列表的大小是否相同，如果不同则返回 false
        if (list1.size() != list2.size()) {
            return false;
        }

        // For lists of equal size, the result is whether list1 contains every element of list2;
        // ["a", "b"] against ["b", "a"] gives true.
        if (!list1.containsAll(list2)) {
            return false;
        }

        return true;
    }

    /**
     * For each field path that the cost-center configuration marks as fillable and that is empty
     * on some row, builds the source ids, asks the service for cost centers and writes them into
     * empty fields. Every exception is logged and swallowed.
     */
    public void costCenterFill(String entityName) {
        // 获取原始数据
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        try {

            // 调接口获取哪些字段可被成本中心字段填充-返回key为待填充字段路径，值为映射关系源字段路径的list
            Map<String, List<Pair<String, String>>> result = callCostCenterConfig(entityName, 0L);
            // 当结果不为空时，进入数据处理环节
            if (result != null && !result.isEmpty()) {
                // The query date defaults to now and is replaced by the entity's version-control
                // date field when the metadata names one and reading it succeeds.
                Date date = new Date();
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityName);
                String versionControl = mainEntityType.getVersionControl();
                for (Map.Entry<String, List<Pair<String, String>>> fillKeyMappingEntry : result.entrySet()) {
                    String fillKey = fillKeyMappingEntry.getKey();
                    if (kd.bos.util.StringUtils.isEmpty(fillKey)) {
                        continue;
                    }
                    // 将原始数据中的值按映射关系填充到表单
                    // 先判断数据包是否为空，如果为空则进入该逻辑，不为空则忽略
                    if (!Boolean.TRUE.equals(checkNeedFill(fillKey, dataEntity))) {
                        continue;
                    } else {
                        logger.info("数据包检查结果需要填充");
                    }
                    // 里面的list代表不同树形分录的数据情况，外层list是所有传入字段路径的汇总，数组，方便批量接口调用
                    List<Pair<List<List<Pair<Long, String>>>, Date>> batchData = new ArrayList<>(16);
                    // One inner list per source row, built from every mapped source path of this
                    // fill key, so one service call covers all mappings of the key.
                    List<List<Pair<Long, String>>> data = buildInterfaceParam(fillKeyMappingEntry.getValue(), dataEntity);
                    if (!data.isEmpty()) {
                        try {
                            if (StringUtils.isNotBlank(versionControl)) {
                                date = dataEntity.getDate(versionControl);
                            }
                        } catch (Exception exception) {
                            logger.info("取版本控制字段报错,entityName:{},版本控制字段名称:{}", entityName, versionControl);
                        }
                        // batchData holds at most one pair; when no source data was found it stays
                        // empty, and the mapping service is still called with it.
                        batchData.add(Pair.of(data, date));
                    }
                    // 进行接口调用获取成本中心数据
                    Map<String, Object> ccResult = callCostCenterMapping(batchData);
                    // 结果处理
                    resolveInterfaceResult(ccResult, fillKey, dataEntity);
                }
            }
        } catch (Exception exception) {
            // Any failure in configuration lookup, parameter building, the service call or filling
            // ends the whole fill and is only logged.
            logger.info("成本中心填值服务出现错误:{}", exception.getMessage());
        }
    }

    /**
     * Calls the "bd" CostCenterService getMappingFieldByEntity with the entity name and bill type,
     * 0L here. The result maps a target field path to (source path, source type) pairs. On failure
     * the empty map is returned.
     */
    public Map<String, List<Pair<String, String>>> callCostCenterConfig(String entityName, Long billType) {
        Map<String, List<Pair<String, String>>> result = new HashMap<>(8);
        try {
            result = (Map<String, List<Pair<String, String>>>) DispatchServiceHelper
                    .invokeBizService("bd", "bd",
                            "CostCenterService", "getMappingFieldByEntity",
                            new Object[]{entityName, billType});
        } catch (Exception e) {
            logger.info("调用成本中心接口取成本中心取值配置失败：{}", e);
        }
        return result;
    }

    /**
     * Calls getCostCenterByMappingParam of the same service with the batched source ids and date.
     * On failure an empty map is returned, which resolveInterfaceResult ignores.
     */
    public Map<String, Object> callCostCenterMapping(List<Pair<List<List<Pair<Long, String>>>, Date>> data) {
        Map<String, Object> ccResult = new HashMap<>(8);
        try {
            ccResult = (Map<String, Object>) DispatchServiceHelper
                    .invokeBizService("bd", "bd",
                            "CostCenterService", "getCostCenterByMappingParam",
                            new Object[]{data});
        } catch (Exception exception) {
            logger.info("调用成本中心接口取成本中心取值配置失败：{}", exception);
        }
        return ccResult;
    }

    /**
     * 准备输入参数
     */
    public List<List<Pair<Long, String>>> prepareMappingParam(String[] sourceKeyArray, String sourceType, DynamicObject dataEntity) {
        // Walks a dotted path from the bill: every segment but the last is an entry collection and
        // is flattened level by level. For "stockentry.x" on a bill with 3 rows, the result holds
        // 3 inner lists.
        List<List<Pair<Long, String>>> configData = new ArrayList<>();
        if (sourceKeyArray != null && sourceKeyArray.length > 0) {
            DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
            dynamicObjectCollection.add(dataEntity);
            List<DynamicObjectCollection> allData = new ArrayList<>();
            allData.add(dynamicObjectCollection);
            for (int i = 0; i < sourceKeyArray.length; i++) {
                if (i != sourceKeyArray.length - 1) {
                    List<DynamicObjectCollection> temp = new ArrayList<>();
                    for (DynamicObjectCollection collection : allData) {
                        for (DynamicObject dynamicObject : collection) {
                            temp.add(dynamicObject.getDynamicObjectCollection(sourceKeyArray[i]));
                        }
                    }
                    allData = temp;
                } else {
                    if (allData != null && allData.size() > 0) {
                        for (DynamicObjectCollection collection : allData) {
                            for (DynamicObject dynamicObject : collection) {
                                List<Pair<Long, String>> entryVal = new ArrayList<>();
                                Object singleData = dynamicObject.get(sourceKeyArray[i]);
                                // A Long value or a reference's "id" becomes one (id, source type)
                                // pair; any other value, null included, leaves the row's inner
                                // list empty, but the list is still added so positions stay
                                // aligned with rows.
                                if (singleData instanceof Long) {
                                    entryVal.add(Pair.of((Long) singleData, sourceType));
                                } else if (singleData instanceof DynamicObject) {
                                    entryVal.add(Pair.of(((DynamicObject) singleData).getLong("id"), sourceType));
                                }
                                configData.add(entryVal);
                            }
                        }
                    }
                }
            }
        }
        return configData;
    }

    /**
     * Walks the dotted target path the same way and returns true on the first row whose target
     * field is null. A path that reaches no rows returns false.
     */
    private Boolean checkNeedFill(String fillKey, DynamicObject dataEntity) {
        // 用点分隔字段路径
        String[] fillKeyArray = StringUtils.split(fillKey, ".");
        if (fillKeyArray != null) {
            DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
            dynamicObjectCollection.add(dataEntity);
            List<DynamicObjectCollection> allData = new ArrayList<>();
            allData.add(dynamicObjectCollection);
            for (int i = 0; i < fillKeyArray.length; i++) {
                if (i != fillKeyArray.length - 1) {
                    List<DynamicObjectCollection> temp = new ArrayList<>();
                    for (DynamicObjectCollection collection : allData) {
                        for (DynamicObject dynamicObject : collection) {
                            temp.add(dynamicObject.getDynamicObjectCollection(fillKeyArray[i]));
                        }
                    }
                    allData = temp;
                } else {
                    for (DynamicObjectCollection collection : allData) {
                        for (DynamicObject dynamicObject : collection) {
                            Object object = dynamicObject.get(fillKeyArray[i]);
                            if (object == null) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Skips mappings with an empty source path and concatenates the per-row lists of the remaining
     * mappings in mapping order.
     */
    private List<List<Pair<Long, String>>> buildInterfaceParam(List<Pair<String, String>> value, DynamicObject dataEntity) {
        List<List<Pair<Long, String>>> data = new ArrayList<>();
        for (Pair<String, String> mapping : value) {
            // 每一个key对应的映射字段，获取方式一样，加入到数组中一并调用，避免接口反复调用
            String sourceKey = mapping.getKey();
            if (kd.bos.util.StringUtils.isEmpty(sourceKey)) {
                continue;
            }
            String sourceType = mapping.getValue();
            // 用点分隔字段路径
            String[] sourceKeyArray = StringUtils.split(sourceKey, ".");
            // 遍历参数并组装输入参数
            List<List<Pair<Long, String>>> configData = prepareMappingParam(sourceKeyArray, sourceType, dataEntity);
            if (!configData.isEmpty()) {
                data.addAll(configData);
            }
        }
        return data;
    }

    private void resolveInterfaceResult(Map<String, Object> ccResult, String fillKey, DynamicObject dataEntity) {
        if (ccResult != null && !ccResult.isEmpty()) {
            // The result must carry a boolean "success"; a missing key makes the unboxing throw,
            // which costCenterFill catches. On failure only the "message" value is logged.
            boolean success = (boolean) ccResult.get("success");
            if (success) {
                Object values = ccResult.get("data");
                if (values != null) {
                    if (values instanceof List) {
                        List<List<Pair<Long, String>>> idCcIdNameList = (List<List<Pair<Long, String>>>) values;
                        // 将获取到的数据填充到原数据中
                        fillCostCenterVal(fillKey, idCcIdNameList, dataEntity);
                    } else {
                        logger.info("返回值类型不正确");
                    }
                }
            } else {
                logger.info(String.valueOf(ccResult.get("message")));
            }
        }
    }

    /**
     * Uses only the first list of the returned data. The j-th row of each target collection takes
     * the j-th (id, name) pair, and rows past the end reuse the last pair: with 3 rows and 2
     * pairs, the third row takes the second pair.
     */
    private void fillCostCenterVal(String fillKey, List<List<Pair<Long, String>>> idCcIdNamesList, DynamicObject dataEntity) {
        // 返回值为空时不处理
        if (!idCcIdNamesList.isEmpty()) {
            List<Pair<Long, String>> valList = idCcIdNamesList.get(0);
            String[] fillKeyArray = StringUtils.split(fillKey, ".");
            if (fillKeyArray != null) {
                DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
                dynamicObjectCollection.add(dataEntity);
                List<DynamicObjectCollection> allData = new ArrayList<>();
                allData.add(dynamicObjectCollection);
                for (int i = 0; i < fillKeyArray.length; i++) {
                    if (i != fillKeyArray.length - 1) {
                        List<DynamicObjectCollection> temp = new ArrayList<>();
                        for (DynamicObjectCollection collection : allData) {
                            for (DynamicObject dynamicObject : collection) {
                                temp.add(dynamicObject.getDynamicObjectCollection(fillKeyArray[i]));
                            }
                        }
                        allData = temp;
                    } else {
                        for (DynamicObjectCollection collection : allData) {
                            for (int j = 0; j < collection.size(); j++) {
                                if (j < valList.size()) {
                                    Pair<Long, String> idName = valList.get(j);
                                    DynamicObject costCenter = BusinessDataServiceHelper.newDynamicObject("bos_costcenter");
                                    costCenter.set("id", idName.getKey());
                                    costCenter.set("name", idName.getValue());
                                    // 只有原始值为空时才填充，知道id和名称即可
                                    Object target = collection.get(j).get(fillKeyArray[i]);
                                    // A cost center is written only when its id is non-null and
                                    // non-zero and the target field is still empty, so values
                                    // already present are never overwritten.
                                    if (idName.getKey() != null && Long.parseLong(String.valueOf(idName.getKey())) != 0L
                                            && target == null && collection.get(j).getDynamicObject(fillKeyArray[i]) == null) {
                                        collection.get(j).set(fillKeyArray[i], costCenter);
                                    }
                                } else {
                                    // 超出返回值数量时取最后一个值赋值
                                    Pair<Long, String> idName = valList.get(valList.size() - 1);
                                    DynamicObject costCenter = BusinessDataServiceHelper.newDynamicObject("bos_costcenter");
                                    costCenter.set("id", idName.getKey());
                                    costCenter.set("name", idName.getValue());
                                    // 只有原始值为空时才填充，知道id和名称即可
                                    Object target = collection.get(j).get(fillKeyArray[i]);
                                    if (idName.getKey() != null && Long.parseLong(String.valueOf(idName.getKey())) != 0L
                                            && target == null && collection.get(j).getDynamicObject(fillKeyArray[i]) == null) {
                                        collection.get(j).set(fillKeyArray[i], costCenter);
                                    }
                                }
                            }
                        }
                    }
                }
                // Values were set directly on the data entity, so the whole "stockentry" grid is
                // refreshed to show them.
                this.getView().updateView("stockentry");
            }
        } else {
            // An empty result list only produces a log line, and nothing is filled.
            logger.info("返回待填充的数组长度与待填充的长度不一致");
        }
    }

}
