/*
 * Lists outsourcing transaction type records with a tree of business types used to filter them,
 * and lets the user mark one record as the default. The tree is built on data creation and rebuilt
 * after every operation; clicking a node filters the list grid. The "fault" operation validates
 * the selected record. If another default already exists for the same creation org and transaction
 * type, it shows a Yes/No prompt, and confirmCallBack performs the switch. Both methods read the
 * grid's current selection, so the selection must stay the same across the prompt.
 */
package kd.bd.mpdm.formplugin.manufacturemodel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bd.mpdm.common.mftorder.helper.BizTypeHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 描述：委外事务类型 设置默认。 单一默认，组织下单独默认。
 * 
 */

public class TransactionOutPlugin extends StandardTreeListPlugin implements TreeNodeClickListener {

    public static final String MPDM_TRANSACTOUT = "mpdm_transactout";
    
    public static final String KEY_BILLLISTAP = "billlistap";
    
    public static final String KEY_CREATEORG = "createorg";
    
    /**
     * The isfault field marks the default record; the methods below write it as the strings "1"
     * and "0".
     */
    public static final String KEY_ISFAULT = "isfault";
    
    public static final String KEY_TRANSACTIONTYPE = "transactiontype";

    @Override
    public void initialize() {
        super.initialize();
        // Registering this plugin as the click listener is what routes node clicks to
        // treeNodeClick.
        TreeView tree = this.getControl("treeview");
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initTree();
    }

    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        // The tree's new, edit and delete buttons and the search panel are hidden, so the tree is
        // filled only by initTree.
        getView().setVisible(false, new String[] { "btnnew" });
        getView().setVisible(false, new String[] { "btnedit" });
        getView().setVisible(false, new String[] { "btndel" });
        getView().setVisible(false, new String[] { "searchap" });
    }

    private void initTree() {
        TreeNode root = this.getTreeModel().getRoot();
        // 先清空旧节点，重建时不重复添加
        if (root.getChildren() != null) {
            root.getChildren().clear();
        }
        // The candidate business type ids come from BizTypeHelper for the purchase-order bill key
        // and the numeric id passed with it. Only those with domain "1" become nodes.
        List<Long> bizTypeIds = BizTypeHelper.getAllBizTypes("pm_om_purorderbill", 970978758402036736L, "pm_billtypeparameter");
        QFilter[] filter = { new QFilter("id", "in", bizTypeIds).and(new QFilter("domain", "=", "1"))
        };
        try (DataSet queryDataSet = QueryServiceHelper.queryDataSet("kd.bd.mpdm.formplugin.manufacturemodel.TransactionOutPlugin.initTree", "bd_biztype", "id,name", filter, null)) {
            // The node id is the type id as a string, which treeNodeClick parses back with
            // Long.valueOf.
            for (Row row : queryDataSet) {
                TreeNode tr = new TreeNode();
                tr.setParentid(root.getId());
                tr.setText(row.getString("name"));
                tr.setId(row.getString("id"));
                root.addChild(tr);
            }
        }
    }

    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeid = (String) evt.getNodeId();
        List<QFilter> filter = new ArrayList();
        // Any node id other than the fixed string is parsed as a long and used to filter on
        // transactiontype; a non-numeric id would make Long.valueOf throw NumberFormatException.
        // The fixed-string node instead gets the filter id <> 0, which matches every record with a
        // nonzero id and so drops the type filter.
        if (!"8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(nodeid)) {
            filter.add(new QFilter(KEY_TRANSACTIONTYPE, "=", Long.valueOf(nodeid)));
        } else {
            filter.add(new QFilter("id", "<>", Long.valueOf("0")));
        }
        BillList list = this.getControl(KEY_BILLLISTAP);
        // Replacing the grid's filter parameter and refreshing reloads the rows for the clicked
        // node. The node id is then kept in the page cache under "domainid".
        FilterParameter fp = new FilterParameter(filter, "");
        list.setQueryFilterParameter(fp);
        list.refresh();
        this.getPageCache().put("domainid", nodeid);
    }
    
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        if ("fault".equals(operateKey)) {
            setFaultTansaction();
        }
        // initTree runs after every operation, not only "fault", so the tree is requeried whatever
        // operation the list performed.
        initTree();
    }
    
    /**
     * Rule kept: one default per pair of creation org and transaction type. The selected row is
     * refused unless exactly one row is selected, if it is disabled, or if it is already the
     * default.
     */
    private void setFaultTansaction(){
      //先检查当前是否已经有其他单据设置了默认值
        BillList grid = getView().getControl(KEY_BILLLISTAP);
        ListSelectedRowCollection rowCollection = grid.getSelectedRows();
        if (rowCollection.size() != 1) {
            getView().showErrorNotification(ResManager.loadKDString("设置默认只能单行操作。", "TransactionOutPlugin_0", "bd-mpdm-formplugin"));
            return ;
        }
        ListSelectedRow row = rowCollection.get(0);
        // The key is cast to long, and the record is loaded in full so that enable, isfault,
        // createorg and transactiontype can be read.
        long id = (long) row.getPrimaryKeyValue();
        DynamicObject transactInfo = BusinessDataServiceHelper.loadSingle(id, MPDM_TRANSACTOUT);
        if("0".equals(transactInfo.getString("enable"))) {
            getView().showErrorNotification(ResManager.loadKDString("禁用状态的事务类型不能设置默认。", "TransactionOutPlugin_1", "bd-mpdm-formplugin"));
            return ;
        }
        if (transactInfo.getBoolean(KEY_ISFAULT)) {
            getView().showErrorNotification((String.format(ResManager.loadKDString("委外事务类型%1$s，已设置为默认，请勿重复操作。", "TransactionOutPlugin_9", "bd-mpdm-formplugin"), transactInfo.getString("number"))));
            return;
        }
        DynamicObject createorgInfo = (DynamicObject) transactInfo.get(KEY_CREATEORG);
        DynamicObject transactiontypeInfo = (DynamicObject) transactInfo.get(KEY_TRANSACTIONTYPE);
        // Looks for an existing default with this record's creation org and transaction type. For
        // example, take record X in org A with type T. If record Y in A/T has isfault "1", the
        // prompt appears; if no row matches, X is saved with "1" at once. X itself is not a
        // default, as checked above, so any match is another record.
        QFilter[] filters = new QFilter[3];
        filters[0] = new QFilter(KEY_CREATEORG, "=", createorgInfo.getPkValue());
        filters[1] = new QFilter(KEY_TRANSACTIONTYPE, "=", transactiontypeInfo.getPkValue());
        filters[2] = new QFilter(KEY_ISFAULT, "=", "1");
        try (DataSet queryDataSet = QueryServiceHelper.queryDataSet("kd.bd.mpdm.formplugin.manufacturemodel.TransactionOutPlugin.setFaultTansaction", MPDM_TRANSACTOUT, "id,number,isfault", filters, null)) {
            if ((queryDataSet != null) && queryDataSet.hasNext()) {
                // The callback id "confirm" is the one confirmCallBack checks, so the switch
                // happens there and only on a Yes answer.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("confirm", this);
                getView().showConfirm(String.format(ResManager.loadKDString("创建组织（%1$s）已设置默认的%2$s事务类型，是否需要重新设置？", "TransactionOutPlugin_4", "bd-mpdm-formplugin"),createorgInfo.getString("name"),transactiontypeInfo.getString("name")), MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
            } else {
                transactInfo.set(KEY_ISFAULT, "1");
                SaveServiceHelper.save(new DynamicObject[] { transactInfo });
                grid.refresh();
                getView().showSuccessNotification(ResManager.loadKDString("设置成功。", "TransactionOutPlugin_7", "bd-mpdm-formplugin"));
            }
        }
    }
    
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Any answer other than Yes, and any callback with another id, changes nothing.
        if ("confirm".equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes) {
            BillList grid = getView().getControl(KEY_BILLLISTAP);
            // The selection is read again rather than passed along, so this relies on the grid
            // still holding the record chosen before the prompt. Index 0 is taken, matching the
            // single-row rule in setFaultTansaction.
            ListSelectedRowCollection rowCollection = grid.getSelectedRows();
            ListSelectedRow row = rowCollection.get(0);
            long id = (long) row.getPrimaryKeyValue();
            DynamicObject transactInfo = BusinessDataServiceHelper.loadSingle(id, MPDM_TRANSACTOUT);
            DynamicObject createorgInfo = (DynamicObject) transactInfo.get(KEY_CREATEORG);
            DynamicObject transactiontypeInfo = (DynamicObject) transactInfo.get(KEY_TRANSACTIONTYPE);
            QFilter[] filters = new QFilter[3];
            filters[0] = new QFilter(KEY_CREATEORG, "=", createorgInfo.getPkValue());
            filters[1] = new QFilter(KEY_TRANSACTIONTYPE, "=", transactiontypeInfo.getPkValue());
            filters[2] = new QFilter(KEY_ISFAULT, "=", "1");
            // Loads every current default for the same creation org and transaction type and sets
            // each to "0". The selected record is not among them, because it was not a default
            // when the prompt was raised.
            DynamicObject[] cols = BusinessDataServiceHelper.load(MPDM_TRANSACTOUT, "id,number,isfault", filters);
            List<DynamicObject> saveList = new ArrayList(cols.length);
            for (int i = 0; i < cols.length; i++) {
                DynamicObject info = cols[i];
                info.set(KEY_ISFAULT, "0");
                saveList.add(info);
            }
            // 将选中单据设置为默认
            transactInfo.set(KEY_ISFAULT, "1");
            // The changes are saved in two separate calls: first the selected record with "1",
            // then the former defaults with "0".
            SaveServiceHelper.save(new DynamicObject[] { transactInfo });
            // 反写其他单据
            DynamicObject[] saveLi = new DynamicObject[saveList.size()];
            // Copies the list into an array for SaveServiceHelper.save; an empty list gives an
            // empty array.
            for (int i = 0; i < saveList.size(); i++) {
                saveLi[i] = saveList.get(i);
            }
            SaveServiceHelper.save(saveLi);
            getView().showSuccessNotification(ResManager.loadKDString("设置成功。", "TransactionOutPlugin_8", "bd-mpdm-formplugin"));
            // Refreshing the grid after both saves shows the new isfault values.
            grid.refresh();
        }
    }
    
}
