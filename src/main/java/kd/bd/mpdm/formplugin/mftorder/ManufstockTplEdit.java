/*
 * Edits a component stock list bill whose entry grid "stockentry" is paired with a side panel of
 * header fields named like "...field" that shows one row at a time. Selecting a row copies it into
 * the panel through showEntryDetail, and propertyChanged copies panel edits back into the selected
 * row before running per-field cascades for quantities, over-issue limits, warehouses, owners and
 * use ratios. The page-cache flag "isIgnoreChangeMftstock" is set to "true" around programmatic
 * setValue calls so the change events they raise are skipped, then reset to "false".
 * beforeDoOperation checks deletions, saves and change operations, and a save confirm is answered
 * in confirmCallBack. The binding, load and operation hooks lock fields on jump-level rows, on
 * rows with downstream documents and on rows sourced from plan orders.
 */
package kd.bd.mpdm.formplugin.mftorder;

import com.google.common.base.Joiner;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.helper.BatchMaintainHelper;
import kd.bd.mpdm.business.helper.MaterialInvInfoHelper;
import kd.bd.mpdm.business.lotmain.MftOrderSelectLotMain;
import kd.bd.mpdm.business.mftorder.StockCulUtils;
import kd.bd.mpdm.common.enums.OrderStatusEnum;
import kd.bd.mpdm.common.mftorder.helper.WarehouseHelper;
import kd.bd.mpdm.common.mftorder.utils.CalendarUtils;
import kd.bd.mpdm.common.mftorder.utils.CreateStockUtils;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.mftorder.utils.MetaDataHelper;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialPlanQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.common.query.helper.WarehouseQueryHelper;
import kd.bd.mpdm.common.stockchange.utils.EntityNameUtils;
import kd.bd.mpdm.common.utils.DyObjUtils;
import kd.bd.mpdm.common.utils.ManuSysParameterUtil;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * Registers itself as the lookup listener for the keys in f7Keys and as the row click listener of
 * the stock entry grid. Its instance fields carry the state of one use ratio relink: a call
 * counter, the set of father materials already handled, and two values read from the "mmcconfig"
 * parameter cache when the plugin is created.
 */
public class ManufstockTplEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, RowClickEventListener {
    private static Log logger = LogFactory.getLog(ManufstockTplEdit.class);
    /**
     * Lookup controls that registerListener attaches this plugin to; each key is fetched as a
     * BasedataEdit control. beforeF7Select filters most of them by name, while "materialunitid"
     * reaches its default branch and gets no filter.
     */
    protected final static String[] f7Keys = {"materialunitid", "outwarehousefield", "outlocationfield", "warehousefield", "locationfield",
            "org", "supplyorgfield", "supplierfield", "bomreversion","entryconfiguredcode"};
    /**
     * 是否显示分录缓存
     */
    private boolean hasShowEntryDetailCache = false;
    /**
     * 关联改变次数
     */
    private int linkChangeTimes = 0;
    /**
     * 已处理的父项物料id集合
     */
    private Set<Long> seenFatherMaterialIds = new HashSet<>(4);
    /**
     * 关联修改最大次数
     */
    private int maxLinkChangeTimes = Integer.parseInt(
            ManuSysParameterUtil.getParamCacheVal("mmcconfig", "stock_maxLinkChangeTimes", "10000"));
    /**
     * 是否启用新使用比例计算方案<br>
     * true:启用<br>
     * false:关闭,使用旧使用比例方案
     */
    private boolean enableNewUseratio = Boolean
            .parseBoolean(ManuSysParameterUtil.getParamCacheVal("mmcconfig", "stock_enableNewUseratio", "false"));
    /**
     * 注册监听事件
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Row clicks on this grid reach entryRowClick, which loads the clicked row into the side
        // panel.
        EntryGrid entryGrid = this.getView().getControl("stockentry");
        entryGrid.addRowClickListener(this);
        // Every key gets the same listener, so one beforeF7Select routes all of them by property
        // name.
        for (String f7Key : f7Keys) {
            BasedataEdit basedataEdit = this.getView().getControl(f7Key);
            basedataEdit.addBeforeF7SelectListener(this);
        }
        // Registers the batch number control so that click can open the lot picker for the current
        // row.
        this.addClickListeners("batchno");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // The switch uses the property name of the field whose lookup is opening; any key without
        // a case opens its lookup with no added filter.
        String fieldKey = e.getProperty().getName();
        switch (fieldKey) {
            // 调出仓库字段
            case "outwarehousefield":
                this.outwareHouseFieldBeforeF7Select(e);
                break;
            case "outlocationfield":
                this.outlocationFieldBeforeF7Select(e);
                break;
            case "warehousefield":
                this.warehouseFieldBeforeF7Select(e);
                break;
            case "locationfield":
                this.locationFieldBeforeF7Select(e);
                break;
            case "supplyorgfield":
                this.supplyOrgFieldBeforeF7Select(e);
                break;
            case "supplierfield":
                this.supplierFieldBeforeF7Select(e);
                break;
            case "bomreversion":
                this.bomReVersionBeforeF7Select(e);
                break;
            case "org":
                // The organisation lookup is only told to include all sub-organisations; no id
                // filter is added.
                e.getFormShowParameter().setCustomParam("isIncludeAllSub", Boolean.TRUE);
                break;
            // The configured code lookup reuses the BOM version filter, so it is limited to the
            // master id of the material, and is cancelled with a tip when no material is set.
            case "entryconfiguredcode":
                this.bomReVersionBeforeF7Select(e);
                break;
            default:
                break;
        }
    }

    /**
     * Runs for every model change. The requirement carry-over runs first for every changed row.
     * After that, unless the change guard flag suppresses it, the first change is mirrored into
     * the selected row and dispatched to a per-key cascade. The flag stays "true" through the
     * whole dispatch, so setValue calls made inside the cascades do not start nested cascades of
     * their own.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 单据状态不是暂存时 修改后不提示保存
        if (!"A".equals(this.getModel().getValue("billstatus"))) {
            // This runs for cascaded changes too, before the guard check, so any change on a
            // non-draft bill clears the dirty mark.
            this.getView().getModel().setDataChanged(false);
        }
        String key = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // The carry-over loop covers every row in the change set and runs before the guard check,
        // so it also runs for stockid or entryrequiretype values written by a cascade.
        for (ChangeData changeData : changeSet) {
            int rowIndex = changeData.getRowIndex();
            switch (key) {
                case "entryrequiretype":
                    this.requireTypeCarryValue(rowIndex, this.getModel().getDataEntityType().getName());
                    break;
                case "stockid":
                    this.requireTypeCarryValue(changeData.getRowIndex(), this.getModel().getDataEntityType().getName());
                    break;
                default:break;
            }
        }
        // A change raised while the flag is "true" is dropped here, except unissueqty and
        // supplyorgid; those still refresh the sendable quantity and the inventory info when a
        // cascade writes them.
        if ("true".equals(this.getPageCache().get("isIgnoreChangeMftstock")) &&
                !"unissueqty".equals(key) && !"supplyorgid".equals(key)) {
            return;
        }
        // From here on, setValue calls in the branches below do not re-enter the dispatch, apart
        // from the two keys allowed above.
        this.getPageCache().put("isIgnoreChangeMftstock", "true");
        String name;
        // Only the first entry of the change set drives the dispatch, so a change that touches
        // several rows recalculates only its first row.
        Object newObj = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        int changeIndex = e.getChangeSet()[0].getRowIndex();
        // 当前分录
        int currentSelectIndex = getSelectEntryRowIndex();
        // With a row selected, a panel key is copied to its entry column through the helper's
        // field map; keys that are not in the map change nothing here.
        if (currentSelectIndex > -1) {
            setEntryDownFieldValue(key, newObj, currentSelectIndex);
        } else {
            // With no selection the panel is cleared and the changed row stands in for the
            // selected one. A change without a row index, such as a header field, stops here, and
            // resets the flag on its way out.
            showEntryDetail(null);
            currentSelectIndex = changeIndex;
            if (changeIndex == -1) {
                this.getPageCache().put("isIgnoreChangeMftstock", "false");
                return;
            }
        }
        // 是否显示
        boolean isShow = this.getIsShow(changeIndex);
        switch (key) {
            case "backflushfield":
                MPDMMftGenStocksUtils.setbackflush(newObj, currentSelectIndex, this.getModel(), this.getView(), true);
                break;
            case "materialid":
                name = this.getModel().getDataEntityType().getName();
                // Stock change bills need a source stock list number on the header before a
                // material can be chosen. Otherwise a tip is shown and the material is cleared
                // again; that clearing raises a change which the guard skips.
                if (EntityNameUtils.getAllStockChangeName().contains(name)) {
                    String stockno = (String) this.getModel().getValue("stockno");
                    if (newObj != null && (null == stockno || "".equals(stockno))) {
                        String tip;
                        if("prop_xmftstock".equals(name)){
                            tip = ResManager.loadKDString("请先录入流程用料清单编号。", "ManufstockTplEdit_24_1",
                                    "bd-mpdm-formplugin", new Object[0]);
                        } else{
                            tip = ResManager.loadKDString("请先录入组件清单编号。", "ManufstockTplEdit_24",
                                    "bd-mpdm-formplugin", new Object[0]);
                        }
                        this.getView().showTipNotification(tip);
                        this.getModel().setValue("materialid", null, changeIndex);
                        break;
                    }
                }
                // Order for a new material: unit first, then backflush and over-issue defaults,
                // then organisation-based defaults, warehouses and owner in setDefault, then the
                // field locks. Last, the quantities are recalculated from the row's current
                // numerator.
                this.change4material(newObj, "materialunitid", true, changeIndex, currentSelectIndex);
                this.change4material(newObj, changeIndex, currentSelectIndex);
                this.setDefault(changeIndex, currentSelectIndex, newObj);
                this.setAuxpropLock(newObj, changeIndex, currentSelectIndex);
                // The flag is set to "true" again just before the quantity recalculation so that
                // its own setValue calls stay suppressed.
                this.getPageCache().put("isIgnoreChangeMftstock", "true");
                MPDMMftGenStocksUtils.change4qtyRes("qtynumerator",
                        (BigDecimal) this.getModel().getValue("qtynumerator", changeIndex), this.getModel(),
                        changeIndex, currentSelectIndex, this.getView());
                // The requirement carry-over runs again for the changed row, refilling track
                // number, project and WBS from its upstream order entry.
                this.requireTypeCarryValue(changeIndex, this.getModel().getDataEntityType().getName());
                break;
            case "supplymodefield":
                // A blank owner type is rejected: the panel field and the row column get the old
                // value back, and the owner is marked mandatory again.
                if (StringUtils.isBlank(newObj)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("货主类型不允许清空。", "ManufstockTplEdit_0", "bd-mpdm-formplugin", new Object[0]));
                    this.getModel().setValue("supplymodefield", oldValue);
                    this.getModel().setValue("supplymode", oldValue);
                    setSupplyorgfield("mustinput", currentSelectIndex);
                    break;
                } else {
                    // When the owner type moves from one value to another, the owner is derived
                    // again from the supply organisation; a first assignment, where the old value
                    // is blank, leaves the owner as it is.
                    if (!StringUtils.isBlank(oldValue)) {
                        setSupplyorgfield("", currentSelectIndex);
                    }
                }

                break;
            case "supplyorgid":
                // A new supply organisation refreshes the inventory info of the row and clears its
                // batch number and lot link. This branch is reached even when a cascade wrote
                // supplyorgid.
                this.setMaterialInvInfo(changeIndex);
                // 清空批号和lotid
                this.getModel().setValue("batchno", null, changeIndex);
                this.getModel().setValue("lot", null, changeIndex);
                break;
            case "supplierfield":
                // Choosing an owner only re-applies the mandatory mark; mode "mustinput" skips the
                // owner lookup, so the chosen owner stays.
                setSupplyorgfield("mustinput", currentSelectIndex);
                break;
            case "supplyorgfield":
                // A new supply organisation in the panel derives the owner again and clears
                // warehouse and location on both panel and row. The location control stays locked
                // until a warehouse is picked.
                setSupplyorgfield("", currentSelectIndex);
                this.getModel().setValue("warehousefield", null);
                this.getModel().setValue("warehouseid", null, currentSelectIndex);
                this.getModel().setValue("locationfield", null);
                this.getModel().setValue("location", null, currentSelectIndex);
                this.getView().setEnable(Boolean.FALSE, "locationfield");
                break;
            case "isstockallotfield":
                // The panel checkbox belongs to the selected row, so both index arguments are the
                // selected row.
                isstockallotChange(currentSelectIndex, currentSelectIndex);
                break;
            // 改变调出组织
            case "outorgunitfield":
                // A new transfer-out organisation clears the out warehouse and out location on
                // panel and row. The out warehouse is enabled only when stock transfer is on for
                // the row, and the out location stays locked until a warehouse is picked.
                boolean isstock = (boolean) this.getModel().getValue("isstockallot", currentSelectIndex);
                if (!isstock) {
                    this.getView().setEnable(Boolean.FALSE, "outwarehousefield");
                } else {
                    this.getView().setEnable(Boolean.TRUE, "outwarehousefield");
                }

                this.getModel().setValue("outwarehousefield", null);
                this.getModel().setValue("outwarehouseid", null, currentSelectIndex);
                this.getModel().setValue("outlocationfield", null);
                this.getModel().setValue("outlocation", null, currentSelectIndex);
                this.getView().setEnable(Boolean.FALSE, "outlocationfield");
                break;
            // A use ratio edit first relinks sibling, parent and child ratios in changeUseratio.
            // With no break it then falls through to the quantity recalculation below with key
            // "useratio"; the denominator check only applies to "qtydenominator".
            case "useratio":
                changeUseratio(changeIndex, currentSelectIndex);
            case "qtynumerator":
            case "qtydenominator":
                // A denominator of zero or less is put back to its old value and nothing is
                // recalculated; that revert raises a change which the guard skips. A positive
                // denominator falls through to the recalculation.
                if ("qtydenominator".equals(key)) {
                    BigDecimal qtydenominator = (BigDecimal) newObj;
                    if ((BigDecimal.ZERO.compareTo(qtydenominator) >= 0)) {
                        this.getModel().setValue("qtydenominator", oldValue);
                        break;
                    }
                }
            case "fixscrap":
            case "wastagerateformula":
            case "scraprate":
                // The loss formula holds a choice rather than an amount, so BigDecimal.ONE is
                // passed for it; every other key passes its new numeric value.
                BigDecimal newDecimal = BigDecimal.ONE;
                if (!key.equals("wastagerateformula")) {
                    newDecimal = (BigDecimal) newObj;
                }
                // The recalculation runs only when the row has a material, a source stock id on
                // change bills, a base unit and a quantity type. On the first missing item
                // checkEntryMust shows a tip, and for the last two it also clears the edited
                // field.
                if (this.checkEntryMust(key.toLowerCase(), changeIndex)) {
                    this.getPageCache().put("isIgnoreChangeMftstock", "true");
                    MPDMMftGenStocksUtils.change4qtyRes(key.toLowerCase().trim(), newDecimal, this.getModel(), changeIndex,
                            currentSelectIndex, this.getView());
                }
                break;
            // 超发控制字段
            case "overissuecontrlfield":
                // The panel value decides: "B" computes the upper and lower limits from the
                // selected row, and "A" resets the ratios to zero and the limit quantities to the
                // demand quantity. In both cases the sendable quantity is computed again.
                String overfield = (String) this.getModel().getValue("overissuecontrlfield");
                if ("B".equals(overfield)) {
                    this.getPageCache().put("isIgnoreChangeMftstock", "true");
                    MPDMMftGenStocksUtils.calHighQty(currentSelectIndex, this.getModel(), this.getView(), true);
                    MPDMMftGenStocksUtils.calLowQty(currentSelectIndex, this.getModel(), this.getView(), true);

                } else if ("A".equals(overfield)) {
                    clearLimitQty(currentSelectIndex, currentSelectIndex, "overissuecontrlfield");
                }
                MPDMMftGenStocksUtils.aculCanSendQty(currentSelectIndex, this.getModel(), true);
                break;
            case "qtytype":
                // A new quantity type resets the ratio to 0 over 1 and zeroes every derived
                // quantity on the row.
                this.getModel().setValue("qtydenominator", BigDecimal.ONE, changeIndex);
                this.getModel().setValue("qtynumerator", BigDecimal.ZERO, changeIndex);
                this.getModel().setValue("standqty", BigDecimal.ZERO, changeIndex);
                this.getModel().setValue("demandqty", BigDecimal.ZERO, changeIndex);
                this.getModel().setValue("unissueqty", BigDecimal.ZERO, changeIndex);
                this.getModel().setValue("useqty", BigDecimal.ZERO, changeIndex);
                this.getModel().setValue("wipqty", BigDecimal.ZERO, changeIndex);

                // The panel's WIP and used quantities are zeroed without a row index, whichever
                // row is selected.
                this.getModel().setValue("useqtyfield", BigDecimal.ZERO);
                this.getModel().setValue("wipqtyfield", BigDecimal.ZERO);
                break;

            // 是否允许负超发
            case "iscannegative":
                // Toggling negative over-issue clears the limits, sets the actual issue quantity
                // to the demand quantity or to zero, and recolours the quantity cells; changeColor
                // reads the selected row.
                clearLimitQty(changeIndex, currentSelectIndex, "iscannegative");
                changeColor();
                break;
            // 未发数量
            case "unissueqty":
                // This key passes the guard, so an unissued quantity written by any cascade still
                // refreshes the sendable quantity of its row.
                MPDMMftGenStocksUtils.aculCanSendQty(changeIndex, this.getModel(), isShow);
                break;
            // 上限控制
            case "issinhighlimitfield":
                // The upper limit ratio gives a new upper quantity through calHighQty, and the
                // sendable quantity follows it.
                MPDMMftGenStocksUtils.calHighQty(currentSelectIndex, this.getModel(), this.getView(), true);
                MPDMMftGenStocksUtils.aculCanSendQty(currentSelectIndex, this.getModel(), true);
                break;
            // The quantity-based limit fields call calHighLimit and calLowLimit, while the ratio
            // fields above call calHighQty and calLowQty.
            case "extraratioqtyfield":
                this.getPageCache().put("isIgnoreChangeMftstock", "true");
                MPDMMftGenStocksUtils.calHighLimit(currentSelectIndex, this.getModel(), this.getView());
                MPDMMftGenStocksUtils.aculCanSendQty(currentSelectIndex, this.getModel(), true);
                break;
            case "extraratioqty":
                this.getPageCache().put("isIgnoreChangeMftstock", "true");
                MPDMMftGenStocksUtils.aculCanSendQty(changeIndex, this.getModel(), isShow);
                break;
            case "issinlowlimitfield":
                this.getPageCache().put("isIgnoreChangeMftstock", "true");
                MPDMMftGenStocksUtils.calLowQty(currentSelectIndex, this.getModel(), this.getView(), true);
                break;
            case "lackraitioqtyfield":
                this.getPageCache().put("isIgnoreChangeMftstock", "true");
                MPDMMftGenStocksUtils.calLowLimit(currentSelectIndex, this.getModel(), this.getView());
                break;

            case "warehousefield":
                // 赋值对应warehouseid
                this.getModel().setValue("warehouseid", newObj, currentSelectIndex);
                this.getModel().setValue("locationfield", null);
                this.getModel().setValue("location", null, currentSelectIndex);
                // 供应仓位
                this.lockLocationField(newObj, currentSelectIndex);
                break;
            case "outwarehousefield":
                // 赋值对应的outwarehouseid
                this.getModel().setValue("outwarehouseid", newObj, currentSelectIndex);
                this.getModel().setValue("outlocationfield", null);
                this.getModel().setValue("outlocation", null, currentSelectIndex);
                // 调出仓位
                this.lockOutLocationField(newObj, currentSelectIndex);
                break;
            case "batchno":
                this.getPageCache().put("isIgnoreChangeMftstock", "true");
                DynamicObject stockEntry = this.getModel().getEntryRowEntity("stockentry", changeIndex);
                String lotnumber = stockEntry.getString("batchno");
                if (lotnumber != null) {
                    lotnumber = lotnumber.replaceAll("\u3000", " ").trim();
                    this.getModel().setValue("batchno", lotnumber, changeIndex);
                }
                this.getModel().setValue("lot", null, changeIndex);
                this.getPageCache().put("isIgnoreChangeMftstock", "false");
                break;
            case "childauxpropertyid":
                // The aux property is copied to the panel inside beginInit and endInit, so no
                // change event is raised, and the panel field is then refreshed by hand.
                getModel().beginInit();
                getModel().setValue("auxpropertyfield", newObj);
                getModel().endInit();
                getView().updateView("auxpropertyfield");
                break;
            case "demanddate":
                this.getModel().setValue("demanddatefield", newObj, changeIndex);
                break;
            default:break;
        }
        // Every normal exit from the dispatch passes here; the exit for a change without a row
        // resets the flag itself, and changeUseratio resets it before it throws.
        this.getPageCache().put("isIgnoreChangeMftstock", "false");
    }

    /**
     * Loads the clicked stockentry row into the panel. Then the two-argument overload greys the
     * header fields when that row has downstream documents.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        if (StringUtils.equals("stockentry", entryGrid.getKey())) {
            DynamicObject entryentity = this.getModel().getEntryRowEntity("stockentry", this.getSelectEntryRowIndex());
            showEntryDetail(entryentity);
            this.showEntryDetail(entryentity, this.getSelectEntryRowIndex());
        }
    }

    /**
     * Runs after the data is bound. It shows the upstream order status on bills that are not
     * change bills, greys the whole panel, drops empty rows, and applies row locks and jump-level
     * locks. Draft bills (billstatus "A") then also get material, downstream and plan-order locks,
     * and the modify button follows the batch operation lock.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject orderEntry = (DynamicObject) this.getModel().getValue("orderentryid");
        // 非变更单据时显示上游订单状态
        if (orderEntry != null &&!EntityNameUtils.getAllStockChangeName().contains(this.getModel().getDataEntityType().getName())){
            String stockName = this.getModel().getDataEntityType().getName();
            // The status source depends on the entity: a purchase order for om_componentlist, a
            // purchase application for om_mftstockplan, and MPDMMftGenStocksUtils.setOrderStatus
            // for every other type.
            if(StringUtils.equals(stockName,"om_componentlist")){
                QFilter orderEntryFilter = new QFilter("billentry.id", "=", orderEntry.getPkValue());
                // The purchase order is found by one of its billentry ids, so it is the order that
                // holds the linked order entry.
                DynamicObject purOrder = BusinessDataServiceHelper.loadSingle("pm_om_purorderbill", "id,name,billno,billstatus", new QFilter[] {orderEntryFilter });
                if (purOrder != null){
                    String billstatus = purOrder.get("billstatus")==null?"":purOrder.getString("billstatus");
                    this.getModel().setValue("orderstatus", OrderStatusEnum.getName(billstatus));
                    // Writing the status marks the bill dirty, so the dirty mark is cleared
                    // straight after.
                    this.getView().getModel().setDataChanged(false);
                }
            }else if(StringUtils.equals(stockName,"om_mftstockplan")){
                // Here the header order entry holds the purchase application itself, so it is
                // matched by the bill id.
                QFilter purApplyBillFilter = new QFilter("id", "=", orderEntry.getPkValue());
                DataSet ds = QueryServiceHelper.queryDataSet(
                        ManufstockTplEdit.class.getName(),
                        "pm_purapplybill",
                        "id,billno,billstatus",
                        purApplyBillFilter.toArray(),
                        null);
                try{
                    String billstatus=null;
                    // When several rows match, the last one's status is used; with no row
                    // billstatus stays null and null is passed to OrderStatusEnum.getName.
                    for(Row row:ds) {
                        billstatus = row.get("billstatus")==null?"":row.getString("billstatus");
                    }
                    this.getModel().setValue("orderstatus", OrderStatusEnum.getName(billstatus));
                    this.getView().getModel().setDataChanged(false);
                }finally{
                    if (ds != null) {
                        ds.close();
                    }
                }
            }else{
                MPDMMftGenStocksUtils.setOrderStatus(getModel(), this.getView());
            }
        }

        // 所有字段置灰
        setControlState(false);
        // Empty rows are removed before the locking steps below address rows by index.
        this.getModel().clearNoDataRow();
        this.getModel().forceClearNoDataRow();

        // 设置使用比例 文本框置灰
        MPDMMftGenStocksUtils.setUseratioEnable(this.getModel(), this.getView());

        //行锁定
        this.rowLock();

        //层级分录明细置灰
        lockJumpLevelRowData();

        // Non-draft bills stop here with every panel field grey; only draft bills go on to the
        // material, downstream and plan-order locks.
        String billstatus = this.getModel().getValue("billstatus").toString();
        if (!"A".equals(billstatus)) {
            return;
        }

        // 设置物料可改字段
        MPDMMftGenStocksUtils.setMaterialEnable(this.getModel(), this.getView());
        logger.info("控制存在下游单据可修改字段");
        // lockPushEntryRow returns early on new bills and change bills, so only saved bills that
        // are not change bills get downstream row locks.
        this.lockPushEntryRow();
        this.lockSrcPlanOrder();

        // The modify button is disabled while a batch operation holds a lock on this bill; the
        // StringBuilder receives a message that is not shown.
        this.getView().setEnable(!BatchMaintainHelper.checkLockedByBatchOp(
                this.getModel().getDataEntityType().getName(),
                String.valueOf(this.getModel().getDataEntity().getPkValue()), new StringBuilder()),
                new String[] {"bar_modify"});
    }

    /**
     * Entry deletion is refused for rows that came from BOM expansion or a recipe (sourcetype "F")
     * and for rows with downstream documents. After that, save, submit and updatesave go to
     * validateSave, and change, omchange and propchange go to validateChange.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        FormOperate op = (FormOperate) e.getSource();
        String name = this.getModel().getDataEntityType().getName();
        // These checks run only for bills that are not change bills and only when a row is
        // selected.
        if ((this.getSelectEntryRowIndex() != -1) && StringUtils.equals("deleteentry", op.getOperateKey())
                && !EntityNameUtils.getAllStockChangeName().contains(name)) {
            EntryGrid entryGrid = this.getView().getControl("stockentry");
            int[] selectRows = entryGrid.getSelectRows();
            List<Integer> errorList = new ArrayList<>(selectRows.length);
            List<Integer> pushRows = new ArrayList<>(selectRows.length);
            // Row numbers are 1-based for the messages. Example: with indexes 0 and 2 selected and
            // index 2 BOM-expanded, the deletion is cancelled with row 3 not manually added.
            // Expanded or recipe rows are reported before any downstream check, even when other
            // selected rows were pushed.
            for (int i : selectRows) {
                Boolean isbomextend = (Boolean) this.getModel().getValue("isbomextend", i);
                Boolean isRecipe = "F".equals(this.getModel().getValue("sourcetype", i));
                DynamicObject stockEntry = this.getModel().getEntryRowEntity("stockentry", i);
                // 分录是否存在下游单据
                boolean isPush = BFTrackerServiceHelper.isPush(name, "stockentry", Long.parseLong(stockEntry.getPkValue().toString()));
                // 手工新增的分录
                if (!(isbomextend || isRecipe)) {
                    if (isPush) {
                        pushRows.add(i + 1);
                    }
                } else {
                    errorList.add(i + 1);
                }
            }
            // The origin message wins, and the downstream message shows only when every selected
            // row was manually added.
            if (!errorList.isEmpty()) {
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("第%1$s行分录不是手工新增。", "ManufstockTplEdit_40", "bd-mpdm-formplugin", new Object[0]),
                                errorList.stream().map(String::valueOf).collect(Collectors.joining(","))));
                e.setCancel(true);
                return;
            }
            if (!pushRows.isEmpty()) {
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("第%1$s行分录存在下游单据。", "ManufstockTplEdit_41", "bd-mpdm-formplugin", new Object[0]),
                                pushRows.stream().map(String::valueOf).collect(Collectors.joining(","))));
                e.setCancel(true);
                return;
            }
        }
        // validateSave loops over this row count.
        int rowcount = this.getModel().getEntryRowCount("stockentry");
        //保存、提交校验
        if (StringUtils.equals("save", op.getOperateKey()) || StringUtils.equals("submit", op.getOperateKey())
                || "updatesave".equals(op.getOperateKey())) {
            validateSave(rowcount, e, op.getOperateKey());
        }
        //变更校验
        else if (StringUtils.equals("change", op.getOperateKey())
                || StringUtils.equals("omchange", op.getOperateKey())
                || "propchange".equals(op.getOperateKey())) {
            validateChange(e);
        }
    }

    /**
     * The callback id is the operation key that validateSave passed when raising the confirm, so
     * it tells which operation to invoke again.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        // This handles the reply to the confirm raised by validateSave. "Yes" re-runs the same
        // operation with afterconfirm set, which makes validateSave skip its checks. "No" leaves the
        // operation cancelled and resets demand dates that fall on non-working days.
        if (StringUtils.equals("save", messageBoxClosedEvent.getCallBackId())
                || StringUtils.equals("submit", messageBoxClosedEvent.getCallBackId())
                || StringUtils.equals("updatesave", messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("afterconfirm", "true");
                this.getView().invokeOperation(messageBoxClosedEvent.getCallBackId(), operateOption);
            } else {
                // Demand dates are moved to the order entry's planned begin time in
                // updateDemandDate.
                updateDemandDate();
            }
        }
    }

    /**
     * Every row of a multi-row add gets its use ratio cell locked individually.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        if (StringUtils.equals("stockentry", e.getEntryProp().getName())) {
            RowDataEntity[] rows = e.getRowDataEntities();
            for (RowDataEntity row : rows) {
                int rowIndex = row.getRowIndex();
                //手工新增的分录不允许编辑使用比例
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] {"useratio"});
            }
        }
    }

    /**
     * After any operation the cached data of the entry type is evicted. Then, by operation key,
     * the panel is reloaded from the selected row, the upstream order is opened, or the locks from
     * afterBindData are applied again after unaudit or unsubmit.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("stockentry");
        if (!entryEntity.isEmpty()){
            // The first row's entity type keys the DataEntityCacheManager, and removeByDt clears
            // the cache kept for that type; with no rows nothing is evicted.
            IDataEntityType dataEntityType = entryEntity.get(0).getDataEntityType();
            DataEntityCacheManager cacheManager = new DataEntityCacheManager(dataEntityType);
            cacheManager.removeByDt();
        }
        // updatestock is followed by a full refresh of the form.
        if ("updatestock".equals(e.getOperateKey())) {
            this.getView().invokeOperation("refresh");
        }
        // After a deletion the first row still selected is shown, or the panel is cleared when
        // none remains selected.
        if (StringUtils.equals("deleteentry", e.getOperateKey())) {
            EntryGrid entryGrid = this.getView().getControl("stockentry");

            if (entryGrid.getSelectRows().length == 0) {
                showEntryDetail(null);
                return;
            }
            int rowIndex = entryGrid.getSelectRows()[0];
            DynamicObject entry = this.getModel().getEntryRowEntity("stockentry", rowIndex);
            showEntryDetail(entry);
        }

        // A new row is shown in the panel; on pom_mftstock with a header order entry, its demand
        // date first takes that entry's planned begin time.
        if (StringUtils.equals("newentry", e.getOperateKey())) {
            EntryGrid entryGrid = this.getView().getControl("stockentry");

            if (entryGrid.getSelectRows().length == 0) {
                showEntryDetail(null);
                return;
            }
            int rowIndex = entryGrid.getSelectRows()[0];

            String entityName = this.getModel().getDataEntityType().getName();
            DynamicObject orderEntry = (DynamicObject) this.getModel().getValue("orderentryid");
            if (StringUtils.equals(entityName, "pom_mftstock") && orderEntry != null) {
                this.getModel().setValue("demanddate", orderEntry.get("planbegintime"), rowIndex);
            }

            DynamicObject entry = this.getModel().getEntryRowEntity("stockentry", rowIndex);
            showEntryDetail(entry);
        }
        // The upstream order id is stored as text in orderid. The upstream form id comes from
        // EntityNameUtils.getEntityName(1, 0, ...) for this bill's entity, and the same id is used
        // to load the order.
        if ("trackorder".equals(e.getOperateKey())) {
            //跳转到上游订单
            String orderid = (String) this.getModel().getValue("orderid");

            BillShowParameter showParameter = new BillShowParameter();

            QFilter[] searchFilterList = {new QFilter("id", "=", Long.parseLong(orderid))};
            // 查找上游订单
            DynamicObject order = null;
            String name = this.getModel().getDataEntityType().getName();

            showParameter.setFormId(EntityNameUtils.getEntityName(1, 0, name));
            order = BusinessDataServiceHelper.loadSingle(EntityNameUtils.getEntityName(1, 0, name), "id", searchFilterList);
            // When no order matches, the show parameter gets no primary key and the form is opened
            // anyway, read-only in a new main tab.
            if (order != null) {
                showParameter.setPkId(order.get(0));
            }

            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        } else if (StringUtils.equals("draw", e.getOperateKey())) {
            EntryGrid entryGrid = this.getView().getControl("stockentry");

            if (entryGrid.getSelectRows().length == 0) {
                showEntryDetail(null);
                return;
            }
            int rowIndex = entryGrid.getSelectRows()[0];

            DynamicObject entry = this.getModel().getEntryRowEntity("stockentry", rowIndex);
            showEntryDetail(entry);
        }
        // After unaudit or unsubmit the panel is reloaded from the selected row, and rows from
        // plan orders get entryrequiretype locked again.
        if ("unaudit".equals(e.getOperateKey()) || "unsubmit".equals(e.getOperateKey())) {
            int selectEntryRowIndex = getSelectEntryRowIndex();
            DynamicObject entryentity = this.getModel().getEntryRowEntity("stockentry", selectEntryRowIndex);
            showEntryDetail(entryentity);
            this.showEntryDetail(entryentity, this.getSelectEntryRowIndex());
            //来源于计划订单的分录锁定需求类型
            this.lockSrcPlanOrder();
        }
        // Material enable states and downstream row locks from afterBindData are applied again for
        // the bill that is editable once more.
        if ("unaudit".equals(e.getOperateKey()) || "unsubmit".equals(e.getOperateKey())) {
            MPDMMftGenStocksUtils.setMaterialEnable(this.getModel(), this.getView());
            this.lockPushEntryRow();
        }
        // Submit reads the model's current row index rather than the grid selection, then repaints
        // the whole view.
        if ("submit".equals(e.getOperateKey())) {
            int rowIndex = this.getModel().getEntryCurrentRowIndex("stockentry");
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("stockentry", rowIndex);
            showEntryDetail(entryRowEntity);
            this.getView().updateView();
        }
        // Moving to the previous or next entry reloads the panel from the newly selected row.
        if ("previousentry".equals(e.getOperateKey()) || "nextentry".equals(e.getOperateKey())) {
            DynamicObject entryentity = this.getModel().getEntryRowEntity("stockentry", getSelectEntryRowIndex());
            showEntryDetail(entryentity);
        }
    }

    /**
     * Runs when data is loaded. It resets the change guard, sets the loss formula mandatory from
     * the transaction type, expands the tree grid and colours the demand and actual issue cells of
     * every row.
     */
    @Override
    public void afterLoadData(EventObject e) {
        // Starting at "false" lets propertyChanged handle the first user edit.
        this.getPageCache().put("isIgnoreChangeMftstock", "false");

        // With no transaction type, the mandatory mark of the loss formula is left as the form
        // defines it.
        FieldEdit fe = this.getView().getControl("wastagerateformula");
        DynamicObject tran = (DynamicObject) this.getModel().getValue("transactiontypeid");
        if (null != tran) {
            boolean isConsiderLoss = tran.getBoolean("isconsiderloss");
            if (isConsiderLoss) {
                fe.setMustInput(true);
            } else {
                fe.setMustInput(false);
            }
        }
        //展开树
        TreeEntryGrid grid = this.getView().getControl("stockentry");
        // The grid is expanded so child rows of the tree are visible on load.
        grid.setCollapse(false);
        //允许负超发的分录数量显示红色
        DynamicObjectCollection stockentry = (DynamicObjectCollection) this.getModel().getValue("stockentry");
        // Rows that allow negative over-issue show demand and actual issue quantities in red
        // (#ff0000), all other rows in black.
        if (!stockentry.isEmpty()) {
            for (int i = 0; i < stockentry.size(); i++) {
                Boolean iscannegative = (Boolean) stockentry.get(i).get("iscannegative");
                String foreColor = "#000000";
                if (iscannegative) {
                    foreColor = "#ff0000";
                }
                this.setColumsColor(foreColor, this.getView(), "demandqty", i);
                this.setColumsColor(foreColor, this.getView(), "actissueqty", i);
            }
        }
    }

