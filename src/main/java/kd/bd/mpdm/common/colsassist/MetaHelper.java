/*
 * Builds a serialized tree of a business object's fields for a field picker. The public methods
 * load the entity metadata by number and create a root node with an empty id. addFields then walks
 * the properties recursively and asks the injected strategy which plain fields to keep. The result
 * is the root serialized to JSON.
 */
package kd.bd.mpdm.common.colsassist;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

/**
 * 构建业务对象的字段树：节点id为字段路径（单头 field，分录 entry.field，子分录 entry.subentry.field）
 */
public class MetaHelper {

    private final IColsSelectStrategy strategy;

    private final String entityNumber;

    public MetaHelper(IColsSelectStrategy strategy, String entityNumber) {
        this.strategy = strategy;
        this.entityNumber = entityNumber;
    }

    /**
     * 单头与分录字段的字段树（序列化的 TreeNode），不含子分录
     */
    public String buildTree2JSON() {
        return buildTree(false);
    }

    /**
     * 含分录、子分录字段的字段树（序列化的 TreeNode）
     */
    public String buildTree2JSONWithSubEntry() {
        return buildTree(true);
    }

    private String buildTree(boolean withSubEntry) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        TreeNode root = new TreeNode("", entityNumber, entityNumber);
        // The empty prefix marks the header level; each entry level appends its name and a dot.
        addFields(root, type, "", withSubEntry);
        return SerializationUtils.toJsonString(root);
    }

    /**
     * Walks one entity level. Entry properties always become nodes, even when the strategy keeps
     * none of their fields, and recurse with a longer prefix; for example, field qty inside entry
     * stockentry gets the id stockentry.qty.
     */
    private void addFields(TreeNode parent, EntityType type, String prefix, boolean withSubEntry) {
        for (IDataEntityProperty property : type.getProperties()) {
            String name = property.getName();
            // 主键和行号不作为可选字段
            if ("id".equals(name) || "seq".equals(name)) {
                continue;
            }
            String caption = property.getDisplayName().getLocaleValue();
            if (property instanceof EntryProp) {
                // A non-empty prefix means the walk is already inside an entry, so an entry found
                // here is a sub-entry and is dropped unless sub-entries were asked for.
                if (!withSubEntry && !prefix.isEmpty()) {
                    continue;
                }
                TreeNode entryNode = new TreeNode(parent.getId(), prefix + name, caption);
                addFields(entryNode, ((EntryProp) property).getItemType(), prefix + name + ".", withSubEntry);
                parent.addChild(entryNode);
            } else if (strategy.filterPro(property)) {
                parent.addChild(new TreeNode(parent.getId(), prefix + name, caption));
            }
        }
    }
}
