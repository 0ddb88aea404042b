// Stand-in for the host platform: the base of tree-list plug-ins that fill the tree themselves, under a root.
// The root's id is the form definition's "treeRoot", else "root".
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.tree.TreeNode;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.mvc.form.FormView;

public class StandardTreeListPlugin extends AbstractTreeListPlugin {
    @Override
    public void createTreeListView(CreateTreeListViewEvent e) {
        super.createTreeListView(e);
        if (getTreeModel().getRoot() == null) {
            String id = ((FormView) getView()).def().json.getString("treeRoot");
            getTreeModel().setRoot(new TreeNode("", id == null ? "root" : id, "全部"));
        }
    }

    @Override
    public void initializeTree(EventObject e) {
    }
}
