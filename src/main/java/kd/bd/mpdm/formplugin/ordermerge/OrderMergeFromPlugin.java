/*
 * Form plugin for the order-merge bill that narrows four base-data pickers and removes merge bills
 * that were generated but never saved. It registers itself as the F7 listener for the location,
 * warehouse, inward-organization and production-department fields. beforeF7Select then adds an id
 * filter to each picker, built from values already on the form, so the fields depend on each other
 * in order: material, then inward organization, then warehouse, then location. Changing the
 * warehouse clears the location. afterDoOperation records a successful save or submit in the page
 * cache, and beforeClosed reads that flag before deleting anything.
 */
package kd.bd.mpdm.formplugin.ordermerge;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.mftorder.OrderMergeHelper;
import kd.bd.mpdm.business.productdept.ProductDeptQueryHelper;
import kd.bd.mpdm.common.mftorder.helper.WarehouseHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * One instance serves both as the bill plugin and as the F7 listener added in registerListener.
 */
public class OrderMergeFromPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each control is dereferenced directly, so all four keys are expected on the form; one
        // listener handles every picker, and beforeF7Select tells them apart by control key.
        BasedataEdit locationmg = getView().getControl("locationmg");
        locationmg.addBeforeF7SelectListener(this);

        BasedataEdit warehousemg = getView().getControl("warehousemerge");
        warehousemg.addBeforeF7SelectListener(this);

        BasedataEdit inwardeptmerge= getView().getControl("inwardeptmerge");
        inwardeptmerge.addBeforeF7SelectListener(this);

        BasedataEdit proddeptmerge= getView().getControl("proddeptmerge");
        proddeptmerge.addBeforeF7SelectListener(this);
    }
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        Control con = (Control)evt.getSource();
        String source = con.getKey();
        if("locationmg".equals(source)){
            // 仓位过滤条件：所选仓库分录中的仓位
            List<Object> locationList = new ArrayList<>();
            // With no warehouse chosen the location list stays empty, but the id filter below is
            // still added.
            DynamicObject warehouse = (DynamicObject) this.getModel().getValue("warehousemerge");

            if (warehouse != null) {
                QFilter idFilter = new QFilter("id", "=", warehouse.getPkValue());
                // Selecting the entry field flattens the result to one row per warehouse entry, so
                // a warehouse with three entries yields three location ids.
                DataSet warehouseDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),"bd_warehouse","id,entryentity,entryentity.location",idFilter.toArray(),null);

                for (Row row : warehouseDataSet) {
                    Long locationId = row.getLong("entryentity.location");
                    locationList.add(locationId);
                }
                // The dataset is closed only after all rows have been read into the list.
                warehouseDataSet.close();
            }
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            QFilter qfilter = new QFilter("id", "in",locationList);
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        }

        if("warehousemerge".equals(source)){
            //仓库过滤条件：入库组织下的仓库、入库组织所属库存组织下的仓库
            DynamicObject org = (DynamicObject) this.getModel().getValue("inwardeptmerge");
            if(org==null){
                this.getView().showTipNotification(ResManager.loadKDString("请先录入“入库组织”。", "OrderMergeFromPlugin_0", "bd-mpdm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // The helper returns the warehouse ids for the inward organization; null elements are
            // dropped before the filter is built.
            Long[] warehouseids=WarehouseHelper.getAllWarehouseIDs(Long.parseLong(org.getPkValue().toString()));
            List<Long> ids=new ArrayList<>();
            for (Long warehouseid:warehouseids) {
                if(warehouseid!=null){
                    ids.add(warehouseid);
                }
            }
            if(!ids.isEmpty()){
                ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
                QFilter qfilter = new QFilter("id", "in", ids);
                listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
            }else{
                // When no warehouse is found, the picker is restricted to id 0 instead of being
                // left without a filter.
                ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
                QFilter qfilter = new QFilter("id", "=", Long.valueOf("0"));
                listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
            }
        }
        if("inwardeptmerge".equals(source)){
            //入库组织过滤条件：委托组织与生产组织下达范围内的组织
            DynamicObject mftmaterial  = (DynamicObject)this.getModel().getValue("productmerge");
            // A material whose primary key prints as "0" is treated the same as no material.
            if (mftmaterial == null||"0".equals(mftmaterial.getPkValue().toString())) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入物料。", "OrderMergeFromPlugin_1", "bd-mpdm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            // The picker is told to include all subordinates and allows a single selection only,
            // because the field holds one organization.
            listShowParameter.setCustomParam("isIncludeAllSub",true);
            listShowParameter.setMultiSelect(false);
           //委托组织
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            DynamicObject entrustdept = (DynamicObject) this.getModel().getValue("entrustdept");
            // Candidates from the entrust organization and the main organization go into one list
            // without removing duplicates; if both are null the list stays empty and the in-filter
            // is still added.
            List<Long> inwareOrgFilter = new ArrayList<Long>(16);
            if (entrustdept != null) {
                // The primary key is cast to Long, so both organizations must have Long ids.
                inwareOrgFilter.addAll(getInwareOrgFilter((Long) entrustdept.getPkValue()));
            }

            if (org != null) {
                inwareOrgFilter.addAll(getInwareOrgFilter((Long) org.getPkValue()));
            }
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", inwareOrgFilter));

        }

        if ("proddeptmerge".equals(source)){
            //生产部门过滤：生产组织下的生产部门
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            // Without an organization, 0 is passed to the department query.
            Long orgId= 0L;
            if(org != null){
                orgId = (Long) org.getPkValue();
            }
            Set<Long> idSet = ProductDeptQueryHelper.getProductDeptIds(orgId);
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            // An empty result adds no id filter, so the department list is then not narrowed by
            // organization.
            if (!idSet.isEmpty()) {
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", idSet));
            }
            listShowParameter.setCustomParam("isIncludeAllSub",true);
            listShowParameter.setMultiSelect(false);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // A location is picked from the chosen warehouse's entries, so a new warehouse makes the
        // old location invalid.
        if ("warehousemerge".equals(propertyName)) {
            this.getModel().setValue("locationmg", null);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        IFormView parentView = this.getView().getParentView();
        // Cleanup runs only when a parent view exists and its page cache holds a non-blank
        // ConvertOperationResult entry.
        if(parentView!=null&& StringUtils.isNotBlank(parentView.getPageCache().get("ConvertOperationResult"))){
            Object billstatusObj = this.getModel().getValue("billstatus");
            String billStatus = billstatusObj == null ?"":billstatusObj.toString();
            // isSaved defaults to "false", and only afterDoOperation sets it to "true"; a bill
            // saved or submitted in this page is therefore not deleted here.
            String isSaved = this.getPageCache().get("isSaved") == null? "false" : this.getPageCache().get("isSaved");
            // 关闭未保存的暂存单据时删除已生成的合并单
            if (parentView != null && StringUtils.equals("A", billStatus) && StringUtils.equals("false", isSaved)) {
                Set<Object> idSet = new HashSet<>();
                idSet.add(this.getModel().getValue("id"));
                // The existence check keeps delete from being called for an id that has no stored
                // pom_ordermerge record.
                boolean isExists = QueryServiceHelper.exists("pom_ordermerge", this.getModel().getValue("id"));
                if (isExists) {
                    OrderMergeHelper.callBillOperation("pom_ordermerge", idSet, "delete");
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // Both the operation key and a successful result are required, so a failed save leaves the
        // flag unset.
        if ((StringUtils.equals("save", operateKey) || StringUtils.equals("submit", operateKey)) && e.getOperationResult().isSuccess()) {
            this.getPageCache().put("isSaved", "true");
        }
    }

    /**
     * 根据委托组织获取入库组织
     * @param mftOrg 委托组织的主键ID
     * @return 入库组织集合
     */
    private List<Long> getInwareOrgFilter(Long mftOrg) {
        // The result comes from one of three sources: the range of the organization itself if it
        // is an accounting organization; otherwise the range of its first entrust organization;
        // or, when it has none, the range of its company.
        List<Long> filterList = new ArrayList<>();
        // 如果mftOrg为核算组织，则取其下达范围内的所有组织
        if (this.checkOrgIsAccount(mftOrg)) {
            List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", mftOrg);
            if (!allToOrg.isEmpty()) {
                filterList.addAll(allToOrg);
            }
        } else {
            // 不是核算组织时，先获取mftOrg的委托组织
            List<Long> fromOrgs = OrgUnitServiceHelper.getFromOrgs("04", mftOrg, "10");
            if (fromOrgs.isEmpty()) {
                // 没有委托组织时，取mftOrg所属公司下达范围内的所有组织
                Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(mftOrg, Boolean.FALSE, Boolean.TRUE);
                // A null or empty company map falls back to 0 as the source organization.
                Long fromOrg = map != null && !map.isEmpty() ? (Long) map.get("id") : 0L;
                List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", fromOrg);
                if (!allToOrg.isEmpty()) {
                    filterList.addAll(allToOrg);
                }
            } else {
                // 否则，取委托组织下达范围内的所有组织
                Long fromOrg = fromOrgs.get(0);
                List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", fromOrg);
                if (!allToOrg.isEmpty()) {
                    filterList.addAll(allToOrg);
                }
            }
        }
        return filterList;
    }

    /**
     * 判断组织是否是核算组织
     */
    private boolean checkOrgIsAccount(Long orgid) {
        // The organization is loaded from the cache by id, and its fisaccounting flag chooses the
        // branch in getInwareOrgFilter.
        DynamicObject dyOrg = BusinessDataServiceHelper.loadSingleFromCache(orgid, "bos_org");
        return dyOrg.getBoolean("fisaccounting");
    }
}
