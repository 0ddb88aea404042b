// Stand-in for the host platform: the columns a filter grid offers for an entity: every field of its field tree.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.tree.TreeNode;

public class EntityTypeUtil {
    public List<Map<String, Object>> getFilterColumns(MainEntityType type) {
        List<Map<String, Object>> columns = new ArrayList<>();
        addLeaves(EntityParseHelper.buildBillTreeNodes(new BillTreeBuildParameter(type)), columns);
        return columns;
    }

    private static void addLeaves(TreeNode node, List<Map<String, Object>> columns) {
        for (TreeNode child : node.getChildren() == null ? new ArrayList<TreeNode>() : node.getChildren()) {
            if (child.getChildren() == null) {
                Map<String, Object> column = new HashMap<>();
                column.put("fieldName", child.getId());
                column.put("caption", child.getText());
                columns.add(column);
            } else {
                addLeaves(child, columns);
            }
        }
    }
}
