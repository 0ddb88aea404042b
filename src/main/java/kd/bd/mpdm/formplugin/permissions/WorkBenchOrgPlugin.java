/*
 * List plugin that clears the main-organization filter and, when the list is opened with
 * "isolation" set true, removes filters on the id property. If "fromworkbench" names a workbench
 * entity, it appends that workbench's organization permission filters.
 */
package kd.bd.mpdm.formplugin.permissions;

import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.utils.WorkBenchPermissionUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * <p><strong>说明:</strong> 在工作台查看组织列表单列表插件
 * </p>
 */
public class WorkBenchOrgPlugin extends AbstractListPlugin {
	
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		e.setMainOrgQFilter(null);
		List<QFilter> qFilterList = e.getQFilters();
		if (customParams.containsKey("isolation") && (boolean)customParams.get("isolation")) {
			qFilterList.removeIf(k -> k.getProperty().equals("id"));
		}
		// An absent or empty value adds no workbench filter.
		String workBenchEntityId = (String) customParams.get("fromworkbench");
		if (StringUtils.isNotEmpty(workBenchEntityId)) {
			// 添加工作台查看组织权限过滤
			e.getCustomQFilters().addAll(WorkBenchPermissionUtils.getWorkBenchOrgFilter(workBenchEntityId));
		}
	}
}
