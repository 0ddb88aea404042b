// Stand-in for the host platform: the grid that shows an entry's rows.
package kd.bos.form.control;

import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    public void addRowClickListener(RowClickEventListener listener) {
        listeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        listeners.add(listener);
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int row) {
        selectRows = new int[] {row};
        view.getModel().setEntryCurrentRowIndex(key, row);
    }

    public void selectRows(int[] rows, int focus) {
        selectRows = rows;
        view.getModel().setEntryCurrentRowIndex(key, focus);
    }

    public String getEntryKey() {
        return key;
    }
}
