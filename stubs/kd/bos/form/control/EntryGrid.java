// Stand-in for the host platform: the grid that shows an entry's rows.
package kd.bos.form.control;

import java.util.Arrays;
import java.util.List;

import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.mvc.form.FormView;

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

    /**
     * In this stub the rows are only logged. The platform's grid locks or unlocks them on the
     * client.
     */
    public void setRowLock(boolean lock, int[] rows) {
        ((FormView) view).log("lock " + lock + ": " + key + " rows " + Arrays.toString(rows));
    }

    /**
     * In this stub the styles are only logged. The platform's grid applies them to its cells on
     * the client.
     */
    public void setCellStyle(List<CellStyle> styles) {
        ((FormView) view).log("style: " + styles);
    }

    public EntryState getEntryState() {
        return new EntryState(view.getModel().getEntryCurrentRowIndex(key));
    }

    /** The grid as the person left it: the focused row, -1 when there is none. */
    public static class EntryState {
        private final int focusRow;

        public EntryState(int focusRow) {
            this.focusRow = focusRow;
        }

        public int getFocusRow() {
            return focusRow;
        }
    }
}
