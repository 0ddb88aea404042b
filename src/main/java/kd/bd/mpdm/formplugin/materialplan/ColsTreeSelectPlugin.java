/*
 * Shows a field tree handed over by the calling page as JSON, lets the user pick one node or
 * several, and returns the picked nodes' ids and texts to the parent as a JSON array. Settings
 * come from the form's custom parameters; they are read once and kept in a field. The tree is
 * parsed again from that JSON each time it is needed: for binding, for turning the chosen ids back
 * into texts on OK, and for search. Search keeps its match list, position and last text in the
 * page cache, so pressing Enter again moves on to the next match.
 */
package kd.bd.mpdm.formplugin.materialplan;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;

import kd.bd.mpdm.common.colsassist.SelectParams;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 字段树型控件界面
 */
public class ColsTreeSelectPlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener{
	
	/**
	 * Built lazily by getParams and null until first use.
	 */
	private SelectParams params;
	
	/**
	 * Reads the show parameter's custom parameters only once per plugin instance; later calls
	 * reuse the same object.
	 */
	private SelectParams getParams() {
		if(params == null) {
			params = new SelectParams();
			params.fillByFormShowParameter(this.getView().getFormShowParameter().getCustomParams());
		}
		return params;
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 绑定树型
		bindTree();
	}
	
	/**
	 * 绑定树型数据
	 */
	private void bindTree() {
		TreeNode rootNode = parseTree();
		
		TreeView tree = this.getView().getControl("tree");
		
		tree.addNode(rootNode);
		
		boolean isMulti = getParams().isMulti();
		
		// In multi-select mode the tree shows check boxes and the filterap control is disabled and
		// hidden; in single-select mode it is enabled and shown.
		tree.setMulti(isMulti);
		
		//根据单选/多选，设置单据类型是否可编辑
		this.getView().setEnable(!isMulti,"filterap");
		//根据单选/多选，设置单据类型是否可见
		this.getView().setVisible(!isMulti,"filterap");
	}
	
	private static String getMsgColsTreeSelectNotObj() {
		return ResManager.loadKDString("没有指定实体对象。", "ColsTreeSelectPlugin_4", "bd-mpdm-formplugin", new Object[0]);
	}
	
	private static String getMsgColsTreeSelectFieldFail() {
		return ResManager.loadKDString("字段树解析失败。","ColsTreeSelectPlugin_5", "bd-mpdm-formplugin", new Object[0]);
	}