    /**
     * 设置单据分录行进行行锁
     */
    private void rowLock() {
        // Rows whose srcsegresentry flag is on are collected by index and locked in one setRowLock
        // call. The containsProperty check lets entity types without that field skip it.
        HashSet<Integer> rowLockSet = new HashSet<>(16);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectCollection stockEntries = dataEntity.getDynamicObjectCollection("stockentry");
        for (int i=0;i<stockEntries.size();i++) {
            DynamicObject stockEntry = stockEntries.get(i);
            if (stockEntry.containsProperty("srcsegresentry") && stockEntry.getBoolean("srcsegresentry")) {
                rowLockSet.add(i);
            }
        }
        if (!rowLockSet.isEmpty()) {
            EntryGrid entryGrid = this.getView().getControl("stockentry");
            int[] rowLock = rowLockSet.stream().mapToInt(Integer::intValue).toArray();
            entryGrid.setRowLock(true,rowLock);
        }
    }

    /**
     * 根据上游订单分录携带跟踪号、项目和WBS
     *
     * @param currentSelectIndex 当前选择行
     */
    private void requireTypeCarryValue(int currentSelectIndex, String name) {
        // Finds the upstream order entry for the row and copies track number, project and WBS from
        // it. pom_mftstock, om_mftstock and om_componentlist use the header order entry id. The
        // change types pom_xmftstock, om_xmftstock and om_xxcomponentlist first read orderentryid
        // from the source stock list named by the row's stockid. Any other entity name returns
        // with nothing changed.
        DynamicObject stockEntry = this.getModel().getEntryRowEntity("stockentry", currentSelectIndex);
        long orderEntryId = (long) this.getModel().getValue("orderentryid_id");
        String orderName = "pom_mftorder";
        switch (name) {
            case "pom_mftstock":
                break;
            case "pom_xmftstock":
                String pomstockid = stockEntry.getString("stockid");
                // A blank or null stockid becomes 0 and keeps the header order entry id; for
                // example stockid "" gives 0, so the header id is used.
                long pomStockId = "".equals(pomstockid) || pomstockid == null ? 0L : Long.parseLong(pomstockid);
                if (pomStockId != 0L) {
                    DynamicObject stock = QueryServiceHelper.queryOne(
                            "pom_mftstock", "orderentryid", new QFilter[]{new QFilter("id", "=", pomStockId)});
                    orderEntryId = stock.getLong("orderentryid");
                }
                break;
            case "om_mftstock":
                orderName = "om_mftorder";
                break;
            case "om_xmftstock":
                orderName = "om_mftorder";
                String omstockid = stockEntry.getString("stockid");
                long omStockId = "".equals(omstockid) || omstockid == null ? 0L : Long.parseLong(omstockid);
                if (omStockId != 0L) {
                    DynamicObject stock = QueryServiceHelper.queryOne(
                            "om_mftstock", "orderentryid", new QFilter[]{new QFilter("id", "=", omStockId)});
                    orderEntryId = stock.getLong("orderentryid");
                }
                break;
            case "om_componentlist":
                orderName = "pm_om_purorderbill";
                break;
            case "om_xxcomponentlist":
                orderName = "pm_om_purorderbill";
                String stockid = stockEntry.getString("stockid");
                long comStockId = "".equals(stockid) || stockid == null ? 0L : Long.parseLong(stockid);
                if (comStockId != 0L) {
                    DynamicObject stock = QueryServiceHelper.queryOne(
                            "om_componentlist", "orderentryid", new QFilter[]{new QFilter("id", "=", comStockId)});
                    orderEntryId = stock.getLong("orderentryid");
                }
                break;
            default:return;
        }
        // 清空值
        this.getModel().setValue("entrytracknumber", null, currentSelectIndex);
        this.getModel().setValue("entrybdproject", null, currentSelectIndex);
        this.getModel().setValue("entrywbs", null, currentSelectIndex);
        // The three fields were cleared just above, so they stay empty when no upstream order or
        // matching entry is found. Purchase orders keep their entries in billentry and name the
        // project field "project"; the other order types use treeentryentity and "bdproject".
        String selectFields = "treeentryentity,tracknumber,bdproject,wbs";
        String qFilterFields = "treeentryentity.id";
        if ("pm_om_purorderbill".equals(orderName)) {
            selectFields = "billentry,tracknumber,project,wbs";
            qFilterFields = "billentry.id";
        }
        DynamicObject order = BusinessDataServiceHelper.loadSingle(orderName, selectFields,
                new QFilter[]{new QFilter(qFilterFields, "=", orderEntryId)});
        //上游订单不存在时不处理
        if (order == null) {
            return;
        }
        DynamicObjectCollection treeEntries = order.getDynamicObjectCollection(
                "pm_om_purorderbill".equals(orderName) ? "billentry" : "treeentryentity");
        // Only the entry whose id equals orderEntryId is copied into the row, and the views are
        // refreshed only for columns this entity has.
        for (DynamicObject orderEntry : treeEntries) {
            long entryId = orderEntry.getLong("id");
            if (entryId == orderEntryId) {
                CreateStockUtils.setStockEntryFieldByOrderEntry(stockEntry, orderEntry, name);
                if (stockEntry.containsProperty("entrytracknumber")){
                    this.getView().updateView("entrytracknumber", currentSelectIndex);
                }
                if (stockEntry.containsProperty("entrybdproject")){
                    this.getView().updateView("entrybdproject", currentSelectIndex);
                    this.getView().updateView("entrybdprojectname", currentSelectIndex);
                }
                if (stockEntry.containsProperty("entrywbs")) {
                    this.getView().updateView("entrywbs", currentSelectIndex);
                }
            }
        }
    }
    /**
     * 分录存在下游单据时锁定非分录字段
     */
    private void showEntryDetail(DynamicObject stockEntry, int i) {
        // Works out the header fields that are neither entry fields nor listed in
        // ManufstockTplHelper.xentryfields. The use ratio and material enable states are applied
        // again first, then those header fields are greyed when the row has downstream documents,
        // so the greying is applied last.
        IDataEntityType dt = this.getModel().getDataEntity().getDataEntityType();
        String[] propertyNames = MetaDataHelper.getAllPropertyNameNoEntry(dt);
        String[] diffProperties = getDifferentFromString(propertyNames, ManufstockTplHelper.xentryfields);
        if (stockEntry == null) {
            return;
        }
        // 设置使用比例 文本框置灰
        MPDMMftGenStocksUtils.setUseratioEnable(this.getModel(), this.getView());
        MPDMMftGenStocksUtils.setMaterialEnable(this.getModel(), this.getView());
        // 分录是否存在下游单据
        boolean isPush = BFTrackerServiceHelper.isPush(this.getModel().getDataEntityType().getName(), "stockentry",
                Long.parseLong(stockEntry.getPkValue().toString()));
        if (isPush) {//存在下游单据：字段置灰
            this.getView().setEnable(Boolean.FALSE, diffProperties);
        }
    }

