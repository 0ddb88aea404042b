// Stand-in for the host platform: the control of a field.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private boolean mustInput;

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
        ((kd.bos.mvc.form.FormView) view).log("mustinput " + mustInput + ": " + key);
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public String getFieldKey() {
        return key;
    }

    /** The entry that holds the field; null for a header field. */
    public String getEntryKey() {
        return view.getModel().getDataEntityType().entryOf(key);
    }

    /** Locks or unlocks the field on one entry row. */
    public void setEnable(String ctlKey, boolean enable, int row) {
        view.setEnable(enable, row, key);
    }

    public void setVisible(String ctlKey, boolean visible) {
        view.setVisible(visible, key);
    }
}
