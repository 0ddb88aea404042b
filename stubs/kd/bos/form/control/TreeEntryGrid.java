// Stand-in for the host platform: an entry grid whose rows form a tree.
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
    public void setCollapse(boolean collapse) {
    }

    public void expand(int row) {
    }
}
