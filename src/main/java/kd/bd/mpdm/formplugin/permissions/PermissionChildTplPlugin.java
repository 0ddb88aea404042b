/*
 * List and bill plugin that applies workbench permission checks and organization limits to pages
 * opened with a non-blank fromworkbench custom parameter. preOpenForm and beforeDoOperation ask
 * WorkBenchPermissionUtils.checkPermission about a permission item and cancel the open or the
 * operation when the returned map says hasPermission is false. The configured dimension field, or
 * org when none is configured, has its F7 routed through WorkBenchOrgPlugin. On the list,
 * filterContainerInit swaps the dimension filter column for an orglink column, and
 * filterContainerBeforeF7Select limits that column's picker. setFilter then renames the orglink.id
 * condition back to the dimension field, and afterCreateNewData fills that field on new bills.
 */
package kd.bd.mpdm.formplugin.permissions;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bd.mpdm.common.utils.WorkBenchPermissionUtils;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * 工作台权限控制的子功能模板插件
 */
public class PermissionChildTplPlugin extends AbstractListPlugin implements BeforeF7SelectListener {

    /**
     * The query item pair is the default in preOpenForm; the modify pair below replaces it when an
     * existing bill is opened for editing.
     */
    private final static String QUERY_ITEM_KEY = "QXX0001";
    private final static String QUERY_ITEM_ID = "47150e89000000ac";
    private final static String MODIFY_ITEM_KEY = "QXX0003";
    private final static String MODIFY_ITEM_ID = "4715a0df000000ac";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter showParameter = (FormShowParameter) e.getSource();
        // formId starts as the shown form and is replaced by the bill form when a list is opened,
        // so the entity number refers to the bill behind the list.
        String formId = showParameter.getFormId();
        Object pkId = null;
        //展示表单ID，如果是在列表上，则是列表上取
        if (showParameter instanceof ListShowParameter) {
            ListShowParameter listShowParameter = (ListShowParameter) showParameter;
            formId = listShowParameter.getBillFormId();
        }
        //如果是单据界面，则取单据主键
        if (showParameter instanceof BillShowParameter) {
            BillShowParameter billShowParameter = (BillShowParameter) showParameter;
            pkId = billShowParameter.getPkId();
        }
        String permissionItemId = QUERY_ITEM_ID;
        String operateKey = QUERY_ITEM_KEY;
        OperationStatus operationStatus = showParameter.getStatus();
        // Example: a list open or a new bill has no pkId and checks the query item, while a bill
        // opened in EDIT with a pkId checks the modify item.
        if (OperationStatus.EDIT == operationStatus && Objects.nonNull(pkId)) {
            permissionItemId = MODIFY_ITEM_ID;
            operateKey = MODIFY_ITEM_KEY;
        }
        String entityNumber = FormMetadataCache.getFormConfig(formId).getEntityTypeId();
        String workBenchEntityNumber = (String) showParameter.getCustomParams().get("fromworkbench");
        // Pages not opened from a workbench skip the check entirely.
        if (StringUtils.isNotEmpty(workBenchEntityNumber)) {
            Map<String, Object> checkRs = WorkBenchPermissionUtils.checkPermission(workBenchEntityNumber, entityNumber, permissionItemId, operateKey);
            // The result map must carry a Boolean hasPermission for this unboxing, and a tipMsg
            // whenever access is denied, which becomes the cancel message.
            boolean hasPermission = (boolean) checkRs.get("hasPermission");
            if (!hasPermission) {
                e.setCancel(true);
                e.setCancelMessage(checkRs.get("tipMsg").toString());
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without a configured dimension field the listener goes on org; if the form has no such
        // control, no listener is added.
        String dimFldKeyStr = WorkBenchPermissionUtils.getInnerPageDimensionKeyIfControl(getView());
        if (StringUtils.isEmpty(dimFldKeyStr)) {
            dimFldKeyStr = "org";
        }
        BasedataEdit dimFldEdit = getView().getControl(dimFldKeyStr);
        if (dimFldEdit != null) {
            dimFldEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        String dimFldKeyStr = WorkBenchPermissionUtils.getInnerPageDimensionKeyIfControl(getView());
        String workBenchEntityId = (String) getView().getFormShowParameter().getCustomParams().get("fromworkbench");
        // Runs only when a dimension field is configured and the page came from a workbench.
        if (StringUtils.isNotEmpty(dimFldKeyStr) && StringUtils.isNotEmpty(workBenchEntityId)) {
            List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
            CommonFilterColumn orgFilterColumn = null;
            // Every common column bound to the dimension field is removed, and if several match,
            // the last one becomes the template for the replacement; each entry is cast to
            // CommonFilterColumn.
            Iterator it = commonFilterColumns.iterator();
            while (it.hasNext()) {
                CommonFilterColumn filterColumn = (CommonFilterColumn) it.next();
                if (filterColumn != null) {
                    FilterField filterField = filterColumn.getFilterField();
                    String filterSrcName = filterField != null ? filterField.getSrcFieldKey() : "";
                    if (dimFldKeyStr.equals(filterSrcName)) {
                        orgFilterColumn = filterColumn;
                        it.remove();
                    }
                }
            }
            if (orgFilterColumn != null) {
                //当前单据类型
                String innerEntityId = WorkBenchPermissionUtils.getEntityId(getView());
                MainEntityType innerEntityType = EntityMetadataCache.getDataEntityType(innerEntityId);
                //自定义过滤可查询体系组织
                List<QFilter> qFilters = WorkBenchPermissionUtils.getWorkBenchOrgFilter(workBenchEntityId);
                DynamicObjectCollection orgCollection = QueryServiceHelper.query("bos_org",
                        "id,name",
                        qFilters.toArray(new QFilter[0]));
                List<ComboItem> comboItems = new ArrayList<>();
                orgCollection.forEach(org -> {
                    ComboItem comboItem = new ComboItem(new LocaleString(org.getString("name")), org.getString("id"));
                    comboItems.add(comboItem);
                });
                //组织关联属性orgLink
                DynamicProperty orgLinkProp = innerEntityType.getProperty("orglink");
                // The replacement copies caption and entity type from the removed column and
                // defaults to the request context's organization; if the entity has no orglink
                // property, the dimension column stays removed and nothing replaces it.
                if (orgLinkProp != null) {
                    CommonFilterColumn orgLinkFilter = new CommonFilterColumn("orglink");
                    orgLinkFilter.setDefaultValue(String.valueOf(RequestContext.get().getOrgId()));
                    orgLinkFilter.setCaption(orgFilterColumn.getCaption());
                    orgLinkFilter.setComboItems(comboItems);
                    orgLinkFilter.setEntityType(orgFilterColumn.getEntityType());
                    //增加组织关联条件
                    commonFilterColumns.add(orgLinkFilter);
                }
            }
        }

    }

    /**
     * 高级过滤组织F7限定
     */
    @Override
    public void filterContainerBeforeF7Select(final BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String workBenchEntityId = (String) getView().getFormShowParameter().getCustomParams().get("fromworkbench");
        String dimFldKeyStr = WorkBenchPermissionUtils.getInnerPageDimensionKeyIfControl(getView());
        // Applies only to the orglink.id picker, under the same dimension and workbench conditions
        // that created that column in filterContainerInit.
        if (StringUtils.isNotEmpty(dimFldKeyStr) && args.getFieldName().equals("orglink.id") && StringUtils.isNotEmpty(workBenchEntityId)) {
            args.getCustomQFilters().addAll(WorkBenchPermissionUtils.getWorkBenchOrgFilter(workBenchEntityId));
            String entityId = WorkBenchPermissionUtils.getEntityId(getView());
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
            DynamicProperty prop = entityType.getProperty(dimFldKeyStr);
            // When the dimension field is a main-organization property, its business-organization
            // filter is added as well, so the picker honours both limits.
            if (prop instanceof MainOrgProp) {
                QFilter bizOrgFilter = ((MainOrgProp) entityType.getProperty(dimFldKeyStr)).getBizOrgFilter();
                if (bizOrgFilter != null) {
                    args.getCustomQFilters().add(bizOrgFilter);
                }
            }
        }
    }


    /**
     * 将组织关联过滤条件替换为维度字段过滤条件
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String dimFldKeyStr = WorkBenchPermissionUtils.getInnerPageDimensionKeyIfControl(getView());
        List<QFilter> qFilters = e.getQFilters();
        // Filters are changed in place, and only those on exactly orglink.id are renamed, so the
        // query runs on the field behind the column that filterContainerInit replaced.
        if (CollectionUtils.isNotEmpty(qFilters)) {
            for (QFilter qFilter : qFilters) {
                if (qFilter.getProperty().equals("orglink.id")) {
                    // Renames the orglink filter to the dimension field. A key not ending in ".id"
                    // gets ".id" appended, so "org" becomes "org.id".
                    qFilter.__setProperty(dimFldKeyStr.endsWith(".id") ? dimFldKeyStr : dimFldKeyStr + ".id");
                }
            }
        }
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        String dimFldKeyStr = WorkBenchPermissionUtils.getInnerPageDimensionKeyIfControl(getView());
        if (StringUtils.isEmpty(dimFldKeyStr)) {
            dimFldKeyStr = "org";
        }
        // The dimension field is filled by priority: a new organization passed in context while
        // the main organization is being changed, then a mainOrgId custom parameter, then the
        // current organization. The first step overwrites the field, while the later two only fill
        // a field that is still null.
        String isChangingMainOrg = (String) getModel().getContextVariable("isChangingMainOrg");
        String newOrgValue = (String) getModel().getContextVariable("newOrgValue");
        if ("true".equals(isChangingMainOrg) && StringUtils.isNotEmpty(newOrgValue)) {
            getModel().setValue(dimFldKeyStr, newOrgValue);
        }
        // 传入切换组织时给主组织字段赋值
        Object switchOrgId = getView().getFormShowParameter().getCustomParams().get("mainOrgId");
        if ((Objects.nonNull(switchOrgId)) && (getModel().getValue(dimFldKeyStr) == null)) {
            getModel().setValue(dimFldKeyStr, String.valueOf(switchOrgId));
        }
        //主组织字段未赋值时取当前组织
        if (getModel().getDataEntityType().getProperties().containsKey(dimFldKeyStr) && (getModel().getValue(dimFldKeyStr) == null)) {
            getModel().setValue(dimFldKeyStr, RequestContext.get().getOrgId());
        }
    }

    @Override
    public void beforeShowBill(final BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter billShowParameter = e.getParameter();
        // Every bill opened from this list passes its show parameter through
        // WorkBenchPermissionUtils.skipPermission before it is shown.
        WorkBenchPermissionUtils.skipPermission(this.getView(), billShowParameter);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String property = beforeF7SelectEvent.getProperty().getName();
        //主组织字段F7附加工作台组织插件，未配置维度字段时取org且不做隔离
        String dimFldKeyStr = WorkBenchPermissionUtils.getInnerPageDimensionKeyIfControl(getView());
        String workBenchEntityId = (String) getView().getFormShowParameter().getCustomParams().get("fromworkbench");
        boolean orgCheck = true;
        if (StringUtils.isEmpty(dimFldKeyStr)) {
            orgCheck = false;
            dimFldKeyStr = "org";
        }
        // The picker receives WorkBenchOrgPlugin, the workbench id and the isolation flag; the id
        // is null when the page was not opened from a workbench.
        if (property.equals(dimFldKeyStr)) {
            FormShowParameter formShowParameter = beforeF7SelectEvent.getFormShowParameter();
            formShowParameter.addCustPlugin(WorkBenchOrgPlugin.class.getName());
            formShowParameter.getCustomParams().put("fromworkbench", workBenchEntityId);
            formShowParameter.getCustomParams().put("isolation", orgCheck);
        }
    }

    /**
     * 动作权限检查
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormShowParameter showParameter = getView().getFormShowParameter();
        String entityNumber = getView().getEntityId();
        // On a list view the view entity is the list itself, so the bill's entity number is read
        // from the form config of its bill form.
        if (getView() instanceof ListView) {
            ListView listView = (ListView) this.getView();
            entityNumber = FormMetadataCache.getFormConfig(listView.getBillFormId()).getEntityTypeId();
        }
        String workBenchEntityNumber = (String) showParameter.getCustomParams().get("fromworkbench");
        FormOperate op = (FormOperate) args.getSource();
        String opKey = op.getOperateKey();
        // Unlike preOpenForm, which picks between two fixed items, this takes the permission item
        // and key from the operation being run.
        String permissionItemId = op.getPermissionItemId();
        if (StringUtils.isNotEmpty(workBenchEntityNumber)) {
            Map<String, Object> checkRs = WorkBenchPermissionUtils.checkPermission(workBenchEntityNumber, entityNumber, permissionItemId, opKey);
            boolean hasPermission = (boolean) checkRs.get("hasPermission");
            if (!hasPermission) {
                args.setCancel(true);
                // A denied operation is cancelled and reported as an error notification instead of
                // a cancel message.
                this.getView().showErrorNotification(checkRs.get("tipMsg").toString());
            }
        }
    }
}
