/*
 * Restricts the warehouse picker on mrqwarehouseid. When its F7 list opens, WarehouseHelper
 * receives this plugin, the event, the mrqsupplyorgid field key and a localized prompt asking for
 * the supply inventory organization first.
 */
package kd.bd.mpdm.formplugin.mftorder;

import java.util.EventObject;

import kd.bd.mpdm.common.mftorder.helper.WarehouseHelper;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class MftOrderRestructureBaseEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {
    public MftOrderRestructureBaseEdit() {
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit mrqWarehouseEdit = this.getView().getControl("mrqwarehouseid");
        // The listener is attached only when the form has an mrqwarehouseid control.
        if (mrqWarehouseEdit != null) {
            mrqWarehouseEdit.addBeforeF7SelectListener(this);
        }

    }

    public void beforeF7Select(BeforeF7SelectEvent evt) {
        Control con = (Control)evt.getSource();
        String source = con.getKey();
        if ("mrqwarehouseid".equals(source)) {
            WarehouseHelper.warehouseBeforeF7Select(this, evt, "mrqsupplyorgid", ResManager.loadKDString("请先录入“供货库存组织”。", "MftOrderRestructureBaseEdit_0", "bd-mpdm-formplugin", new Object[0]));
        }

    }
}
