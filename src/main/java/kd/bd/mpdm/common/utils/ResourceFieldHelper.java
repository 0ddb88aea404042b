/*
 * Builds the field tree shown by the field-selection and formula editors, and the function-list
 * XML for the formula editor. buildCalTreeNodes walks every entity of the main type: header fields
 * hang on the root, and each entry's fields sit under that entry's own node. Every field node is
 * named through BillFieldEntityHelper, so tree ids match the absolute keys used elsewhere.
 */
package kd.bd.mpdm.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;

/**
 * 单据字段树与公式函数的构造工具。
 * <p>字段树：根节点为单据头（id = 主实体名），其下为头字段（id = 字段名），
 * 每个分录（含子分录）为根下的一个节点（id = 分录名），其下为分录字段（id = 分录名.字段名），
 * 与 {@link BillFieldEntityHelper#getAbsolutePropertyName} 的格式一致。</p>
 */
public class ResourceFieldHelper {

    /**
     * 按参数构造字段树：selectedEntity 非空时只保留这些实体；onlyPhysicsField 时只取有别名的字段；
     * matchedProperty 非空时只取与其类型相同的字段。
     */
    public static TreeNode buildCalTreeNodes(BillTreeBuildParameter parameter) {
        MainEntityType mainType = parameter.getMainType();
        Set<String> selected = parameter.getSelectedEntity();
        // The root's id and text are both the main entity name. The root is created even when the
        // header itself is filtered out.
        TreeNode root = new TreeNode(null, mainType.getName(), mainType.getName());
        for (EntityType entity : mainType.getAllEntities().values()) {
            // An empty selection keeps all entities.
            if (!selected.isEmpty() && !selected.contains(entity.getName())) {
                continue;
            }
            TreeNode parent = root;
            // This is an identity comparison: only the main type itself counts as the header.
            // Every entry, nested ones included, becomes a direct child of the root.
            if (entity != mainType) {
                parent = new TreeNode(root.getId(), entity.getName(), entity.getName());
                parent.setChildren(new ArrayList<>());
                root.addChild(parent);
            } else if (parameter.isIncludePKField()) {
                addField(parent, mainType.getPrimaryKey());
            }
            for (IDataEntityProperty prop : entity.getFields().values()) {
                // When only physical fields are wanted, a field without an alias is dropped.
                // Otherwise every field passes this test.
                boolean physical = StringUtils.isNotBlank(prop.getAlias()) || !parameter.isOnlyPhysicsField();
                if (physical && prop != entity.getPrimaryKey() && matches(parameter.getMatchedProperty(), prop)) {
                    addField(parent, prop);
                }
            }
        }
        return root;
    }

    private static void addField(TreeNode parent, IDataEntityProperty prop) {
        parent.addChild(new TreeNode(parent.getId(), BillFieldEntityHelper.getAbsolutePropertyName(prop),
                BillFieldEntityHelper.getAbsoluteDisplayPropertyName(prop)));
    }

    private static boolean matches(IDataEntityProperty target, IDataEntityProperty source) {
        // Classes must match exactly, so a subclass of the target's property type does not match.
        // A null target matches everything.
        return target == null || target.getClass() == source.getClass();
    }

    /**
     * 公式编辑器（botp_formula）参数 functiontypes 的 XML：只含给出的函数。
     */
    public static String getFuncsXML(List<String> funcNames) {
        // An empty list yields only the opening and closing tags. Names are inserted as given.
        StringBuilder xml = new StringBuilder("<FunctionTypes>");
        for (String name : funcNames) {
            xml.append("<FunctionType Id=\"").append(name).append("\"/>");
        }
        return xml.append("</FunctionTypes>").toString();
    }
}
