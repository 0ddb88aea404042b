// Stand-in for the host platform: the data model of a bill form.
package kd.bos.mvc.bill;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.mvc.form.FormView;

public class BillModel extends AbstractFormDataModel {
    public BillModel(MainEntityType type, FormView view) {
        super(type, view);
    }
}
