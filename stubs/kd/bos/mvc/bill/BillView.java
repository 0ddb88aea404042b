// Stand-in for the host platform: an open bill or base-data form.
package kd.bos.mvc.bill;

import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.FormDef;

public class BillView extends FormView {
    public BillView(FormDef def, FormShowParameter parameter, List<String> log) {
        super(def, parameter, log);
    }
}
