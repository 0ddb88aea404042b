/*
 * Backs the edit form of a writeback rule, which has source and destination bills, a writeback
 * mode, source and destination entry keys, match rows (matchentry) and field-mapping rows
 * (mappingentry). Clicks on registered controls check that prerequisite fields are filled, then
 * open a modal picker: a field tree, an entry tree, the botp_formula editor or the botp_condition
 * editor. Each picker carries a callback key that closedCallBack later routes to a handler, which
 * writes the returned value into the current row of the relevant entry or into a header field.
 * propertyChanged clears data that a new bill, mode or convert type makes stale. The syncfieldmap
 * operation is intercepted to rebuild the mapping rows from the destination entity's metadata. The
 * mode, the bills and, for entry modes, the entry keys must be set before most pickers open.
 */
package kd.bd.mpdm.formplugin.writebackrule;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.state.helper.StateHelper;
import kd.bd.mpdm.common.state.utils.StateUtils;
import kd.bd.mpdm.common.utils.BillFieldEntityHelper;
import kd.bd.mpdm.common.utils.ResourceFieldHelper;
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
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;

/**
 * 反写规则单据编辑插件。
 * <p>
 * 提供以下核心交互能力：
 * <ul>
 *   <li>匹配基准：选择源字段、目标字段</li>
 *   <li>字段映射：选择目标字段，并按目标字段类型匹配过滤源字段候选树</li>
 *   <li>选择源实体 / 目标实体的分录标识</li>
 *   <li>全量同步范围：条件编辑并暂存拼装后的表达式</li>
 *   <li>复用公式编辑器实现计算公式的图形化编辑</li>
 *   <li>按目标实体字段同步生成字段映射</li>
 * </ul>
 * </p>
 */
public class WritebackRuleEditPlugin extends AbstractBasePlugIn {

    /** 公式编辑器支持的函数方法数量 */
    private static final int SUPPORT_METHOD_COUNT = 22;

    // ========================================================================
    // 事件注册 & 基础 Override
    // ========================================================================

    @Override
    public void registerListener(EventObject e) {
        // The keys registered below are the same keys that click switches on. A control left out
        // of this list never reaches that switch.
        super.registerListener(e);
        // 注册控件点击监听
        this.addClickListeners("srcfield", "destfield", "srcflag", "destflag", "calculatetext", "srcentry", "destentry", "fullsyncrangedesc");
    }

