// Stand-in for the host platform: a tree control: its root (id from the form definition's "treeRoot") and focused node.
package kd.bos.form.control;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.mvc.form.FormView;

public class TreeView extends Control {
    private TreeNode root;
    private String focusNodeId;

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    public TreeNode getRoot() {
        if (root == null) {
            String id = ((FormView) view).def().json.getString("treeRoot");
            root = new TreeNode(null, id == null ? "0" : id, key);
        }
        return root;
    }

    public String getFocusNodeId() {
        return focusNodeId;
    }

    public void focus(String nodeId) {
        this.focusNodeId = nodeId;
    }
}
