/*
 * Adds list-page behaviour for state schemes. When a scheme is opened, the list's caption is
 * passed to the bill form. After a successful submit, every strategy id in the option's
 * comma-separated new_strategy_ids is submitted and audited as one batch, or, when strategy
 * extension fields exist, the ids are cached and the user is first asked whether to maintain them.
 * A replacement list data provider rewrites the description of prefabricated, never-modified rows
 * as each page is loaded.
 */
package kd.bd.mpdm.formplugin.state;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.state.utils.MetaExtFieldUtils;
import kd.bd.mpdm.common.state.utils.StateUtils;
import kd.bd.mpdm.common.utils.OperateUtil;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.metadata.form.ControlAp;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 项目状态方案 列表插件
 */
public class StateSchemeList extends AbstractListPlugin {

    private static final String KEY_NUMBER = "number";

    /**
     * This callback id differs from the edit form's, so each form's confirmCallBack handles only
     * its own prompt.
     */
    private static final String CONFIRM_EXT_FIELD = "confirm_ext_field_list";
    private static final String CACHE_PENDING_STRATEGY_IDS = "pendingStrategyIds";

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        ListView view = (ListView) e.getSource();
        String billFormId = view.getBillFormId();
        // The caption is set only for the state scheme form, and before super.beforeShowBill runs.
        if ("mpdm_statescheme".equals(billFormId)) {
            BillShowParameter parameter = e.getParameter();
            //用列表的标题作为单据界面的标题
            String caption = this.getView().getFormShowParameter().getCaption();
            parameter.setCaption(caption);
        }
        super.beforeShowBill(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        if ("submit".equals(operateKey)
                && e.getOperationResult().isSuccess()) {
            FormOperate operate = (FormOperate) e.getSource();
            OperateOption option = operate.getOption();
            String newStrategyIdsStr = option.getVariableValue("new_strategy_ids", "");
            if (StringUtils.isEmpty(newStrategyIdsStr)) {
                return;
            }
            List<Object> strategyIds = new ArrayList<>(4);
            // Every id is parsed, e.g. "101,102" gives [101, 102]; a non-numeric entry makes
            // Long.parseLong throw.
            for (String idStr : newStrategyIdsStr.split(",")) {
                strategyIds.add(Long.parseLong(idStr.trim()));
            }
            if (strategyIds.isEmpty()) {
                return;
            }
            Map<String, ControlAp<?>> extFields = MetaExtFieldUtils.getExtensionFields("mpdm_statestrategy");
            if (extFields.isEmpty()) {
                batchSubmitAndAuditStrategy(strategyIds);
            } else {
                // The raw id string is cached instead of the parsed list, and confirmCallBack
                // parses it again.
                getPageCache().put(CACHE_PENDING_STRATEGY_IDS, newStrategyIdsStr);
                StringBuilder fieldNames = new StringBuilder();
                for (String name : extFields.keySet()) {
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
        if (CONFIRM_EXT_FIELD.equals(e.getCallBackId())) {
            String idsStr = getPageCache().get(CACHE_PENDING_STRATEGY_IDS);
            if (StringUtils.isEmpty(idsStr)) {
                return;
            }
            List<Object> strategyIds = new ArrayList<>(4);
            for (String idStr : idsStr.split(",")) {
                strategyIds.add(Long.parseLong(idStr.trim()));
            }
            if (MessageBoxResult.Yes.equals(e.getResult())) {
                // Yes opens one new main tab per strategy, so two pending ids open two forms.
                for (Object strategyId : strategyIds) {
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setFormId("mpdm_statestrategy");
                    showParameter.setPkId(strategyId);
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    getView().showForm(showParameter);
                }
            } else {
                // Any answer other than Yes submits and audits all pending ids, and the cache
                // entry is then removed.
                batchSubmitAndAuditStrategy(strategyIds);
            }
            getPageCache().remove(CACHE_PENDING_STRATEGY_IDS);
        }
    }

    private void batchSubmitAndAuditStrategy(List<Object> strategyIds) {
        OperateOption option = OperateUtil.createOperateOption();
        // One submit call covers every id; audit runs only when that whole result is non-null and
        // successful, and is not tried for each id separately.
        OperationResult submitResult = OperationServiceHelper.executeOperate("submit",
                "mpdm_statestrategy", strategyIds.toArray(), option);
        if (submitResult != null && submitResult.isSuccess()) {
            OperationServiceHelper.executeOperate("audit", "mpdm_statestrategy",
                    strategyIds.toArray(), option);
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // Wraps the default page fetch for rows start to start+limit; only the rows
                // returned for this page are changed.
                DynamicObjectCollection dynamicObjectCollection = super.getData(start, limit);
                if (dynamicObjectCollection.isEmpty()) {
                    return dynamicObjectCollection;
                }
                // Only the first row's entity type is checked; if number, desc or modifier is
                // missing from the list's fields, the page is returned unchanged.
                if (!dynamicObjectCollection.get(0).getDataEntityType().getProperties().containsKey(KEY_NUMBER)) {
                    return dynamicObjectCollection;
                }
                if (!dynamicObjectCollection.get(0).getDataEntityType().getProperties().containsKey("desc")) {
                    return dynamicObjectCollection;
                }
                if (!dynamicObjectCollection.get(0).getDataEntityType().getProperties().containsKey("modifier")) {
                    return dynamicObjectCollection;
                }

                for (DynamicObject row : dynamicObjectCollection) {
                    String number = row.getString(KEY_NUMBER);
                    DynamicObject modifier = row.getDynamicObject("modifier");

                    // Applies the same rule as the edit form: a prefabricated number with no
                    // modifier shows the standard scheme description.
                    if (StateUtils.isPrefabricatedData(number) && modifier == null) {
                        row.set("desc", ResManager.loadKDString("标准项目状态方案", "StateSchemeEdit_5", "bd-mpdm-formplugin"));
                    }
                }

                return dynamicObjectCollection;
            }
        });
    }
}
