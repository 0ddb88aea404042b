/*
 * Handles hyperlink clicks on the business bill number and offset bill number columns of an
 * offset-record list. Each click opens the linked bill in view mode in a new main tab instead of
 * running the default action. It queries the clicked row's bizform, bizbillid and entry
 * offsetbillid by the row's primary key, narrowed to the entry key when one is present. Once a
 * record is found, it cancels the default handling and opens either the business bill or the
 * offset bill.
 */
package kd.bd.mpdm.formplugin.pmroffset;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 冲销记录
 */
public class PmrOffSetLogListPlugin extends AbstractListPlugin{

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        //超链接字段标识
        String fieldName = args.getFieldName();
        //冲销单单号和业务单号
        if("bizbillno".equals(fieldName) || "offsetbillno".equals(fieldName)){
            BillList billList = (BillList)args.getHyperLinkClickEvent().getSource();
            //获取当前实体标识
            String entityKey = billList.getEntityId();
            ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
            Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();
            Object entryPrimaryKeyValue = currentSelectedRowInfo.getEntryPrimaryKeyValue();
            QFilter filter=new QFilter("id", "=",primaryKeyValue);
            // The entry filter is added only when the selected row carries a non-null, non-zero
            // entry key. Otherwise the query matches on the header id alone.
            if(entryPrimaryKeyValue !=null && (Long)entryPrimaryKeyValue!= 0L){
                filter.and("offsetentry.id","=",entryPrimaryKeyValue);
            }
            DynamicObject selectRowEntry = QueryServiceHelper.queryOne(entityKey, "bizform,bizbillid,offsetentry.offsetbillid", filter.toArray());

            // If no record matches, the method returns before cancelling, so the list's default
            // hyperlink handling still runs.
            if(selectRowEntry ==null){
                return;
            }
            // Cancels the default hyperlink action so that only the bill opened below is shown.
            args.setCancel(true);


            if("bizbillno".equals(fieldName)){
                BillShowParameter showParameter=new BillShowParameter();
                // bizform supplies the form id of the business bill and bizbillid its primary key,
                // so a single list can link to bills of different forms.
                showParameter.setFormId(selectRowEntry.getString("bizform"));
                showParameter.setPkId(selectRowEntry.getLong("bizbillid"));
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(showParameter);
            } else if("offsetbillno".equals(fieldName)){
                //冲销单号点击后打开对应的冲销单据
                if("pmts_pmroffsetlog".equals(entityKey)){
                    BillShowParameter showParameter=new BillShowParameter();
                    showParameter.setFormId("pmts_materialreqlist");
                    showParameter.setPkId(selectRowEntry.getLong("offsetentry.offsetbillid"));
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setStatus(OperationStatus.VIEW);
                    this.getView().showForm(showParameter);
                }

            }
        }
    }
}
