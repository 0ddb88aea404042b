/*
 * Shows a work centre tree list as a picker: it relabels tree nodes with master data names and,
 * when opened from a filter container, adjusts the values the OK button sends back. After data
 * binding, every node except the root is collected by id, the list's entity is queried for those
 * ids, and each node's text becomes the row's "masterid.name". The tree's new, edit and delete
 * buttons are hidden, and this plugin adds no list filter of its own. The click handler works only
 * when the form has a close callback bound to "filtercontainerap".
 */
package kd.bd.mpdm.formplugin.resourcemanagerment;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.form.CallParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

public class WorkCenterInfoListPlugin extends AbstractTreeListPlugin {
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registering "btnok" and "btnclose" is what lets click() receive their events.
		this.addClickListeners(new String[] { "btnok", "btnclose" });
	}

	@Override
	public void setFilter(SetFilterEvent e) {
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		TreeNode node = getTreeModel().getRoot();
		Map<Long, TreeNode> nodeMap = new HashMap<>(16);
		// Collects every node below the root into nodeMap. If there are none, the method returns
		// before the query, because an empty "in" list would have no point.
		dealTreeNode(node, nodeMap);
		if (nodeMap.isEmpty())
			return;
		QFilter qFilter = new QFilter("id", "in", nodeMap.keySet());
		try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(
				"kd.bd.mpdm.formplugin.resourcemanagerment.WorkCenterInfoListPlugin.queryWorkCenterInfo",
				((ListView) getView()).getListModel().getEntityId(), "id,masterid.name", qFilter.toArray(), null)) {
			// show the master data name as the node text
			for (Row row : queryDataSet) {
				// The filter limits rows to ids taken from nodeMap, so each lookup finds the node
				// it came from.
				TreeNode treeNode = nodeMap.get(row.getLong("id"));
				treeNode.setText(row.getString("masterid.name"));
			}
		}
	}

	private void dealTreeNode(TreeNode node, Map<Long, TreeNode> nodeMap) {
		List<TreeNode> children = node.getChildren();
		// The root is the only node with an empty parent id and is left out. Every other node id
		// must parse as a long, or parseLong throws NumberFormatException.
		if (!StringUtils.isEmpty(node.getParentid()))
			nodeMap.put(Long.valueOf(Long.parseLong(node.getId())), node);
		if (CollectionUtils.isEmpty(children))
			return;
		for (TreeNode child : children) {
			dealTreeNode(child, nodeMap);
		}
	}

	@Override
	public void initTreeToolbar(EventObject e) {
		getView().setVisible(Boolean.FALSE, new String[] { "btnnew", "btnedit", "btndel" });
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		CloseCallBack closeCallBack = getView().getFormShowParameter().getCloseCallBack();
		if (closeCallBack == null)
			return;
		if ("filtercontainerap".equals(closeCallBack.getControlKey())) {
			String key = ((Control) evt.getSource()).getKey();
			if ("btnok".equals(key)) {
				// The pending client actions are read and then queued again in the same order.
				IClientViewProxy clientViewProxy = ((ListView) getView()).getClientProxy();
				List<Object> result = clientViewProxy.getActionResult();
				for (Object action : result) {
					Map<String, Object> act = (Map) action;
					String actionName = (String) act.get("a");
					List<Map<String, Object>> p = (List) act.get("p");
					if (StringUtils.equals("sendDynamicFormAction", actionName))
						for (Map<String, Object> objectMap : p) {
							List<Map<String, Object>> actions = (List) objectMap.get("actions");
							for (Map<String, Object> subAction : actions) {
								List<Object> subParams = (List) subAction.get("p");
								for (Object subParam : subParams) {
									// Only CallParameter entries are changed. Each Map argument
									// gets "value" set to its own "id", so {id=101, value="A"}
									// becomes {id=101, value=101}.
									if (subParam instanceof CallParameter)
										for (Object arg : ((CallParameter) subParam).getargs()) {
											if (arg instanceof Map) {
												Map<String, Object> args = (Map) arg;
												Object id = args.get("id");
												args.put("value", id);
											}
										}
								}
							}
						}
					// Every action is queued again under its name. For "sendDynamicFormAction",
					// its parameter list has already been changed in place above.
					clientViewProxy.addAction(actionName, p);
				}
			}
		}
	}
}
