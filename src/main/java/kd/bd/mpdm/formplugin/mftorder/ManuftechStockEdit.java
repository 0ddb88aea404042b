/*
 * Keeps a set of header detail fields in step with the selected row of the stockentry grid. A row
 * click, or a newentry, previousentry or nextentry operation, loads that row into the header
 * through showEntryDetail. Edits to those header fields flow back into the same row through
 * propertyChanged and the manuFieldMaps lookup. Both directions share the isIgnoreChangeListener
 * page-cache flag, which is "true" while the plugin writes values itself, so those writes are not
 * echoed back. Changing the operation number or process sequence also clears the row's other
 * routing values.
 */
package kd.bd.mpdm.formplugin.mftorder;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bd.mpdm.common.mftorder.utils.StockCulUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;

public class ManuftechStockEdit extends AbstractBillPlugIn implements RowClickEventListener {
    /**
     * Maps a header field key to its stockentry field key. setEntryDownFieldValue writes nothing
     * for a header key that is absent here. The static block fills it once with eight pairs.
     */
    protected static final Map<String, String> manuFieldMaps = new HashMap<>();

    public ManuftechStockEdit() {
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("stockentry");
        entryGrid.addRowClickListener(this);
    }

    private void showEntryDetail(DynamicObject entryentity) {
        // The flag is raised before any setValue call. propertyChanged, fired by the header writes
        // below, then ignores them instead of copying them back into the row or clearing routing
        // data.
        this.getPageCache().put("isIgnoreChangeListener", "true");
        IDataModel model = this.getModel();
        if (entryentity != null && this.getSelectEntryRowIndex() != -1) {
            // The header fields are editable only when billstatus is "A" and the row's isjumplevel
            // is false. Every other case, and the empty branch, leaves them disabled.
            if (StringUtils.equals(this.getModel().getValue("billstatus").toString(), "A") && !this.isJumpLevel(entryentity)) {
                this.setControlState(true);
            } else {
                this.setControlState(false);
            }

            model.setValue("workprocedurefield", entryentity.get("workprocedureid"));
            model.setValue("operationdescfield", entryentity.get("operationdesc"));
            model.setValue("workstationfield", entryentity.getDynamicObject("workstation"));
            model.setValue("oprnofield", entryentity.get("oprno"));
            model.setValue("processseqfield", entryentity.get("processseq"));
            model.setValue("oprworkcenterfield", entryentity.get("oprworkcenter"));
            model.setValue("outsupplyfield", entryentity.getDynamicObject("outsupplier"));
            model.setValue("machiningtypefield", entryentity.get("machiningtype"));
            this.setPropLock(this.getSelectEntryRowIndex());
        } else {
            // With no row object or no selection, the header fields are blanked so they cannot
            // keep showing a previous row's values.
            model.setValue("workprocedurefield", null);
            model.setValue("operationdescfield", null);
            model.setValue("workstationfield", null);
            model.setValue("oprnofield", null);
            model.setValue("processseqfield", null);
            model.setValue("oprworkcenterfield", null);
            model.setValue("outsupplyfield", null);
            model.setValue("machiningtypefield", null);
            this.setControlState(false);
        }
        this.getPageCache().put("isIgnoreChangeListener", "false");
    }

    private void setPropLock(int rowIndex) {
    }

    public int getSelectEntryRowIndex() {
        // Only the first selected row counts. -1 means nothing is selected, and callers test for
        // it.
        int currentEntryIndex = -1;
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("stockentry");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length > 0) {
            currentEntryIndex = selectRows[0];
        }

