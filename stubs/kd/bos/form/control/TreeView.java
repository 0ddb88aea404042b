// Stand-in for the host platform: a tree control.
package kd.bos.form.control;

import kd.bos.form.control.events.TreeNodeClickListener;

public class TreeView extends Control {
    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }
}
