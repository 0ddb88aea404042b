// Stand-in for the host platform: the grid that shows an entry's rows.
package kd.bos.form.control;

import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    public void addRowClickListener(RowClickEventListener listener) {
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
