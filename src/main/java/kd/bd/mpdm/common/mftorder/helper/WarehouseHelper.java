/*
 * Finds warehouse ids for organizations from the inventory start records (im_invstart) and narrows
 * a warehouse picker to them. Both public queries build a filter and pass it to
 * getInvStartWarehouseIDs. The F7 handler resolves the organization from the form and reuses the
 * finished-start query.
 */
package kd.bd.mpdm.common.mftorder.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bd.mpdm.common.query.helper.OrgQueryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 仓库相关：库存组织下可用的仓库
 */
public class WarehouseHelper {

    /**
     * 库存组织下已完成库存启用（startstatus = B）的仓库
     * @param orgId 库存组织
     */
    public static Long[] getAllFinishInitWarehouseIDs(Long orgId) {
        return getInvStartWarehouseIDs(new QFilter("org", "=", orgId).and("startstatus", "=", "B"));
    }

    /**
     * 组织及其所属库存组织（上级组织）下库存启用的全部仓库，不论启用是否完成
     * @param orgId 组织
     */
    public static Long[] getAllWarehouseIDs(long orgId) {
        List<Long> orgIds = new ArrayList<>(2);
        orgIds.add(orgId);
        DynamicObject org = OrgQueryHelper.getDataCacheByID(orgId);
        // The parent id is added only when the organization is found in the cache and has a
        // parent, so the query covers one or two organizations.
        if (org != null && org.getDynamicObject("parent") != null) {
            orgIds.add(org.getLong("parent"));
        }
        return getInvStartWarehouseIDs(new QFilter("org", "in", orgIds));
    }

    /**
     * 库存启用（im_invstart）中满足条件的仓库，去重且保持查询顺序
     */
    private static Long[] getInvStartWarehouseIDs(QFilter filter) {
        Set<Long> ids = new LinkedHashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("im_invstart", "warehouse.id", filter.toArray())) {
            // A warehouse that appears in several start records is listed once.
            ids.add(row.getLong("warehouse.id"));
        }
        return ids.toArray(new Long[0]);
    }

    /**
     * 仓库F7：只显示组织字段所选库存组织下已启用的仓库；未录入组织时提示并取消
     * @param plugin 表单插件
     * @param evt F7选择前事件
     * @param orgKey 库存组织字段（分录字段取事件所在行）
     * @param emptyOrgTip 未录入组织时的提示
     */
    public static void warehouseBeforeF7Select(AbstractFormPlugin plugin, BeforeF7SelectEvent evt, String orgKey, String emptyOrgTip) {
        // When orgKey is not a header property, the value is taken from the entry row of the
        // event.
        Object org = plugin.getModel().getDataEntityType().getProperty(orgKey) == null
            ? plugin.getModel().getValue(orgKey, evt.getRow()) : plugin.getModel().getValue(orgKey);
        // Anything other than a loaded organization, null included, shows the tip and cancels the
        // picker, so it does not open without the warehouse filter.
        if (!(org instanceof DynamicObject)) {
            plugin.getView().showTipNotification(emptyOrgTip);
            evt.setCancel(true);
            return;
        }
        // The id filter is added to the picker's list filters, restricting it to warehouses with
        // start status B in that organization.
        Long[] warehouseIds = getAllFinishInitWarehouseIDs((Long) ((DynamicObject) org).getPkValue());
        ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters().add(new QFilter("id", "in", warehouseIds));
    }
}
