// Stand-in for the host platform: a tab container; selecting a tab page reaches its listeners.
package kd.bos.form.container;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {
    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }
}
