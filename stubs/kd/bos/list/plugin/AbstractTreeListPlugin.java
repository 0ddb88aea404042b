// Stand-in for the host platform: the base of tree-list plug-ins; its default tree is the list entity's rows by parent.
package kd.bos.list.plugin;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.runner.Store;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {
    public TreeListModel getTreeModel() {
        return ((ListView) getView()).getTreeModel();
    }

    public void createTreeListView(CreateTreeListViewEvent e) {
    }

    public void initializeTree(EventObject e) {
        TreeNode root = new TreeNode("", "root", "全部");
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        for (DynamicObject row : Store.rows(((ListView) getView()).getBillFormId())) {
            String parent = row.getLong("parent") == 0L ? root.getId() : String.valueOf(row.getLong("parent"));
            nodes.put(row.getString("id"), new TreeNode(parent, row.getString("id"), row.getString("name")));
        }
        for (TreeNode node : nodes.values()) {
            TreeNode parent = root.getId().equals(node.getParentid()) ? root : nodes.get(node.getParentid());
            if (parent != null) {
                parent.addChild(node);
            }
        }
        getTreeModel().setRoot(root);
    }

    public void initTreeToolbar(EventObject e) {
    }

    public void refreshNode(RefreshNodeEvent e) {
    }
}