    /**
     * Dispatches on the control key. Most branches first check their prerequisites and show a tip
     * when one is empty. Otherwise they open a picker whose callback key comes back later as the
     * actionId in closedCallBack.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        // Lower-casing the key lets the case labels, which are all lower case, match regardless of
        // how the control key is cased.
        String key = c.getKey().toLowerCase();
        switch (key) {
            case "srcfield":
                // 点击"匹配基准选择源字段"按钮，打开字段选择树
                this.openFieldSelect("srcbill", "matchsrccallback", "matchentry");
                break;
            case "destfield":
                // 点击"匹配基准选择目标字段"按钮，打开字段选择树（只显示物理字段）
                this.openFieldSelect("destbill", "matchdestcallback", "matchentry");
                break;
            case "destflag": {
                // 映射分录-目标字段选择，根据反写模式显示不同范围的字段树
                String wbType = (String) this.getModel().getValue("writebacktype");
                if (StringUtils.isBlank(wbType)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择反写模式。", "WritebackRuleEditPlugin_0", "bd-mpdm-formplugin"));
                    break;
                }
                DynamicObject destBillDy = (DynamicObject) this.getModel().getValue("destbill");
                if (destBillDy == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择目标实体。", "WritebackRuleEditPlugin_1", "bd-mpdm-formplugin"));
                    break;
                }
                MainEntityType destMainType = StateUtils.getMainEntityType(destBillDy);
                if (destMainType == null) {
                    break;
                }
                // 反写到单据头：打开根实体字段树；反写到分录：打开目标分录字段树
                if ("head_wb_head".equals(wbType) || "entry_wb_head".equals(wbType)) {
                    // The root entity name becomes the only selected entity. Because billFieldKey
                    // is destbill, the tree lists only physical fields.
                    this.openFieldSelectForEntry("destbill", destMainType.getName(), "mapdestcallback");
                } else if ("head_wb_entry".equals(wbType) || "entry_wb_entry".equals(wbType)) {
                    String destEntryKey = (String) this.getModel().getValue("destentry");
                    if (StringUtils.isBlank(destEntryKey)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先设置目标实体分录标识。", "WritebackRuleEditPlugin_2", "bd-mpdm-formplugin"));
                        break;
                    }
                    this.openFieldSelectForEntry("destbill", destEntryKey, "mapdestcallback");
                }
                break;
            }
            case "srcflag": {
                // 映射分录-源字段选择：根据写值类型决定行为
                int mapRow = this.getModel().getEntryCurrentRowIndex("mappingentry");
                String cvtType = (String) this.getModel().getValue("cvttype", mapRow);
                // The picker is reachable only for source_field. Any other cvttype, including
                // other and blank, stops here.
                if (!"source_field".equals(cvtType)) {
                    this.getView().showTipNotification(ResManager.loadKDString("只有映射类型为源单字段时才能选择源字段。", "WritebackRuleEditPlugin_3", "bd-mpdm-formplugin"));
                    break;
                }
                // The destination field must be chosen first, because its property is used to
                // filter the source tree down to matching types.
                String destFieldFlag = (String) this.getModel().getValue("destflag", mapRow);
                if (StringUtils.isBlank(destFieldFlag)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择目标字段标识。", "WritebackRuleEditPlugin_4", "bd-mpdm-formplugin"));
                    break;
                }
                // 根据反写模式判断源字段选择范围
                String wbType = (String) this.getModel().getValue("writebacktype");
                // Here the part before wb decides the source scope. head_wb_* modes search the
                // source root entity, and entry_wb_* modes search the configured source entry.
                if ("head_wb_head".equals(wbType) || "head_wb_entry".equals(wbType)) {
                    // 源为单据头：在源实体根节点范围内选择
                    DynamicObject srcBillDy = (DynamicObject) this.getModel().getValue("srcbill");
                    if (srcBillDy == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先选择源实体。", "WritebackRuleEditPlugin_5", "bd-mpdm-formplugin"));
                        break;
                    }
                    MainEntityType srcMainType = StateUtils.getMainEntityType(srcBillDy);
                    // The source root entity's name is passed as the limiting entity key, so only
                    // header fields of the source bill are offered.
                    this.openFieldSelectWithTypeMatch(destFieldFlag, srcMainType.getName());
                } else if ("entry_wb_entry".equals(wbType) || "entry_wb_head".equals(wbType)) {
                    // 源为分录：源字段限定在原实体分录标识范围内
                    String srcEntryKey = (String) this.getModel().getValue("srcentry");
                    if (StringUtils.isBlank(srcEntryKey)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先设置原实体分录标识。", "WritebackRuleEditPlugin_6", "bd-mpdm-formplugin"));
                        break;
                    }
                    this.openFieldSelectWithTypeMatch(destFieldFlag, srcEntryKey);
                }
                break;
            }
            case "calculatetext":
                // 「编辑计算公式」：根据当前分录的 cvttype 决定行为
                this.handleCalculateTextClick();
                break;
            case "srcentry":
                // 选择原实体分录标识
                this.openEntrySelect("srcbill", "srcentrycallback");
                break;
            case "destentry":
                // 选择目标实体分录标识
                this.openEntrySelect("destbill", "destenrycallback");
                break;
            case "fullsyncrangedesc":
                // 全量同步范围条件编辑器：使用 botp_condition 页面
                this.openFullSyncRangeCondition();
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation key tells which form operation is about to run. Only syncfieldmap is
        // handled here; all other keys run unchanged.
        String opKey = ((AbstractOperate) args.getSource()).getOperateKey();
        if ("syncfieldmap".equals(opKey)) {
            // 同步字段映射：根据目标实体字段清单动态生成字段映射分录
            this.syncFieldMap();
            // The mapping rows have already been rebuilt in the model by syncFieldMap. Cancelling
            // stops the platform from then running the syncfieldmap operation itself.
            args.setCancel(true);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("srcbill".equals(key)) {
            // 源实体变更：清空匹配基准及字段映射中的源字段与计算公式
            this.onSrcBillChanged();
        } else if ("destbill".equals(key)) {
            // 目标实体变更：清空匹配基准及字段映射分录（原字段映射不再适用）
            this.onDestBillChanged();
        } else if ("writebacktype".equals(key)) {
            // 反写模式变更：清空字段映射分录
            this.getModel().deleteEntryData("mappingentry");
            this.getView().updateView("mappingentry");
        } else if ("cvttype".equals(key)) {
            // 写值类型变更：清空与新类型不相符的列
            int row = e.getChangeSet()[0].getRowIndex();
            this.onConvertTypeChanged(row);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // A null actionId means the closed form carries no callback key, so there is nothing to
        // route.
        if (actionId == null) {
            return;
        }
        // Each case is the callback key given when the matching picker was opened. The handlers
        // write into the row that is current when the picker closes, not the row that was current
        // when it opened.
        switch (actionId) {
            case "matchsrccallback":
                // For match rows, the picked id goes to srcfield. Its full caption, resolved
                // against srcbill, goes to srcfldname.
                this.handleFieldSelectCallback(e, "matchentry", "srcfield", "srcfldname", "srcbill");
                break;
            case "matchdestcallback":
                this.handleFieldSelectCallback(e, "matchentry", "destfield", "destfldnm", "destbill");
                break;
            case "mapsourcecallback":
                this.handleFieldSelectCallback(e, "mappingentry", "srcflag", "srcname", "srcbill");
                break;
            case "mapdestcallback": {
                // ① 检查是否与已存在行的 destflag 重复
                String fieldId = (String) e.getReturnData();
                int currentRow = this.getModel().getEntryCurrentRowIndex("mappingentry");
                DynamicObjectCollection mapEntries = this.getModel().getEntryEntity("mappingentry");
                // Compares the chosen field with every other row's destflag. The current row is
                // skipped, so re-picking the field a row already holds is accepted. Example: rows
                // 0 and 1 hold a.x and b.y, and row 1 is current; choosing a.x is rejected, while
                // choosing b.y is accepted. On rejection the method returns before writing, so the
                // row keeps its old value.
                for (int i = 0; i < mapEntries.size(); i++) {
                    if (i == currentRow) {
                        continue;  // 跳过当前正在编辑的行
                    }
                    if (fieldId != null && fieldId.equals(mapEntries.get(i).getString("destflag"))) {
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("字段映射中已存在该目标字段，不允许重复配置。", "WritebackRuleEditPlugin_7", "bd-mpdm-formplugin"));
                        return;
                    }
                }
                this.handleFieldSelectCallback(e, "mappingentry", "destflag", "destname", "destbill");
                break;
            }
            case "formulacallback":
                this.handleFormulaCallback(e);
                break;
            case "srcentrycallback":
                this.handleEntrySelectCallback(e, "srcentry");
                break;
            case "destenrycallback":
                this.handleEntrySelectCallback(e, "destentry");
                break;
            case "fullsyncrangecallback":
                this.handleFullSyncRangeCallback(e);
                break;
        }
    }

    // ========================================================================
    // 字段选择器辅助方法
    // ========================================================================

    /**
     * 打开字段选择树形框（简单模式，不做类型过滤；目标实体仅显示物理字段）。
     * <p>根据 billFieldKey 判断使用源实体还是目标实体。</p>
     *
     * @param billFieldKey 字段标识（srcbill / destbill）
     * @param callbackKey  回调标识
     * @param entryKey     所属分录标识
     */
    private void openFieldSelect(String billFieldKey, String callbackKey, String entryKey) {
        DynamicObject billDy = (DynamicObject) this.getModel().getValue(billFieldKey);
        if (billDy == null) {
            this.getView().showTipNotification("srcbill".equals(billFieldKey)
                    ? ResManager.loadKDString("请先选择源实体。", "WritebackRuleEditPlugin_5", "bd-mpdm-formplugin")
                    : ResManager.loadKDString("请先选择目标实体。", "WritebackRuleEditPlugin_1", "bd-mpdm-formplugin"));
            return;
        }
        MainEntityType mainType = StateUtils.getMainEntityType(billDy);
        BillTreeBuildParameter parameter = new BillTreeBuildParameter(mainType);
        // The primary-key field is included so it can be chosen as a match field.
        parameter.setIncludePKField(true);
        // 目标字段仅显示物理字段，源字段不限
        parameter.setOnlyPhysicsField("destbill".equals(billFieldKey));
        // The tree is serialized to JSON and handed to showBillFieldForm together with
        // callbackKey. The handler for that key treats the return data as the chosen field id.
        TreeNode treeNode = StateHelper.buildCalTreeNodes(parameter);
        String nodesJson = SerializationUtils.toJsonString(treeNode);
        StateUtils.showBillFieldForm(nodesJson, callbackKey, this.getView(), this);
    }

