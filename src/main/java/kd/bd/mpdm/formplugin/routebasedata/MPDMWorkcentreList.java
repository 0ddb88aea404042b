/*
 * Drives a work centre tree list: the left tree filters the list, and a search box steps through
 * matching nodes. Tree and filter share state through the page cache. "createOrg" is set in
 * createTreeListView and must be there before initTree reads it, and "lastorg" tracks which org
 * the tree was built for. "workcentid" holds the clicked node, which setFilter turns into a
 * filter, and "rootnode" holds the tree as JSON for search. initTree loads enabled groups and work
 * centres for that org. Work centre node ids end in "workcent", which is how setFilter tells them
 * apart from group ids.
 */
package kd.bd.mpdm.formplugin.routebasedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bd.mpdm.formplugin.calendar.CalendarSettingUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;

public class MPDMWorkcentreList extends AbstractTreeListPlugin implements TreeNodeClickListener, SearchEnterListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		TreeView tree = this.getControl("treeview");
		tree.addTreeNodeClickListener(this);
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		ListShowParameter param = (ListShowParameter) this.getView().getFormShowParameter();
		String srcFormId = (String) param.getCustomParam("originFormId");
		String billFormId = param.getBillFormId();
		// For the "mpdm_workcentre" form, a caller can pass a Base64-serialized QFilter in
		// "cusWorkCenterFilter". When it does, that filter is used instead of the default
		// product_type "A".
		if ("mpdm_workcentre".equals(billFormId)) {
			String cusWorkCenterFilterStr = (String) param.getCustomParam("cusWorkCenterFilter");
			if (StringUtils.isNotEmpty(cusWorkCenterFilterStr)) {
				QFilter cusWorkCenterFilter = (QFilter) SerializationUtils.deSerializeFromBase64(cusWorkCenterFilterStr);
				e.addCustomQFilter(cusWorkCenterFilter);
			} else {
				e.addCustomQFilter(new QFilter("product_type", "=", "A"));
			}

		} else if (!"mpdm_workcentre_f7_list".equals(billFormId)) {
			// Other forms, except the F7 list, get product_type "B", unless the form is
			// "bos_costcentersourcemap" or its id starts with one of the listed prefixes. For
			// example, "cad_x" gets no product filter, while a null form id gets "B".
			if (billFormId == null
					|| !"bos_costcentersourcemap".equals(billFormId) && !billFormId.startsWith("cad_") && !billFormId.startsWith("sca_") && !billFormId.startsWith("aca_") && !billFormId.startsWith("eca_")) {
				e.addCustomQFilter(new QFilter("product_type", "=", "B"));
			}
		}
		if (this.getView().getPageCache().get("workcentid") != null) {
			String nodeId = this.getView().getPageCache().get("workcentid");
			// work centre nodes carry the "workcent" suffix, other nodes are groups
			if (nodeId.endsWith("workcent")) {
				// A work centre node id such as "123workcent" becomes id 123, so the list shows
				// only that work centre.
				Long id = Long.valueOf(nodeId.replaceAll("workcent", "").trim());
				QFilter qf1 = new QFilter("id", "=", id);
				e.addCustomQFilter(qf1);
			} else if (!"8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(nodeId)) {
				Long id = Long.valueOf(nodeId);
				e.addCustomQFilter(new QFilter("groupid", "=", id));
			}
		}
	}

	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs evt) {
		IPageCache pageCache = this.getView().getPageCache();
		// The tree is rebuilt only when the org differs from the one it was last built for.
		// Resetting "workcentid" to the root means the next filter has no node restriction.
		if (!Objects.equals(pageCache.get("lastorg"), pageCache.get("createOrg"))) {
			this.initTree();
			pageCache.put("lastorg", pageCache.get("createOrg"));
		}
		pageCache.put("workcentid", "8609760E-EF83-4775-A9FF-CCDEC7C0B689");
	}

	@Override
	public void search(SearchEnterEvent evt) {
		String searchText = evt.getText();
		IPageCache pageCache = this.getPageCache();
		String rootNodeJson = pageCache.get("rootnode");
		TreeNode rootNode;
		if (StringUtils.isBlank(rootNodeJson)) {
			rootNode = null;
		}

		rootNode = SerializationUtils.fromJsonString(rootNodeJson, TreeNode.class);
		// If no tree has been cached yet, there is nothing to search.
		if (rootNode == null) {
			return;
		} else {
			String pageId = this.getView().getPageId();
			String searchNodesCacheKey = pageId + "_searchNodes";
			String matchNodesCacheKey = pageId + "_matchNodes";
			String oldSearchTextCacheKey = pageId + "_oldSearchText";
			String searchIndexCacheKey = pageId + "_searchIndex";
			String oldSearchText = pageCache.get(oldSearchTextCacheKey);
			// The previous search text is read before it is overwritten, so the check below
			// compares against the last search.
			pageCache.put(oldSearchTextCacheKey, searchText);
			String matchNodesCache = pageCache.get(matchNodesCacheKey);
			List<TreeNode> treeNodes;
			// A new text, or no cached matches, starts a fresh search of at most 50 nodes, and the
			// step index goes back to 0.
			if (oldSearchText != null && !oldSearchText.equals(searchText)
					|| CalendarSettingUtils.isBlank(matchNodesCache)) {
				treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText,
						50);
				pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
				pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
				pageCache.put(searchIndexCacheKey, String.valueOf(0));
			} else {
				// When the same text is searched again, the saved list is reused; "searchNodes" is
				// preferred over "matchNodes".
				String searchNodesCache = pageCache.get(searchNodesCacheKey);
				if (CalendarSettingUtils.isBlank(searchNodesCache)) {
					treeNodes = SerializationUtils.fromJsonStringToList(matchNodesCache, TreeNode.class);
				} else {
					treeNodes = SerializationUtils.fromJsonStringToList(searchNodesCache, TreeNode.class);
				}
			}

			// When the list is empty, the search runs once more, the caches are refreshed, and the
			// user is told that nothing was found.
			if (treeNodes.isEmpty()) {
				treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, 50);
				pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
				pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
				pageCache.put(searchIndexCacheKey, String.valueOf(0));
				this.getView()
						.showTipNotification(
								ResManager.loadKDString("已完成搜索，没有找到搜索项。", "CalendarSettingFromPlugin_02",
										"bd-mpdm-formplugin", new Object[0]));
			} else {
				TreeView treeView = this.getControl("treeview");
				int indexCache;
				if (StringUtils.isNotEmpty(pageCache.get(searchIndexCacheKey))) {
					indexCache = Integer.parseInt(pageCache.get(searchIndexCacheKey));
					// Each Enter selects the match at the saved index and then advances it. With 3
					// matches, Enter selects 0, 1 and 2; the fourth Enter reports that the search
					// is finished and resets to 0.
					if (indexCache < treeNodes.size()) {
						// Clicking the node runs treeNodeClick, which filters the list. showNode
						// expands the parent so the focused node is visible.
						treeView.treeNodeClick(treeNodes.get(indexCache).getParentid(),
								treeNodes.get(indexCache).getId());
						treeView.showNode(treeNodes.get(indexCache).getParentid());
						treeView.focusNode(treeNodes.get(indexCache));
						++indexCache;
						pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
					} else {
						this.getView()
								.showTipNotification(ResManager.loadKDString("已完成搜索。",
										"CalendarSettingFromPlugin_03", "bd-mpdm-formplugin", new Object[0]));
						pageCache.put(searchIndexCacheKey, String.valueOf(0));
					}
				} else {
					treeView.treeNodeClick(treeNodes.get(0).getParentid(),
							treeNodes.get(0).getId());
					treeView.showNode(treeNodes.get(0).getParentid());
					treeView.focusNode(treeNodes.get(0));
					// Storing 0 after selecting the first match means the next Enter selects the
					// first match again.
					pageCache.put(searchIndexCacheKey, String.valueOf(0));
				}

				// The list is written back, so the next Enter reuses it.
				pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
			}
		}

	}

	/**
	 * Sets "createOrg" to the org passed by the caller, or to the current org from RequestContext
	 * when none is given. Both initTree helpers parse this value as a long.
	 */
	public void createTreeListView(CreateTreeListViewEvent e) {
		super.createTreeListView(e);
		Object createOrg = this.getView().getFormShowParameter().getCustomParam("createOrg");
		if (createOrg != null && StringUtils.isNotEmpty(String.valueOf(createOrg))) {
			this.getView().getPageCache().put("createOrg", String.valueOf(createOrg));
		} else {
			this.getView().getPageCache().put("createOrg", String.valueOf(RequestContext.get().getOrgId()));
		}
	}

	public void initializeTree(EventObject e) {
		this.initTree();
	}

	/**
	 * Seeds "lastorg" so that filterContainerSearchClick rebuilds the tree only after the org
	 * changes.
	 */
	public void afterCreateNewData(EventObject e) {
		this.getView().getPageCache().put("lastorg", this.getView().getPageCache().get("createOrg"));
	}

	@Override
	public void initTreeToolbar(EventObject e) {
		super.initTreeToolbar(e);
		getView().setVisible(Boolean.FALSE, new String[] { "btnnew" });
		getView().setVisible(Boolean.FALSE, new String[] { "btnedit" });
		getView().setVisible(Boolean.FALSE, new String[] { "btndel" });
	}

	/**
	 * Builds the tree again from scratch and caches it for search.
	 */
	private void initTree() {
		TreeView treeView = this.getControl("treeview");
		treeView.deleteAllNodes();
		TreeNode rootNode = new TreeNode("", "8609760E-EF83-4775-A9FF-CCDEC7C0B689",
				ResManager.loadKDString("全部", "MPDMWorkcentreList_0", "bd-mpdm-formplugin",
						new Object[0]));
		rootNode.setIsOpened(true);
		Map<String, TreeNode> nodeMaps = new HashMap(16);
		nodeMaps.put(rootNode.getId(), rootNode);
		List<TreeNode> childList = new ArrayList(16);
		this.getParentGroupNodes(childList, nodeMaps);
		this.getWorkCentNodes(childList, nodeMaps);
		// Nodes are linked only after groups and work centres are all in nodeMaps, so a child is
		// attached no matter which query returned its parent. A node whose parent is not in the
		// map is left out of the tree.
		for (TreeNode node : childList) {
			String parentid = node.getParentid();
			TreeNode treeNode = nodeMaps.get(parentid);
			if (treeNode != null) {
				if (treeNode.getChildren() == null) {
					treeNode.setChildren(new ArrayList());
				}
				treeNode.addChild(node);
			}
		}
		this.getTreeModel().setRoot(rootNode);
		this.getTreeModel().setCurrentNodeId(rootNode.getId());
		treeView.addNode(rootNode);
		treeView.focusNode(rootNode);
		treeView.setRootVisible(true);
		// The JSON copy of the tree is what search() reads back as "rootnode".
		String rootNodeJson = rootNode == null ? "" : SerializationUtils.toJsonString(rootNode);
		IPageCache pageCache = this.getView().getPageCache();
		pageCache.put("rootnode", rootNodeJson);
	}

	private void getWorkCentNodes(List<TreeNode> childList, Map<String, TreeNode> nodeMaps) {
		QFilter qf1 = new QFilter("enable", "=", "1");
		QFilter qFilterUseOrg = BaseDataServiceHelper.getBaseDataFilter("mpdm_workcentre",
				Long.valueOf(this.getView().getPageCache().get("createOrg")));
		ListShowParameter param = (ListShowParameter) this.getView().getFormShowParameter();
		// Chooses product_type "A" or "B" from the bill form id, matching the default that
		// setFilter applies for the same form.
		if ("mpdm_workcentre".equals(param.getBillFormId())) {
			qf1.and(new QFilter("product_type", "=", "A"));
		} else {
			qf1.and(new QFilter("product_type", "=", "B"));
		}
		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mpdm_workcentre", "id,name,groupid",
				new QFilter[] { qf1, qFilterUseOrg }, null);
		for (Row row : dataSet) {
			// The "workcent" suffix keeps work centre ids apart from group ids in nodeMaps, and
			// lets setFilter recognise them.
			TreeNode node = new TreeNode(row.getString("groupid"), row.getString("id") + "workcent",
					row.getString("name"));
			node.setColor("blue");
			childList.add(node);
			nodeMaps.put(node.getId(), node);
		}
		dataSet.close();

	}

	private void getParentGroupNodes(List<TreeNode> childList, Map<String, TreeNode> nodeMaps) {
		QFilter qFilterUseOrg = BaseDataServiceHelper.getBaseDataFilter("mpdm_workcentgroup",
				Long.valueOf(this.getView().getPageCache().get("createOrg")));
		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mpdm_workcentgroup",
				"id,name,parent", new QFilter[] { new QFilter("enable", "=", "1"), qFilterUseOrg }, null);
		for (Row row : dataSet) {
			String parent = row.getString("parent");
			// top-level groups hang under the root node
			if ("0".equals(parent)) {
				parent = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
			}
			TreeNode node = new TreeNode(parent, row.getString("id"), row.getString("name"));
			childList.add(node);
			nodeMaps.put(node.getId(), node);
		}
		dataSet.close();

	}

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		// The id is saved here and applied to the list by setFilter.
		this.getView().getPageCache().put("workcentid", evt.getNodeId().toString());
	}

	public void refreshNode(RefreshNodeEvent e) {
		if (e.getSource() != null && e.getSource() instanceof TreeListModel) {
			TreeListModel model = (TreeListModel) e.getSource();
			// The children returned come from the tree already built in the model; no data is
			// queried again.
			if (model.getRoot() != null && model.getRoot().getTreeNode(e.getNodeId().toString()) != null) {
				e.setChildNodes(model.getRoot().getTreeNode(e.getNodeId().toString()).getChildren());
			}
		}
	}
}