	/**
	 * 反序列化原始树数据字段
	 * @return
	 */
	private TreeNode parseTree() {
		//获取从父页面传递过来的树型字段
		String treeStr = getParams().getJsonTree();
		// With no JSON, a placeholder root with id "0" whose text is the no-entity message is
		// shown, so the form still opens.
		if(StringUtils.isBlank(treeStr)) {
			return new TreeNode("", "0", getMsgColsTreeSelectNotObj());
		}

		// 反序列化TreeNode
		TreeNode rootNode = null;
		// Any parse error gives the same kind of placeholder root with the parse-failure text, and
		// the raw JSON is logged with the exception.
		try {
			//将从父页面传递过来的字段翻译为treeNode列表
			rootNode = SerializationUtils.fromJsonString(treeStr, TreeNode.class);
		} catch (Exception e) {
			// 解析出错
			rootNode = new TreeNode("", "0", getMsgColsTreeSelectFieldFail());
			Log log = LogFactory.getLog(ColsTreeSelectPlugin.class);
			log.error(String.format("字段树解析失败:jsonTree[%s]", treeStr), e);
		}
		
		return rootNode;
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		
		// Only the ok and cancel keys do anything; any other clicked control falls through.
		String key = ((Control)evt.getSource()).getKey();
		
		switch(key) {
		case "ok":
			clickOK();
			break;
		case "cancel":
			clickCancel();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 点击取消按钮，关闭界面
	 */
	private void clickCancel() {
		this.getView().close();
	}
	
	/**
	 * 点击确定按钮
	 */
	private void clickOK() {
		// 选中节点的id
		List<String> ids = getSelectedNodeId();
		// The parent receives the array as a JSON string, which is "[]" when no chosen id maps to
		// a real node.
		JSONArray returnInfo = getReturnInfo(ids);
		//返回到父界面呗，父界面完成一些页面数据的填充。
		this.getView().returnDataToParent(returnInfo.toJSONString());
		//完成数据的填充后，关闭当前界面
		this.getView().close();
		
	}
	
	
	/**
	 * 树节点选择的时候，更改界面状态，缓存选择的节点
	 */
	@Override
	public void treeNodeClick(TreeNodeEvent e) {
		// In multi-select mode clicks are ignored here, because the result comes from the checked
		// nodes instead.
		if(getParams().isMulti()) {
			return;
		}
		// 设置选择的节点id
		String currNodeId = (String)e.getNodeId();
		// A null or blank node id is stored as the empty string.
		if (StringUtils.isBlank(currNodeId)) {
			currNodeId = "";
		}
		this.getPageCache().put("selectedNodeIds", currNodeId);
	}
	
	/**
	 * 获取选中的所有节点的ID信息
	 */
	private List<String> getSelectedNodeId() {
		TreeView tree = (TreeView)this.getControl("tree");
		TreeView.TreeState treeState = tree.getTreeState();
		
		// Multi-select returns the checked ids; single-select returns a one-element list holding
		// the focused node's id.
		if (getParams().isMulti()) {
			return treeState.getCheckedNodeIds();
		}
		List<String> ids = new ArrayList<String>();
		String nodeId = treeState.getFocusNodeId();
		ids.add(nodeId);
		return ids;
	}
	
	/**
	 * 获取选择返回的信息
	 * 返回json数组
	 */
	private JSONArray getReturnInfo(List<String> ids) {
		JSONArray infos = new JSONArray();
		// A null id list gives an empty array.
		if(ids == null) {
			return infos;
		}
		
		TreeNode tree = parseTree();
		for(String id:ids) {
			// Id "0", which parseTree gives its placeholder roots, is skipped, and ids not found
			// in the freshly parsed tree are dropped.
			if("0".equals(id)) {
				continue;
			}
			TreeNode node = tree.getTreeNode(id,6);
			if(node == null) {
				continue;
			}
			JSONObject info = new JSONObject(2);
			info.put("id", node.getId());
			info.put("text", node.getText());
			
			infos.add(info);
		}
		
		return infos;
	}
	
	/**
	 * 注册确定和取消按钮事件
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		
		// Hooks up the ok and cancel buttons, Enter in the search box and node clicks in the tree.
		this.addClickListeners(new String[]{"cancel","ok"});
		Search search = (Search)this.getControl("search");
		search.addEnterListener(this);
		
		TreeView tree = (TreeView)this.getControl("tree");
		tree.addTreeNodeClickListener(this);
	}
	
	private static String getMsgColsTreeSelectCompleteNoSel() {
		return ResManager.loadKDString("已完成搜索,没有找到搜索项。", "ColsTreeSelectPlugin_6", "bd-mpdm-formplugin", new Object[0]);
	}
	
	private static String getMsgColsTreeSelectComplete() {
		return ResManager.loadKDString("已完成搜索。", "ColsTreeSelectPlugin_7", "bd-mpdm-formplugin", new Object[0]);
	}

	public void search(SearchEnterEvent e) {
		String searchText = e.getText();
		
		TreeNode rootNode = parseTree();
		
		IPageCache pageCache=this.getPageCache(); 
		String pageId= this.getView().getPageId();
		String searchNodesCacheKey = pageId + "_searchNodes";
		String matchNodesCacheKey = pageId + "_matchNodes";
		String matchNodesCache =null;
		String oldSearchTextCacheKey = pageId + "_oldSearchText";
		String searchIndexCacheKey = pageId + "_searchIndex";
		// The previous text is read before it is overwritten, so that a changed query can be
		// detected.
		String oldSearchText = pageCache.get(oldSearchTextCacheKey);
		pageCache.put(oldSearchTextCacheKey, searchText);
		List<TreeNode> treeNodes=null;
		matchNodesCache = pageCache.get(matchNodesCacheKey);
		// Matches are recomputed and the position reset to 0 when the text differs from the last
		// search or nothing is cached yet, as on the first Enter; otherwise the cached list is
		// reused, with the search-nodes copy preferred over the match copy.
		if ((oldSearchText != null && !oldSearchText.equals(searchText)) || StringUtils.isBlank(matchNodesCache)) {
			treeNodes = rootNode.getTreeNodeListByText(new LinkedList<TreeNode>(), searchText, 16);
			pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
			pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
			pageCache.put(searchIndexCacheKey, String.valueOf(0));
		} else {
			String searchNodesCache = pageCache.get(searchNodesCacheKey);
			if (StringUtils.isBlank(searchNodesCache)) {
				treeNodes = SerializationUtils.fromJsonStringToList(matchNodesCache, TreeNode.class);
			}else {
				treeNodes = SerializationUtils.fromJsonStringToList(searchNodesCache, TreeNode.class);
			}
		}
		// An empty list is computed again and cached with position 0, and then the no-match tip is
		// shown.
		if (treeNodes.isEmpty()) {
			treeNodes = rootNode.getTreeNodeListByText(new LinkedList<TreeNode>(), searchText, 16);
			pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
			pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
			pageCache.put(searchIndexCacheKey, String.valueOf(0));
			this.getView().showTipNotification(getMsgColsTreeSelectCompleteNoSel());
		}else {
			TreeView treeView = (TreeView)this.getView().getControl("tree");
			if (StringUtils.isNotEmpty(pageCache.get(searchIndexCacheKey))) {
				int indexCache = Integer.parseInt(pageCache.get(searchIndexCacheKey));
				// Walks the matches one per Enter. With three matches the stored index goes
				// 0→1→2→3, and each step focuses a node and expands its parent. At 3 the
				// completion tip is shown and the index resets to 0, so the next Enter starts
				// again from the first match.
				if (indexCache < treeNodes.size()) {
					treeView.treeNodeClick(treeNodes.get(indexCache).getParentid(), treeNodes.get(indexCache).getId());
			        treeView.showNode(treeNodes.get(indexCache).getParentid());
			        treeView.focusNode(treeNodes.get(indexCache));
					indexCache++;
					pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
				}else {
					this.getView().showTipNotification(getMsgColsTreeSelectComplete());
					pageCache.put(searchIndexCacheKey, String.valueOf(0));
				}
			}else {
				// With no stored index, the first match is focused and the index is set to 0.
				treeView.treeNodeClick(treeNodes.get(0).getParentid(), treeNodes.get(0).getId());
		        treeView.showNode(treeNodes.get(0).getParentid());
		        treeView.focusNode(treeNodes.get(0));
				pageCache.put(searchIndexCacheKey, String.valueOf(0));
			}
			pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
		}
	}
}