        return currentEntryIndex;
    }

    private void setControlState(boolean flag) {
        this.getView().setEnable(flag, new String[]{"workprocedurefield", "workstationfield", "oprnofield", "processseqfield", "oprworkcenterfield", "outsupplyfield", "machiningtypefield"});
    }

    public void afterDoOperation(AfterDoOperationEventArgs e) {
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("stockentry");
        // Nothing is reloaded after an operation unless a grid row is selected; the first selected
        // row is the one shown.
        if (entryGrid.getSelectRows().length != 0) {
            int rowIndex = entryGrid.getSelectRows()[0];
            DynamicObject entry;
            if (StringUtils.equals("newentry", e.getOperateKey())) {
                entry = this.getModel().getEntryRowEntity("stockentry", rowIndex);
                // A new row gets process sequence "1" and operation number "10", the same values
                // propertyChanged falls back to when a non-integer is typed.
                entry.set("processseq", "1");
                entry.set("oprno", "10");
                this.showEntryDetail(entry);
            } else if ("previousentry".equals(e.getOperateKey()) || "nextentry".equals(e.getOperateKey())) {
                entry = this.getModel().getEntryRowEntity("stockentry", rowIndex);
                this.showEntryDetail(entry);
            }
        }

    }

    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid)evt.getSource();
        if (StringUtils.equals("stockentry", entryGrid.getKey())) {
            DynamicObject entryentity = this.getModel().getEntryRowEntity("stockentry", this.getSelectEntryRowIndex());
            this.showEntryDetail(entryentity);
        }

    }

    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // skip changes made by this plugin itself while syncing fields
        if (!"true".equals(this.getPageCache().get("isIgnoreChangeListener"))) {
            // The flag is raised at once, so the resets and clears below run without re-entering
            // this method. Each exit path puts it back to "false".
            this.getPageCache().put("isIgnoreChangeListener", "true");
            // currentIndex keeps the selection seen on entry and later decides whether routing
            // data is cleared. currentSelectIndex may be replaced by the change set's row.
            int currentIndex = this.getSelectEntryRowIndex();
            Object newValue = e.getChangeSet()[0].getNewValue();
            Object oldValue = e.getChangeSet()[0].getOldValue();
            int changeIndex = e.getChangeSet()[0].getRowIndex();
            Object val = newValue;
            int currentSelectIndex = this.getSelectEntryRowIndex();
            // With a selected row, the new header value is copied into that row under its mapped
            // entry field. Otherwise the header is cleared and disabled, and the change set's row
            // index is used instead. A row index of -1 there means the change was not on an entry
            // row, so the flag is released and nothing else happens.
            if (currentSelectIndex > -1) {
                this.setEntryDownFieldValue(key, newValue, currentSelectIndex);
            } else {
                this.showEntryDetail(null);
                currentSelectIndex = changeIndex;
                if (changeIndex == -1) {
                    this.getPageCache().put("isIgnoreChangeListener", "false");
                    return;
                }
            }

            // Operation number and process sequence must pass StockCulUtils.isInteger. A rejected
            // value is replaced by the old value if that was an integer, else by "10" for
            // oprnofield or "1" for processseqfield. Example: typing "1a" over "20" in oprnofield
            // puts "20" back; typing "1a" over an empty value puts "10".
            if (("oprnofield".equals(key) || "processseqfield".equals(key)) && !StockCulUtils.isInteger(newValue)) {
                if (StockCulUtils.isInteger(oldValue)) {
                    val = oldValue;
                } else if ("oprnofield".equals(key)) {
                    val = "10";
                } else if ("processseqfield".equals(key)) {
                    val = "1";
                }

                if (val != newValue) {
                    this.getModel().setValue(key, val);
                    // The reset runs under the ignore flag, so the row gets the reset value here.
                    this.setEntryDownFieldValue(key, val, currentSelectIndex);
                }
            }

            // Routing values are cleared only when a row was selected on entry. On the fallback
            // path through the change set's row index, the row gets the checked number but keeps
            // its other values.
            if (currentIndex > -1) {
                switch (key) {
                    case "oprnofield":
                        this.clearManuftechInfo(currentIndex);
                        break;
                    case "processseqfield":
                        this.clearManuftechInfo(currentIndex);
                        break;
                    default:
                        break;
                }
            }

            this.getPageCache().put("isIgnoreChangeListener", "false");
        }
    }

    private void setEntryDownFieldValue(String key, Object newValue, int currentSelectIndex) {
        // The write happens only for a mapped key and a non-negative row; other header fields
        // change without touching the entry.
        String entryFieldName = manuFieldMaps.get(key);
        if (StringUtils.isNotEmpty(entryFieldName) && currentSelectIndex >= 0) {
            this.getModel().setValue(entryFieldName, newValue, currentSelectIndex);
        }

    }

    /**
     * Clears six header detail fields and the matching six fields of row currentIndex. It leaves
     * the operation number and process sequence, which the caller has just set. These writes fire
     * propertyChanged, which skips them because the caller holds the ignore flag.
     */
    private void clearManuftechInfo(int currentIndex) {
        this.getModel().setValue("workprocedurefield", null);
        this.getModel().setValue("operationdescfield", null);
        this.getModel().setValue("workstationfield", null);
        this.getModel().setValue("oprworkcenterfield", null);
        this.getModel().setValue("outsupplyfield", null);
        this.getModel().setValue("machiningtypefield", null);
        this.getModel().setValue("workprocedureid", null, currentIndex);
        this.getModel().setValue("operationdesc", null, currentIndex);
        this.getModel().setValue("workstation", null, currentIndex);
        this.getModel().setValue("oprworkcenter", null, currentIndex);
        this.getModel().setValue("outsupplier", null, currentIndex);
        this.getModel().setValue("machiningtype", null, currentIndex);
    }

    public boolean isJumpLevel(int rowIndex) {
        // -1 counts as not jump level; otherwise the row's isjumplevel value is cast to Boolean.
        if (rowIndex == -1) {
            return false;
        } else {
            Object boolJumpLevel = this.getModel().getValue("isjumplevel", rowIndex);
            return (Boolean)boolJumpLevel;
        }
    }

    public boolean isJumpLevel(DynamicObject stockEntry) {
        return stockEntry.getBoolean("isjumplevel");
    }

    static {
        manuFieldMaps.put("oprnofield", "oprno");
        manuFieldMaps.put("processseqfield", "processseq");
        manuFieldMaps.put("machiningtypefield", "machiningtype");
        manuFieldMaps.put("workprocedurefield", "workprocedureid");
        manuFieldMaps.put("operationdescfield", "operationdesc");
        manuFieldMaps.put("oprworkcenterfield", "oprworkcenter");
        manuFieldMaps.put("outsupplyfield", "outsupplier");
        manuFieldMaps.put("workstationfield", "workstation");
    }
}
