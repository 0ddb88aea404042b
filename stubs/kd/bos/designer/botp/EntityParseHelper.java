// Stand-in for the host platform: the field tree of an entity: header fields, then each entry with its fields.
package kd.bos.designer.botp;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

public class EntityParseHelper {
    /** Node ids are field keys, "entry.field" inside an entry; an entry's node id is its key. */
    public static TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter) {
        EntityType type = parameter.getMainType();
        TreeNode root = new TreeNode("", type.getName(), type.getName());
        addFields(root, type, "", parameter.isIncludePKField());
        return root;
    }

    private static void addFields(TreeNode parent, EntityType type, String prefix, boolean includePK) {
        for (IDataEntityProperty p : type.getProperties()) {
            String text = p.getDisplayName() == null ? p.getName() : p.getDisplayName().getLocaleValue();
            if (p instanceof EntryProp) {
                TreeNode entry = new TreeNode(parent.getId(), p.getName(), text);
                addFields(entry, ((EntryProp) p).getItemType(), p.getName() + ".", includePK);
                parent.addChild(entry);
            } else if (includePK || !"id".equals(p.getName())) {
                parent.addChild(new TreeNode(parent.getId(), prefix + p.getName(), text));
            }
        }
    }
}
