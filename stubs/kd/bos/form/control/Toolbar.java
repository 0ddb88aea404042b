// Stand-in for the host platform: a toolbar of items.
package kd.bos.form.control;

import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    public void addItemClickListener(ItemClickListener listener) {
        listeners.add(listener);
    }
}
