// Stand-in for the host platform: a column of a list, showing a field of its rows.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public class ListColumn {
    private LocaleString caption;
    private String key;
    private String listFieldKey;
    private boolean hyperlink;

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    /**
     * These setters ignore their arguments in this stub, while the platform's list column keeps
     * the text wrap, width, visibility and other layout settings passed to it.
     */
    public void setAutoTextWrap(boolean wrap) {
    }

    public void setColumnOrder(boolean order) {
    }

    public void setWidth(LocaleString width) {
    }

    public void setVisible(int visible) {
    }

    public void setDesignHidden(boolean hidden) {
    }

    public void setInvisible(boolean invisible) {
    }

    public void setParentViewKey(String parentViewKey) {
    }

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

    public void setSeqColumnType(String type) {
    }

    @Override
    public String toString() {
        return key + " " + caption + (hyperlink ? " link" : "");
    }
}