    /**
     * 打开目标字段标识的字段选择器，根据目标字段类型过滤源字段树。
     *
     * @param destFieldFlag 目标字段标识
     */
    private void openFieldSelectWithTypeMatch(String destFieldFlag) {
        openFieldSelectWithTypeMatch(destFieldFlag, null);
    }

    /**
     * 打开目标字段标识的字段选择器，根据目标字段类型过滤源字段树。
     * <p>当 limitEntryKey 非空时，源字段树仅显示该实体标识范围内的字段。</p>
     *
     * @param destFieldFlag 目标字段标识
     * @param limitEntryKey 源字段必须限定在此实体标识范围内（为空则不限制）
     */
    private void openFieldSelectWithTypeMatch(String destFieldFlag, String limitEntryKey) {
        DynamicObject srcBillDy = (DynamicObject) this.getModel().getValue("srcbill");
        if (srcBillDy == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择源实体。", "WritebackRuleEditPlugin_5", "bd-mpdm-formplugin"));
            return;
        }
        // 找到目标字段对应的 IDataEntityProperty，用于类型匹配过滤
        String destFieldName = destFieldFlag;
        // Only the last segment of a dotted flag is kept; for example, entryentity.qty becomes
        // qty. That plain name is then passed to findProperty on the destination main type.
        if (destFieldName.contains(".")) {
            String[] split = destFieldName.split("[.]");
            destFieldName = split[split.length - 1];
        }
        IDataEntityProperty matchedProperty = null;
        DynamicObject destBillDy = (DynamicObject) this.getModel().getValue("destbill");
        if (destBillDy != null) {
            MainEntityType destMainType = StateUtils.getMainEntityType(destBillDy);
            if (destMainType != null) {
                // If destbill is empty or no property matches, matchedProperty stays null. The
                // source tree is then built without type filtering rather than failing.
                matchedProperty = destMainType.findProperty(destFieldName);
            }
        }
        // 构建源实体树（不限物理字段）
        MainEntityType srcMainType = StateUtils.getMainEntityType(srcBillDy);
        BillTreeBuildParameter parameter = new BillTreeBuildParameter(srcMainType);
        parameter.setIncludePKField(true);
        parameter.setOnlyPhysicsField(false);
        if (matchedProperty != null) {
            parameter.setMatchedProperty(matchedProperty);
        }
        // 限定实体范围
        if (StringUtils.isNotBlank(limitEntryKey)) {
            java.util.Set<String> selectedEntity = new java.util.HashSet<>(16);
            selectedEntity.add(limitEntryKey);
            parameter.getSelectedEntity().addAll(selectedEntity);
        }
        TreeNode treeNode = StateHelper.buildCalTreeNodes(parameter);
        String nodesJson = SerializationUtils.toJsonString(treeNode);
        // The callback key is fixed here, so results from this picker always land in the mapping
        // entry's srcflag and srcname columns.
        StateUtils.showBillFieldForm(nodesJson, "mapsourcecallback", this.getView(), this);
    }

