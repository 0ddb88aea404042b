package kd.bd.mpdm.common.colsassist;

import java.util.Iterator;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;

/**
 * 实体字段树：单据头字段与各分录的字段，按选择策略保留字段，供字段选择界面使用
 */
public class MetaHelper {
    private final IColsSelectStrategy strategy;
    private final String entityNumber;

    public MetaHelper(IColsSelectStrategy strategy, String entityNumber) {
        this.strategy = strategy;
        this.entityNumber = entityNumber;
    }

    /**
     * 字段树 JSON：节点 id 为字段标识（分录字段为“分录.字段”），text 为字段名称；不含子分录，没有可选字段的分录不显示
     */
    public String buildTree2JSON() {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        TreeNode root = EntityParseHelper.buildBillTreeNodes(new BillTreeBuildParameter(type));
        filterNodes(root, type, 0);
        return SerializationUtils.toJsonString(root);
    }

    private void filterNodes(TreeNode node, EntityType type, int level) {
        if (node.getChildren() == null) {
            return;
        }
        Iterator<TreeNode> children = node.getChildren().iterator();
        while (children.hasNext()) {
            TreeNode child = children.next();
            if (child.getChildren() == null) {
                String id = child.getId();
                IDataEntityProperty pro = type.getProperty(id.substring(id.lastIndexOf('.') + 1));
                if (!strategy.filterPro(pro)) {
                    children.remove();
                }
            } else if (level > 0) {
                children.remove();
            } else {
                filterNodes(child, type.getAllEntities().get(child.getId()), level + 1);
                if (child.getChildren().isEmpty()) {
                    children.remove();
                }
            }
        }
    }
}