    /**
     * 获取第一个数组中不在第二个数组中的元素
     *
     * @param first  第一个字符串数组
     * @param second 第二个字符串数组
     * @return 差集
     */
    private String[] getDifferentFromString(String[] first, String[] second) {
        // Set difference with no defined order, and duplicates collapse; for example {a, b, c}
        // minus {b} gives a and c in any order.
        HashSet<String> firstSet = new HashSet<>(Arrays.asList(first));
        HashSet<String> secondSet = new HashSet<>(Arrays.asList(second));
        firstSet.removeAll(secondSet);
        return firstSet.toArray(new String[0]);
    }

    /**
     * 存在下游单据设置分录行字段不可编辑
     */
    private void lockPushEntryRow() {
        // Downstream locks apply only to bills loaded from the database that have a primary key
        // and are not change bills.
        if (!this.getModel().getDataEntity().getDataEntityState().getFromDatabase()) {
            return;
        }
        logger.info("组件清单非新建");
        if (this.getModel().getDataEntity().getPkValue() == null) {
            return;
        }
        if (EntityNameUtils.getAllStockChangeName().contains(this.getModel().getDataEntityType().getName())) {
            return;
        }
        Long pkId = (Long) this.getModel().getDataEntity().getPkValue();
        logger.info("组件清单控制字段锁定" + pkId);
        // 存在下游单据
        List<BFRowLinkDownNode> linkDownNodes = BFTrackerServiceHelper.loadLinkDownNodes(
                this.getModel().getDataEntityType().getName(), new Long[]{pkId}, OperateOption.create());
        // With no downstream link nodes there is nothing to lock.
        if(linkDownNodes == null || linkDownNodes.isEmpty()){
            return;
        }
        logger.info("组件清单非新建");
        // Links come for the whole bill in one call; only nodes whose bill id is this bill
        // contribute their entry ids.
        Set<Long> entryIdsExistLink = new HashSet<>(linkDownNodes.size());
        for(BFRowLinkDownNode node:linkDownNodes){
            if(Long.compare(pkId, node.getRowId().getBillId()) == 0){
                entryIdsExistLink.add(node.getRowId().getEntryId());
            }
        }
        // Each row whose primary key is among the linked entry ids gets the columns in
        // ManufstockTplHelper.entryLockfields disabled.
        DynamicObjectCollection stockDymcol = (DynamicObjectCollection) this.getModel().getValue("stockentry");
        for (int i=0;i<stockDymcol.size();i++) {
            DynamicObject stockEntry = stockDymcol.get(i);
            // 分录是否存在下游单据
            boolean isPush = entryIdsExistLink.contains(stockEntry.getPkValue());
            if (isPush) {
                logger.info("组件清单有下游单据" + i);
                this.getView().setEnable(Boolean.FALSE, i, ManufstockTplHelper.entryLockfields);
            }
        }
    }

    /**
     * 分录字段设置颜色
     *
     * @param foreColor
     * @param view
     * @param columnKey
     * @param index
     */
    private void setColumsColor(String foreColor, IFormView view, String columnKey, int index) {
        // Each call sends the style of one cell, given by row index and column key, as a
        // one-element list.
        EntryGrid grid = view.getControl("stockentry");
        List<CellStyle> rowStyle = new ArrayList<>();
        // 新建样式
        CellStyle cellStyle = new CellStyle();
        //字体颜色
        cellStyle.setForeColor(foreColor);
        //修改的字段
        cellStyle.setFieldKey(columnKey);
        // 设置行
        cellStyle.setRow(index);
        // 提交修改
        cellStyle.setStyles();
        // 设置到rowStyle中
        rowStyle.add(cellStyle);
        grid.setCellStyle(rowStyle);
    }

    /**
     * 改变颜色
     */
    private void changeColor() {
        //获取当前选择的行
        int currentRow = this.getSelectEntryRowIndex();
        // Reads the selected row rather than the changed row; a null flag counts as not allowed
        // and gives black.
        int index = currentRow;
        Boolean value = (Boolean) this.getModel().getValue("iscannegative", currentRow);
        String foreColor = "#000000";
        if ((value != null) && value) {
            foreColor = "#ff0000";
        }
        this.setColumsColor(foreColor, this.getView(), "demandqty", index);
        this.setColumsColor(foreColor, this.getView(), "actissueqty", index);
    }

    /**
     * 需求日期为非工作日时重置为订单计划开始日期
     */
    private void updateDemandDate() {
        // For each row with an order entry, a demand date that is not the organisation's nearest
        // working day is replaced by the order entry's planned begin time. The calendar map is
        // shared across rows so repeated calendar lookups can reuse it.
        int rowcount = this.getModel().getEntryRowCount("stockentry");
        IDataModel model = this.getModel();
        Map<String, Date> calendarInfoMap = new HashMap<>(16);
        // 检查
        for (int index = 0; index < rowcount; index++) {
            Date demanddate = (Date) model.getValue("demanddate", index);
            // Bills that are not change bills use the header order entry; change bills use the
            // row's own entryorderentryid.
            DynamicObject orderdym = (DynamicObject) model.getValue("orderentryid");
            // 变更单据取分录上的订单分录
            if (EntityNameUtils.getAllStockChangeName().contains(model.getDataEntityType().getName())) {
                orderdym = (DynamicObject) model.getValue("entryorderentryid", index);
            }
            // Rows without an order entry are skipped, as the save checks skip them.
            if (orderdym == null) {
                continue;
            }
            Date planbegintime = orderdym.getDate("planbegintime");
            // 获取组织
            DynamicObject org = (DynamicObject) model.getValue("org");
            // The demand date counts as a working day only when the nearest working day falls on
            // the same day.
            Date workDate = CalendarUtils.getRecentleWorkDateNew(org, demanddate, calendarInfoMap);
            // 需求日期和最接近的工作日不等，就表示是非工作日
            if (!CalendarUtils.compateDateAccurateDay(demanddate, workDate)) {
                // updateDemandDateView copies the demand date of the row shown in the panel into
                // demanddatefield.
                this.getModel().setValue("demanddate", planbegintime, index);
                this.updateDemandDateView();
            }
        }
    }

    /**
     * 变更操作校验
     */
    private void validateChange(BeforeDoOperationEventArgs e) {
        // Every failed check adds its text to one message, and the operation is cancelled once at
        // the end. Checks: the transaction type enables stock change, the pom_mftstock order entry
        // has business status "A", and the bill status is "C".
        StringBuilder err = new StringBuilder();
        DynamicObject tran = (DynamicObject) this.getModel().getValue("transactiontypeid");
        boolean isStockChange = tran.getBoolean("isstockchange");
        //事务类型是否启用变更
        if (!isStockChange) {
            //委外事务类型
            if (StringUtils.equals("mpdm_transactout", tran.getDataEntityType().getName())) {
                err.append(ResManager.loadKDString("事务类型未启用委外组件清单变更。",
                        "ManufstockTplEdit_3", "bd-mpdm-formplugin", new Object[0]));
            } else if (StringUtils.equals("om_mftstock", this.getModel().getDataEntityType().getName())) {
                err.append(ResManager.loadKDString("事务类型未启用委外组件清单变更。",
                        "ManufstockTplEdit_3", "bd-mpdm-formplugin", new Object[0]));
            } else if (StringUtils.equals("prop_mftstock", this.getModel().getDataEntityType().getName())) {
                err.append(ResManager.loadKDString("事务类型未启用用料清单变更。",
                        "ManufactureStockList_9", "bd-mpdm-formplugin", new Object[0]));
            } else {
                err.append(ResManager.loadKDString("事务类型未启用生产组件清单变更。",
                        "ManufstockTplEdit_4", "bd-mpdm-formplugin", new Object[0]));
            }
        }
        // Only production stock lists check the business status of their order entry.
        if (StringUtils.equals(this.getModel().getDataEntityType().getName(), "pom_mftstock")) {
            DynamicObject orderentryid = (DynamicObject) this.getModel().getValue("orderentryid");
            // The order entry is reloaded from pom_mftorder with its status fields; when the order
            // is not found, the header value is checked as it is.
            QFilter orderEntryFilter = new QFilter("treeentryentity.id", "=", orderentryid.getPkValue());
            DynamicObject manuorder = BusinessDataServiceHelper.loadSingle("pom_mftorder",
                    "id,name,billno,treeentryentity,treeentryentity.bizstatus,treeentryentity.planstatus,treeentryentity.taskstatus,treeentryentity.pickstatus",
                    new QFilter[]{orderEntryFilter});
            if (manuorder != null){
                orderentryid = MPDMMftGenStocksUtils.getManuEntryByEntryID(manuorder,orderentryid.getPkValue().toString());
            }
            String bizstatus = orderentryid.getString("bizstatus");
            if (!("A").equals(bizstatus)) {
                err.append(ResManager.loadKDString("生产工单业务状态不是正常。",
                        "ManufstockTplEdit_6", "bd-mpdm-formplugin", new Object[0]));
            }
        }
        // 单据状态须为已审核
        String billstatus = (String) this.getModel().getValue("billstatus");
        if (!("C").equals(billstatus)) {
            err.append(ResManager.loadKDString("单据未审核。", "ManufstockTplEdit_7",
                    "bd-mpdm-formplugin", new Object[0]));
        }
        //判断
        if (err.length() > 0) {
            this.getView().showTipNotification(err.toString());
            e.setCancel(true);
        }
    }

