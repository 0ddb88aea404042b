/*
 * Gives state scheme code the bill field tree used to pick condition and selected fields. It
 * passes the build parameter straight to ResourceFieldHelper and returns that root node.
 */
package kd.bd.mpdm.business.state.helper;

import kd.bd.mpdm.common.utils.ResourceFieldHelper;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.tree.TreeNode;

/**
 * 状态方案的业务帮助类。
 */
public class StateHelper {

    /** 条件与字段选择用的单据字段树，见 {@link ResourceFieldHelper#buildCalTreeNodes}。 */
    public static TreeNode buildCalTreeNodes(BillTreeBuildParameter parameter) {
        return ResourceFieldHelper.buildCalTreeNodes(parameter);
    }
}
