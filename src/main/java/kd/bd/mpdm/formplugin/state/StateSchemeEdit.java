/*
 * Adds the editing behaviour of a state scheme form. Changes to the bill, strategy and condition
 * description keep the condition fields and the entry grid consistent. The condition link opens a
 * filter editor built from the chosen bill's fields, and its result comes back through
 * closedCallBack. After a successful submit, the first new strategy id carried in the operation
 * option is either submitted and audited at once or, when strategy extension fields exist, held in
 * the page cache until the user answers a Yes/No prompt. Page-cache keys carry state between each
 * prompt and its confirmCallBack.
 */
package kd.bd.mpdm.formplugin.state;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.business.state.helper.StateHelper;
import kd.bd.mpdm.common.state.utils.MetaExtFieldUtils;
import kd.bd.mpdm.common.state.utils.StateUtils;
import kd.bd.mpdm.common.utils.OperateUtil;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.ControlAp;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class StateSchemeEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Callback ids that confirmCallBack uses to tell the extension-field prompt from the
     * bill-change prompt.
     */
    private static final String CONFIRM_EXT_FIELD = "confirm_ext_field";
    private static final String CONFIRM_BILL_CHANGE = "confirm_bill_change";
    /**
     * Page-cache keys that hold state across a prompt: the strategy id waiting for a decision, and
     * the bill id to restore if a bill change is declined.
     */
    private static final String CACHE_PENDING_STRATEGY_ID = "pendingStrategyId";
    private static final String CACHE_OLD_BILL_ID = "oldBillId";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here routes F7 opens of staterule through beforeF7Select, and clicks on
        // conditiondesc through click.
        BasedataEdit stateRule = getView().getControl("staterule");
        stateRule.addBeforeF7SelectListener(this);
        addClickListeners("conditiondesc");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // Filters added to this list are applied to the picker before it opens, so
        // getStateRuleQFilter narrows the state rules offered.
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        switch (fieldKey){
            case "staterule":
                QFilter qFilter = this.getStateRuleQFilter();
                if (qFilter != null)
                    qFilters.add(qFilter);
                break;

        }
    }

    /**
     * 页面控件点击事件触发
     *
     * @param e 点击事件
     */
    @Override
    public void click(EventObject e) {
        super.click(e);
        Control srcCtrl = (Control) e.getSource();
        // The key is compared ignoring case, matching the key registered in registerListener.
        if (srcCtrl.getKey().equalsIgnoreCase("conditiondesc")) {
            this.conditionClick();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Returns before the superclass sees the event when the event is null, and after it when
        // the property has no name.
        if (e == null) {
            return;
        }
        super.propertyChanged(e);
        IDataEntityProperty dataEntityProperty = e.getProperty();
        String propertyName = dataEntityProperty == null ? null : dataEntityProperty.getName();
        if (StringUtils.isBlank(propertyName)) {
            return;
        }
        ChangeData[] changeDatas = e.getChangeSet();
        // Each row in the change set is handled on its own, so a batch change on entry rows
        // reaches the private overload once per row.
        for (ChangeData changeData : changeDatas) {
            this.propertyChanged(changeData, propertyName);
        }
    }

    /**
     * 数据绑定完成后的事件
     *
     * @param e 事件参数
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        String number = (String) this.getModel().getValue("number");
        DynamicObject modifier =  (DynamicObject) this.getModel().getValue("modifier");

        // Only a prefabricated number with no modifier gets the standard description, so a record
        // that has been edited keeps its own text.
        if (StateUtils.isPrefabricatedData(number)&&modifier == null){
            this.getModel().setValue("desc",
                    ResManager.loadKDString("标准项目状态方案", "StateSchemeEdit_5", "bd-mpdm-formplugin"));
            // Resets the dirty flag so this display value does not count as a user edit when the
            // form is closed.
            getModel().setDataChanged(false);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();

        // Runs only after a successful submit; the view is refreshed before any strategy
        // follow-up.
        if ("submit".equals(operateKey)
                && e.getOperationResult().isSuccess()) {
            getView().updateView();
            FormOperate operate = (FormOperate) e.getSource();
            OperateOption option = operate.getOption();
            // The option variable holds comma-separated ids; this form uses only the first, e.g.
            // "101, 102" yields 101.
            String newStrategyIdsStr = option.getVariableValue("new_strategy_ids", "");
            if (StringUtils.isEmpty(newStrategyIdsStr)) {
                return;
            }
            String[] idArr = newStrategyIdsStr.split(",");
            Object strategyId = Long.parseLong(idArr[0].trim());
            // With no extension fields on the strategy form, the new strategy is submitted and
            // audited at once with no prompt.
            Map<String, ControlAp<?>> extFields = MetaExtFieldUtils.getExtensionFields("mpdm_statestrategy");
            if (extFields.isEmpty()) {
                submitAndAuditStrategy(strategyId);
            } else {
                // The id is cached before the prompt because confirmCallBack reads it back from
                // the page cache.
                getPageCache().put(CACHE_PENDING_STRATEGY_ID, String.valueOf(strategyId));
                StringBuilder fieldNames = new StringBuilder();
                for (String name : extFields.keySet()) {
                    // Names are joined with "、", so the keys a and b become "a、b" inside the
                    // message.
                    if (fieldNames.length() > 0) {
                        fieldNames.append("、");
                    }
                    fieldNames.append(name);
                }
                String msg = ResManager.loadKDString(
                        "基础资料项目状态策略存在扩展字段【%s】，请确认是否维护？",
                        "StateSchemeEdit_6", "bd-mpdm-formplugin");
                getView().showConfirm(String.format(msg, fieldNames.toString()),
                        MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener(CONFIRM_EXT_FIELD, this));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if (CONFIRM_BILL_CHANGE.equals(e.getCallBackId())) {
            dealBillChange(e.getResult());
        } else if (CONFIRM_EXT_FIELD.equals(e.getCallBackId())) {
            String strategyIdStr = getPageCache().get(CACHE_PENDING_STRATEGY_ID);
            // Nothing happens if the cache entry is missing, for example when the callback fires a
            // second time after removal.
            if (StringUtils.isEmpty(strategyIdStr)) {
                return;
            }
            Object strategyId = Long.parseLong(strategyIdStr);
            // Yes opens the strategy in a new main tab so the user can fill in the extension
            // fields; any other answer submits and audits it directly.
            if (MessageBoxResult.Yes.equals(e.getResult())) {
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId("mpdm_statestrategy");
                showParameter.setPkId(strategyId);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                getView().showForm(showParameter);
            } else {
                submitAndAuditStrategy(strategyId);
            }
            // Removed after either answer, so a stale id is not reused by a later prompt.
            getPageCache().remove(CACHE_PENDING_STRATEGY_ID);
        }
    }

    private void dealBillChange(MessageBoxResult result) {
        if (MessageBoxResult.Yes.equals(result)) {
            // 用户选择是，清空 condition_tag 和 conditiondesc
            getModel().setValue("condition_tag", null);
            getModel().setValue("conditiondesc", null);
        } else {
            // 用户选择否，恢复原方案对象
            String oldBillId = getPageCache().get(CACHE_OLD_BILL_ID);
            // The old bill id cached by billChange is written back between beginInit and endInit,
            // so the reset runs as model initialization; the bill control is then refreshed on its
            // own.
            getModel().beginInit();
            getModel().setValue("bill", oldBillId);
            getModel().endInit();
            getView().updateView("bill");
        }
        // Cleared in both branches, so each bill-change prompt uses only the id cached for it.
        getPageCache().remove(CACHE_OLD_BILL_ID);
    }

    private void submitAndAuditStrategy(Object strategyId) {
        // Audit runs only when the submit result is non-null and successful; both operations share
        // the same option.
        OperateOption option = OperateUtil.createOperateOption();
        OperationResult submitResult = OperationServiceHelper.executeOperate("submit",
                "mpdm_statestrategy", new Object[]{strategyId}, option);
        if (submitResult != null && submitResult.isSuccess()) {
            OperationServiceHelper.executeOperate("audit", "mpdm_statestrategy",
                    new Object[]{strategyId}, option);
        }
    }

    /**
     * 弹窗的返回事件
     *
     * @param e 参数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Matches the action id that conditionClick passes to showConditionForm, and stores the
        // returned condition into condition_tag and conditiondesc.
        if (e.getActionId().equalsIgnoreCase("conditiondesc")) {
            StateUtils.receiveCondition((String) e.getReturnData(), null, "condition_tag", "conditiondesc", getModel());
        }
    }

    private void propertyChanged(ChangeData changeData, String propertyName) {
        Object oldObject = changeData.getOldValue();
        Object newObject = changeData.getNewValue();
        DynamicObject dataEntity = changeData.getDataEntity();
        // 新旧值都不为空且相等时不处理
        if (oldObject != null && newObject != null && oldObject.toString().equalsIgnoreCase(newObject.toString())) {
            return;
        }
        int rowIndex = changeData.getRowIndex();
        if (StringUtils.equalsIgnoreCase(propertyName, "statestrategy")) {
            // 状态策略变更
            this.stateStrategyChange(oldObject, newObject, dataEntity, rowIndex);
        } else if (StringUtils.equalsIgnoreCase(propertyName, "bill")) {
            // 方案对象改变
            this.billChange(oldObject, newObject, dataEntity, rowIndex);
        } else if (StringUtils.equalsIgnoreCase(propertyName, "conditiondesc")) {
            // 条件描述改变
            this.conditionDescChange(oldObject, newObject, dataEntity, rowIndex);
        }
    }

    // 状态策略变更时清空分录
    private void stateStrategyChange(Object oldObject, Object newObject, DynamicObject dataEntity, int rowIndex) {
        // Compares references, so any new strategy object empties the entry grid.
        if (oldObject != newObject) {
            this.getModel().deleteEntryData("entryentity");
        }
    }

    // 单据改变时，条件、条件标签要清空
    private void billChange(Object oldObject, Object newObject, DynamicObject dataEntity, int rowIndex) {
        if (oldObject != newObject) {
            Object condition = this.getModel().getValue("condition_tag");
            Object conditionDesc = this.getModel().getValue("conditiondesc");
            // A condition counts as present when either the tag or the description holds non-blank
            // text.
            boolean hasCondition = (condition != null && StringUtils.isNotBlank(condition.toString()))
                    || (conditionDesc != null && StringUtils.isNotBlank(conditionDesc.toString()));
            // With no previous bill or no condition, the fields are cleared silently; otherwise
            // the user is asked, and dealBillChange acts on the answer.
            if (oldObject == null || !hasCondition) {
                this.getModel().setValue("condition_tag", null);
                this.getModel().setValue("conditiondesc", null);
            } else {
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(CONFIRM_BILL_CHANGE, this);
                this.getView().showConfirm(ResManager.loadKDString("方案对象已变更，相关过滤条件将被清除，是否继续？", "StateSchemeEdit_10", "bd-mpdm-formplugin"),
                        MessageBoxOptions.YesNo, confirmCallBackListener);
                // The previous bill's id is cached so dealBillChange can put it back if the user
                // answers No.
                getPageCache().put(CACHE_OLD_BILL_ID, ((DynamicObject) oldObject).getString("id"));
            }
        }
    }

    // 删除条件描述时，条件表达式清空
    private void conditionDescChange(Object oldObject, Object newObject, DynamicObject dataEntity, int rowIndex) {
        // Both null and an empty string count as deletion of the description, which also clears
        // the stored expression.
        if (newObject == null || newObject.toString().length() == 0) {
            this.getModel().setValue("condition_tag", null);
        }
    }

    private void conditionClick() {
        DynamicObject billDy = (DynamicObject) this.getModel().getValue("bill");
        // The filter editor needs a bill to build its field tree, so the click stops with a tip
        // when none is chosen.
        if (billDy == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("方案对象不能为空，请先选择实体。", "StateSchemeEdit_7", "bd-mpdm-formplugin"));
            return;
        }
        String conditionJson = (String) this.getModel().getValue("condition_tag");
        // 获取实体的单据头类型
        MainEntityType billMainType = StateUtils.getMainEntityType(billDy);
        // 构造过滤字段树形类
        BillTreeBuildParameter parameter = new BillTreeBuildParameter(billMainType);
        // The primary-key field is included in the tree, so conditions can also refer to it.
        parameter.setIncludePKField(true);
        String entityNumber = (billDy).getString("number");
        TreeNode billTreeNode = StateHelper.buildCalTreeNodes(parameter);
        // The tree is passed to the condition form as JSON, together with the current condition
        // and the bill number.
        String fieldNodes = SerializationUtils.toJsonString(billTreeNode);
        // 弹出过滤条件框
        StateUtils.showConditionForm(conditionJson, entityNumber, fieldNodes, "conditiondesc", this.getView(), this);
    }

    /**
     * Picks the filter for the state-rule picker: the form's bill number first, then the bill
     * number of the chosen strategy, and otherwise a fixed condition comparing "1" with 0, so a
     * filter is returned in every branch.
     */
    private QFilter getStateRuleQFilter(){
        DynamicObject bill = (DynamicObject) getModel().getValue("bill");
        QFilter resultQFilter = null;
        if (bill != null){
            resultQFilter = new QFilter("bill.number", QCP.equals, bill.getString("number"));
        }else {
            DynamicObject stateStrategy = (DynamicObject) getModel().getValue("statestrategy");
            if (stateStrategy != null){
                resultQFilter = new QFilter("bill.number",QCP.equals, stateStrategy.getString("bill.number"));
            }else {
                resultQFilter = new QFilter("1", QCP.equals, 0);
            }
        }
        return resultQFilter;
    }
}
