/*
 * Bill plugin that limits the work center lookup to work centers available to the bill's creating
 * organization. registerListener hooks the workcenter field when the form has it. beforeF7Select
 * then adds a filter built from createorg.
 */
package kd.bd.mpdm.formplugin.workstation;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class WorkstationFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit wc = this.getControl("workcenter");
        if (wc != null) {
            wc.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String propertyName = event.getProperty().getName();
        ListShowParameter parameter = (ListShowParameter) event.getFormShowParameter();

        // The field name is compared without regard to case.
        if ("workcenter".equalsIgnoreCase(propertyName)) {
            // 工作中心F7过滤当前组织下的工作中心
            DynamicObject createorg = (DynamicObject) this.getModel().getValue("createorg");
            // The 1 = 2 filter matches no row, so with no creating organization the lookup shows
            // no work centers.
            QFilter orgqFilter = new QFilter("1", "=", 2);
            if (createorg != null) {
                // The base-data filter for mpdm_workcentre is scoped by the organization's id.
                orgqFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_workcentre", createorg.getLong("id"));
            }
            parameter.getListFilterParameter().getQFilters().add(orgqFilter);
        }
    }
}
