/*
 * Checks inner-page permissions against a workbench. checkPermission loads the workbench-to-page
 * mapping and swaps the page's permission item for the mapped workbench item. It grants access
 * when the current user holds that item in at least one organization of the workbench. The
 * fromworkbench custom parameter links the other methods: skipPermission forwards it to bills
 * opened from a list, and getInnerPageDimensionKeyIfControl reads it to find the page's mapping
 * and dimension field.
 */
package kd.bd.mpdm.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 工作台权限：内嵌页面的权限项按工作台权限映射（mpdm_wbpermission）换成工作台的权限项，再校验当前用户在工作台上的权限。
 */
public class WorkBenchPermissionUtils {

    /**
     * The mapping entity is matched by workbench number and inner page number.
     */
    private static final String MAPPING = "mpdm_wbpermission";
    /**
     * This custom parameter key carries the workbench number from one page to the next.
     */
    private static final String FROM_WORKBENCH = "fromworkbench";
    /** 工作台查询权限项，决定可查看的组织 */
    private static final String QUERY_ITEM_ID = "47150e89000000ac";

    /**
     * 校验当前用户是否有工作台上对应的权限。未映射的权限项按工作台自身的同一权限项校验。
     * @return hasPermission（Boolean），无权时带tipMsg
     */
    public static Map<String, Object> checkPermission(String workBenchEntityNumber, String entityNumber, String permissionItemId, String opKey) {
        Map<String, Object> result = new HashMap<>(2);
        // Access is granted by default, so an empty permission item passes without any query.
        result.put("hasPermission", Boolean.TRUE);
        if (StringUtils.isEmpty(permissionItemId)) {
            return result;
        }
        String targetItemId = permissionItemId;
        DynamicObject mapping = getMapping(workBenchEntityNumber, entityNumber);
        if (mapping != null) {
            // Every row is scanned, so if several rows map the same source item, the last one
            // wins.
            for (DynamicObject row : mapping.getDynamicObjectCollection("permisionmapentry")) {
                DynamicObject source = row.getDynamicObject("spermisionkey");
                DynamicObject target = row.getDynamicObject("tpermisionkey");
                if (source != null && target != null && permissionItemId.equals(source.getString("id"))) {
                    targetItemId = target.getString("id");
                }
            }
        }
        // An empty organization list is the only case that denies access.
        if (getPermissionOrgs(workBenchEntityNumber, targetItemId).isEmpty()) {
            result.put("hasPermission", Boolean.FALSE);
            // The message names the workbench number and the operation key exactly as passed in.
            result.put("tipMsg", String.format(ResManager.loadKDString("无工作台“%1$s”的“%2$s”权限，请联系管理员。",
                    "WorkBenchPermissionUtils_0", "bd-mpdm-formplugin", new Object[0]), workBenchEntityNumber, opKey));
        }
        return result;
    }

    /**
     * 工作台权限映射中内嵌页面的维度（主组织）字段；页面不受工作台控制时为空
     */
    public static String getInnerPageDimensionKeyIfControl(IFormView view) {
        String workBench = (String) view.getFormShowParameter().getCustomParams().get(FROM_WORKBENCH);
        DynamicObject mapping = StringUtils.isEmpty(workBench) ? null : getMapping(workBench, getEntityId(view));
        // An empty string, not null, is returned when the page was not opened from a workbench or
        // has no mapping.
        return mapping == null ? "" : mapping.getString("dimension");
    }

    /**
     * 页面的实体；列表取其单据的实体
     */
    public static String getEntityId(IFormView view) {
        if (view instanceof ListView) {
            // For a list view, the entity comes from the bill form it lists, not from the list
            // itself.
            return FormMetadataCache.getFormConfig(((ListView) view).getBillFormId()).getEntityTypeId();
        }
        return view.getEntityId();
    }

    /**
     * 当前用户在工作台上有查询权限的组织
     */
    public static List<QFilter> getWorkBenchOrgFilter(String workBenchEntityId) {
        List<QFilter> filters = new ArrayList<>(1);
        // The result always holds exactly one filter, on id in the user's permitted organizations.
        filters.add(new QFilter("id", "in", getPermissionOrgs(workBenchEntityId, QUERY_ITEM_ID)));
        return filters;
    }

    /**
     * 从工作台的列表打开单据：单据带上工作台标识，由单据上的插件按工作台权限校验
     */
    public static void skipPermission(IFormView view, BillShowParameter param) {
        Object workBench = view.getFormShowParameter().getCustomParams().get(FROM_WORKBENCH);
        // Nothing is added when the current view was not opened from a workbench.
        if (workBench != null) {
            param.getCustomParams().put(FROM_WORKBENCH, workBench);
        }
    }

    private static List<Long> getPermissionOrgs(String workBench, String permItemId) {
        // The current user comes from the request context, and that user's id string is parsed as
        // a long.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        return PermissionServiceHelper.getAllPermissionOrgs(userId, null, workBench, permItemId);
    }

    private static DynamicObject getMapping(String workBench, String entityNumber) {
        // Both conditions must hold. The load selects the fields this class reads, including each
        // mapping entry's source and target items.
        return BusinessDataServiceHelper.loadSingle(MAPPING, "workbench,innerpage,dimension,permisionmapentry.spermisionkey,permisionmapentry.tpermisionkey",
                new QFilter[] { new QFilter("workbench.number", "=", workBench), new QFilter("innerpage.number", "=", entityNumber) });
    }
}
