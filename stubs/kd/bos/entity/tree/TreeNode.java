// Stand-in for the host platform: a node of a tree: id, text, parent id and children.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
    private String parentid;
    private String id;
    private String text;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** The children, or null for a leaf. */
    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    /** This node or a descendant with the id, looked for down to the given depth. */
    public TreeNode getTreeNode(String nodeId, int depth) {
        if (nodeId.equals(id)) {
            return this;
        }
        for (TreeNode child : depth <= 0 || children == null ? new ArrayList<TreeNode>() : children) {
            TreeNode found = child.getTreeNode(nodeId, depth - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Adds this node and the descendants whose text holds the search text, down to the given depth. */
    public List<TreeNode> getTreeNodeListByText(List<TreeNode> found, String search, int depth) {
        if (text != null && search != null && text.toLowerCase().contains(search.toLowerCase())) {
            found.add(this);
        }
        for (TreeNode child : depth <= 0 || children == null ? new ArrayList<TreeNode>() : children) {
            child.getTreeNodeListByText(found, search, depth - 1);
        }
        return found;
    }

    /** The texts of the tree as a person sees them: root{child,entry{field}}. */
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(String.valueOf(text));
        if (children != null) {
            s.append('{');
            for (int i = 0; i < children.size(); i++) {
                s.append(i == 0 ? "" : ",").append(children.get(i));
            }
            s.append('}');
        }
        return s.toString();
    }
}
