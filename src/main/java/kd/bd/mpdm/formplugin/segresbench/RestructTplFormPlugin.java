/*
 * Guards and follows up the "dorestruc" operation on restructure and segmentation bills. Before
 * the operation runs, beforeDoOperation checks the cost carryover fields on the order entry rows.
 * If any are missing, it cancels the operation and shows one tip that lists the affected row
 * numbers. After a successful run, afterDoOperation opens a progress page with the "taskcloseback"
 * callback. When that page closes, closedCallBack opens the log page, using the log id the page
 * returned.
 */
package kd.bd.mpdm.formplugin.segresbench;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bd.mpdm.business.helper.SegResLookLogHelper;
import kd.bd.mpdm.business.splitandrestruct.util.BizDataExtractUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;

public class RestructTplFormPlugin extends AbstractBillPlugIn {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String opKey = e.getOperateKey();
        FormOperate op = (FormOperate) e.getSource();
        OperationResult result = e.getOperationResult();
        // A missing or failed result skips the progress page, so the log page is never opened
        // either.
        if (result == null || !result.isSuccess())
            return;
        switch (opKey) {
            case "dorestruc": {
                // This action id must match the one tested in closedCallBack, or the log page will
                // not open when the progress page closes.
                CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
                SegResLookLogHelper.showSyncProcess(getView(), op, closeCallBack);
                break;
            }
        }
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        //任务进度页面关闭后，打开日志页面
        super.closedCallBack(evt);
        // Close events from any other page are ignored here.
        if(evt.getActionId().equals("taskcloseback")) {
            // The progress page's return data is cast to String and passed on as the log id.
            String logId = (String) evt.getReturnData();
            SegResLookLogHelper.showSegResLogPage(this.getView(), logId, true);
        }
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        if("dorestruc".equalsIgnoreCase(key)){
            //1、检查生产订单分录中的分批成本结转字段是否必录，如必录数据缺失，给出相应提示信息：
            String entityName = this.getView().getEntityId();
            // Only these three entity ids are validated; on any other bill the operation goes
            // ahead unchecked.
            if(!"pom_restructure_product".equalsIgnoreCase(entityName)
                    &&!"pom_segmentation_product".equalsIgnoreCase(entityName)
                    &&!"pom_segmentation_out".equalsIgnoreCase(entityName)){
                return;
            }
            //获取已分割订单Id
            Set<Long> orderEntryIds = new HashSet<>();
            // Both segmentation entities read the "endsegment" entry, while the restructure
            // product entity reads "endrestrucorder".
            String entryName = "endsegment";
            if("pom_restructure_product".equalsIgnoreCase(entityName)){
                entryName = "endrestrucorder";
            }
            DynamicObjectCollection collections = this.getModel().getEntryEntity(entryName);
            for (DynamicObject row : collections) {
                // These ids are only candidates; after filtering, rows whose order entry id is not
                // kept are skipped by the checks below.
                orderEntryIds.add(row.getLong("splitorderseq.id"));
            }
            //筛选需要处理的订单分录Id
            orderEntryIds = BizDataExtractUtils.getNeedDealOrderEntryIds(orderEntryIds);
            //进行判断
            List<String> splitcostmaterialRows = new ArrayList<>();
            List<String> splitcostorgRows = new ArrayList<>();
            List<String> splitcostwarehouseRows = new ArrayList<>();
            List<String> splitcostlocationRows = new ArrayList<>();
            List<String> splitoprnoRows = new ArrayList<>();

            // The transaction type comes from the current row of "beforesegmentrestruc". If it is
            // empty, isprocedure stays true, so the restructure operation number is still
            // required.
            int rowIndex = this.getModel().getEntryCurrentRowIndex("beforesegmentrestruc");
            boolean isprocedure = true;
            if(this.getModel().getValue("transactiontype",rowIndex)!=null) {
                isprocedure = ((DynamicObject) this.getModel().getValue("transactiontype", rowIndex)).getBoolean("isprocedure");
            }
            for (DynamicObject row : collections) {
                Long orderEntryId = row.getLong("splitorderseq.id");
                if(orderEntryIds.contains(orderEntryId)) {
                    // The row's seq, not its index, is collected as text so it can be joined
                    // straight into the messages.
                    String seq = row.getInt("seq") + "";
                    //判断成本组织
                    if (row.get("splitcostorg") == null) {
                        splitcostorgRows.add(seq);
                    }

                    // 1、成本结转物料必录
                    if (row.get("splitcostmaterial") == null) {
                        splitcostmaterialRows.add(seq);
                    }
                    //判断成本仓库
                    if (row.get("splitcostwarehouse") == null) {
                        splitcostwarehouseRows.add(seq);
                    }
                    //判断改制工序号
                    if(isprocedure){
                        if (row.get("splitoprno") == null) {
                            splitoprnoRows.add(seq);
                        }
                    }
                    //判断成本仓位
                    if (row.getDynamicObject("splitcostwarehouse") != null && row.getDynamicObject("splitcostlocation") == null) {
                        DynamicObject warehouse = row.getDynamicObject("splitcostwarehouse");
                        if (warehouse.getBoolean("isopenlocation")) {
                            splitcostlocationRows.add(seq);
                        }
                    }
                }
            }
            // Messages are built in a fixed order (material, organization, warehouse, location,
            // operation number), each ending in a newline. For example, rows 2 and 5 missing
            // material and row 3 missing a warehouse give two lines.
            StringBuilder sb = new StringBuilder();
            if (!splitcostmaterialRows.isEmpty()) {
                // The material list is joined with an ASCII comma, so rows 2 and 5 read "2,5". The
                // other lists use a full-width comma.
                String billRes = String.join(",", splitcostmaterialRows) ;
                sb.append(String.format(
                                ResManager.loadKDString("工单信息第%1$s行需录入“成本结转物料”。", "SegmentTplFormPlugin_1", "bd-mpdm-formplugin")
                        ,billRes)
                ).append('\n');
            }
            if (!splitcostorgRows.isEmpty()) {
                String billRes = String.join("，", splitcostorgRows) ;
                sb.append(String.format(
                                ResManager.loadKDString("工单信息第%1$s行需录入“成本结转组织“。", "SegmentTplFormPlugin_2", "bd-mpdm-formplugin")
                        ,billRes)
                ).append('\n');
            }
            if (!splitcostwarehouseRows.isEmpty()) {
                String billRes = String.join("，", splitcostwarehouseRows) ;
                sb.append(String.format(
                                ResManager.loadKDString("工单信息第%1$s行需录入“成本结转仓库”。", "SegmentTplFormPlugin_3", "bd-mpdm-formplugin")
                        ,billRes)
                ).append('\n');
            }
            if (!splitcostlocationRows.isEmpty()) {
                String billRes = String.join("，", splitcostlocationRows) ;
                sb.append(String.format(
                                ResManager.loadKDString("工单信息第%1$s行需录入“成本结转仓位”。", "SegmentTplFormPlugin_4", "bd-mpdm-formplugin")
                        ,billRes)
                ).append('\n');
            }
            if (!splitoprnoRows.isEmpty()) {
                String billRes = String.join("，", splitoprnoRows) ;
                sb.append(String.format(
                                ResManager.loadKDString("工单信息第%1$s行需录入“改制工序号”。", "RestructTplFormPlugin_0", "bd-mpdm-formplugin")
                        ,billRes)
                ).append('\n');
            }
            String tips = sb.toString();
            // Any collected message blocks the operation, so the progress page is not opened for
            // an incomplete bill.
            if (!tips.equals("")) {
                this.getView().showTipNotification(tips);
                args.setCancel(true);
            }
        }
    }
}