    /**
     * 校验保存及提交
     * @param rowcount 行数
     * @param e 操作事件
     * @param saveorsubmit 保存/提交
     */
    private void validateSave(int rowcount, BeforeDoOperationEventArgs e, String saveorsubmit) {
        // Collects 1-based row numbers for each failed rule in one pass, then builds two messages.
        // Hard errors cancel the operation with a tip. Softer findings (replacement ratio sums, no
        // calendar, non-working demand dates) cancel it and ask for confirmation. An operation
        // that carries afterconfirm, set by confirmCallBack after Yes, skips every check.
        IDataModel model = this.getModel();
        FormOperate op = (FormOperate) e.getSource();
        RefObject<String> afterConfirm = new RefObject();
        // Only the presence of afterconfirm is tested, so a re-run after the confirm saves without
        // checking again.
        if (op.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
            return;
        }
        List<Integer> materialList = new ArrayList<>();//物料编码，存储为空的行号
        List<Integer> locationList = new ArrayList<>();//仓位
        List<Integer> backflushtimeList = new ArrayList<>();//倒冲时机
        List<Integer> overissuecontrlList = new ArrayList<>();//超发控制
        List<Integer> demanddateList = new ArrayList<>();//需求日期非工作日
        List<Integer> demandDateNullList = new ArrayList<>();//未找到工作日
        List<Integer> outorgunitList = new ArrayList<>();//调出组织
        List<Integer> wastagerateList = new ArrayList<>();//损耗计算公式
        List<Integer> supplierList = new ArrayList<>(); //货主类型为业务单元，货主为空
        List<Integer> supplyorgList = new ArrayList<>(); //供货组织
        List<Integer> isbackflushList = new ArrayList<>();  //是否倒冲
        List<Integer> issuemodeList = new ArrayList<>(); //领送料方式
        List<Integer> replaceList = new ArrayList<>(); // 使用比例之和
        List<Integer> equalsMainList = new ArrayList<>(); // 物料不可和主产品相同
        String stockName = model.getDataEntityType().getName();
        // Replacement ratio sums are checked only on bills that are not change bills; change bills
        // keep an empty list.
        if (!EntityNameUtils.getAllStockChangeName().contains(stockName)) {
            replaceList = StockCulUtils.getReplaceList(this.getModel());
        }
        DynamicObject transactionType = (DynamicObject) model.getValue("transactiontypeid");// 事务类型
        String bizBomType = "";
        boolean checkMain = false;
        // Whether a component may equal the product: outsourcing types check it unless feedtype is
        // "E", and production types check it unless stockmaterials is "B" or the type is rework.
        // Any other type, or no type, skips the check.
        if (transactionType != null) {
            if ("mpdm_transactout".equals(transactionType.getDataEntityType().getName())) {
                bizBomType = transactionType.getString("feedtype");
                checkMain = !"E".equals(bizBomType);
            } else if ("mpdm_transactproduct".equals(transactionType.getDataEntityType().getName())) {
                bizBomType = transactionType.getString("stockmaterials");
                checkMain = !"B".equals(bizBomType);
                // 重工不限制
                checkMain = TransactionTypeQueryHelper.isReworkTransType(transactionType) ? false : checkMain;
            }
        }
        if (checkMain) {
            equalsMainList = this.getEqualsMainList(
                    this.getModel().getDataEntityType().getName());
        }
        //日期检查--缓存
        Map<String, Date> calendarInfoMap = new HashMap<>(16);
        // 检查
        for (int index = 0; index < rowcount; index++) {
            // 物料
            DynamicObject materialMft = (DynamicObject) model.getValue("materialid", index);
            // A missing material is reported as row index plus one.
            if (materialMft == null) {
                materialList.add(index + 1);
            }
            // 倒冲
            String isbackflush = (String) model.getValue("isbackflush", index);
            // isbackflush must be "A", "B" or "C"; a null value is reported as well.
            if (!("A").equals(isbackflush) && !("B").equals(isbackflush) && !("C").equals(isbackflush)) {
                isbackflushList.add(index + 1);
            }
            String issuemode = (String) model.getValue("issuemode", index);
            // 倒冲时机
            DynamicObject warehouse = (DynamicObject) model.getValue("warehouseid", index);

            // Backflush timing is required only for rows with isbackflush "B" and issue mode "A"
            // or "B", and it must then be "A" or "B".
            if (("B").equals(isbackflush) && (("A").equals(issuemode) || ("B").equals(issuemode))) {
                String backflushtime = (String) model.getValue("backflushtime", index);
                if (!("A").equals(backflushtime) && !("B").equals(backflushtime)) {
                    backflushtimeList.add(index + 1);
                }
            }
            // Over-issue control must be "A" or "B" on rows with issue mode "A" or "B"; other
            // issue modes skip it.
            String overissuecontrl = (String) model.getValue("overissuecontrl", index);
            if (!("A").equals(overissuecontrl) && !("B").equals(overissuecontrl) && (("A").equals(issuemode) || ("B").equals(issuemode))) {
                overissuecontrlList.add(index + 1);
            }

            //仓库不为空时，若开启了仓位管理，则该字段必填
            if (warehouse != null && (("A").equals(issuemode) || ("B").equals(issuemode))) {
                // The location is required when the row has a warehouse, issue mode "A" or "B",
                // isbackflush "B" and a location-managed warehouse.
                Boolean isopenlocation = warehouse.getBoolean("isopenlocation");
                //开启了仓位管理，且仓位为空
                if (("B").equals(isbackflush) && isopenlocation && model.getValue("location", index) == null) {
                    locationList.add(index + 1);
                }
            }
            // 调出组织(委外组件清单启用备料调拨时校验)
            Boolean isstockallot = (Boolean) model.getValue("isstockallot", index);
            // The transfer-out organisation is checked only on om_mftstock, for rows with stock
            // transfer on and issue mode "A" or "B".
            if (isstockallot && StringUtils.equals("om_mftstock", stockName)) {
                Object outorg = model.getValue("outorgunitid", index);
                if (outorg == null && (("A").equals(issuemode) || ("B").equals(issuemode))) {
                    outorgunitList.add(index + 1);
                }
            }
            //公式
            DynamicObject tran = (DynamicObject) this.getModel().getValue("transactiontypeid");
            // The loss formula must be "A" or "B" when the transaction type considers loss;
            // without a transaction type it is not checked.
            boolean isConsiderLoss = tran != null && tran.getBoolean("isconsiderloss");
            if (isConsiderLoss) {
                String wastagerate = (String) this.getModel().getValue("wastagerateformula", index);
                if (!("A").equals(wastagerate) && !("B").equals(wastagerate)) {
                    wastagerateList.add(index + 1);
                }
            }
            //货主类型为业务单元，货主为空 并且 领送料方式为A或B
            String supplymode = (String) this.getModel().getValue("supplymode", index);
            // An owner is required when the owner type is "bos_org" and the issue mode is "A" or
            // "B".
            DynamicObject supplier = (DynamicObject) this.getModel().getValue("supplierid", index);
            if ("bos_org".equals(supplymode) && supplier == null && (("A").equals(issuemode) || ("B").equals(issuemode))) {
                supplierList.add(index + 1);
            }
            // The supply organisation is required for issue mode "A" or "B"; issue mode itself
            // must be "A", "B" or "C".
            DynamicObject supplyorg = (DynamicObject) model.getValue("supplyorgid", index);
            if (supplyorg == null && (("A").equals(issuemode) || ("B").equals(issuemode))) {
                supplyorgList.add(index + 1);
            }
            if (!("A").equals(issuemode) && !("B").equals(issuemode) && !("C").equals(issuemode)) {
                issuemodeList.add(index + 1);
            }
            // -------------------------需求日期--------------------------
            Date demanddate = (Date) model.getValue("demanddate", index);
            // The demand date step is skipped on om_componentlist and om_xxcomponentlist and on
            // rows without an order entry.
            DynamicObject orderdym = (DynamicObject) model.getValue("orderentryid");
            if (!StringUtils.equals(this.getModel().getDataEntityType().getName(), "om_componentlist")
                    && !StringUtils.equals(this.getModel().getDataEntityType().getName(), "om_xxcomponentlist")) {
                // 变更单据
                if (EntityNameUtils.getAllStockChangeName().contains(model.getDataEntityType().getName())) {
                    orderdym = (DynamicObject) model.getValue("entryorderentryid", index);
                } else {
                    orderdym = (DynamicObject) model.getValue("orderentryid");
                }
                if(orderdym != null){
                    Date planendtime = orderdym.getDate("planendtime");
                    Date planbegintime = orderdym.getDate("planbegintime");
                    // A missing demand date takes the planned begin time, and a date after the
                    // planned end is clamped to it. Example: plan from the 1st to the 10th and
                    // demand date the 12th gives the 10th, which is then checked against the
                    // calendar.
                    if (demanddate == null) {
                        demanddate = planbegintime;
                    }
                    if (demanddate.after(planendtime)) {
                        demanddate = planendtime;
                    }
                    // 获取组织
                    DynamicObject org = (DynamicObject) model.getValue("org");
                    // The adjusted date is written back to the row in all three branches, even
                    // when only a warning follows.
                    Date workDate = CalendarUtils.getRecentleWorkDateNew(org, demanddate, calendarInfoMap);
                    // A null working day means no calendar was found or the date is outside it; a
                    // different day means the date is not a working day. Both only lead to the
                    // confirm, not to an error.
                    if (null == workDate) {
                        this.getModel().setValue("demanddate", demanddate, index);
                        demandDateNullList.add(index + 1);
                    } else if (!CalendarUtils.compateDateAccurateDay(demanddate, workDate)) {
                        this.getModel().setValue("demanddate", demanddate, index);
                        demanddateList.add(index + 1);
                    } else {
                        // Only a valid working day also refreshes the panel's demand date.
                        this.getModel().setValue("demanddate", demanddate, index);
                        this.updateDemandDateView();
                    }
                }
            }
        }
        StringBuilder err = new StringBuilder();
        StringBuilder confirmstr = new StringBuilder();
        // The prop_xmftstock wording says material code, and the others say component code.
        boolean isProp = "prop_xmftstock".equals(model.getDataEntityType().getName());
        //判断是否有物料和主产品相等
        if (!equalsMainList.isEmpty()) {
            // Each hard error is the loaded prefix, the row list and a suffix; for example rows 2
            // and 5 give prefix, "2,5", suffix. Errors are joined with no separator in the order
            // they are tested.
            err.append(ResManager.loadKDString("第","ManufstockTplEdit_8",
                    "bd-mpdm-formplugin", new Object[] {}));
            err.append(equalsMainList.stream().map(String::valueOf).collect(Collectors.joining(",")));
            String tip;
            if(isProp){
                tip = ResManager.loadKDString("行分录对应的物料编码等于产品编码。",
                        "ManufstockTplEdit_9_1",
                        "bd-mpdm-formplugin", new Object[] {});
            }else{
                tip = ResManager.loadKDString("行分录对应的组件编码等于产品编码。",
                        "ManufstockTplEdit_9",
                        "bd-mpdm-formplugin", new Object[] {});
            }
            err.append(tip);
        }
        List<String> infoList = new ArrayList<>(10);
        // Replacement ratio findings go to the confirm list, not to the error text, so the user
        // can still continue.
        if (!replaceList.isEmpty()) {
            infoList.add(String.format(
                    ResManager.loadKDString(
                            "第%1$s行分录对应的替代关系使用比例之和应等于100%%或者等于父项物料的使用比例",
                            "ManufstockTplEdit_10", "bd-mpdm-formplugin", new Object[] {}),
                    replaceList.stream().map(String::valueOf).collect(Collectors.joining(","))));
        }
        if (!materialList.isEmpty()) {
            err.append(ResManager.loadKDString("第","ManufstockTplEdit_8",
                    "bd-mpdm-formplugin", new Object[] {}));
            err.append(materialList.stream().map(String::valueOf).collect(Collectors.joining(",")));
            String tip;
            if(isProp){
                tip = ResManager.loadKDString("行分录物料编码必填。", "ManufstockTplEdit_11_1",
                        "bd-mpdm-formplugin", new Object[] {});
            }else{
                tip = ResManager.loadKDString("行分录组件编码必填。", "ManufstockTplEdit_11",
                        "bd-mpdm-formplugin", new Object[] {});
            }
            err.append(tip);
        }
        if (!locationList.isEmpty()) {
            err.append(ResManager.loadKDString("第","ManufstockTplEdit_8",
                    "bd-mpdm-formplugin", new Object[] {}));
            err.append(locationList.stream().map(String::valueOf).collect(Collectors.joining(",")));
            err.append(ResManager.loadKDString("行分录为倒冲组件，且供货仓库启用了仓位管理，请填写“供货仓位”。",
                    "ManufstockTplEdit_36", "bd-mpdm-formplugin", new Object[] {}));
        }
        if (!backflushtimeList.isEmpty()) {
            err.append(ResManager.loadKDString("第","ManufstockTplEdit_8",
                    "bd-mpdm-formplugin", new Object[] {}));
            err.append(backflushtimeList.stream().map(String::valueOf).collect(Collectors.joining(",")));
            err.append(ResManager.loadKDString("行分录倒冲为“始终倒冲”，倒冲时机必填。",
                    "ManufstockTplEdit_14", "bd-mpdm-formplugin", new Object[] {}));
        }
        if (!overissuecontrlList.isEmpty()) {
            err.append(ResManager.loadKDString("第","ManufstockTplEdit_8",
                    "bd-mpdm-formplugin", new Object[] {}));
            err.append(overissuecontrlList.stream().map(String::valueOf).collect(Collectors.joining(",")));
            err.append(ResManager.loadKDString("行分录超发控制必填。",
                    "ManufstockTplEdit_15", "bd-mpdm-formplugin", new Object[] {}));
        }
        if (!outorgunitList.isEmpty()) {
            err.append(ResManager.loadKDString("第","ManufstockTplEdit_8",
                    "bd-mpdm-formplugin", new Object[] {}));
            err.append(outorgunitList.stream().map(String::valueOf).collect(Collectors.joining(",")));
            err.append(ResManager.loadKDString("行分录物料启用备料调拨，调出组织必填。",
                    "ManufstockTplEdit_16", "bd-mpdm-formplugin", new Object[] {}));
        }
        if (!wastagerateList.isEmpty()) {
            err.append(ResManager.loadKDString("第","ManufstockTplEdit_8",
                    "bd-mpdm-formplugin", new Object[] {}));
            err.append(wastagerateList.stream().map(String::valueOf).collect(Collectors.joining(",")));
            err.append(ResManager.loadKDString("行分录损耗计算公式必填。",
                    "ManufstockTplEdit_17", "bd-mpdm-formplugin", new Object[] {}));
        }
        if (!supplierList.isEmpty()) {
            err.append(ResManager.loadKDString("第","ManufstockTplEdit_8",
                    "bd-mpdm-formplugin", new Object[] {}));
            err.append(supplierList.stream().map(String::valueOf).collect(Collectors.joining(",")));
            err.append(ResManager.loadKDString("行分录货主类型为业务单元，货主必填。",
                    "ManufstockTplEdit_18", "bd-mpdm-formplugin", new Object[] {}));
        }
        if (!supplyorgList.isEmpty()) {
            err.append(ResManager.loadKDString("第","ManufstockTplEdit_8",
                    "bd-mpdm-formplugin", new Object[] {}));
            err.append(supplyorgList.stream().map(String::valueOf).collect(Collectors.joining(",")));
            err.append(ResManager.loadKDString("行分录供货组织必填。",
                    "ManufstockTplEdit_19", "bd-mpdm-formplugin", new Object[] {}));
        }
        // This message formats the rows into one loaded template instead of prefix plus suffix.
        if (!isbackflushList.isEmpty()) {
            err.append(String.format(ResManager.loadKDString("第%1$s行分录倒冲必填。", "ManufstockTplEdit_20", "bd-mpdm-formplugin", new Object[] {}),
                    isbackflushList.stream().map(String::valueOf).collect(Collectors.joining(","))));
        }
        if (!issuemodeList.isEmpty()) {
            err.append(ResManager.loadKDString("第","ManufstockTplEdit_8",
                    "bd-mpdm-formplugin", new Object[] {}));
            err.append(issuemodeList.stream().map(String::valueOf).collect(Collectors.joining(",")));
            err.append(ResManager.loadKDString("行分录领送料方式必填。",
                    "ManufstockTplEdit_21", "bd-mpdm-formplugin", new Object[] {}));
        }
        // Calendar findings join row numbers with a full-width comma, while the hard errors use an
        // ASCII comma.
        if (!demandDateNullList.isEmpty()) {
            String info = String.format(ResManager.loadKDString(
                    "第%1$s行分录未找到生产组织设置的生产日历或需求日期不在日历设置中日历的有效期范围内",
                    "ManufstockTplEdit_42",
                    "bd-mpdm-formplugin", new Object[] {}), Joiner.on("，").join(demandDateNullList));
            infoList.add(info);
        }
        if (!demanddateList.isEmpty()) {
            String info = String.format(ResManager.loadKDString("第%1$s行分录需求日期不在工作日内",
                    "ManufstockTplEdit_43",
                    "bd-mpdm-formplugin", new Object[] {}), Joiner.on("，").join(demanddateList));
            infoList.add(info);
        }
        // All soft findings are joined into one question that ends with a continue prompt.
        if (CollectionUtils.isNotEmpty(infoList)) {
            String info = String.format(ResManager.loadKDString("%1$s，是否继续？",
                    "ManufstockTplEdit_44",
                    "bd-mpdm-formplugin", new Object[] {}), Joiner.on("，").join(infoList));
            confirmstr.append(info);
        }
        // Errors win: the confirm is shown only when there are no hard errors.
        if (err.length() > 0) {
            this.getView().showTipNotification(err.toString());
            e.setCancel(true);

        } else if ((confirmstr.length() > 0) && !op.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
            // The listener's callback id is the operation key, which confirmCallBack uses to
            // invoke the same operation again; the current run is cancelled meanwhile.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(saveorsubmit, this);
            String confirmTip = confirmstr.toString();
            this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    confirmCallBacks);
            e.setCancel(true);
        }
    }

    /**
     * 获取和主产品相等的物料
     * @param entityName 表单标识
     * @return 错误物料
     */
    private List<Integer> getEqualsMainList(String entityName) {
        // Returns 1-based rows whose material equals the product. Change bills check only rows
        // with entrychangetype "A" against the row's own productno, and need both ids non-empty.
        // om_componentlist compares master ids of header product and row material. Every other
        // type compares the header product id with the row material id directly.
        List<Integer> equalsMainList = new ArrayList<>();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("stockentry");
        if (EntityNameUtils.getAllStockChangeName().contains(entityName)) {
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject entry = entryEntity.get(i);
                String changeType = entry.getString("entrychangetype");
                //只有新增时验证
                if ("A".equals(changeType)) {
                    String productId = "";
                    DynamicObject productDym = entry.getDynamicObject("productno");
                    if (productDym != null) {
                        productId = productDym.getPkValue().toString();
                    }
                    DynamicObject material = entry.getDynamicObject("materialid");
                    String materialId = "";
                    if (material != null) {
                        materialId = material.getPkValue().toString();
                    }
                    if (productId.equals(materialId) && StringUtils.isNotEmpty(productId)
                            && StringUtils.isNotEmpty(materialId)) {
                        equalsMainList.add(i + 1);
                    }
                }
            }
        } else if (entityName.equals("om_componentlist")) {
            // For om_componentlist both sides are reduced to their masterid, so different records
            // of one base material still count as equal.
            String productId = "";
            DynamicObject productDym = (DynamicObject) this.getModel().getValue("productid");
            if (productDym != null) {
                //基础物料
                productId = productDym.getDynamicObject("masterid").getPkValue().toString();
            }
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject entry = entryEntity.get(i);
                DynamicObject material = entry.getDynamicObject("materialid");
                // 基础物料
                String materialId = "";
                if (material != null) {
                    materialId = material.getDynamicObject("masterid").getPkValue().toString();
                }
                if (productId.equals(materialId)) {
                    equalsMainList.add(i + 1);
                }
            }
        } else {
            // The default branch compares record ids as text, with an empty string for a missing
            // product or material.
            String productId = "";
            DynamicObject productDym = (DynamicObject) this.getModel().getValue("productid");
            if (productDym != null) {
                productId = productDym.getPkValue().toString();
            }
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject entry = entryEntity.get(i);
                DynamicObject material = entry.getDynamicObject("materialid");
                String materialId = "";
                if (material != null) {
                    materialId = material.getPkValue().toString();
                }
                if (productId.equals(materialId)) {
                    equalsMainList.add(i + 1);
                }
            }
        }
        return equalsMainList;
    }

    /**
     * 更新需求日期控件
     */
    private void updateDemandDateView() {
        // seqfield holds the 1-based sequence of the row shown in the panel, so seq minus one is
        // its index; with an empty panel nothing is written.
        Object seqf = this.getModel().getValue("seqfield");
        if (seqf != null) {
            int i = (int) seqf;
            Date demand = (Date) this.getModel().getValue("demanddate", i - 1);
            this.getModel().setValue("demanddatefield", demand);
        }
    }

    /**
     * Enables or disables every editable panel control in one call. showEntryDetail enables them
     * only for draft bills on rows that are not jump-level rows.
     */
    private void setControlState(boolean flag) {
        this.getView().setEnable(flag, new String[] {//右侧面板
                // 组件
                "bomversionfield", "auxpropertyfield",
                // 货主类型
                "supplymodefield", "supplierfield", "supplyorgfield", "warehousefield", "locationfield",
                // 调拨出库
                "outorgunitfield", "outwarehousefield", "outlocationfield",
                // 备料
                "issuemodefield", "backflushfield", "backflushtimefield", "iskeypartfield", "considerminbatchfield",
                // 超发控制
                "overissuecontrlfield", "issinhighlimitfield", "extraratioqtyfield", "issinlowlimitfield",
                "lackraitioqtyfield",
                // 组件
                "leadtimefield", "demanddatefield", "setuplocationfield", "childremarksfield",
                // 需求信息
                "rejectedqtyfield", "feedingqtyfield", "scrapqtyfield", "wipqtyfield", "useqtyfield", "cansendqtyfield", "isstockallotfield",
                "isbulkmaterialfield"});
    }

    /**
     * 切换物料
     * 修改物料基本信息，单位
     * @param newObj
     * @param destObject 单位
     * @param isEntry
     * @param changeIndex 当前修改行
     * @param currentSelectIndex 当前选择行
     */

    private void change4material(Object newObj, String destObject, boolean isEntry, int changeIndex, int currentSelectIndex) {
        // With no material the unit, batch and lot of the row are cleared, and so is the panel
        // unit; the panel batch is cleared only for the selected row. With isEntry false only
        // destObject is cleared, without a row index.
        if (newObj == null) {
            if (isEntry) {
                this.getModel().setValue(destObject, null, changeIndex);
                this.getModel().setValue("materialunitidfield", null);
                this.getModel().setValue("batchno", null, changeIndex);
                this.getModel().setValue("lot", null, changeIndex);
                // 选中行
                if (changeIndex == currentSelectIndex) {
                    // 批号
                    this.getModel().setValue("batchnofield", null);
                }
            } else {
                this.getModel().setValue(destObject, null);
            }

        } else {
            // The base unit comes from the cached master material, not from the production record
            // passed in.
            DynamicObject mateMft = (DynamicObject) newObj;
            DynamicObject material = mateMft.getDynamicObject("masterid");
            material = MaterialQueryHelper.getDataCacheByID(material.getPkValue());
            DynamicObject baseunit = material.getDynamicObject("baseunit");
            // A master material without a base unit leaves the unit unchanged, and isEntry false
            // writes nothing.
            if (baseunit != null) {
                if (isEntry) {
                    // The unit is cleared and then set, on the row and on the panel for the
                    // selected row.
                    this.getModel().setValue(destObject, null, changeIndex);
                    this.getModel().setValue(destObject, baseunit, changeIndex);
                    if (changeIndex == currentSelectIndex) {
                        this.getModel().setValue("materialunitidfield", null);
                        this.getModel().setValue("materialunitidfield", baseunit.get("id"));
                    }
                }
            }
        }
    }

    /**
     * 切换物料
     * 根据物料设置分录备料及超发控制字段
     * @param newObj
     * @param changeIndex
     * @param currentSelectIndex
     */
    private void change4material(Object newObj, int changeIndex, int currentSelectIndex) {
        // The configured code is cleared for any material change, including a cleared material.
        this.getModel().setValue("entryconfiguredcode",null, changeIndex);
        // With no material, backflush becomes "A", key part and minimum batch go off, over-issue
        // control becomes "B" and every limit becomes zero; the panel gets the same values for the
        // selected row.
        if (newObj == null) {
            this.getModel().setValue("isbackflush", "A", changeIndex);
            this.getModel().setValue("iskeypart", Boolean.FALSE, changeIndex);
            this.getModel().setValue("considerminbatch", Boolean.FALSE, changeIndex);
            this.getModel().setValue("overissuecontrl", "B", changeIndex);
            this.getModel().setValue("issinhighlimit", BigDecimal.ZERO, changeIndex);
            this.getModel().setValue("extraratioqty", BigDecimal.ZERO, changeIndex);
            this.getModel().setValue("issinlowlimit", BigDecimal.ZERO, changeIndex);
            this.getModel().setValue("lackraitioqty", BigDecimal.ZERO, changeIndex);
            if (changeIndex == currentSelectIndex) {
                this.getModel().setValue("materielfield", null);
                this.getModel().setValue("backflushfield", Boolean.FALSE);
                this.getModel().setValue("iskeypartfield", Boolean.FALSE);
                this.getModel().setValue("considerminbatchfield", Boolean.FALSE);
                this.getModel().setValue("overissuecontrlfield", "B");
                this.getModel().setValue("issinhighlimitfield", BigDecimal.ZERO);
                this.getModel().setValue("extraratioqtyfield", BigDecimal.ZERO);
                this.getModel().setValue("issinlowlimitfield", BigDecimal.ZERO);
                this.getModel().setValue("lackraitioqtyfield", BigDecimal.ZERO);
            }
        } else {
            String changetype = "A";
            if (StringUtils.equals(changetype, "A")) {
                DynamicObject mtfmaterial = (DynamicObject) newObj;
                // 是否倒冲
                this.getModel().setValue("isbackflush", mtfmaterial.get("isbackflush"), changeIndex);
                // 关键件
                this.getModel().setValue("iskeypart", mtfmaterial.get("iskeypart"), changeIndex);
                // 考虑最小批量
                this.getModel().setValue("considerminbatch", mtfmaterial.get("considerminbatch"), changeIndex);
                // 上限超发比例，默认0
                BigDecimal issinhighlimit = mtfmaterial.get("issinhighlimit") == null ? BigDecimal.ZERO
                        : mtfmaterial.getBigDecimal("issinhighlimit");
                this.getModel().setValue("issinhighlimit", issinhighlimit, changeIndex);

                // The limit quantities come from the row's demand quantity. Example: demand 200
                // with upper ratio 5 gives 200 × (1 + 0.0500) = 210, and lower ratio 5 gives 200 ×
                // 0.95 = 190. Each ratio is divided by 100 to 4 decimals, rounding half up, before
                // the multiply.
                BigDecimal demandQty = (BigDecimal) this.getModel().getValue("demandqty", changeIndex);
                // 上限允发数量（默认需求数量*（1 +超发比例）
                BigDecimal extraratioqty = demandQty
                        .multiply(BigDecimal.ONE.add((issinhighlimit.divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_UP))));
                this.getModel().setValue("extraratioqty", extraratioqty, changeIndex);
                // 下限欠发比例，默认0
                BigDecimal issinlowlimit = mtfmaterial.get("issinlowlimit") == null ? BigDecimal.ZERO
                        : mtfmaterial.getBigDecimal("issinlowlimit");
                this.getModel().setValue("issinlowlimit", issinlowlimit, changeIndex);
                // 下限欠发数量 默认数量*（1-下限欠发比例）
                BigDecimal lackraitioqty = demandQty
                        .multiply(BigDecimal.ONE.subtract((issinlowlimit.divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_UP))));
                this.getModel().setValue("lackraitioqty", lackraitioqty, changeIndex);

                // 选择行
                if (changeIndex == currentSelectIndex) {
                    this.getModel().setValue("materielfield", mtfmaterial);
                    this.getModel().setValue("backflushfield", mtfmaterial.get("isbackflush"));
                    this.getModel().setValue("iskeypartfield", mtfmaterial.get("iskeypart"));
                    this.getModel().setValue("considerminbatchfield", mtfmaterial.get("considerminbatch"));
                    this.getModel().setValue("issinhighlimitfield", issinhighlimit);
                    this.getModel().setValue("extraratioqtyfield", extraratioqty);
                    this.getModel().setValue("issinlowlimitfield", issinlowlimit);
                    this.getModel().setValue("lackraitioqtyfield", lackraitioqty);
                }
                // 超发控制
                String isquotacontrol = mtfmaterial.get("isquotacontrol") == null ? ""
                        : mtfmaterial.getString("isquotacontrol");

                // isquotacontrol "true" gives over-issue control "B"; any other value, including
                // null read as "", gives "A".
                if (StringUtils.equals(isquotacontrol, "true")) {
                    this.getModel().setValue("overissuecontrl", "B", changeIndex);
                    if (changeIndex == currentSelectIndex) {
                        this.getModel().setValue("overissuecontrlfield", "B");

                    }
                } else {
                    this.getModel().setValue("overissuecontrl", "A", changeIndex);
                    if (changeIndex == currentSelectIndex) {
                        this.getModel().setValue("overissuecontrlfield", "A");
                    }
                }
            }
        }
    }

    /**
     * 检查是否为空
     *
     * @param fieldname
     * @return
     */
    private boolean checkFieldValueNull(String fieldname) {
        // Null is empty, a DynamicObject with id 0 or less is empty, and an empty string or "none"
        // in any case is empty; any other value is not empty.
        Object value = this.getModel().getValue(fieldname);
        if (value != null) {
            if (value instanceof DynamicObject) {
                DynamicObject doValue = (DynamicObject) value;
                return doValue.getLong("id") <= 0;
            } else if (value instanceof String) {
                String valuestr = (String) value;
                if (StringUtils.isEmpty(valuestr) || StringUtils.equalsIgnoreCase(valuestr, "none")) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * 显示选择行详情
     *
     * @param entryentity 选择分录
     */
    private void showEntryDetail(DynamicObject entryentity) {
        // A null row just after the panel was cleared returns at once, so repeated clears cost
        // nothing.
        if (entryentity == null && hasShowEntryDetailCache) {
            return;
        }

        logger.info("----------------生产组件清单 点击分录开始加载分录-----------------------------");

        // The panel is written under the change guard, so these setValue calls do not flow back
        // into the row through propertyChanged.
        this.getPageCache().put("isIgnoreChangeMftstock", "true");
        IDataModel model = this.getModel();
        String name = this.getModel().getDataEntityType().getName();
        // Both a row and a grid selection are needed; a row passed while nothing is selected
        // clears the panel.
        if (entryentity != null && getSelectEntryRowIndex() != -1) {

            // Panel controls are editable only for a draft bill on a row that is not a jump-level
            // row.
            if (StringUtils.equals(this.getModel().getValue("billstatus").toString(), "A")
                    && !isJumpLevel(entryentity)) {
                // 暂存 所有字段可编辑(非跳层分录)
                setControlState(true);
            } else {
                // 单据为非暂存状态或者是跳层分录，设置不可编辑
                setControlState(false);
            }

            // The material is written by primary key, and the unit fields are cleared before being
            // set; the location enable state is worked out from the warehouse before the location
            // value is written.
            DynamicObject material = entryentity.getDynamicObject("materialid");

            DynamicObject baseunit = entryentity.getDynamicObject("materialunitid");
            // 序号
            model.setValue("seqfield", entryentity.get("seq"));
            // 物料
            model.setValue("materielfield", material == null ? null : material.getPkValue());
            model.setValue("materialunitidfield", null);
            model.setValue("materialunitidfield_qty", null);
            model.setValue("materialunitidfield", baseunit);
            model.setValue("materialunitidfield_qty", baseunit);
            // 基本信息
            // BOM版本
            model.setValue("bomversionfield", entryentity.get("childbomversion"));
            // 辅助属性
            DynamicObject auxproperty = (DynamicObject) entryentity.get("childauxpropertyid");
            model.setValue("auxpropertyfield", auxproperty);
            // 散装物料
            model.setValue("isbulkmaterialfield", entryentity.get("isbulkmaterial"));
            // 备料调拨
            model.setValue("isstockallotfield", entryentity.get("isstockallot"));
            // 货主类型
            model.setValue("supplymodefield", entryentity.get("supplymode"));
            // 货主
            model.setValue("supplierfield", entryentity.get("supplierid"));
            // 供货组织
            model.setValue("supplyorgfield", entryentity.getDynamicObject("supplyorgid"));
            // 仓库
            model.setValue("warehousefield", entryentity.getDynamicObject("warehouseid"));
            // 锁定供货仓位
            this.lockLocationField(entryentity.getDynamicObject("warehouseid"), this.getSelectEntryRowIndex());
            // 仓位
            model.setValue("locationfield", entryentity.getDynamicObject("location"));
            // 调出组织
            model.setValue("outorgunitfield", entryentity.getDynamicObject("outorgunitid"));
            // 调出仓库
            model.setValue("outwarehousefield", entryentity.getDynamicObject("outwarehouseid"));
            // 锁定调出仓位
            this.lockOutLocationField(entryentity.getDynamicObject("outwarehouseid"), this.getSelectEntryRowIndex());
            // 仓位
            model.setValue("outlocationfield", entryentity.getDynamicObject("outlocation"));
            // 领送料方式
            model.setValue("issuemodefield", entryentity.get("issuemode"));
            // 是否倒冲
            model.setValue("backflushfield", entryentity.get("isbackflush"));
            // Backflush timing, key part, minimum batch and over-issue control follow, then the
            // limit ratios and limit quantities.
            model.setValue("backflushtimefield", entryentity.get("backflushtime"));
            model.setValue("iskeypartfield", entryentity.getBoolean("iskeypart"));
            model.setValue("considerminbatchfield", entryentity.getBoolean("considerminbatch"));
            model.setValue("overissuecontrlfield", entryentity.get("overissuecontrl"));
            // 控制超发信息
            // 上限超发比例
            model.setValue("issinhighlimitfield", entryentity.get("issinhighlimit"));
            // 上限允发数量
            model.setValue("extraratioqtyfield", entryentity.get("extraratioqty"));
            // 下限欠发比例
            model.setValue("issinlowlimitfield", entryentity.get("issinlowlimit"));
            // 下限欠发数量
            model.setValue("lackraitioqtyfield", entryentity.get("lackraitioqty"));
            // 组件
            model.setValue("leadtimefield", entryentity.get("leadtime"));
            // 需求日期
            model.setValue("demanddatefield", entryentity.getDate("demanddate"));
            // 安装位置
            model.setValue("setuplocationfield", entryentity.get("setuplocation"));
            // 备注
            model.setValue("childremarksfield", entryentity.get("childremarks"));
            // 需求信息
            model.setValue("seqfield_qty", entryentity.get("seq"));
            // 物料
            model.setValue("materielfield_qty", material == null ? null : material.getPkValue());
            // 标准数量
            model.setValue("standqtyfield_qty", entryentity.getBigDecimal("standqty"));
            // 需求数量
            model.setValue("demandqtyfield", entryentity.getBigDecimal("demandqty"));
            // 实发数量
            model.setValue("actissueqtyfield", entryentity.getBigDecimal("actissueqty"));
            // 分配数量
            model.setValue("allotqtyfield", entryentity.getBigDecimal("allotqty"));
            // 被退料数量
            model.setValue("rejectedqtyfield", entryentity.getBigDecimal("rejectedqty"));
            // 投料数量
            model.setValue("feedingqtyfield", entryentity.getBigDecimal("feedingqty"));
            // 废料数量
            model.setValue("scrapqtyfield", entryentity.getBigDecimal("scrapqty"));
            // 在制数量
            model.setValue("wipqtyfield", entryentity.getBigDecimal("wipqty"));
            // 耗用数量
            model.setValue("useqtyfield", entryentity.getBigDecimal("useqty"));
            // 可发数量
            model.setValue("cansendqtyfield", entryentity.getBigDecimal("cansendqty"));

            // Aux property and stock transfer locks follow the row's material through
            // setAuxpropLock, which also applies the negative over-issue locks.
            DynamicObject trandym = (DynamicObject) this.getModel().getValue("transactiontypeid");

            // 设置辅助属性是否可编辑
            setAuxpropLock(material, this.getSelectEntryRowIndex(), this.getSelectEntryRowIndex());

            // Backflush timing is grey for outsourcing transaction types and otherwise editable
            // only when the row backflushes ("B"); with no transaction type its state is left as
            // it was.
            if (StringUtils.equals("mpdm_transactout",
                    trandym == null ? "" : trandym.getDataEntityType().getName())) {
                this.getView().setEnable(Boolean.FALSE, "backflushtimefield");
            } else if (trandym != null) {
                // 选中行倒冲
                if ("B".equals(entryentity.get("isbackflush"))) {
                    this.getView().setEnable(Boolean.TRUE, "backflushtimefield");
                } else {
                    this.getView().setEnable(Boolean.FALSE, "backflushtimefield");
                }
            }

            // 开工前倒冲
            if (("pom_mftstock".equals(name)) || ("pom_xmftstock".equals(name))) {
                // Only pom_mftstock and pom_xmftstock have the begin-work backflush field, on the
                // fill side and on the clear side.
                model.setValue("beginworkbffield", entryentity.get("beginworkbf"));
            }
        } else {
            // The clear path sets the reference fields to null but the extra quantities to zero
            // and the flags to false, then greys the whole panel.
            model.setValue("seqfield", null);
            model.setValue("materielfield", null);
            model.setValue("materialunitidfield", null);
            model.setValue("bomversionfield", null);
            model.setValue("auxpropertyfield", null);
            model.setValue("supplymodefield", null);
            model.setValue("supplierfield", null);
            model.setValue("supplyorgfield", null);
            model.setValue("warehousefield", null);
            model.setValue("locationfield", null);
            model.setValue("outorgunitfield", null);
            model.setValue("outwarehousefield", null);
            model.setValue("outlocationfield", null);
            model.setValue("issuemodefield", null);
            model.setValue("backflushfield", null);
            model.setValue("backflushtimefield", null);
            model.setValue("iskeypartfield", Boolean.FALSE);
            model.setValue("considerminbatchfield", Boolean.FALSE);
            model.setValue("overissuecontrlfield", null);
            model.setValue("issinhighlimitfield", null);
            model.setValue("extraratioqtyfield", null);
            model.setValue("issinlowlimitfield", null);
            model.setValue("lackraitioqtyfield", null);
            model.setValue("leadtimefield", null);
            model.setValue("demanddatefield", null);
            model.setValue("setuplocationfield", null);
            model.setValue("childremarksfield", null);
            model.setValue("seqfield_qty", null);
            model.setValue("materielfield_qty", null);
            model.setValue("materialunitidfield_qty", null);
            model.setValue("standqtyfield_qty", null);
            model.setValue("demandqtyfield", null);
            model.setValue("actissueqtyfield", null);
            model.setValue("allotqtyfield", null);
            model.setValue("rejectedqtyfield", BigDecimal.ZERO);
            model.setValue("feedingqtyfield", BigDecimal.ZERO);
            model.setValue("scrapqtyfield", BigDecimal.ZERO);
            model.setValue("wipqtyfield", BigDecimal.ZERO);
            model.setValue("useqtyfield", BigDecimal.ZERO);
            model.setValue("cansendqtyfield", BigDecimal.ZERO);

            // 开工前倒冲
            if (("pom_mftstock".equals(name)) || ("pom_xmftstock".equals(name))) {
                model.setValue("beginworkbffield", Boolean.valueOf(false));
            }
            // 所有字段不可编辑
            setControlState(false);
        }
        // With a selection the owner's mandatory mark is applied again from the row's owner type;
        // mode "mustinput" leaves the owner value alone.
        if (this.getSelectEntryRowIndex() > -1) {
            this.setSupplyorgfield("mustinput", this.getSelectEntryRowIndex());
        }

        // The guard is released before the cache flag is updated below.
        this.getPageCache().put("isIgnoreChangeMftstock", "false");
        logger.info("----------------生产组件清单 加载分录结束-----------------------------------");
        // This records whether the panel was last cleared, for the early return at the top.
        hasShowEntryDetailCache = entryentity == null;
    }

    /**
     * 当前选中的行号
     */
    private int getSelectEntryRowIndex() {
        // Returns the first selected grid row, so with a multiple selection only the first one
        // counts; -1 when none is selected.
        int currentEntryIndex = -1;
        EntryGrid entryGrid = this.getView().getControl("stockentry");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length > 0) {
            currentEntryIndex = selectRows[0];
        }
        return currentEntryIndex;
    }

    /**
     * 设置表头控件同步到当前分录字段
     *
     * @param key                属性名称 字段标识
     * @param newObj             新的属性值
     * @param currentSelectIndex 选中的分录行号
     */
    private void setEntryDownFieldValue(String key, Object newObj, int currentSelectIndex) {
        // ManufstockTplHelper.getEntryFieldName maps a panel key to its entry column; an unmapped
        // key or no selection does nothing.
        String entryFieldName = ManufstockTplHelper.getEntryFieldName(key);
        if (StringUtils.isNotEmpty(entryFieldName) && currentSelectIndex >= 0) {
            // A multilingual value arrives as a LocaleDynamicObjectCollection, and only the first
            // locale's text, read under the panel key, is stored; an empty collection stores "".
            if (newObj instanceof LocaleDynamicObjectCollection) {
                LocaleDynamicObjectCollection locales = (LocaleDynamicObjectCollection) newObj;
                String localeValue = locales.size() > 0 ? locales.get(0).getString(key) : "";
                this.getModel().setValue(entryFieldName, localeValue, currentSelectIndex);
            } else {
                this.getModel().setValue(entryFieldName, newObj, currentSelectIndex);
            }
        }
    }

    /**
     * 是否当前行
     */
    private boolean getIsShow(int currentIndex) {
        // -1 is excluded, so a change without a row never counts as shown.
        if (currentIndex == getSelectEntryRowIndex() && currentIndex != -1) {
            return true;
        }
        return false;
    }

    /**
     * 使用比例修改时调用
     * 替代计划相同时，将替代组件使用比例进行关联<br>
     * 同一父项产生的替代关系使用比例之和等于父项物料的使用比例
     * @param changeIndex        修改行
     * @param currentSelectIndex 选中行
     */
    private void changeUseratio(int changeIndex, int currentSelectIndex) {
        // 修改行的使用比例
        BigDecimal useratio = (BigDecimal) this.getModel().getValue("useratio", changeIndex);
        // 父项使用比例
        BigDecimal fatherUseratio = new BigDecimal(100);
        // Each use ratio change starts a new relink, so the recursion guard of
        // changeSonsMaterialUseratio is reset here.
        this.linkChangeTimes = 0;
        this.seenFatherMaterialIds.clear();
        // With the new ratio scheme, the limit is the father material's ratio instead of a fixed
        // 100. Going over it aborts the change with a business exception, after the guard flag is
        // put back so that later changes still run their cascades.
        if (this.enableNewUseratio) {
            // getFatherMaterialUseratio gives 100 for top-level rows, so the limit is 100 there.
            // Example: parent row ratio 60 and entered 70 throws; entered 50 continues.
            fatherUseratio = getFatherMaterialUseratio(changeIndex);
            if (useratio.compareTo(fatherUseratio) > 0) {
                this.getPageCache().put("isIgnoreChangeMftstock", "false");
                String msg = ResManager.loadKDString("子组件使用比例不能超过父项物料的使用比例。", "ManufstockTplEdit_45", "bd-mpdm-formplugin", new Object[0]);
                throw new KDBizException(msg);
            }
        }
        // 修改的物料与使用比例的映射
        Map<Long, BigDecimal> material2UseratioMap = new HashMap<>(16);
        // material2UseratioMap starts with the edited row's material and gathers every material
        // whose ratio is set in this change, so the children of each can be relinked at the end.
        DynamicObject material = (DynamicObject) this.getModel().getValue("materialid", changeIndex);
        material2UseratioMap.put(material.getLong("id"), useratio);
        DynamicObject selectReplacePlan = (DynamicObject) this.getModel().getValue("replaceplan", changeIndex);
        String selectReplaceGroupId = (String) this.getModel().getValue("newreplacegroupid", changeIndex);
        // 无替代计划时，只联动子项使用比例
        if (this.enableNewUseratio && !StockCulUtils.hasReplacePlan(selectReplacePlan, selectReplaceGroupId)) {
            // Without a replacement plan, under the new scheme, only the children are relinked:
            // the edited ratio is handed to changeSonsMaterialUseratio for the row's material.
            for (Map.Entry<Long, BigDecimal> materialEntry : material2UseratioMap.entrySet()) {
                Long fatherMaterialid = materialEntry.getKey();
                BigDecimal sumUseratio = materialEntry.getValue();
                changeSonsMaterialUseratio(fatherMaterialid, sumUseratio);
            }
            return;
        }
        // Siblings are rows with the same replacement plan key, the same parent entry id (pid) and
        // the same priority; each gets the edited ratio and its quantities recalculated. Example:
        // alternates A and B at priority 1 in one group, set A to 40 and B becomes 40. Then
        // changeParentUseratio lets the parent alternate take what is left of the limit.
        String selectCompareStr = StockCulUtils.getReplacePlanCompareStr(selectReplacePlan, selectReplaceGroupId);
        String pid = this.getModel().getValue("pid", changeIndex).toString();
        int priority = (int) this.getModel().getValue("priority", changeIndex);
        final DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("stockentry");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            // 替代计划
            DynamicObject replacePlan = entry.getDynamicObject("replaceplan");
            // 替代计划组
            String replaceGroupId = entry.getString("newreplacegroupid");
            // The edited row itself is skipped, and rows without a replacement plan are never
            // siblings.
            if (StockCulUtils.hasReplacePlan(replacePlan, replaceGroupId) && changeIndex != i) {
                String compareStr = StockCulUtils.getReplacePlanCompareStr(replacePlan, replaceGroupId);
                // 替代组相同
                if (selectCompareStr.equals(compareStr)
                        // 且父项相同
                        && pid.equals(entry.getString("pid"))
                        // 且级别相同
                        && priority == entry.getInt("priority")) {
                    material = (DynamicObject) this.getModel().getValue("materialid", i);
                    material2UseratioMap.put(material.getLong("id"), useratio);
                    // 修改使用比例
                    this.getModel().setValue("useratio", useratio, i);
                    this.getPageCache().put("isIgnoreChangeMftstock", "true");
                    // 更新
                    MPDMMftGenStocksUtils.change4qtyRes("useratio", BigDecimal.ONE, this.getModel(), i, currentSelectIndex,
                            this.getView());
                    this.getPageCache().put("isIgnoreChangeMftstock", "false");
                }
            }
        }
        // 处理父替代组件使用比例
        changeParentUseratio(changeIndex, currentSelectIndex, material2UseratioMap, fatherUseratio);
        // 替代子项又为父项时，联动其子项使用比例
        if (this.enableNewUseratio) {
            // Under the new scheme the children of every material touched above are relinked, each
            // with that material's new ratio as the total.
            for (Map.Entry<Long, BigDecimal> materialEntry : material2UseratioMap.entrySet()) {
                Long fatherMaterialid = materialEntry.getKey();
                BigDecimal sumUseratio = materialEntry.getValue();
                changeSonsMaterialUseratio(fatherMaterialid, sumUseratio);
            }
        }
    }

    /**
     * 父项使用比例变化时，按比例联动其子项使用比例<br>
     * 同一父项产生的替代关系使用比例之和等于父项物料的使用比例
     * @param fatherMaterialid 父项物料记录id
     * @param fatherUseratio   父项使用比例
     */
    private void changeSonsMaterialUseratio(Long fatherMaterialid, BigDecimal fatherUseratio) {
        // This is the recursion guard. It stops after maxLinkChangeTimes calls (parameter
        // stock_maxLinkChangeTimes, default "10000") and skips any father id already handled. Both
        // the counter and the seen set are reset at the start of changeUseratio, so each use ratio
        // change relinks the children again.
        if (this.linkChangeTimes >= this.maxLinkChangeTimes) {
            // The counter is checked before the seen set, so once the limit is hit no further
            // father is even recorded.
            logger.info("maxLinkChangeTimes:{}", this.maxLinkChangeTimes);
            return;
        }
        // 已处理过的父项物料不再处理
        if (!this.seenFatherMaterialIds.add(fatherMaterialid)) {
            logger.info("seenFatherMaterialid:{}",fatherMaterialid);
            return;
        }
        // Counted only for a father not seen before.
        this.linkChangeTimes++;
        logger.info("linkChangeTimes:{};\r\nfatherMaterialid:{};\r\nfatherUseratio:{}",this.linkChangeTimes,fatherMaterialid,fatherUseratio);
        // Splits fatherUseratio among the rows whose parentmaterial is this material. Rows without
        // a replacement plan get the full father ratio. Rows with a plan are grouped by plan key,
        // parent entry and priority, and each group gets a share of the father ratio in proportion
        // to its current ratio.
        Map<Long, BigDecimal> material2UseratioMap = new HashMap<>(16);
        // <替代计划 , 同替代计划父项的使用比例>
        Map<String, BigDecimal> compareStr2parentUseratioMap = new HashMap<>(16);
        // <替代计划 , 同替代计划的替代子项的使用比例之和>
        Map<String, BigDecimal> compareStr2sumUseratioMap = new HashMap<>(16);
        // <替代计划-父项-级别 , 当前使用比例>
        Map<String, BigDecimal> key2curUseratioMap = new HashMap<>(16);
        // <替代计划-父项-级别 , 替代计划>
        Map<String, String> key2compareStrMap = new HashMap<>(16);
        //同替代计划的父项标识
        Set<String> parentKeys = new HashSet<>(4);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("stockentry");
        for (int i = 0; i < entryEntity.size();i++) {
            DynamicObject entry = entryEntity.get(i);
            // 父项物料
            DynamicObject fatherMaterial = (DynamicObject) this.getModel().getValue("parentmaterial", i);
            // Rows whose parent material is a different material are skipped, and so are rows with
            // no parent material.
            if(fatherMaterial == null
                    || fatherMaterialid.compareTo(fatherMaterial.getLong("id"))!=0){
                continue;
            }
            // 替代计划
            DynamicObject replacePlan = entry.getDynamicObject("replaceplan");
            // 替代计划组
            String replaceGroupId = entry.getString("newreplacegroupid");
            // A row without a replacement plan takes the whole father ratio and is recorded, so
            // its own children follow in the recursion below.
            if(!StockCulUtils.hasReplacePlan(replacePlan,replaceGroupId)){
                // 非替代计划
                DynamicObject material = (DynamicObject) this.getModel().getValue("materialid", i);
                material2UseratioMap.put(material.getLong("id"), fatherUseratio);
                // 使用比例
                this.getModel().setValue("useratio", fatherUseratio, i);
                this.getPageCache().put("isIgnoreChangeMftstock", "true");
                // 更新数量
                MPDMMftGenStocksUtils.change4qtyRes("useratio", BigDecimal.ONE, this.getModel(), i,
                        i, this.getView());
                this.getPageCache().put("isIgnoreChangeMftstock", "false");
                continue;
            }
            // 替代计划
            String compareStr = StockCulUtils.getReplacePlanCompareStr(replacePlan, replaceGroupId);
            //同替代组父项与级别
            String key = compareStr + "_" + entry.getString("pid") + "_" + entry.getInt("priority");
            //是否主替代件
            boolean ismainreplace = (boolean) this.getModel().getValue("ismainreplace", i);
            // 当前使用比例
            BigDecimal curUseratio = (BigDecimal) this.getModel().getValue("useratio", i);
            // Only main alternates (ismainreplace) add to the plan sum and get a key. Other rows
            // with the same plan, parent and priority later take the ratio worked out for that
            // key.
            long pid = entry.getLong("pid");
            if(ismainreplace){
                compareStr2parentUseratioMap.put(compareStr,fatherUseratio);
                BigDecimal sum = compareStr2sumUseratioMap.getOrDefault(compareStr, BigDecimal.ZERO);
                compareStr2sumUseratioMap.put(compareStr,sum.add(curUseratio));
                //替代计划父项与级别对应当前使用比例
                key2curUseratioMap.put(key,curUseratio);
                key2compareStrMap.put(key,compareStr);
                // pid 0 marks a top-level row; only such keys may take the whole father ratio when
                // the plan sum is zero.
                if(pid == 0){
                    parentKeys.add(key);
                }
            }
        }
        // 子项新使用比例 = 父项使用比例 * 当前使用比例 / 替代计划使用比例之和
        Map<String, BigDecimal> key2newUseratioMap = new HashMap<>(16);
        // Keys are taken in HashMap order. Each share is father remainder × current / sum
        // remainder, to 2 decimals rounding half up, and the remainders shrink after each key, so
        // the last share takes what is left. Example: father 100 and two keys at 30 (sum 60): the
        // first gets 30 × 100 / 60 = 50, leaving 50 and 30, and the second gets 30 × 50 / 30 = 50.
        for (Map.Entry<String, String> keyEntry : key2compareStrMap.entrySet()) {
            String key = keyEntry.getKey();
            String compareStr = key2compareStrMap.get(key);
            // 当前使用比例
            BigDecimal curUseratio = key2curUseratioMap.get(key);
            // 同替代计划的替代子项使用比例之和
            BigDecimal sumUseratio = compareStr2sumUseratioMap.get(compareStr);
            // 同替代计划的父项使用比例
            BigDecimal curParentUseratio = compareStr2parentUseratioMap.get(compareStr);
            // With a zero sum the first top-level key takes the whole father ratio and the
            // remainder drops to 0, so later keys of that plan get nothing and keep their ratios.
            // Example: father 80 and every current ratio 0 gives that key 80.
            if(sumUseratio.compareTo(BigDecimal.ZERO)==0){
                // 使用比例之和为0时，父项使用比例全部分给主替代件
                if (parentKeys.contains(key) && curParentUseratio.compareTo(BigDecimal.ZERO) != 0) {
                    // 更新剩余父项使用比例为0
                    compareStr2parentUseratioMap.put(compareStr, BigDecimal.ZERO);
                    key2newUseratioMap.put(key, curParentUseratio);
                }
                continue;
            }
            // 子项新使用比例=父项的使用比例*当前使用比例/使用比例之和
            BigDecimal newUseratio = curUseratio.multiply(curParentUseratio).divide(sumUseratio, 2, RoundingMode.HALF_UP);
            // 更新父项剩余使用比例
            compareStr2parentUseratioMap.put(compareStr, curParentUseratio.subtract(newUseratio));
            // 更新剩余使用比例之和，用于下一个替代项
            compareStr2sumUseratioMap.put(compareStr, sumUseratio.subtract(curUseratio));
            // With three equal keys and father 100 the shares come out 33.33, 33.34 and 33.33,
            // which still total 100.
            key2newUseratioMap.put(key, newUseratio);
        }
        // The second pass writes the new ratio to every replacement row of this father whose key
        // has one, recalculates quantities and records the material for the next level.
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            // 替代计划
            DynamicObject replacePlan = entry.getDynamicObject("replaceplan");
            // 替代计划组
            String replaceGroupId = entry.getString("newreplacegroupid");
            if (!StockCulUtils.hasReplacePlan(replacePlan, replaceGroupId)) {
                continue;
            }
            DynamicObject parentMaterial = (DynamicObject) this.getModel().getValue("parentmaterial", i);
            if(parentMaterial == null || parentMaterial.getLong("id") != fatherMaterialid){
                continue;
            }
            String compareStr = StockCulUtils.getReplacePlanCompareStr(replacePlan, replaceGroupId);
            String key = compareStr + "_" + entry.getString("pid") + "_" + entry.getInt("priority");
            // A key missing from key2newUseratioMap keeps the row's current ratio.
            BigDecimal newUseratio = key2newUseratioMap.get(key);
            // A group without a new ratio (no main replacement row, or a zero sum off the top
            // level) keeps its current ratio.
            if (newUseratio == null) {
                continue;
            }
            DynamicObject material = (DynamicObject) this.getModel().getValue("materialid", i);
            // 新使用比例
            this.getPageCache().put("isIgnoreChangeMftstock", "true");
            // The guard flag is "true" while the ratio is written and the quantities are
            // recalculated, so the write does not re-enter propertyChanged.
            material2UseratioMap.put(material.getLong("id"), newUseratio);
            this.getModel().setValue("useratio", newUseratio, i);
            MPDMMftGenStocksUtils.change4qtyRes("useratio", BigDecimal.ONE, this.getModel(), i,
                    i, this.getView());
            this.getPageCache().put("isIgnoreChangeMftstock", "false");
        }
        logger.info("material2UseratioMap:{}\r\nkey2newUseratioMap:{}",material2UseratioMap,key2newUseratioMap);
        // Recurses into the children of every material updated here, including rows without a plan
        // from the first pass; the counter and the seen set stop cycles and runaway depth.
        for (Map.Entry<Long, BigDecimal> materialEntry : material2UseratioMap.entrySet()) {
            Long materialid = materialEntry.getKey();
            BigDecimal sumUseratio = materialEntry.getValue();
            changeSonsMaterialUseratio(materialid, sumUseratio);
        }
    }

    /**
     * 获取当前组件的父项的使用比例
     * @param changeIndex 当前分录行
     * @return 父项物料使用比例
     */
    private BigDecimal getFatherMaterialUseratio(int changeIndex) {
        // Returns 100 when the row has no parent material, when the header has no product, or when
        // the parent is the product itself. Otherwise it returns the ratio of the first row whose
        // material is the parent, or 100 when no row matches.
        BigDecimal parentUseratio = new BigDecimal(100);
        // 父项物料
        DynamicObject parentMaterial = (DynamicObject) this.getModel().getValue("parentmaterial", changeIndex);
        DynamicObject productid = (DynamicObject) this.getModel().getValue("productid");
        if(parentMaterial == null || productid == null){
            return parentUseratio;
        }
        long parentMaterialid = parentMaterial.getLong("id");
        long productidLong = productid.getLong("id");
        if(parentMaterialid == productidLong){
            return parentUseratio;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("stockentry");
        for(DynamicObject entryRow:entryEntity){
            DynamicObject currentMaterial = entryRow.getDynamicObject("materialid");
            if(currentMaterial != null && parentMaterialid == currentMaterial.getLong("id")){
                return entryRow.getBigDecimal("useratio");
            }
        }
        return parentUseratio;

    }

    /**
     * 替代计划相同时，将替代组件使用比例进行关联(父)
     * @param changeIndex        修改行
     * @param currentSelectIndex 选中行
     */
    private void changeParentUseratio(int changeIndex, int currentSelectIndex, Map<Long, BigDecimal> material2UseratioMap, BigDecimal fatherUseratio) {
        // 修改行的替代计划
        DynamicObject selectReplacePlan = (DynamicObject) this.getModel().getValue("replaceplan", changeIndex);
        // Only a row in a replacement plan with a parent entry (pid not "0") adjusts a parent
        // alternate.
        String selectReplaceGroupId = (String) this.getModel().getValue("newreplacegroupid", changeIndex);
        if (!StockCulUtils.hasReplacePlan(selectReplacePlan, selectReplaceGroupId)) {
            return;
        }
        String selectCompareStr = StockCulUtils.getReplacePlanCompareStr(selectReplacePlan, selectReplaceGroupId);
        String pid = this.getModel().getValue("pid", changeIndex).toString();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("stockentry");
        // 零级
        if (pid.equals("0")) {
            return;
        }
        // Sums the ratio of one row per priority among same-plan rows that share the edited row's
        // parent. Example: priority 1 at 30 on two rows and priority 2 at 20 give 50, because the
        // second priority 1 row is skipped.
        BigDecimal childUseratio = BigDecimal.ZERO;
        int parentIndex = -1;
        // 已累计使用比例的级别
        List<Integer> childList = new ArrayList<>();
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            // 替代计划
            DynamicObject replacePlan = entry.getDynamicObject("replaceplan");
            // 替代计划组
            String replaceGroupId = entry.getString("newreplacegroupid");
            if (!StockCulUtils.hasReplacePlan(replacePlan, replaceGroupId)) {
                continue;
            }
            String compareStr = StockCulUtils.getReplacePlanCompareStr(replacePlan, replaceGroupId);
            // 找到对应的父分录行
            if (entry.getPkValue().toString().equals(pid)) {
                // The parent row is the replacement row whose own entry id equals pid; it is
                // searched across all plans, before the plan filter below.
                parentIndex = i;
            }
            // 同一替代计划
            if (!selectCompareStr.equals(compareStr)) {
                continue;
            }
            // 与修改行替代关系的父相同的替代组件
            if (pid.equals(entry.getString("pid"))) {
                // childList records the priorities already counted, so sibling rows, which share
                // one ratio, count once.
                boolean isUsed = false;
                Integer childPriority = entry.getInt("priority");
                for (int j = 0; j < childList.size(); j++) {
                    if (childPriority.equals(childList.get(j))) {
                        isUsed = true;
                    }
                }
                if (isUsed == false) {
                    childUseratio = childUseratio.add(entry.getBigDecimal("useratio"));
                    childList.add(childPriority);
                }
            }
        }
        // With no parent row found among the replacement rows, nothing changes.
        if (parentIndex == -1) {
            return;
        }
        BigDecimal useratio = BigDecimal.ZERO;
        // The parent alternate gets limit minus sum, where the limit is the father ratio under the
        // new scheme or 100 otherwise; for example 100 − 50 = 50. A sum above the limit sets the
        // parent to 0. Either way the parent's siblings follow through
        // changeParentUseratioByChild.
        if ((this.enableNewUseratio && childUseratio.compareTo(fatherUseratio) <= 0)
                || (!this.enableNewUseratio && childUseratio.compareTo(new BigDecimal(100)) <= 0)) {

            // 父替代件使用比例 = 父项使用比例(或100) - 子项使用比例之和
            if (this.enableNewUseratio) {
                useratio = fatherUseratio.subtract(childUseratio);
            } else {
                useratio = new BigDecimal(100).subtract(childUseratio);
            }
            this.getModel().setValue("useratio", useratio, parentIndex);
            this.getPageCache().put("isIgnoreChangeMftstock", "true");
            // 计算需求数量
            MPDMMftGenStocksUtils.change4qtyRes("useratio", BigDecimal.ONE, this.getModel(), parentIndex, changeIndex, this.getView());
            //父替代件使用比例修改，同级替代件使用比例相应改变
            changeParentUseratioByChild(parentIndex, useratio, material2UseratioMap);
        } else {
            // 子项使用比例之和超过上限时，父替代件使用比例置为0
            this.getModel().setValue("useratio", 0, parentIndex);
            // Quantities are recalculated for the parent row, with the edited row passed as the
            // selected index.
            this.getPageCache().put("isIgnoreChangeMftstock", "true");
            // 计算需求数量
            MPDMMftGenStocksUtils.change4qtyRes("useratio", BigDecimal.ONE, this.getModel(), parentIndex, changeIndex, this.getView());
            //父替代件使用比例修改，同级替代件使用比例相应改变
            changeParentUseratioByChild(parentIndex, BigDecimal.ZERO, material2UseratioMap);
        }
        // 更新替代关系信息
        DynamicObject material = (DynamicObject) this.getModel().getValue("materialid", parentIndex);
        // In the over-limit branch useratio is still ZERO here, so 0 is recorded for the parent's
        // material.
        material2UseratioMap.put(material.getLong("id"), useratio);

        this.getPageCache().put("isIgnoreChangeMftstock", "false");
    }

    /**
     * 替代关系中，父替代件的使用比例改变时，同级替代件使用比例也要改变
     *
     * @param currentIndex        父替代件
     * @param parentUseratio       父替代件改变后的使用比例
     */
    private void changeParentUseratioByChild(int currentIndex, BigDecimal parentUseratio, Map<Long, BigDecimal> material2UseratioMap) {
        // Gives the parent's new ratio to every other row of the same plan with the same pid and
        // priority, recalculates their quantities and records their materials for the child
        // relink.
        DynamicObject selectReplacePlan = (DynamicObject) this.getModel().getValue("replaceplan", currentIndex);
        String selectReplaceGroupId = (String) this.getModel().getValue("newreplacegroupid", currentIndex);
        if (!StockCulUtils.hasReplacePlan(selectReplacePlan, selectReplaceGroupId)) {
            return;
        }
        String selectCompareStr = StockCulUtils.getReplacePlanCompareStr(selectReplacePlan, selectReplaceGroupId);
        String pid = this.getModel().getValue("pid", currentIndex).toString();
        int priority = (int) this.getModel().getValue("priority", currentIndex);
        final DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("stockentry");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            // 替代计划
            DynamicObject replacePlan = entry.getDynamicObject("replaceplan");
            // 替代计划组
            String replaceGroupId = entry.getString("newreplacegroupid");
            if (!StockCulUtils.hasReplacePlan(replacePlan, replaceGroupId)) {
                continue;
            }
            if (currentIndex == i) {
                continue;
            }
            String compareStr = StockCulUtils.getReplacePlanCompareStr(replacePlan, replaceGroupId);
            // 同一替代计划
            if (!Objects.equals(selectCompareStr, compareStr)) {
                continue;
            }
            // 与该替代组件父项相同且级别相同的替代件
            if (pid.equals(entry.getString("pid")) && priority == entry.getInt("priority")) {
                this.getModel().setValue("useratio", parentUseratio, i);
                // 更新替代关系信息
                DynamicObject material = (DynamicObject) this.getModel().getValue("materialid", i);
                material2UseratioMap.put(material.getLong("id"), parentUseratio);
                this.getPageCache().put("isIgnoreChangeMftstock", "true");
                // 计算需求数量
                MPDMMftGenStocksUtils.change4qtyRes("useratio", BigDecimal.ONE, this.getModel(), i, currentIndex, this.getView());
                this.getPageCache().put("isIgnoreChangeMftstock", "false");
            }
        }
    }

    /**
     * 清除超发上下限并重算相关数量
     * @param changeIndex        修改行
     * @param currentSelectIndex 选中行
     * @param key                属性名称
     */
    private void clearLimitQty(int changeIndex, int currentSelectIndex, String key) {
        // Sets both limit ratios to zero, both limit quantities to the demand quantity and
        // over-issue control to "A" on the row, and on the panel for the selected row; the panel
        // over-issue field is set whichever row is selected.
        Object demandqty = this.getModel().getValue("demandqty", changeIndex);
        this.getModel().setValue("issinhighlimit", BigDecimal.ZERO, changeIndex);
        this.getModel().setValue("extraratioqty", demandqty, changeIndex);
        this.getModel().setValue("issinlowlimit", BigDecimal.ZERO, changeIndex);
        this.getModel().setValue("lackraitioqty", demandqty, changeIndex);
        this.getModel().setValue("overissuecontrl", "A", changeIndex);

        boolean isShow = false;
        if (changeIndex == currentSelectIndex) {
            isShow = true;
            this.getModel().setValue("issinhighlimitfield", BigDecimal.ZERO);
            this.getModel().setValue("extraratioqtyfield", demandqty);
            this.getModel().setValue("issinlowlimitfield", BigDecimal.ZERO);
            this.getModel().setValue("lackraitioqtyfield", demandqty);
        }

        this.getModel().setValue("overissuecontrlfield", "A");

        // 超发控制锁定
        this.lockLimitQty(changeIndex, currentSelectIndex);
        // 是否允许负超发 连带处理 实发数量
        if (key.equals("iscannegative")) {
            // For the negative over-issue toggle, the actual issue quantity becomes the demand
            // quantity when allowed and zero when not.
            if ((Boolean) this.getModel().getValue("iscannegative", changeIndex)) {
                // 需求数量
                this.getModel().setValue("actissueqty", this.getModel().getValue("demandqty", changeIndex), changeIndex);
                if (changeIndex == currentSelectIndex) {
                    this.getModel().setValue("actissueqtyfield", this.getModel().getValue("demandqty", changeIndex));
                }
            } else {
                // 0
                this.getModel().setValue("actissueqty", BigDecimal.ZERO, changeIndex);
                if (changeIndex == currentSelectIndex) {
                    this.getModel().setValue("actissueqtyfield", BigDecimal.ZERO);
                }
            }
        }
        // 计算可发数量
        MPDMMftGenStocksUtils.aculCanSendQty(changeIndex, this.getModel(), isShow);
        // 计算
        DynamicObject stockEntry = this.getModel().getEntryRowEntity("stockentry", changeIndex);
        // Unissued, used and WIP quantities are recomputed only when the row has an order entry;
        // the header one on normal bills, the row's own on change bills.
        DynamicObject orderEntry;
        // 变更单据
        if (EntityNameUtils.getAllStockChangeName().contains(this.getModel().getDataEntityType().getName())) {
            orderEntry = (DynamicObject) this.getModel().getValue("entryorderentryid", changeIndex);
        } else {
            orderEntry = (DynamicObject) this.getModel().getValue("orderentryid");
        }
        // 为空直接返回
        if (orderEntry == null) {
            return;
        }
        DynamicObject transactiontype = (DynamicObject) this.getModel().getValue("transactiontypeid");
        // 未发数量
        this.getModel().setValue("unissueqty", MPDMMftGenStocksUtils.aculUnSendQty(stockEntry), changeIndex);
        // 耗用
        // 使用订单分录id 来精确查询
        String modelName = this.getModel().getDataEntityType().getName();
        // The order type for the used quantity comes from EntityNameUtils.getEntityName, with
        // arguments 3, 0 on change bills and 1, 0 otherwise.
        String ordername = "";
        if (EntityNameUtils.getAllStockChangeName().contains(modelName)) {
            ordername = EntityNameUtils.getEntityName(3, 0, modelName);
        } else {
            ordername = EntityNameUtils.getEntityName(1, 0, modelName);
        }
        // useqty is set on the row object before aculWIPQty reads that same object, and both
        // values are then pushed through the model.
        stockEntry.set("useqty", MPDMMftGenStocksUtils.aculUseQty(stockEntry, orderEntry.getPkValue(), transactiontype, ordername));
        this.getModel().setValue("useqty", stockEntry.get("useqty"), changeIndex);
        if (changeIndex == currentSelectIndex) {
            this.getModel().setValue("useqtyfield", stockEntry.get("useqty"));
        }
        // 在制数量
        stockEntry.set("wipqty", MPDMMftGenStocksUtils.aculWIPQty(stockEntry));
        this.getModel().setValue("wipqty", stockEntry.get("wipqty"), changeIndex);
        if (changeIndex == currentSelectIndex) {
            this.getModel().setValue("wipqtyfield", stockEntry.get("wipqty"));
        }
    }

    /**
     * 锁定供货仓位
     *
     * @param newObj 新的Obj
     */
    private void lockLocationField(Object newObj, int changeIndex) {
        // getDyObjId accepts the warehouse as an object or an id. The location is editable only
        // for a location-managed warehouse on a row that is not a jump-level row, and locked when
        // there is no warehouse.
        Long dyObjId = DyObjUtils.getDyObjId(newObj);

        if (!DyObjUtils.isEmptyId(dyObjId)) {
            long warehouseId = dyObjId;
            DynamicObject warehouse = WarehouseQueryHelper.getDataCacheByID(warehouseId);
            boolean isopenlocation = warehouse.getBoolean("isopenlocation");
            if (isopenlocation && !isJumpLevel(changeIndex)) {
                //可编辑
                this.getView().setEnable(Boolean.TRUE, "locationfield");
            } else {
                this.getView().setEnable(Boolean.FALSE, "locationfield");
            }
        } else {
            // 锁定
            this.getView().setEnable(Boolean.FALSE, "locationfield");
        }

    }

    /**
     * 锁定调出仓位
     *
     * @param newObj
     */
    private void lockOutLocationField(Object newObj, int changeIndex) {
        // Accepts only a DynamicObject; an id or null locks the out location.
        if (newObj instanceof DynamicObject) {
            long warehouseId = (Long) ((DynamicObject) newObj).getPkValue();
            DynamicObject warehouse = WarehouseQueryHelper.getDataCacheByID(warehouseId);
            boolean isopenlocation = warehouse.getBoolean("isopenlocation");
            if (isopenlocation && !isJumpLevel(changeIndex)) {
                //可编辑
                this.getView().setEnable(Boolean.TRUE, "outlocationfield");
            } else {
                this.getView().setEnable(Boolean.FALSE, "outlocationfield");
            }
        } else {
            this.getView().setEnable(Boolean.FALSE, "outlocationfield");
        }
    }

    /**
     * 检查输入项
     */
    private boolean checkEntryMust(String field, int currentRow) {

        // Checks in order: material, source stock id on change bills, base unit, quantity type.
        // The first failure shows a tip and returns false.
        boolean isProp = "prop_xmftstock".equals(this.getModel().getDataEntityType().getName());//流程用料清单
        // 1 物料
        DynamicObject mtfmaterial = (DynamicObject) this.getModel().getValue("materialid", currentRow);
        if (mtfmaterial == null) {
            String tip;
            if(isProp){
                tip = ResManager.loadKDString("请先录入物料编码。", "ManufstockTplEdit_23_1",
                        "bd-mpdm-formplugin", new Object[0]);
            }else{
                tip = ResManager.loadKDString("请先录入组件。", "ManufstockTplEdit_23",
                        "bd-mpdm-formplugin", new Object[0]);
            }
            this.getView().showTipNotification(tip);
            return false;

        }
        String entityName = this.getModel().getDataEntityType().getName();
        // 变更单 校验清单编号
        if (EntityNameUtils.getAllStockChangeName().contains(entityName)) {
            // A stock id of "0" or "" means no source stock list was chosen.
            String stockId = this.getModel().getValue("stockid", currentRow).toString();
            if ("0".equals(stockId) || "".equals(stockId)) {
                String tip;
                if (isProp) {
                    tip = ResManager.loadKDString("请先录入流程用料清单编号。", "ManufstockTplEdit_24_1",
                            "bd-mpdm-formplugin", new Object[0]);
                } else {
                    tip = ResManager.loadKDString("请先录入组件清单编号。", "ManufstockTplEdit_24",
                            "bd-mpdm-formplugin", new Object[0]);
                }

                this.getView().showTipNotification(tip);
                return false;
            }
        }
        // 判空
        DynamicObject unit = (DynamicObject) this.getModel().getValue("materialunitid", currentRow);
        // The last two checks also clear the edited field; that change is skipped by the guard,
        // which the caller has set to "true".
        if (unit == null) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("分录基本单位为空。",
                            "ManufstockTplEdit_25", "bd-mpdm-formplugin", new Object[0]));
            this.getModel().setValue(field, null, currentRow);
            return false;
        }
        String qtyType = (String) this.getModel().getValue("qtytype", currentRow);
        if (StringUtils.isEmpty(qtyType)) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请填写“用量类型”。",
                            "ManufstockTplEdit_26", "bd-mpdm-formplugin", new Object[0]));
            this.getModel().setValue(field, null, currentRow);
            return false;
        }
        return true;
    }

    /**
     * 设置辅助属性是否锁定
     *
     * @param materialMft
     */
    private void setAuxpropLock(Object materialMft, int changeIndex, int currentSelectIndex) {
        // Jump-level rows keep their locks, and nothing below runs for them.
        if (isJumpLevel(changeIndex)) {
            return;
        }
        Boolean isbomextend = (Boolean) this.getModel().getValue("isbomextend", changeIndex);
        Boolean isProgramme = "F".equals(this.getModel().getValue("sourcetype", changeIndex));
        // 当前行
        if (changeIndex == currentSelectIndex) {
            // Panel controls change only for the selected row. A manually entered material, not
            // BOM-expanded and not recipe "F", enables stock transfer and makes the aux property
            // follow the master material's isuseauxpty. Otherwise aux property is locked, and
            // stock transfer too except on om_mftstock.
            if (materialMft != null && !isbomextend && !isProgramme) {
                DynamicObject mateMft = (DynamicObject) materialMft;
                DynamicObject material = mateMft.getDynamicObject("masterid");
                material = MaterialQueryHelper.getDataCacheByID(material.getPkValue());
                // 可编辑
                this.getView().setEnable(Boolean.TRUE, "isstockallotfield");
                if (material != null) {
                    // 是否启用辅助属性
                    boolean isuseauxpty = material.getBoolean("isuseauxpty");
                    if (isuseauxpty) {
                        this.getView().setEnable(Boolean.TRUE, "auxpropertyfield");
                    } else {
                        this.getView().setEnable(Boolean.FALSE, "auxpropertyfield");
                    }
                } else {
                    this.getView().setEnable(Boolean.FALSE, "auxpropertyfield");
                }
            } else {
                // 不可编辑辅助属性
                this.getView().setEnable(Boolean.FALSE, "auxpropertyfield");

                if (!StringUtils.equals("om_mftstock", this.getModel().getDataEntityType().getName())) {
                    // 备料调拨
                    this.getView().setEnable(Boolean.FALSE, "isstockallotfield");
                }
            }

            // 可发数量不能小于零
            BigDecimal canqty = (BigDecimal) this.getModel().getValue("cansendqty", changeIndex);
            // A negative sendable quantity is shown as 0 in the panel, while the row keeps its
            // value.
            if (canqty.compareTo(BigDecimal.ZERO) < 0) {
                this.getModel().setValue("cansendqtyfield", 0);
            }
        }
        // 处理调出信息

        this.isstockallotChange(changeIndex, currentSelectIndex);

        // 是否允许负超发
        this.lockLimitQty(changeIndex, currentSelectIndex);

    }

    /**
     * 锁定超发控制
     *
     * @param changeIndex        修改行
     * @param currentSelectIndex 选中行
     */
    private void lockLimitQty(int changeIndex, int currentSelectIndex) {
        // When negative over-issue is allowed, the row is forced to issue mode "C" and backflush
        // "A", and for the selected row those two controls and over-issue control are locked.
        // Otherwise the selected row's three controls are enabled again.
        if ((Boolean) this.getModel().getValue("iscannegative", changeIndex)) {
            // 允许负超发
            this.getModel().setValue("issuemode", "C", changeIndex);
            this.getModel().setValue("isbackflush", "A", changeIndex);
            if (changeIndex == currentSelectIndex) {
                // 超发控制字段锁定
                this.getView().setEnable(Boolean.FALSE, "overissuecontrlfield");
                // 领送料方式
                this.getView().setEnable(Boolean.FALSE, "issuemodefield");
                // 倒冲
                this.getView().setEnable(Boolean.FALSE, "backflushfield");
                this.getModel().setValue("issuemodefield", "C");
                this.getModel().setValue("backflushfield", "A");
            }
        } else {
            if (changeIndex == currentSelectIndex) {
                this.getView().setEnable(Boolean.TRUE, "overissuecontrlfield");
                this.getView().setEnable(Boolean.TRUE, "issuemodefield");
                this.getView().setEnable(Boolean.TRUE, "backflushfield");
            }
        }
    }

    /**
     * 处理备料调拨变化
     */
    private void isstockallotChange(int changeIndex, int currentSelectIndex) {
        // For the selected row, the transfer-out organisation and warehouse controls follow the
        // stock transfer flag.
        Boolean isstockallot = (Boolean) this.getModel().getValue("isstockallot", changeIndex);
        Boolean isbomextend = (Boolean) this.getModel().getValue("isbomextend", changeIndex);
        if (changeIndex == currentSelectIndex) {
            if (isstockallot) {
                this.getView().setEnable(Boolean.TRUE, "outorgunitfield");
                this.getView().setEnable(Boolean.TRUE, "outwarehousefield");

            } else {
                this.getView().setEnable(Boolean.FALSE, "outorgunitfield");
                this.getView().setEnable(Boolean.FALSE, "outwarehousefield");
                this.getView().setEnable(Boolean.FALSE, "outlocationfield");
            }
        }

        // A null flag stops before any data is cleared.
        if (ObjectUtils.isEmpty(isstockallot) || ObjectUtils.isEmpty(isbomextend)) {
            return;
        }

        // Rows that are neither BOM-expanded nor transferring lose their transfer-out
        // organisation, warehouse and location, on the panel too for the selected row.
        if (!isbomextend && !isstockallot) {
            // 清空调出信息
            this.getModel().setValue("outorgunitid", null, changeIndex);
            this.getModel().setValue("outwarehouseid", null, changeIndex);
            this.getModel().setValue("outlocation", null, changeIndex);
            if (changeIndex == currentSelectIndex) {
                this.getModel().setValue("outorgunitfield", null);
                this.getModel().setValue("outwarehousefield", null);
                this.getModel().setValue("outlocationfield", null);

            }
        }
    }

    /**
     * 根据物料设置默认值
     *
     * @param changeIndex        修改行
     * @param currentSelectIndex 选中行
     * @param newObj             新变化数据
     */
    private void setDefault(int changeIndex, int currentSelectIndex, Object newObj) {
        // Fills the defaults for a newly chosen material, then mirrors them to the panel for the
        // selected row. With no header organisation only the master id is set.
        if (newObj == null) {
            return;
        }
        DynamicObject material = (DynamicObject) newObj;
        // 获取物料生产信息
        DynamicObject materialinfo = MaterialMftQueryHelper.getDataCacheByID(material.getPkValue());

        // 1 主控id
        DynamicObject masterid = materialinfo.getDynamicObject("masterid");
        this.getModel().setValue("materielmasterid", masterid, changeIndex);
        // This filter is built but not passed to any query in this method.
        QFilter filter = new QFilter("masterid", "=", masterid.getPkValue());
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));

        // 2 查询物料计划信息
        DynamicObject mtfOrg = (DynamicObject) this.getModel().getValue("org");
        if (mtfOrg == null) {
            return;
        }
        // The loss formula takes the plan record's value when one exists for this organisation.
        // Otherwise it is "B" when the transaction type considers loss, and "" when it does not.
        DynamicObject materialPlan = MaterialPlanQueryHelper
                .getDataCacheByMaterialID(masterid.getLong("id"), mtfOrg.getLong("id"), null);
        // 3 损耗公式 默认值为B，若有物料计划信息优先取其中的损耗公式
        String wastagerateformula = "B";
        DynamicObject tran = (DynamicObject) this.getModel().getValue("transactiontypeid");
        boolean isConsiderLoss = false;
        if (tran != null) {
            isConsiderLoss = tran.getBoolean("isconsiderloss");
        }
        if (materialPlan != null) {
            wastagerateformula = materialPlan.getString("wastagerateformula");
        } else if (!isConsiderLoss) {
            wastagerateformula = "";
        }
        this.getModel().setValue("wastagerateformula", wastagerateformula, changeIndex);
        // From here the guard is "true", so the defaults written below do not start their own
        // cascades.
        this.getPageCache().put("isIgnoreChangeMftstock", "true");

        // 物料信息赋值为默认值
        // 是否散装物料
        this.getModel().setValue("isbulkmaterial", materialinfo.get("isbulkmaterial"), changeIndex);
        // 备料调拨
        this.getModel().setValue("isstockallot", materialinfo.get("isstockallot"), changeIndex);
        // 领送料方式
        String modestring = MPDMMftGenStocksUtils.getIssuemode(materialinfo.get("issuemode"));
        // MPDMMftGenStocksUtils.getIssuemode turns the material's issue mode into the value stored
        // on the row and the panel.
        this.getModel().setValue("issuemode", modestring, changeIndex);
        // 修改物料 清空批号
        this.getModel().setValue("batchno", null, changeIndex);
        this.getModel().setValue("lot", null, changeIndex);

        // On bills that are not change bills the header order entry is used; change bills use the
        // row's entryorderentryid.
        DynamicObject stockEntry = this.getModel().getEntryRowEntity("stockentry", changeIndex);
        String entityName = this.getModel().getDataEntityType().getName();
        DynamicObject orderEntry = null;
        // 非变更单据取表头订单分录
        if (!EntityNameUtils.getAllStockChangeName().contains(entityName)) {
            orderEntry = (DynamicObject) this.getModel().getValue("orderentryid");
        } else {
            orderEntry = (DynamicObject) this.getModel().getValue("entryorderentryid", changeIndex);
        }
        // 是否倒冲
        Object isbackflush = CreateStockUtils.getIsbackflush(materialinfo.get("isbackflush"), stockEntry, null, orderEntry,
                mtfOrg.getLong("id"));
        // The backflush value depends on the material, the row, the order entry and the
        // organisation id through CreateStockUtils.getIsbackflush.
        this.getModel().setValue("isbackflush", isbackflush, changeIndex);

        DynamicObject org = (DynamicObject) this.getModel().getValue("org");

        // getStockWareHouse fills the supply and transfer-out fields on the row object, and each
        // is then pushed through the model so the row and model agree.
        CreateStockUtils.getStockWareHouse(stockEntry, orderEntry, org, entityName);
        // 供货组织/仓库/仓位
        this.getModel().setValue("supplyorgid", stockEntry.get("supplyorgid"), changeIndex);
        this.getModel().setValue("warehouseid", stockEntry.get("warehouseid"), changeIndex);
        this.getModel().setValue("location", stockEntry.get("location"), changeIndex);
        // 调出组织/仓库/仓位
        this.getModel().setValue("outorgunitid", stockEntry.get("outorgunitid"), changeIndex);
        this.getModel().setValue("outwarehouseid", stockEntry.get("outwarehouseid"), changeIndex);
        this.getModel().setValue("outlocation", stockEntry.get("outlocation"), changeIndex);

        this.setMaterialInvInfo(changeIndex);

        // 重工
        DynamicObject product = (DynamicObject) this.getModel().getValue("productid");

        // The rework flag is stored as the text "true" or "false", true when the material equals
        // the product: the header productid, or the row's productno on change bills.
        if (EntityNameUtils.getAllStockChangeName().contains(this.getModel().getDataEntityType().getName())) {
            product = (DynamicObject) this.getModel().getValue("productno", changeIndex);
        }
        this.getModel().setValue("rework", "false", changeIndex);
        if (material != null && product != null && material.getPkValue().equals(product.getPkValue())) {
            // 是重工
            this.getModel().setValue("rework", "true", changeIndex);
        }

        // 处理倒冲相关字段
        MPDMMftGenStocksUtils.setbackflush(isbackflush, changeIndex, this.getModel(), this.getView(), true);

        // 货主
        this.setSupplyorgfield("", changeIndex);
        // 处理选择行
        if (changeIndex == currentSelectIndex) {
            // For the selected row the panel copies the supply organisation, flags, warehouses,
            // locations, issue mode and backflush, and sets location locks from the warehouses.
            this.getPageCache().put("isIgnoreChangeMftstock", "true");
            // 供货组织
            this.getModel().setValue("supplyorgfield", this.getModel().getValue("supplyorgid", changeIndex));
            // 散装物料
            this.getModel().setValue("isbulkmaterialfield", materialinfo.get("isbulkmaterial"));
            // 启用备料调拨
            this.getModel().setValue("isstockallotfield", materialinfo.get("isstockallot"));
            // 仓库
            this.getModel().setValue("warehousefield", this.getModel().getValue("warehouseid", changeIndex));
            // 开启仓位处理
            this.lockLocationField(this.getModel().getValue("warehouseid", changeIndex), changeIndex);
            this.getModel().setValue("locationfield", this.getModel().getValue("location", changeIndex));
            // 调出
            this.getModel().setValue("outorgunitfield", this.getModel().getValue("outorgunitid", changeIndex));
            this.getModel().setValue("outwarehousefield", this.getModel().getValue("outwarehouseid", changeIndex));
            this.lockOutLocationField(this.getModel().getValue("outwarehouseid", changeIndex), changeIndex);
            this.getModel().setValue("outlocationfield", this.getModel().getValue("outlocation", changeIndex));
            this.getModel().setValue("issuemodefield", modestring);
            this.getModel().setValue("backflushfield", isbackflush);

        }

    }

    /**
     * 设置物料可用量
     * @param changeIndex 当前改变行
     */
    private void setMaterialInvInfo(int changeIndex) {
        // Writes MaterialInvInfoHelper's result for the supply organisation and master material
        // into materielinv; with no material the field stays as it is.
        DynamicObject supplyorg = (DynamicObject) this.getModel().getValue("supplyorgid",changeIndex);
        DynamicObject materialMft = (DynamicObject) this.getModel().getValue("materialid", changeIndex);
        if (materialMft != null) {
            DynamicObject material = materialMft.getDynamicObject("masterid");
            this.getModel().setValue(
                    "materielinv",
                    MaterialInvInfoHelper.getMaterialInvInfo(
                            supplyorg,
                            material),
                    changeIndex);
        }

    }

    /**
     * 更新货主联动关系
     *
     * @param mode               为mustinput时只设置货主必填
     * @param currentSelectIndex 选择行
     */
    private void setSupplyorgfield(String mode, int currentSelectIndex) {
        // currentIndex is the grid selection and only decides whether panel controls are touched;
        // currentSelectIndex is the row that is read and written.
        int currentIndex = this.getSelectEntryRowIndex();
        String supplymode = (String) this.getModel().getValue("supplymode",
                currentSelectIndex);

        FieldEdit supplierEdit = this.getView().getControl("supplierfield");
        DynamicObject supplyorg = (DynamicObject) this.getModel().getValue("supplyorgid",
                currentSelectIndex);
        // For owner type "bos_org" the owner is mandatory. Unless mode is "mustinput", it becomes
        // the first id from MPDMMftGenStocksUtils.getOwners, with the organisation itself added
        // last when it is an accounting organisation (fisaccounting). With no owners at all, the
        // owner is cleared.
        if ("bos_org".equals(supplymode)) {
            // 有分录选中时设置必填
            if (currentIndex != -1) {
                supplierEdit.setMustInput(true);
            }
            // 根据供货组织更新货主
            if (supplyorg != null && !("mustinput").equals(mode)) {
                ArrayList<Object> ownerIds = new ArrayList<>();
                Long orgId = (Long) supplyorg.getPkValue();
                List<Object> ownerArray = MPDMMftGenStocksUtils.getOwners(orgId);
                ownerIds.addAll(ownerArray);
                // 核算组织加入本组织
                if ((boolean) supplyorg.get("fisaccounting")) {
                    ownerIds.add(supplyorg.getPkValue());
                }
                if (!ownerIds.isEmpty()) {
                    if (currentIndex != -1) {
                        this.getModel().setValue("supplierfield", ownerIds.get(0));
                    }
                    this.getModel().setValue("supplierid", ownerIds.get(0),
                            currentSelectIndex);
                } else {
                    if (currentIndex != -1) {
                        this.getModel().setValue("supplierfield", null);
                    }
                    this.getModel().setValue("supplierid", null,
                            currentSelectIndex);
                }
            }
        } else {
            if (currentIndex != -1) {
                supplierEdit.setMustInput(false);
            }
        }
    }

    private void bomReVersionBeforeF7Select(BeforeF7SelectEvent e) {
        // The BOM version lookup is limited to the master id of the material. With no material it
        // is cancelled with a tip worded for prop_xmftstock or for the others.
        boolean isProp = "prop_xmftstock".equals(this.getModel().getDataEntityType().getName());
        //获取物料
        DynamicObject material = (DynamicObject) this.getModel().getValue("materialid");
        if (material == null) {
            String tip;
            if (isProp) {
                tip = ResManager.loadKDString("请先录入“物料编码”。", "ManufstockTplEdit_38_1",
                        "bd-mpdm-formplugin", new Object[0]);
            } else {
                tip = ResManager.loadKDString("请先录入“组件编码”。", "ManufstockTplEdit_38",
                        "bd-mpdm-formplugin", new Object[0]);
            }
            this.getView().showTipNotification(tip);
            e.setCancel(true);
            return;
        }
        String materialstr = material.getDynamicObject("masterid").getPkValue().toString();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters()
                .add(new QFilter("material.id", "=", Long.parseLong(materialstr)));
    }

    private void supplierFieldBeforeF7Select(BeforeF7SelectEvent e) {
        // The owners offered are the same set setSupplyorgfield takes its first owner from; other
        // owner types, or no supply organisation, get no filter.
        String supplymode = (String) this.getModel().getValue("supplymodefield");
        DynamicObject supplyorg = (DynamicObject) this.getModel().getValue("supplyorgfield");
        if (supplyorg != null && "bos_org".equals(supplymode)) {
            // 可选货主
            ArrayList<Object> ownerIds = new ArrayList<>();
            Long orgId = (Long) supplyorg.getPkValue();
            List<Object> ownerArray =MPDMMftGenStocksUtils.getOwners(orgId);
            ownerIds.addAll(ownerArray);
            // 核算组织加入本组织
            if ((boolean) supplyorg.get("fisaccounting")) {
                ownerIds.add(supplyorg.get("id"));
            }
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ownerIds));
        }
    }

    private void supplyOrgFieldBeforeF7Select(BeforeF7SelectEvent e) {
        // Supply organisations are limited to those OrgUnitServiceHelper.getAllToOrg returns for
        // the header organisation; without a header organisation no filter is added.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null) {
            List<Long> idList = OrgUnitServiceHelper.getAllToOrg("04", "05", Long.valueOf(org.getPkValue().toString()), true);
            e.getFormShowParameter().setCustomParam("isIncludeAllSub", Boolean.TRUE);
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", idList));
        }
    }

    private void locationFieldBeforeF7Select(BeforeF7SelectEvent e) {
        // Only locations listed in the supply warehouse's entryentity are offered; rows without a
        // location are skipped, and with no warehouse the lookup is cancelled.
        List<Object> locationList = new ArrayList<>();
        DynamicObject warehouse = (DynamicObject)this.getModel().getValue("warehousefield");
        if(warehouse == null){
            this.getView().showTipNotification(ResManager.loadKDString("请先录入“供货仓库”。", "ManufstockTplEdit_37",
                    "bd-mpdm-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        warehouse = BusinessDataServiceHelper.loadSingle(warehouse.getPkValue(), "bd_warehouse");
        DynamicObjectCollection col = warehouse.getDynamicObjectCollection("entryentity");
        for(int i = 0;i<col.size();i++){
            DynamicObject entry = col.get(i);
            DynamicObject location = ((DynamicObject)entry.get("location"));
            if(location == null){
                continue;
            }
            locationList.add(location.getPkValue());
        }
        ListShowParameter listShowParameter =  (ListShowParameter)e.getFormShowParameter();
        QFilter qfilter =   new QFilter("id", "in", locationList);
        listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
    }

    private void warehouseFieldBeforeF7Select(BeforeF7SelectEvent e) {
        // Warehouses are limited to WarehouseHelper.getAllFinishInitWarehouseIDs for the supply
        // organisation, with null ids dropped.
        DynamicObject org = (DynamicObject)this.getModel().getValue("supplyorgfield");
        if(org == null){
            this.getView().showTipNotification(ResManager.loadKDString("请先录入“供货组织”。", "ManufstockTplEdit_30",
                    "bd-mpdm-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        Long[] warehouseids = WarehouseHelper.getAllFinishInitWarehouseIDs(Long.parseLong(org.getPkValue().toString()));
        List<Long> ids = new ArrayList<>();
        for(Long warehouseid:warehouseids){
            if(warehouseid == null){
                continue;
            }
            ids.add(warehouseid);
        }
        if(!ids.isEmpty()){
            ListShowParameter listShowParameter =  (ListShowParameter)e.getFormShowParameter();
            QFilter qfilter =   new QFilter("id", "in", ids);
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        }else{
            // With no warehouse left, the filter becomes id in 0.
            ListShowParameter listShowParameter =  (ListShowParameter)e.getFormShowParameter();
            QFilter qfilter =   new QFilter("id", "in", Long.valueOf("0"));
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        }
    }

    private void outlocationFieldBeforeF7Select(BeforeF7SelectEvent e) {
        // Same as the supply location lookup, but for the out warehouse on the panel.
        List<Object> locationList = new ArrayList<>();
        DynamicObject warehouse = (DynamicObject)this.getModel().getValue("outwarehousefield");
        if(warehouse == null){
            this.getView().showTipNotification(ResManager.loadKDString("请先录入“调出仓库”。", "ManufstockTplEdit_31",
                    "bd-mpdm-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        warehouse = BusinessDataServiceHelper.loadSingle(warehouse.getPkValue(), "bd_warehouse");
        DynamicObjectCollection col = warehouse.getDynamicObjectCollection("entryentity");
        for(int i = 0;i<col.size();i++){
            DynamicObject entry = col.get(i);
            DynamicObject location = ((DynamicObject)entry.get("location"));
            if(location == null){
                continue;
            }
            locationList.add(location.getPkValue());
        }
        ListShowParameter listShowParameter =  (ListShowParameter)e.getFormShowParameter();
        QFilter qfilter =   new QFilter("id", "in", locationList);
        listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
    }

    private void outwareHouseFieldBeforeF7Select(BeforeF7SelectEvent e) {
        // Same as the supply warehouse lookup, keyed by the transfer-out organisation.
        DynamicObject org = (DynamicObject)this.getModel().getValue("outorgunitfield");
        if(org == null){
            this.getView().showTipNotification(ResManager.loadKDString("请先录入“调出组织”。", "ManufstockTplEdit_32",
                    "bd-mpdm-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        Long[] warehouseids = WarehouseHelper.getAllFinishInitWarehouseIDs(Long.parseLong(org.getPkValue().toString()));
        List<Long> ids = new ArrayList<>();
        for(Long warehouseid:warehouseids){
            if(warehouseid == null){
                continue;
            }
            ids.add(warehouseid);
        }
        if(!ids.isEmpty()){
            ListShowParameter listShowParameter =  (ListShowParameter)e.getFormShowParameter();
            QFilter qfilter =   new QFilter("id", "in", ids);
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        }else{
            ListShowParameter listShowParameter =  (ListShowParameter)e.getFormShowParameter();
            // With no warehouse left, this side filters on id equal to 0.
            QFilter qfilter =   new QFilter("id", "=", Long.valueOf("0"));
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        }
    }
    @Override
    public void click(EventObject evt) {
        // A click on the batch number opens the lot picker for the stock entry grid;
        // closedCallBack takes the "mpdm_selectlot" reply.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "batchno":
                IDataModel model = this.getModel();
                // 弹出自定义批号
                MftOrderSelectLotMain.showPageLotMainfileList(this, this.getView(), model, "stockentry");
                break;
            default:break;
        }
    }

    /**
     * 各种弹出窗口回调
     *
     * @param e
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        // A lot result is a map: lotnumber goes to batchno and lotid to the column named by
        // lotidfield, both on the model's current row rather than the grid selection.
        Object returnData = e.getReturnData();
        String actionId = e.getActionId();
        //自定义批号
        if ("mpdm_selectlot".equals(actionId) && returnData instanceof Map) {
            IDataModel model = this.getModel();
            int rowIndex = model.getEntryCurrentRowIndex("stockentry");
            Map<String, Object> lotAttr = (Map<String, Object>) returnData;
            String lotidfield = (String) lotAttr.get("lotidfield");
            model.setValue("batchno", lotAttr.get("lotnumber"), rowIndex);
            model.setValue(lotidfield, lotAttr.get("lotid"), rowIndex);
        }

    }

    /**
     * 是否是跳层分录
     * @param rowIndex 分录行索引
     * @return 是否跳层
     */
    public boolean isJumpLevel(int rowIndex) {
        // -1 means no row and counts as not jump-level.
        if (rowIndex == -1) {
            return false;
        }
        return (boolean) this.getModel().getValue("isjumplevel", rowIndex);
    }

    /**
     * 是否是跳层分录
     * @param stockEntry 分录
     * @return 是否跳层
     */
    public boolean isJumpLevel(DynamicObject stockEntry) {
        return stockEntry.getBoolean("isjumplevel");
    }

    /**
     * 跳层分录行置灰，并设置父项序号
     */
    public void lockJumpLevelRowData() {
        // Greys jump-level rows. For om_mftstock, pom_mftstock and prop_mftstock it also fills
        // parentseq with the seq of the row whose id is pstockentryid. Writes happen inside
        // beginInit and endInit, and the parentseq changed mark is cleared, so the bill is not
        // marked changed; the touched cells are then refreshed.
        String entityName = this.getModel().getDataEntityType().getName();
        boolean setParentSeq =
                "om_mftstock".equalsIgnoreCase(entityName) || "pom_mftstock".equalsIgnoreCase(entityName) || "prop_mftstock".equalsIgnoreCase(entityName);
        DynamicObjectCollection stockDymcol = (DynamicObjectCollection) this.getModel().getValue("stockentry");
        int size = stockDymcol.size();
        Map<Long, Integer> seqMap = new HashMap<>(size);
        boolean needLoop = false;
        Set<Integer> updateSeqSet = new HashSet<>(16);
        DataEntityPropertyCollection treeEntryProperties = stockDymcol.getDynamicObjectType().getProperties();
        IDataEntityProperty property = null;
        if (setParentSeq) {
            property = treeEntryProperties.get("parentseq");
        }

        this.getModel().beginInit();
        for (int i = 0; i < size; i++) {
            DynamicObject stockEntry = stockDymcol.get(i);
            // Jump-level rows lose the entry lock fields, the entry fields and the batch number.
            if (isJumpLevel(stockEntry)) {
                this.getView().setEnable(Boolean.FALSE, i, ManufstockTplHelper.entryLockfields);
                this.getView().setEnable(Boolean.FALSE, i, ManufstockTplHelper.entryfields);
                this.getView().setEnable(Boolean.FALSE, i, new String[] {"batchno"});
            }
            if (setParentSeq) {
                // parentseq is reset to 0 on the row object first, so a row without a parent keeps
                // 0.
                stockEntry.set("parentseq",0);
                Long stockId = (Long) stockEntry.getPkValue();
                Long parentStockId = stockEntry.getLong("pstockentryid");
                int seq = stockEntry.getInt("seq");
                seqMap.put(stockId, seq);
                // The first pass handles parents that appear earlier in the list; a parent that
                // comes later sets needLoop.
                if (parentStockId != null && !parentStockId.equals(0L)) {
                    if (seqMap.containsKey(parentStockId)) {
                        this.getModel().setValue("parentseq", seqMap.get(parentStockId), i);
                        updateSeqSet.add(i);
                        if (property != null) {
                            stockEntry.getDataEntityState().setBizChanged(property.getOrdinal(), false);
                        }
                    } else {
                        needLoop = true;
                    }
                }
            }
        }
        if (needLoop) {
            for (int i = 0; i < size; i++) {
                DynamicObject stockEntry = stockDymcol.get(i);
                Long parentStockId = stockEntry.getLong("pstockentryid");
                if (parentStockId == null || parentStockId.equals(0L)) {
                    continue;
                }
                // The second pass runs with seqMap full. updateSeqSet.add returns false for rows
                // filled in the first pass, so each row is written once; a parent id not in the
                // bill gives null.
                if (updateSeqSet.add(i)) {
                    this.getModel().setValue("parentseq", seqMap.get(parentStockId), i);
                    if (property != null) {
                        stockEntry.getDataEntityState().setBizChanged(property.getOrdinal(), false);
                    }
                }
            }
        }
        this.getModel().endInit();
        if (!updateSeqSet.isEmpty()){
            for (int i : updateSeqSet) {
                this.getView().updateView("parentseq",i);
            }
        }

    }

    /**
     * 来源于计划订单的分录锁定需求类型
     */
    private void lockSrcPlanOrder() {
        // For pom_mftstock, om_mftstock and om_componentlist, loads the upstream links of every
        // row with the botp_track_only_dirt_link option. It then locks entryrequiretype on rows
        // with a source node from mrp_planorder.
        String entityTypeName = this.getModel().getDataEntityType().getName();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectCollection stockEntries = dataEntity.getDynamicObjectCollection("stockentry");
        if("pom_mftstock".equals(entityTypeName)
                || "om_mftstock".equals(entityTypeName)
                || "om_componentlist".equals(entityTypeName)){
            Set<Long> entryIdSet = stockEntries.stream().map(m->m.getLong("id")).collect(Collectors.toSet());
            if (entryIdSet.isEmpty()){
                return;
            }
            OperateOption option = OperateOption.create();
            option.setVariableValue("botp_track_only_dirt_link", "true");
            List<BFRowLinkUpNode> bfRowLinkUpNodes = BFTrackerServiceHelper.loadLinkUpNodes(entityTypeName, "stockentry"
                    , new Long[] {dataEntity.getLong("id")}, entryIdSet.toArray(new Long[0]), option);
            if(bfRowLinkUpNodes == null || bfRowLinkUpNodes.isEmpty()){
                return;
            }
            HashSet<Long> stockEntryIdSet = new HashSet<>(16);
            for (BFRowLinkUpNode bfRowLinkUpNode:bfRowLinkUpNodes){
                Long entryId = bfRowLinkUpNode.getRowId().getEntryId();
                // Each source node's main table id is resolved to an entity number through
                // EntityMetadataCache.loadTableDefine.
                for (BFRowId bfRowId:bfRowLinkUpNode.getSNodes().keySet()){
                    TableDefine tableDefine = EntityMetadataCache.loadTableDefine(bfRowId.getMainTableId());
                    String entityNumber = tableDefine.getEntityNumber();
                    if("mrp_planorder".equals(entityNumber)){
                        stockEntryIdSet.add(entryId);
                    }
                }
            }
            if(!stockEntryIdSet.isEmpty()){
                for (int i=0;i<stockEntries.size();i++){
                    DynamicObject stockEntry = stockEntries.get(i);
                    long stockEntryId = stockEntry.getLong("id");
                    if (stockEntryIdSet.contains(stockEntryId)){
                        this.getView().setEnable(Boolean.FALSE,i, new String[]{"entryrequiretype"});
                    }
                }
            }
        }
    }
}
