/*
 * Form plugin for the workshop definition bill: it narrows three F7 pickers, keeps the principal
 * consistent with the chosen workshop, copies the workshop's name and number onto the bill before
 * save or submit, and clears submit and audit fields after a successful unsubmit or unaudit.
 * registerListener must attach the plugin to the warehouse, workprincipal and workshoporg controls
 * so that beforeF7Select is called for them. The warehouse filter walks organization relations:
 * getOrgRelationId finds the relation row for a pair of organization types, the static getFromOrgs
 * collects the collaborating organizations for it, and checkOrgFunction with filterOrgDuty decides
 * whether the creating organization itself is added.
 */
package kd.bd.mpdm.formplugin.routebasedata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bd.mpdm.business.productdept.ProductDeptQueryHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 车间定义编辑插件
 * 
 */
public class MPDMWorkshopsetupEdit extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Each of the three basedata controls must be registered here; a control left out would open
     * its F7 list without the filtering done in beforeF7Select.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册F7弹窗监听
        BasedataEdit warehouse = this.getView().getControl("warehouse");
        warehouse.addBeforeF7SelectListener(this);
        BasedataEdit workprincipal = this.getView().getControl("workprincipal");
        workprincipal.addBeforeF7SelectListener(this);
        BasedataEdit workshoporg = this.getView().getControl("workshoporg");
        workshoporg.addBeforeF7SelectListener(this);
    }

    /**
     * Acts only when an operation result exists and reports success, so a failed unsubmit or
     * unaudit leaves the submit and audit fields as they were. The cleared values live only in the
     * form model until SaveServiceHelper.save writes the current data entity, which is why each
     * branch ends with a save.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        if ("unsubmit".equals(operateKey) && e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
            this.getModel().setValue("submiter", null);
            this.getModel().setValue("submitdate", "");
            // 清空提交信息后保存
            DynamicObject[] dys = new DynamicObject[] {this.getModel().getDataEntity()};
            SaveServiceHelper.save(dys);
        } else if ("unaudit".equals(operateKey) && e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
            this.getModel().setValue("submiter", null);
            this.getModel().setValue("submitdate", "");
            // Unaudit also resets auditer and aduitdate, on top of the submit fields that unsubmit
            // clears; user fields get null while date fields get an empty string.
            this.getModel().setValue("auditer", null);
            this.getModel().setValue("aduitdate", "");
            // 清空提交、审核信息后保存
            DynamicObject[] dys = new DynamicObject[] {this.getModel().getDataEntity()};
            SaveServiceHelper.save(dys);
        }
    }

    /**
     * Runs before save or submit executes, so the copied name and number become part of what is
     * stored; with no workshop chosen, the bill keeps whatever name and number it already had.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // 保存、提交时设置车间名称等于车间编码对应的部门名称
        if ("save".equals(formOperate.getOperateKey()) || "submit".equals(formOperate.getOperateKey())) {
            DynamicObject workshoporgInfo = (DynamicObject) this.getModel().getValue("workshoporg");
            if (workshoporgInfo != null) {
                this.getModel().setValue("name", workshoporgInfo.get("name"));
                // 设置车间编码
                this.getModel().setValue("number", workshoporgInfo.get("number"));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only a change of workshoporg is handled here; every other property change passes through
        // untouched.
        String propertyname = e.getProperty().getName();
        // 车间编码改变时，负责人不属于该车间则清空负责人
        if ("workshoporg".equals(propertyname)) {
            // 车间负责人
            DynamicObject workprincipal = (DynamicObject) this.getModel().getValue("workprincipal");
            // 车间编码
            DynamicObject workshoporg = (DynamicObject) this.getModel().getValue("workshoporg");
            if (workprincipal != null) {
                // The principal's entryentity rows give department ids through their dpt field.
                // The principal is kept only if one of them matches the new workshop: a principal
                // with departments 101 and 205 survives a switch to workshop 205, but is cleared
                // on a switch to 300 or when the workshop is emptied.
                DynamicObjectCollection entryentity = workprincipal.getDynamicObjectCollection("entryentity");
                List<String> workprincipalorgs = new ArrayList<String>();
                for (DynamicObject entity : entryentity) {
                    if (entity.getDynamicObject("dpt") != null) {
                        // Ids are compared as strings taken from getPkValue, so both sides must
                        // produce the same string form for a match.
                        workprincipalorgs.add(entity.getDynamicObject("dpt").getPkValue().toString());
                    }
                }
                if (workshoporg == null || !workprincipalorgs.contains(workshoporg.getPkValue().toString())) {
                    this.getModel().setValue("workprincipal", null);
                }
            }
        }
    }

    /**
     * One handler serves all three registered controls and branches on the property name; each
     * branch only narrows the list, and where a prerequisite is missing it either cancels the
     * picker or leaves the list unfiltered.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        // 车间负责人过滤
        if ("workprincipal".equals(name)) {
            // 车间编码
            DynamicObject workshoporg = (DynamicObject) this.getModel().getValue("workshoporg");
            // Without a workshop there is no organization to take users from, so the picker is
            // cancelled with a tip instead of listing every user.
            if (workshoporg == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入车间。", "MPDMWorkshopsetupEdit_0", "bd-mpdm-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
            List<Long> ids = Collections.singletonList(workshoporg.getLong("id"));
            // The candidate users are the set UserServiceHelper returns for the workshop's id, and
            // the list is limited to ids in that set.
            Set<Long> allUsersOfOrg = UserServiceHelper.getAllUsersOfOrg(0, ids, true, false);
            QFilter filter = new QFilter("id", "in", allUsersOfOrg);
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            // setFilter sets the list filter outright, whereas the workshoporg branch appends to
            // the existing QFilters.
            showParameter.getListFilterParameter().setFilter(filter);
            // 设置是否包含下属
            showParameter.setCustomParam("isIncludeAllSub", true);
        }

        // 仓库过滤
        if ("warehouse".equals(name)) {
            // 创建组织
            DynamicObject orgInfo = (DynamicObject) this.getModel().getValue("createorg");
            // With no creating organization, or when no related organizations are found, the
            // warehouse list opens unfiltered.
            if (orgInfo == null) {
                return;
            }
            // 所有工厂相关的库存组织
            List<Long> relatedOrgIds = getFromOrgs("05", (Long) orgInfo.getPkValue(), "04", true);
            if (relatedOrgIds == null || relatedOrgIds.isEmpty()) {
                return;
            }
            // 组装F7弹框过滤条件
            QFilter filter = new QFilter("createorg", "in", relatedOrgIds);
            // 获取弹框对象并设置过滤
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(filter);
        }

        // 车间过滤
        if ("workshoporg".equals(name)) {
            // 创建组织
            DynamicObject orgInfo = (DynamicObject) this.getModel().getValue("createorg");
            if (orgInfo == null) {
                return;
            }
            // The cast assumes the creating organization's primary key is a Long.
            Long orgId = (Long) orgInfo.getPkValue();
            // 所有相关的车间
            Set<Long> idSet = ProductDeptQueryHelper.getProductDeptIds(orgId);

            ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
            // An empty id set adds no condition, so the list is not narrowed to nothing; single
            // selection is forced whatever the set holds.
            if (!idSet.isEmpty()) {
                // 获取F7的filter，添加一个id in idSet的过滤
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", idSet));
            }
            // 设置是否包含下属
            listShowParameter.setCustomParam("isIncludeAllSub", true);
            listShowParameter.setMultiSelect(false);
        }
    }

    /**
     * 获取受托组织中创建组织的所有组织职能组织
     * 
     * @param toOrgType 受托组织类型
     * @param toOrgId 创建组织
     * @param fromOrgType 组织职能
     * @param isIncludeToOrgSelf 是否包含自身
     * @return 组织职能组织id列表
     */
    private List<Long> getFromOrgs(String toOrgType, Long toOrgId, String fromOrgType, boolean isIncludeToOrgSelf) {
        // A blank entrusted type or an id of zero is rejected with a business exception before any
        // query runs.
        if (StringUtils.isEmpty(toOrgType) || toOrgId == 0) {
            throw new KDBizException(ResManager.loadKDString("未指定协作组织类型或受托组织，参数异常。", "MPDMWorkshopsetupEdit_1", "bd-mpdm-formplugin",
                new Object[0]));
        }

        // 获取协作与受托组织职能关系id
        long relationOrgId = getOrgRelationId(fromOrgType, toOrgType);
        // A zero relation id means no relation row matched the type pair, so an empty list is
        // returned without querying relations.
        if (relationOrgId == 0L) {
            return new ArrayList<>(0);
        }

        // Rows are matched on toorg equal to toOrgId and their fromorg is collected, so the list
        // holds the organizations that collaborate with the creating organization in this relation.
        List<Long> fromOrgs = getFromOrgs(relationOrgId, toOrgId);
        // The creating organization is appended at most once: it is skipped if the relation rows
        // already list it, and added only when no function type is given or filterOrgDuty finds it
        // in that function's structure view.
        if (isIncludeToOrgSelf && !fromOrgs.contains(toOrgId)) {
            // 当不传组织职能时，走这里，不需要调用checkOrgFunction，避免不必要的查询
            // 当前组织没有该组织职能的，checkOrgFunction能过滤掉，则也不加上
            if (StringUtils.isBlank(fromOrgType) || ((checkOrgFunction(toOrgId, fromOrgType)))) {
                fromOrgs.add(toOrgId);
            }
        }
        return fromOrgs;
    }

    /**
     * 获取组织职能与组织职能之间的协作关系id
     * 
     * @param fromOrgType 协作方组织职能
     * @param toOrgType 受托方组织职能
     * @return 关系id
     */
    private static long getOrgRelationId(String fromOrgType, String toOrgType) {
        // Looks up bos_org_typerelation by totype and fromtype and returns the id of the first row
        // read, or 0 when nothing matches, which the caller treats as no relation.
        List<QFilter> filterList = new ArrayList<>();

        QFilter toTypeFilter = new QFilter("totype", "=", toOrgType);
        filterList.add(toTypeFilter);

        // fromtype为空时按空格过滤
        if (StringUtils.isEmpty(fromOrgType)) {
            // An empty fromOrgType is matched against a single space rather than dropped from the
            // filter, so only rows stored with a blank fromtype can match.
            QFilter fromTypeFilter = new QFilter("fromtype", "=", " ");
            filterList.add(fromTypeFilter);
        } else {
            QFilter fromTypeFilter = new QFilter("fromtype", "=", fromOrgType);
            filterList.add(fromTypeFilter);
        }

        QFilter[] filters = new QFilter[filterList.size()];
        for (int i = 0; i < filterList.size(); i++) {
            filters[i] = filterList.get(i);
        }

        String selectProperties = "id";

        try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(MPDMWorkshopsetupEdit.class.getName() + ".getOrgRelationId",
            "bos_org_typerelation", selectProperties, filters, null);) {

            // If several rows match, only the first one read is used; no sort order is given, so
            // which one comes first is not fixed.
            if (queryDataSet != null && queryDataSet.hasNext()) {
                Row next = queryDataSet.next();
                return next.getLong("id");
            }
            return 0L;
        }
    }

    /**
     * 获取受托组织中创建组织的所有组织
     * 
     * @param relationOrgId 上面获取到的关系id
     * @param toOrgId 创建组织
     * @return 以创建组织为受托方，根据关系id过滤，得到的所有协作方组织的列表
     */
    private static List<Long> getFromOrgs(long relationOrgId, Long toOrgId) {
        // Reads bos_org_orgrelation rows for the relation and the entrusted organization, ordered
        // by isdefaultfromorg descending, so default collaborating organizations come first in the
        // returned list.
        List<Long> fromOrgs = new ArrayList<>();
        String selectProperties = "id,fromorg";

        QFilter relationTypeFilter = new QFilter("typerelation", "=", relationOrgId);

        QFilter toOrgIdFilter = new QFilter("toorg", "=", toOrgId);

        QFilter[] filters = {relationTypeFilter, toOrgIdFilter};

        try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(MPDMWorkshopsetupEdit.class.getName() + ".getFromOrgs",
            "bos_org_orgrelation", selectProperties, filters, "isdefaultfromorg desc");) {
            // Returns the empty, mutable list when nothing matches, because the caller may still
            // append the creating organization to it.
            if (queryDataSet == null || !queryDataSet.hasNext()) {
                return fromOrgs;
            }
            // Duplicate fromorg values across rows are kept as they come; nothing here removes
            // them.
            for (Row row : queryDataSet) {
                Long fromorg = row.getLong("fromorg");
                // Zero fromorg values are skipped, so only positive ids are returned.
                if (fromorg > 0) {
                    fromOrgs.add(fromorg);
                }
            }

        }

        return fromOrgs;
    }

    /**
     * 检查组织是否有组织职能
     * 
     * @param orgID 需要检查的组织id
     * @param orgFunction 需要检查的组织职能
     * @return 如果需要检查的组织有该职能，返回true；否则返回false
     */
    public boolean checkOrgFunction(Long orgID, String orgFunction) {
        // Wraps the single id in a list and reports whether filterOrgDuty keeps it; a blank
        // function makes filterOrgDuty return the input, so the answer is then true.
        List<Long> orgIds = new ArrayList<>(1);
        orgIds.add(orgID);
        return filterOrgDuty(orgIds, orgFunction).contains(orgID);
    }

    /**
     * 过滤出有组织职能视图的组织
     * 
     * @param orgIds 待过滤的组织id
     * @param orgViewNumber 组织职能视图编码
     * @return 有该职能视图的组织id列表
     */
    public List<Long> filterOrgDuty(List<Long> orgIds, String orgViewNumber) {
        // 参数检查
        if (orgIds == null || orgIds.isEmpty()) {
            // Null or empty input yields a new empty list, so no query is built with an empty in
            // clause.
            return new ArrayList<>(0);
        }
        // 有序
        if (StringUtils.isBlank(orgViewNumber)) {
            // A blank view number means no filtering: a copy of the input is returned in its
            // original order.
            return new ArrayList<>(orgIds);
        }

        List<Long> filterOrgIds = new ArrayList<>(orgIds.size());
        // SELECT org FROM t_bos_org_structure WHERE view.number=? AND org IN (?)
        QFilter viewFilter = new QFilter("view.number", "=", orgViewNumber);
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        QFilter[] filters = {viewFilter, orgFilter};
        // Ids come back in the order the query returns them, not in the order of orgIds.
        DataSet ds = QueryServiceHelper.queryDataSet("kd.bos.org.service.OrgService.filterOrgDuty", "bos_org_structure", "org",
            filters, "");
        // The finally block closes the DataSet even if reading a row throws.
        try {
            for (Row row : ds) {
                filterOrgIds.add(row.getLong("org"));
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }

        return filterOrgIds;
    }
}
