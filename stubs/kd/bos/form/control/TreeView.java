// Stand-in for the host platform: a tree control: its nodes, single or multiple choice, focus and checks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.mvc.form.FormView;

public class TreeView extends Control {
    private final TreeState treeState = new TreeState();
    private boolean multi;

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    public void addNode(TreeNode node) {
        ((FormView) view).log("tree: " + key + " " + node);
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

    public void treeNodeClick(String parentId, String nodeId) {
        treeState.focusNodeId = nodeId;
    }

    public void showNode(String nodeId) {
    }

    public void focusNode(TreeNode node) {
        treeState.focusNodeId = node.getId();
        ((FormView) view).log("focus: " + key + " " + node.getId());
    }

    /** What the person has chosen in the tree. */
    public static class TreeState {
        private String focusNodeId;
        private List<String> checkedNodeIds = new ArrayList<>();

        public String getFocusNodeId() {
            return focusNodeId;
        }

        public void setFocusNodeId(String focusNodeId) {
            this.focusNodeId = focusNodeId;
        }

        public List<String> getCheckedNodeIds() {
            return checkedNodeIds;
        }

        public void setCheckedNodeIds(List<String> checkedNodeIds) {
            this.checkedNodeIds = checkedNodeIds;
        }
    }
}
