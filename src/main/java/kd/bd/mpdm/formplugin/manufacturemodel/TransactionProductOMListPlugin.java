/*
 * Fills the tree of a tree list with one child node per enabled business type whose domain is "5",
 * placed under the existing root. The tree is rebuilt on new data and again after the fault and
 * refresh operations. Nothing happens when the tree model has no root.
 */
package kd.bd.mpdm.formplugin.manufacturemodel;

import java.util.EventObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 委外模型列表插件
 */
public class TransactionProductOMListPlugin extends StandardTreeListPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		this.initTree();
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String operateKey = e.getOperateKey();
		if ("fault".equals(operateKey)) {
			this.initTree();
		}
		if ("refresh".equals(operateKey)) {
			this.initTree();
		}

	}

	/**
	 * initTree：初始化树
	 * 
	 */
	private void initTree() {
		TreeNode root;
		if ((root = this.getTreeModel().getRoot()) != null) {
			if (root.getChildren() != null) {
				// Old children are removed first, so repeated rebuilds do not duplicate nodes.
				root.getChildren().clear();
			}
			// 查找所有启用的委外业务类型
			QFilter[] filter = new QFilter[] { new QFilter("enable", "=", "1"),
					new QFilter("domain", "=", "5"), };
			try (DataSet queryDataSet = QueryServiceHelper
					.queryDataSet(TransactionProductOMListPlugin.class.getName() + ".initTree", "bd_biztype",
							"id,name,number", filter, null)) {
				for (Row row : queryDataSet) {
					TreeNode tr = new TreeNode();
					tr.setParentid(root.getId());
					tr.setText(row.getString("name"));
					// Each node's id is the business type id as a string, and its text is the
					// type's name.
					tr.setId(row.getString("id"));
					root.addChild(tr);
				}
			}
		}
	}
}
