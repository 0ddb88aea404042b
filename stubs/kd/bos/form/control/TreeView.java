// Stand-in for the host platform: a tree control; it shows the nodes added to it, single or multiple choice, focus and checks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.IListView;
import kd.bos.mvc.form.FormView;

public class TreeView extends Control {
    private TreeNode root;
    private final TreeState treeState = new TreeState();
    private boolean multi;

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

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public boolean isMulti() {
        return multi;
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public void focusNode(TreeNode node) {
        treeState.focusNodeId = node.getId();
        ((FormView) view).log("focus: " + node.getText());
    }

    public void setRootVisible(boolean visible) {
    }

    public void showNode(String nodeId) {
    }

    /** Clicks the node: it becomes the tree list's current node, the listeners hear it, and a list reads its rows again. */
    public void treeNodeClick(String parentId, String nodeId) {
        treeState.focusNodeId = nodeId;
        if (view instanceof IListView) {
            ((IListView) view).getTreeModel().setCurrentNodeId(nodeId);
        }
        for (Object l : listeners) {
            if (l instanceof TreeNodeClickListener) {
                ((TreeNodeClickListener) l).treeNodeClick(new TreeNodeEvent(this, nodeId));
            }
        }
        if (view instanceof IListView) {
            ((IListView) view).refresh();
        }
    }

    /** What the person has chosen in the tree. */
    public static class TreeState {
        private String focusNodeId;
        private List<String> checkedNodeIds = new ArrayList<>();

        public String getFocusNodeId() {
            return focusNodeId;
        }

        public List<String> getCheckedNodeIds() {
            return checkedNodeIds;
        }

        public void setCheckedNodeIds(List<String> checkedNodeIds) {
            this.checkedNodeIds = checkedNodeIds;
        }
    }
}
