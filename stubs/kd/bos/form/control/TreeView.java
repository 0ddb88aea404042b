// Stand-in for the host platform: a tree control; it shows the nodes added to it.
package kd.bos.form.control;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.IListView;
import kd.bos.mvc.form.FormView;

public class TreeView extends Control {
    private TreeNode root;

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    public TreeNode getRoot() {
        return root;
    }

    public void deleteAllNodes() {
        root = null;
    }

    public void addNode(TreeNode node) {
        root = node;
        ((FormView) view).log("tree: " + node);
    }

    public void focusNode(TreeNode node) {
        ((FormView) view).log("focus: " + node.getText());
    }

    public void setRootVisible(boolean visible) {
    }

    public void showNode(String nodeId) {
    }

    /** Clicks the node: the listeners hear it, and a list reads its rows again. */
    public void treeNodeClick(String parentId, String nodeId) {
        for (Object l : listeners) {
            if (l instanceof TreeNodeClickListener) {
                ((TreeNodeClickListener) l).treeNodeClick(new TreeNodeEvent(this, nodeId));
            }
        }
        if (view instanceof IListView) {
            ((IListView) view).refresh();
        }
    }
}
