// Stand-in for the host platform: the base of list plug-ins with a tree ("treeview") on the left.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;

public class StandardTreeListPlugin extends AbstractListPlugin {
    /** The tree's own model: its root node. */
    public interface TreeModel {
        TreeNode getRoot();
    }

    @Override
    public void initialize() {
        super.initialize();
        initTreeToolbar(new EventObject(getView()));
    }

    public void initTreeToolbar(EventObject e) {
    }

    public TreeModel getTreeModel() {
        TreeView tree = getView().getControl("treeview");
        return () -> tree == null ? null : tree.getRoot();
    }
}