    /**
     * 打开实体分录选择树（用于 srcentry / destentry 分录标识选择）。
     *
     * @param billFieldKey 业务实体字段标识（srcbill / destbill）
     * @param callbackKey  回调标识
     */
    private void openEntrySelect(String billFieldKey, String callbackKey) {
        DynamicObject billDy = (DynamicObject) this.getModel().getValue(billFieldKey);
        if (billDy == null) {
            this.getView().showTipNotification("srcbill".equals(billFieldKey)
                    ? ResManager.loadKDString("请先选择源实体。", "WritebackRuleEditPlugin_5", "bd-mpdm-formplugin")
                    : ResManager.loadKDString("请先选择目标实体。", "WritebackRuleEditPlugin_1", "bd-mpdm-formplugin"));
            return;
        }
        MainEntityType mainType = StateUtils.getMainEntityType(billDy);
        if (mainType == null) {
            return;
        }
        BillTreeBuildParameter parameter = new BillTreeBuildParameter(mainType);
        // The primary-key field is left out because this tree is for choosing an entry, not a
        // field.
        parameter.setIncludePKField(false);
        parameter.setOnlyPhysicsField(false);
        // 收集除单据头以外的所有分录实体
        Set<String> selectedEntity = new HashSet<>(16);
        // getAllEntities is keyed by entity name. An entity is kept only if its key differs from
        // the main type's name and it is not itself a MainEntityType, which drops the header and
        // keeps the entries. A bill without entries yields an empty set.
        for (Map.Entry<String, EntityType> entry : mainType.getAllEntities().entrySet()) {
            String key = entry.getKey();
            EntityType entityType = entry.getValue();
            if (!key.equals(mainType.getName()) && !(entityType instanceof MainEntityType)) {
                selectedEntity.add(entityType.getName());
            }
        }
        parameter.getSelectedEntity().addAll(selectedEntity);
        TreeNode treeNode = StateHelper.buildCalTreeNodes(parameter);
        // 分录节点下不展示字段，仅供选择分录
        this.clearFieldChildren(treeNode, selectedEntity);
        String nodesJson = SerializationUtils.toJsonString(treeNode);
        StateUtils.showBillFieldForm(nodesJson, callbackKey, this.getView(), this);
    }

    /**
     * 打开指定实体的字段选择树（不过滤字段类型）。
     *
     * @param billFieldKey 字段标识（srcbill / destbill）
     * @param entryKey     实体标识（单据头或分录）
     * @param callbackKey  回调标识
     */
    private void openFieldSelectForEntry(String billFieldKey, String entryKey, String callbackKey) {
        DynamicObject billDy = (DynamicObject) this.getModel().getValue(billFieldKey);
        // Unlike openFieldSelect, a missing bill or main type returns here without a tip.
        if (billDy == null) {
            return;
        }
        MainEntityType mainType = StateUtils.getMainEntityType(billDy);
        if (mainType == null) {
            return;
        }
        BillTreeBuildParameter parameter = new BillTreeBuildParameter(mainType);
        parameter.setIncludePKField(true);
        // Physical-only filtering follows the same rule as openFieldSelect: on for destbill, off
        // otherwise.
        parameter.setOnlyPhysicsField("destbill".equals(billFieldKey));
        // 只显示指定实体下的字段
        java.util.Set<String> selectedEntity = new java.util.HashSet<>(16);
        selectedEntity.add(entryKey);
        parameter.getSelectedEntity().addAll(selectedEntity);
        TreeNode treeNode = StateHelper.buildCalTreeNodes(parameter);
        String nodesJson = SerializationUtils.toJsonString(treeNode);
        StateUtils.showBillFieldForm(nodesJson, callbackKey, this.getView(), this);
    }

