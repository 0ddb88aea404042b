// Stand-in for the host platform: the style of one cell of a grid.
package kd.bos.entity.report;

public class CellStyle {
    private String foreColor;
    private String fieldKey;
    private int row;

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public void setStyles() {
    }

    @Override
    public String toString() {
        return fieldKey + " row " + row + " " + foreColor;
    }
}
