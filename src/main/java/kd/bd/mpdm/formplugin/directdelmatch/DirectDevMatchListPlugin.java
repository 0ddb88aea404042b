/*
 * Lets a user mark one record of entity "mpdm_dirdelimatch" as the default (field "isfault" = "1")
 * from a list, after the "fault" operation has run. setDefaultRule checks the selection and the
 * record's state, then looks for other records with the same "createorg" and "shippingobj" that
 * already carry the flag. With none, it flags and saves at once; otherwise it opens a Yes/No
 * dialog whose callback id "confirm" routes the answer to confirmCallBack. That callback keeps no
 * state from the first step: it rereads the grid selection and repeats the lookup before switching
 * the flag.
 */
package kd.bd.mpdm.formplugin.directdelmatch;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DirectDevMatchListPlugin extends AbstractListPlugin {

    @Override

    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // Only the "fault" key triggers any work; every other operation key falls through with no
        // effect.
        switch (operateKey){
            case "fault":{
                setDefaultRule();
                break;
            }
            default:
                break;
        }
    }

    private void setDefaultRule() {
        BillList grid = this.getView().getControl("billlistap");
        ListSelectedRowCollection rowCollection = grid.getSelectedRows();
        // Several selected rows are accepted if they all carry one primary key, since
        // getPrimaryKeyValues yields one value per distinct key; only two or more distinct records
        // are rejected.
        if(rowCollection.size()>1){
            Object[] primaryKeyValues = rowCollection.getPrimaryKeyValues();
            if(primaryKeyValues.length>1){
                this.getView().showErrorNotification(ResManager.loadKDString("设置默认只能单条数据操作。","DirectDevMatchListPlugin_0", "bd-mpdm-formplugin"));
                return;
            }
        }
        // The first row stands for the selection, because the check above leaves at most one
        // distinct primary key.
        ListSelectedRow row = rowCollection.get(0);
        long id = (long) row.getPrimaryKeyValue();
        DynamicObject ruleInfo = BusinessDataServiceHelper.loadSingle(id, "mpdm_dirdelimatch");
        String enable = ruleInfo.getString("enable");
        String status = ruleInfo.getString("status");
        // Only records whose "status" is "C" may become the default; any other status stops here
        // with an error.
        if(!"C".equals(status)){
            this.getView().showErrorNotification(ResManager.loadKDString("已审核才能设置默认。","DirectDevMatchListPlugin_1", "bd-mpdm-formplugin"));
            return;
        }
        // An "enable" value of "0" blocks the change; any other value, null included, passes this
        // check.
        if("0".equals(enable)){
            this.getView().showErrorNotification(ResManager.loadKDString("禁用状态不能设置默认。","DirectDevMatchListPlugin_2", "bd-mpdm-formplugin"));
            return;

        }
        // Because an already-flagged record returns here, the query below finds only other
        // records, never the selected one.
        if(ruleInfo.getBoolean("isfault")){
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("直送匹配规则%1$s，已设置为默认，请勿重复操作。","DirectDevMatchListPlugin_3", "bd-mpdm-formplugin"),ruleInfo.getString("number")));
            return;
        }
        DynamicObject createorgInfo = (DynamicObject)ruleInfo.get("createorg");
        DynamicObject shippingObjInfo = (DynamicObject)ruleInfo.get("shippingobj");
        // The three filters are combined to find records with the same "createorg" and
        // "shippingobj" that already have "isfault" = "1".
        QFilter[] filters = new QFilter[3];
        filters[0] = new QFilter("createorg","=",createorgInfo.getPkValue());
        filters[1] = new QFilter("shippingobj","=",shippingObjInfo.getPkValue());
        filters[2] = new QFilter("isfault","=","1");
        DynamicObject[] cols = BusinessDataServiceHelper.load("mpdm_dirdelimatch","id,number,isfault",filters);
        if(cols.length>0){
            // The id "confirm" must match the string tested in confirmCallBack, or the Yes answer
            // is never handled.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("confirm", this);
            String  orgName = createorgInfo.getString("name");
            String shippingObjName =  shippingObjInfo.getString("name");
            String tipMsg= String.format(ResManager.loadKDString("创建组织:%1$s已设置默认的%2$s匹配规则，是否需要重新设置？","DirectDevMatchListPlugin_4", "bd-mpdm-formplugin"),
                    orgName,shippingObjName);

            this.getView().showConfirm(tipMsg, MessageBoxOptions.YesNo,ConfirmTypes.Default,confirmCallBacks);

        }else{
            // No other default exists for this pair, so the record is flagged and saved without
            // asking, and the grid is refreshed to show the new value.
            ruleInfo.set("isfault","1");
            SaveServiceHelper.save(new DynamicObject[]{ruleInfo});
            grid.refresh();
            this.getView().showSuccessNotification(ResManager.loadKDString("设置成功。","DirectDevMatchListPlugin_5", "bd-mpdm-formplugin"));
        }
    }

    /**
     * Runs after the dialog closes. It reloads the record from the current grid selection, so it
     * relies on the selection not changing while the dialog is open.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if("confirm".equals(event.getCallBackId())){
            MessageBoxResult result = event.getResult();
            // Answering No, or closing the dialog, leaves every record unchanged.
            if(result == MessageBoxResult.Yes){

                    BillList grid = this.getView().getControl("billlistap");
                    ListSelectedRowCollection rowCollection = grid.getSelectedRows();
                    ListSelectedRow row = rowCollection.get(0);
                    long id = (long) row.getPrimaryKeyValue();
                    DynamicObject ruleInfo = BusinessDataServiceHelper.loadSingle(id, "mpdm_dirdelimatch");
                    DynamicObject createorgInfo = (DynamicObject)ruleInfo.get("createorg");
                    DynamicObject shippingObjInfo = (DynamicObject)ruleInfo.get("shippingobj");
                    QFilter[] filters = new QFilter[3];
                    filters[0] = new QFilter("createorg","=",createorgInfo.getPkValue());
                    filters[1] = new QFilter("shippingobj","=",shippingObjInfo.getPkValue());
                    filters[2] = new QFilter("isfault","=","1");
                    // The flagged records are queried again, not passed from setDefaultRule, so
                    // the result reflects the data when Yes was clicked.
                    DynamicObject[] cols = BusinessDataServiceHelper.load("mpdm_dirdelimatch","id,number,isfault",filters);
                    List<DynamicObject> saveList = new ArrayList<>(cols.length);
                    for(DynamicObject info : cols){
                        // Each record that currently holds the flag is switched to "0" and
                        // gathered for one batch save.
                        info.set("isfault","0");
                        saveList.add(info);
                    }
                    ruleInfo.set("isfault","1");
                    // The selected record is saved first and the cleared records after it, in two
                    // separate save calls.
                    SaveServiceHelper.save(new DynamicObject[]{ruleInfo});
                    // The list is copied into an array because the save call takes a DynamicObject
                    // array.
                    DynamicObject[] saveLi = new DynamicObject[saveList.size()];
                    for(int i=0;i<saveList.size();i++){
                        saveLi[i] = saveList.get(i);
                    }
                    SaveServiceHelper.save(saveLi);
                    this.getView().showSuccessNotification(ResManager.loadKDString("设置成功。","DirectDevMatchListPlugin_5", "bd-mpdm-formplugin"));

                    grid.refresh();
            }
        }
    }

}