    /**
     * 打开全量同步范围条件编辑器（botp_condition），字段树限定在目标实体分录范围内。
     * <p>操作分录从 destbill + destentry 动态获取。</p>
     * <p>用户在条件编辑器中配置的条件在回调中拼装为表达式，
     * 暂存于 fullsyncrangeformul 字段。</p>
     */
    private void openFullSyncRangeCondition() {
        DynamicObject destBillDy = (DynamicObject) this.getModel().getValue("destbill");
        String destEntryKey = (String) this.getModel().getValue("destentry");
        if (destBillDy == null || StringUtils.isBlank(destEntryKey)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择目标实体和目标实体分录标识。", "WritebackRuleEditPlugin_8", "bd-mpdm-formplugin"));
            return;
        }

        // 回显暂存的条件 JSON
        String conditionJson = (String) this.getModel().getValue("fullsyncrangeformul_tag");

        // ---- 构建限定在目标分录范围内的字段树 ----
        MainEntityType mainType = StateUtils.getMainEntityType(destBillDy);
        if (mainType == null) {
            return;
        }
        BillTreeBuildParameter parameter = new BillTreeBuildParameter(mainType);
        // The tree is limited to destentry, but entitynumber below names the whole destination
        // bill.
        parameter.setOnlyPhysicsField(false);
        Set<String> selectedEntity = new HashSet<>(16);
        selectedEntity.add(destEntryKey);
        parameter.getSelectedEntity().addAll(selectedEntity);
        TreeNode entryTreeNode = StateHelper.buildCalTreeNodes(parameter);
        String fieldNodes = SerializationUtils.toJsonString(entryTreeNode);

        FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId("botp_condition");
        showParam.getCustomParams().put("formula", StringUtils.defaultString(conditionJson, ""));
        showParam.getCustomParams().put("entitynumber", mainType.getName());
        // onlyheadfield is sent as the string "false", which matches the tree being built from an
        // entry rather than from the header.
        showParam.getCustomParams().put("onlyheadfield", "false");
        showParam.getCustomParams().put("treenodes", fieldNodes);
        // This callback key routes the editor's result to handleFullSyncRangeCallback.
        showParam.setCloseCallBack(new CloseCallBack(this, "fullsyncrangecallback"));
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParam);
    }

    /**
     * 打开 botp_formula 公式编辑器（用于编辑计算公式）。
     */
    private void openFormulaEditor() {
        DynamicObject srcBill = (DynamicObject) this.getModel().getValue("srcbill");
        if (srcBill == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("源实体为空，请先给源实体赋值。", "WritebackRuleEditPlugin_9", "bd-mpdm-formplugin"));
            return;
        }
        int row = this.getModel().getEntryCurrentRowIndex("mappingentry");
        MainEntityType sourceMainType = StateUtils.getMainEntityType(srcBill);
        BillTreeBuildParameter parameter = new BillTreeBuildParameter(sourceMainType);
        parameter.setIncludePKField(true);
        // The formula tree is built by ResourceFieldHelper from the whole source bill, and no
        // physical-field restriction is set here.
        TreeNode billTreeNode = ResourceFieldHelper.buildCalTreeNodes(parameter);
        String nodesJson = SerializationUtils.toJsonString(billTreeNode);

        // calculateexc_tag holds the full CRFormula JSON written by handleFormulaCallback, so
        // reopening restores the previous formula. A blank tag is replaced by a serialized empty
        // CRFormula, so the editor always receives a JSON object.
        String formula = (String) this.getModel().getValue("calculateexc_tag", row);
        if (StringUtils.isBlank(formula)) {
            // 若无已有公式，创建默认空公式对象
            CRFormula crFormula = new CRFormula();
            formula = SerializationUtils.toJsonString(crFormula);
        }

        // The source main type's name is sent as entitynumber, matching the tree built from the
        // source bill.
        showFormulaForm(formula, sourceMainType.getName(), nodesJson);
    }

    // ========================================================================
    // 公式编辑器辅助方法
    // ========================================================================

    /**
     * 打开 botp_formula 公式编辑器页面。
     *
     * @param formulaJson 当前公式的 JSON 字符串
     * @param entityNumber 源实体标识
     * @param fieldNodes 字段树节点 JSON
     */
    private void showFormulaForm(String formulaJson, String entityNumber, String fieldNodes) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_formula");
        showParameter.getCustomParams().put("formula", formulaJson);
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        // 配置公式编辑器支持的函数列表
        String funcsXML = ResourceFieldHelper.getFuncsXML(this.initSupportMethod());
        showParameter.getCustomParams().put("functiontypes", funcsXML);
        showParameter.setCloseCallBack(new CloseCallBack(this, "formulacallback"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 初始化公式编辑器支持的函数方法列表。
     *
     * @return 函数方法名称列表
     */
    private List<String> initSupportMethod() {
        // The initial capacity equals SUPPORT_METHOD_COUNT, which matches the 22 names added
        // below. Adding a name without raising the constant only lets the list grow past that
        // capacity.
        List<String> supportMethod = new ArrayList<>(SUPPORT_METHOD_COUNT);
        supportMethod.add("ROUND");
        supportMethod.add("ABS");
        supportMethod.add("INT");
        supportMethod.add("STRING");
        supportMethod.add("LEFT");
        supportMethod.add("RIGHT");
        supportMethod.add("LOWER");
        supportMethod.add("UPPER");
        supportMethod.add("CONCAT");
        supportMethod.add("REPLACE");
        supportMethod.add("LEN");
        supportMethod.add("NOW");
        supportMethod.add("TO_DATE");
        supportMethod.add("DATE");
        supportMethod.add("YMDDATE");
        supportMethod.add("YEAR");
        supportMethod.add("MONTH");
        supportMethod.add("DAY");
        supportMethod.add("QUARTER");
        supportMethod.add("DATEDIF");
        supportMethod.add("DATEADD");
        supportMethod.add("TO_CHAR");
        return supportMethod;
    }

    // ========================================================================
    // 回调处理
    // ========================================================================

    /**
     * 处理字段选择树形框的回调，将选择的字段标识写入指定列。
     *
     * @param e          回调事件
     * @param entryKey   分录标识
     * @param flagKey    字段标识列名
     * @param nameKey    字段名称列名
     * @param billKey    实体字段标识（用于解析名称的实体来源）
     */
    private void handleFieldSelectCallback(ClosedCallBackEvent e, String entryKey, String flagKey,
                                           String nameKey, String billKey) {
        Object returnData = e.getReturnData();
        // A null or non-string return leaves the row untouched.
        if (returnData == null || !(returnData instanceof String)) {
            return;
        }
        String fieldId = (String) returnData;
        if (StringUtils.isBlank(fieldId)) {
            return;
        }
        // The row is read at close time, and the field id is written before its caption is
        // resolved.
        int row = this.getModel().getEntryCurrentRowIndex(entryKey);
        this.getModel().setValue(flagKey, fieldId, row);

        // 解析字段全名称，写入名称列
        DynamicObject billDy = (DynamicObject) this.getModel().getValue(billKey);
        if (billDy != null) {
            MainEntityType mainType = StateUtils.getMainEntityType(billDy);
            if (mainType != null) {
                // The caption is built from the bill named by billKey. If that bill has been
                // cleared, only the flag is written and the name column keeps its old value.
                String displayName = BillFieldEntityHelper.buildPropFullCaption(mainType, fieldId);
                this.getModel().setValue(nameKey, displayName, row);
            }
        }
        this.getView().updateView(entryKey);
    }

    /**
     * 处理公式编辑器的回调。
     *
     * @param e 回调事件
     */
    private void handleFormulaCallback(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        if (returnData == null) {
            return;
        }
        // 解析返回的公式对象
        CRFormula formula = SerializationUtils.fromJsonString(returnData.toString(), CRFormula.class);
        if (formula == null) {
            return;
        }
        int row = this.getModel().getEntryCurrentRowIndex("mappingentry");
        // 将完整 CRFormula JSON 存入暂存字段
        this.getModel().setValue("calculateexc_tag", returnData.toString(), row);
        // 表达式存入 calculateexc（最长 1000）
        String express = formula.getExpression();
        if (express != null && express.length() > 1000) {
            express = express.substring(0, 1000);
        }
        this.getModel().setValue("calculateexc", express, row);
        // 公式描述存入 calculatetext（最长 1000）
        String exprDesc = formula.getExprDesc();
        if (exprDesc != null && exprDesc.length() > 1000) {
            exprDesc = exprDesc.substring(0, 1000);
        }
        this.getModel().setValue("calculatetext", exprDesc, row);
        this.getView().updateView("mappingentry");
    }

    /**
     * 处理原实体分录 / 目标实体分录选择回调，将树节点 ID 写入 fieldKey（srcentry / destentry）。
     *
     * @param e        回调事件
     * @param fieldKey 目标字段标识（srcentry / destentry）
     */
    private void handleEntrySelectCallback(ClosedCallBackEvent e, String fieldKey) {
        Object returnData = e.getReturnData();
        if (returnData == null || !(returnData instanceof String)) {
            return;
        }
        String entryId = (String) returnData;
        if (StringUtils.isBlank(entryId)) {
            return;
        }
        // 多级标识时取第一段 key（如 billentry.xxx → billentry）
        if (entryId.contains(".")) {
            String[] parts = entryId.split("[.]");
            entryId = parts[0];
        }
        // setValue without a row index writes the header field named by fieldKey.
        this.getModel().setValue(fieldKey, entryId);
        this.getView().updateView(fieldKey);
    }

    /**
     * 处理 botp_condition 条件编辑器回调。
     * <p>将用户配置的条件 JSON 暂存于 fullsyncrangeformul_tag 字段，
     * 并通过 FilterBuilder 将 filterCondition 拼装为表达式存入 fullsyncrangeformul，
     * 将描述存入 fullsyncrangedesc。</p>
     *
     * @param e 回调事件
     */
    private void handleFullSyncRangeCallback(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        if (returnData == null) {
            return;
        }
        String json = returnData.toString();

        // 暂存原始 CRCondition JSON（回显使用）
        this.getModel().setValue("fullsyncrangeformul_tag", json);

        CRCondition condition = SerializationUtils.fromJsonString(json, CRCondition.class);
        // If the condition is null, only the view is refreshed, and fullsyncrangedesc and
        // fullsyncrangeformul keep their previous values.
        if (condition == null) {
            this.getView().updateView();
            return;
        }

        // 描述存入 fullsyncrangedesc（长度限制 500）
        String desc = condition.getExprDesc();
        if (desc != null && desc.length() > 500) {
            desc = desc.substring(0, 500);
        }
        // A null description clears the field. A 600-character description keeps its first 500
        // characters.
        this.getModel().setValue("fullsyncrangedesc", desc);

        // 使用 FilterBuilder 将 filterCondition 拼装为表达式，暂存至 fullsyncrangeformul
        FilterCondition filterCondition = condition.getFilterCondition();
        if (filterCondition != null) {
            DynamicObject destBillDy = (DynamicObject) this.getModel().getValue("destbill");
            // The filter script is built against the destination bill's main type, matching the
            // entity named when the editor was opened.
            MainEntityType mainType = StateUtils.getMainEntityType(destBillDy);
            if (mainType != null) {
                FilterBuilder fb = new FilterBuilder(mainType, filterCondition);
                // buildFilter(false) prepares the filter before the script is requested. Only the
                // first script is stored, truncated to 1000 characters. If there are no scripts,
                // fullsyncrangeformul keeps its previous value.
                fb.buildFilter(false);
                String[] scripts = fb.buildFilterScript();
                if (scripts != null && scripts.length > 0) {
                    this.getModel().setValue("fullsyncrangeformul",
                            scripts[0].length() > 1000 ? scripts[0].substring(0, 1000) : scripts[0]);
                }
            }
        }
        // A full view refresh is used because several header fields changed.
        this.getView().updateView();
    }

    // ========================================================================
    // 字段联动清空
    // ========================================================================

    /**
     * 源实体变更：清空匹配基准分录，并清空字段映射分录中的源字段及计算公式。
     */
    private void onSrcBillChanged() {
        // Match rows are deleted outright because they reference source fields. Mapping rows stay
        // because their destination side still applies; only their source and formula columns are
        // emptied.
        this.getModel().deleteEntryData("matchentry");
        // 清空映射分录中与源实体相关的字段
        int mapCount = this.getModel().getEntryRowCount("mappingentry");
        for (int i = 0; i < mapCount; i++) {
            this.getModel().setValue("srcflag", null, i);
            this.getModel().setValue("srcname", null, i);
            this.getModel().setValue("calculatetext", null, i);
            this.getModel().setValue("calculateexc", null, i);
            this.getModel().setValue("calculateexc_tag", null, i);
        }
        this.getView().updateView("matchentry");
        this.getView().updateView("mappingentry");
    }

    /**
     * 目标实体变更：清空匹配基准及字段映射分录。
     * <p>目标实体改变后，原有记录均与新的实体无关，需全部清除。</p>
     */
    private void onDestBillChanged() {
        // A new destination bill invalidates both entries entirely, so no row is kept.
        this.getModel().deleteEntryData("matchentry");
        this.getModel().deleteEntryData("mappingentry");
        this.getView().updateView("matchentry");
        this.getView().updateView("mappingentry");
    }

    // ========================================================================
    // 行编辑联动
    // ========================================================================

    /**
     * cvttype 变更时：
     * <ul>
     *   <li>写值类型为"源单字段"：清空计算公式</li>
     *   <li>写值类型为"公式"/"其他"：清空源字段及源字段名称，并清空计算公式</li>
     * </ul>
     *
     * @param row 变更行索引
     */
    private void onConvertTypeChanged(int row) {
        String convertType = (String) this.getModel().getValue("cvttype", row);
        // source_field clears only the formula columns. formula and other clear the source columns
        // and the formula columns too, so switching to formula starts with an empty formula. A
        // blank or unknown type leaves the row unchanged.
        if ("source_field".equals(convertType)) {
            // 源单字段：清空计算公式（含展示文本、表达式、暂存JSON）
            this.getModel().setValue("calculatetext", null, row);
            this.getModel().setValue("calculateexc", null, row);
            this.getModel().setValue("calculateexc_tag", null, row);
        } else if ("formula".equals(convertType) || "other".equals(convertType)) {
            // 公式 / 其他：清空源字段与计算公式
            this.getModel().setValue("srcflag", null, row);
            this.getModel().setValue("srcname", null, row);
            this.getModel().setValue("calculatetext", null, row);
            this.getModel().setValue("calculateexc", null, row);
            this.getModel().setValue("calculateexc_tag", null, row);
        }
    }

    // ========================================================================
    // 树节点子字段清理
    // ========================================================================

    /**
     * 将树中标识属于 entityKeys 的节点的 children 清空，
     * 使选择树只展示分录节点本身，不展示其下字段。
     *
     * @param treeNode   字段树节点
     * @param entityKeys 需清空子节点的实体标识集合
     */
    private void clearFieldChildren(TreeNode treeNode, java.util.Set<String> entityKeys) {
        // Null children end the recursion at leaf nodes.
        if (treeNode.getChildren() == null) {
            return;
        }
        // 复制一份避免并发修改
        for (TreeNode child : new ArrayList<>(treeNode.getChildren())) {
            // A node whose id is in entityKeys has its children cleared and is not descended into.
            // Every other node is searched recursively, so entity nodes nested at any depth are
            // found.
            if (entityKeys.contains(child.getId())) {
                if (child.getChildren() != null) {
                    child.getChildren().clear();
                }
            } else {
                // 递归处理子树
                this.clearFieldChildren(child, entityKeys);
            }
        }
    }

    // ========================================================================
    // 字段映射同步
    // ========================================================================

    /**
     * 根据当前反写模式及目标实体，使用实体元数据动态生成字段映射分录记录。
     * <p>生成规则：</p>
     * <ul>
     *   <li>目标实体字段来源：实体元数据（EntityType.getFields），跳过 id、seq</li>
     *   <li>只取 alias 非空的物理字段</li>
     *   <li>默认写值类型：cvttype = source_field</li>
     * </ul>
     */
    private void syncFieldMap() {
        // Preconditions are checked in order: mode, then destentry for entry modes, then destbill,
        // then its main type. The first one that fails returns before any row is changed.
        String wbType = (String) this.getModel().getValue("writebacktype");
        if (StringUtils.isBlank(wbType)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择反写模式。", "WritebackRuleEditPlugin_0", "bd-mpdm-formplugin"));
            return;
        }
        // 反写到目标分录（head_wb_entry / entry_wb_entry）时，需先确定目标分录标识
        if ("head_wb_entry".equals(wbType) || "entry_wb_entry".equals(wbType)) {
            String destEntryKey = (String) this.getModel().getValue("destentry");
            if (StringUtils.isBlank(destEntryKey)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先设置目标实体分录标识。", "WritebackRuleEditPlugin_2", "bd-mpdm-formplugin"));
                return;
            }
        }
        DynamicObject destBillDy = (DynamicObject) this.getModel().getValue("destbill");
        if (destBillDy == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择目标实体。", "WritebackRuleEditPlugin_1", "bd-mpdm-formplugin"));
            return;
        }
        MainEntityType mainType = StateUtils.getMainEntityType(destBillDy);
        if (mainType == null) {
            return;
        }

        // 确定目标实体对象（头 vs 分录）
        EntityType targetEntity;
        // Header modes use the main type itself. Entry modes look up destentry in getAllEntities,
        // and an unknown key gives null and the tip below.
        if ("head_wb_head".equals(wbType) || "entry_wb_head".equals(wbType)) {
            // 反写到单据头字段
            targetEntity = mainType;
        } else {
            // 反写到分录字段
            String destEntryKey = (String) this.getModel().getValue("destentry");
            targetEntity = mainType.getAllEntities().get(destEntryKey);
        }
        if (targetEntity == null) {
            this.getView().showTipNotification(ResManager.loadKDString("未找到目标实体字段。", "WritebackRuleEditPlugin_10", "bd-mpdm-formplugin"));
            return;
        }

        // ------------------------------------------------------------------
        // 从实体元数据获取目标字段：使用 targetEntity.getFields()；
        // 过滤：① id、seq ② alias 为空的字段
        // ------------------------------------------------------------------
        Map<String, IDataEntityProperty> physicsFields = new java.util.LinkedHashMap<>();
        for (IDataEntityProperty prop : targetEntity.getFields().values()) {
            if (prop == null) {
                continue;
            }
            String propName = prop.getName();
            // 排除系统字段：id（实体主键）、seq（序号）
            if ("id".equalsIgnoreCase(propName) || "seq".equalsIgnoreCase(propName)) {
                continue;
            }
            // 排除 alias 为空的字段（非物理字段）
            if (StringUtils.isNotBlank(prop.getAlias())) {
                // 使用包含所属实体的绝对名作为唯一 key，作为 destflag
                String fullName = BillFieldEntityHelper.getAbsolutePropertyName(prop);
                physicsFields.put(fullName, prop);
            }
        }

        // Returning here happens before the delete, so existing mapping rows survive when nothing
        // can be synced.
        if (physicsFields.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("未找到可同步的物理字段。", "WritebackRuleEditPlugin_11", "bd-mpdm-formplugin"));
            return;
        }

        // 清空现有映射并按最新字段清单重建
        this.getModel().deleteEntryData("mappingentry");
        this.getModel().batchCreateNewEntryRow("mappingentry", physicsFields.size());
        int rowIndex = 0;
        for (Map.Entry<String, IDataEntityProperty> entry : physicsFields.entrySet()) {
            this.getModel().setValue("destflag", entry.getKey(), rowIndex);
            String displayName = BillFieldEntityHelper.getAbsoluteDisplayPropertyName(entry.getValue());
            this.getModel().setValue("destname", displayName, rowIndex);
            // 默认写值类型为"源单字段"
            this.getModel().setValue("cvttype", "source_field", rowIndex);
            rowIndex++;
        }
        this.getView().updateView("mappingentry");
        this.getView().showSuccessNotification(
                String.format(ResManager.loadKDString("字段映射同步成功，共同步 %1$s 个字段。", "WritebackRuleEditPlugin_12", "bd-mpdm-formplugin"), physicsFields.size()));
    }

    // ========================================================================
    // 计算公式编辑辅助
    // ========================================================================

    /**
     * 处理「编辑计算公式」点击。
     * <ul>
     *   <li>源单字段：不支持编辑计算公式，给出提示</li>
     *   <li>公式 / 其他：打开 botp_formula 图形化公式编辑器</li>
     * </ul>
     */
    private void handleCalculateTextClick() {
        int row = this.getModel().getEntryCurrentRowIndex("mappingentry");
        String convertType = (String) this.getModel().getValue("cvttype", row);
        // The blank check has to come first, because a switch on a null String throws
        // NullPointerException.
        if (StringUtils.isBlank(convertType)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择映射类型。", "WritebackRuleEditPlugin_13", "bd-mpdm-formplugin"));
            return;
        }
        switch (convertType) {
            case "source_field":
                this.getView().showTipNotification(
                        ResManager.loadKDString("映射类型为源单字段时，不支持编辑计算公式，请通过源字段标识选择字段。", "WritebackRuleEditPlugin_14", "bd-mpdm-formplugin"));
                break;
            // Both formula and other open the same botp_formula editor and share the calculate
            // columns.
            case "formula":
            case "other":
                this.openFormulaEditor();
                break;
            default:
                this.getView().showTipNotification(ResManager.loadKDString("当前映射类型不支持编辑计算公式。", "WritebackRuleEditPlugin_15", "bd-mpdm-formplugin"));
                break;
        }
    }
}
