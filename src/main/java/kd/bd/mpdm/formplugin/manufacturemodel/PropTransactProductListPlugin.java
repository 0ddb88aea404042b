/*
 * Shows a tree list whose tree holds one node per enabled business type in domain "9", and shows
 * readable text in place of two stored row codes. The tree is built when the list data is first
 * created and rebuilt after the "fault" and "refresh" operations. Row text is replaced just before
 * each page of data is packaged for display.
 */
package kd.bd.mpdm.formplugin.manufacturemodel;

import java.util.EventObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PropTransactProductListPlugin extends StandardTreeListPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initTree();
    }
    
    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        DynamicObjectCollection pageData = e.getPageData();
        // Only the code "C" in stockmaterials and the code "A" in materialsource become localized
        // text. Other values, and rows without the property, are shown as stored.
        for (DynamicObject pageDatum : pageData) {
            if (pageDatum.containsProperty("stockmaterials")&&"C".equals(pageDatum.get("stockmaterials"))) {
                pageDatum.set("stockmaterials", ResManager.loadKDString("不展开BOM或配方", "PropTransactProductListPlugin_0", "bd-mpdm-formplugin"));
            }
            if (pageDatum.containsProperty("materialsource")&&"A".equals(pageDatum.get("materialsource"))) {
                pageDatum.set("materialsource", ResManager.loadKDString("BOM或配方", "PropTransactProductListPlugin_1", "bd-mpdm-formplugin"));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // Both operation keys lead to the same rebuild, so the tree is requeried after either one.
        if ("fault".equals(operateKey)) {
            initTree();
        }
        if ("refresh".equals(operateKey)) {
            initTree();
        }
    }

    /**
     * Nothing is built when the tree model has no root. Clearing the old children first keeps
     * repeated calls from adding each business type twice.
     */
    private void initTree() {
        TreeNode root = this.getTreeModel().getRoot();
        if (root != null) {
            if (root.getChildren() != null) {
                root.getChildren().clear();
            }
            QFilter[] filter = new QFilter[2];
            filter[0] = new QFilter("enable", "=", "1");
            filter[1] = new QFilter("domain", "=", "9");
            // Each result row becomes a direct child of the root, using the type's name as its
            // text and its id, as a string, as its node id. The try block closes the DataSet after
            // the loop.
            try (DataSet queryDataSet = QueryServiceHelper.queryDataSet("kd.bd.mpdm.formplugin.manufacturemodel.PropTransactProductListPlugin.initTree", "bd_biztype", "id,name,number", filter, null)) {
                for (Row row : queryDataSet) {
                    TreeNode tr = new TreeNode();
                    tr.setParentid(root.getId());
                    tr.setText(row.getString("name"));
                    tr.setId(row.getString("id"));
                    root.addChild(tr);
                }
            }
        }
    }

}
