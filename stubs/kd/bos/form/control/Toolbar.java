// Stand-in for the host platform: a toolbar of items.
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

import kd.bos.mvc.form.FormView;

public class Toolbar extends Control {
    /** Removes the items with these keys from the shown toolbar. */
    public void deleteControls(String[] keys) {
        ((FormView) view).log("toolbar: " + key + " - " + String.join(",", keys));
    }

    public void insertControls(int index, List<Map<String, Object>> items) {
        ((FormView) view).log("toolbar: " + key + " + " + items + " at " + index);
    }

    public void addControls(List<Map<String, Object>> items) {
        ((FormView) view).log("toolbar: " + key + " + " + items);
    }
}
