// Stand-in for the host platform: builds the parameters that open forms.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    /** A list of the bill's rows, to pick one (or several when multi). */
    public static ListShowParameter createShowListForm(String billFormId, boolean multi) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId(billFormId);
        p.setMultiSelect(multi);
        p.setLookUp(true);
        return p;
    }
}
