/*
 * Runs a material-transfer bill form: it keeps a grid of transfer rows (moveentryentity) and a
 * read-only grid of component-list entries (stockentry) that mirrors the selected rows. Rows whose
 * linetype equals the bill's movematerialstype act as source rows, and rows of the other type
 * point back to a source through srcstockentryid. Field changes that would clear rows only ask for
 * confirmation, and confirmCallBack then applies or reverts them. Picking component entries goes
 * through showStockBillList, genStockQfilter and the list form's close callback into
 * createMoveEntryentity. The page cache carries linetype, seq, isCurrentLine, the transfer-type
 * undo values and the submit answers between these steps.
 */
package kd.bd.mpdm.formplugin.metschwork;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.lotmain.MftOrderSelectLotMain;
import kd.bd.mpdm.business.movematerials.GetEntityNameHelper;
import kd.bd.mpdm.business.movematerials.MoveMaterialsNumHelper;
import kd.bd.mpdm.business.movematerials.QueryStockHelper;
import kd.bd.mpdm.business.movematerials.ShowStockEntryHelper;
import kd.bd.mpdm.business.productdept.ProductDeptQueryHelper;
import kd.bd.mpdm.common.botp.BotpLinkBillDealHelper;
import kd.bd.mpdm.common.mftorder.helper.WarehouseHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * One plugin instance serves as the F7 filter, row-click and hyperlink listener for its own
 * controls, so each callback first dispatches on the control or field key.
 */
public class MoveMaterialsFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener,RowClickEventListener, HyperLinkClickListener {

	/**
	 * Operation keys (new transfer, quantity balance, new row, submit) that beforeDoOperation and
	 * afterDoOperation branch on; CHANGEORG and TRANSTYPE are confirm-dialog callback ids.
	 */
	private static final String NEWMOVEMATERIALS= "newmovematerials";
	private static final String NUMADJUST= "numadjust";
	private static final String NEWENTRY= "newentry";
	private static final String SUBMIT= "submit";
	private static final String CHANGEORG= "changeOrg";
	private static final String TRANSTYPE= "transtype";
	private static final Log logger = LogFactory.getLog(MoveMaterialsFormPlugin.class);
	
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        
        BasedataEdit producedept = this.getView().getControl("producedept");
        producedept.addBeforeF7SelectListener(this);
        
        BasedataEdit transferwarehouse = this.getView().getControl("transferwarehouse");
        transferwarehouse.addBeforeF7SelectListener(this);
        
        BasedataEdit transferlocation = this.getView().getControl("transferlocation");
        transferlocation.addBeforeF7SelectListener(this);
       
        this.addClickListeners(new String[]{"orderbillno"});
        
        EntryGrid entryGrid = getView().getControl("moveentryentity");
        entryGrid.addRowClickListener(this);
        
        EntryGrid grid = this.getControl("stockentry");
        grid.addHyperClickListener(this);
        
        this.addClickListeners(new String[]{"batchno"});
    }
    
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		Control con=(Control) evt.getSource();
        final String source = con.getKey();
        switch(source){
        	case "producedept":
        		producedeptBeforeF7(evt);
        		break;
        	case"transferwarehouse":
        		transferWarehouseBeforeF7(evt);
        		break;
        	case "transferlocation":
        		transferLocationBeforeF7(evt);
        		break;
        	default:
        			break;
        }
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		final String propertyName = e.getProperty().getName();
        switch(propertyName){
        	case "org":
        		changeOrg(e);
        	break;
        	case "transferwarehouse":
        		changeWarehouse(e);
        		break;
        	case "movematerialstype":
        		changeMoveMaterialsType(e);
        		break;
        	case "transferouttype":
        	case "transferintype":
        		changeTransferType(e,propertyName);
        		break;
        	case "movematerialspairs":
        		changeMoveMaterialsPairs(e);
        		break;
        	default:
        		break;
        }
	}

	@Override
	public void click(EventObject evt) {
		Control sourceField = (Control) evt.getSource();
        final String key = sourceField.getKey();
        switch(key){
        	case "orderbillno":
        		showStockBillList(true);
        		break;
        		// 批号
        	case "batchno":
				IDataModel model = this.getModel();
				MftOrderSelectLotMain.showPageLotMainfileList(this, this.getView(), model,"moveentryentity");
				break;
        	default:
        		break;
        }
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		e.setCheckDataChange(false);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		final String callBackId = messageBoxClosedEvent.getCallBackId();
		// 切换生产组织
		if(StringUtils.equals(CHANGEORG,callBackId)) {
			if(messageBoxClosedEvent.getResult()==MessageBoxResult.Yes) {
				this.clearData();
			}
		}else if(StringUtils.equals("deletemoveqtyiszero",callBackId)) {
			// 移转数量为0删除分录行
			MessageBoxResult result = messageBoxClosedEvent.getResult();
			if(MessageBoxResult.Yes == result) {
				// The answer is stored as the text true or false, and beforeDoOperation forwards
				// it to the submit operation's option variables on the next submit.
				this.getPageCache().put("deletemoveqtyiszero", "true");
			}else {
				this.getPageCache().put("deletemoveqtyiszero", "false");
			}

			Set<String> noRelSeqs = this.getNoRelSeqs();
			// Source rows with no target row get a second question before submit runs again; in
			// that case the submit is started from the deletenomatchrel branch instead of here.
			if(!noRelSeqs.isEmpty()) {
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("deletenomatchrel", this);
				String noRelSeqText = String.join(",", noRelSeqs);
                String confirmTip = String.format(
                    ResManager.loadKDString(
                        "第%1$s行没有对应的挪料行，是否自动删除？", 
                        "MoveMaterialsFormPlugin_1",
                        "bd-mpdm-formplugin",
                        new Object[0]), noRelSeqText);
				this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
					confirmCallBacks);
				return;
			}
			// Calling submit again re-enters beforeDoOperation, which now finds a cached answer
			// and skips the questions.
			this.getView().invokeOperation(SUBMIT);
		}else if(StringUtils.equals("deletenomatchrel",callBackId)) {
			// 没有对应挪料行的分录是否删除
			MessageBoxResult result = messageBoxClosedEvent.getResult();
			// Both answers start submit again; only the flag handed to the operation differs.
			if(MessageBoxResult.Yes == result) {
				this.getPageCache().put("deletenomatchrel", "true");
				this.getView().invokeOperation(SUBMIT);
			}else {
				this.getPageCache().put("deletenomatchrel", "false");
				this.getView().invokeOperation(SUBMIT);
			}
		}else if(StringUtils.equals("movematerialstype",callBackId)) {
			// The field already holds the newly chosen type, because the confirmation runs after
			// the property changed.
			String movematerialstype = (String)this.getModel().getValue("movematerialstype");
			IDataModel model = this.getModel();
			if(messageBoxClosedEvent.getResult()==MessageBoxResult.Yes) {
				
				// On Yes, the transfer type field that belongs to the new bill type is enabled and
				// set to A. The other one is cleared and disabled. Both entries are emptied
				// because their rows were built for the old type.
				// The types are set in init mode, so they do not ask the transfer-type question.
				model.beginInit();
				if("A".equalsIgnoreCase(movematerialstype)) {
					this.getView().setEnable(true, new String[]{"transferouttype"});
					this.getView().setEnable(false, new String[]{"transferintype"});
					model.setValue("transferintype", null);
					model.setValue("transferouttype", "A");
				}else if("B".equalsIgnoreCase(movematerialstype)) {
					this.getView().setEnable(false, new String[]{"transferouttype"});
					this.getView().setEnable(true, new String[]{"transferintype"});
					model.setValue("transferouttype", null);
					model.setValue("transferintype", "A");
				}
				model.endInit();
				model.deleteEntryData("moveentryentity");
				model.deleteEntryData("stockentry");
			}else {
				// On No, the type is flipped back: if the user changed B to A, the field now reads
				// A and is reset to B. Init mode keeps this reset from firing propertyChanged and
				// asking again, and updateView shows the restored value.
				if("A".equalsIgnoreCase(movematerialstype)) {
					movematerialstype="B";
				}else {
					movematerialstype="A";
				}
				model.beginInit();
				model.setValue("movematerialstype", movematerialstype);
				model.endInit();
				this.getView().updateView("movematerialstype");
			}
		}else if(StringUtils.equals(TRANSTYPE,callBackId)) {
			// changeTransferType cached which of the two transfer-type fields changed, so one
			// branch serves both.
			String propertyName = this.getPageCache().get("propertyName");
			if(messageBoxClosedEvent.getResult()==MessageBoxResult.Yes) {
				String transfertype = (String)this.getModel().getValue(propertyName);
				// Only transfer type C shows and enables the set count; any other type hides it
				// and resets it to zero. Example: switching from C to A hides the field and stores
				// 0.
				boolean iscompleteSetout = "C".equalsIgnoreCase(transfertype);
				this.getView().setVisible(iscompleteSetout, new String[]{"movematerialspairs"});
				if(!iscompleteSetout) {
					this.getModel().setValue("movematerialspairs", BigDecimal.ZERO);
				}
				this.getView().setEnable("C".equalsIgnoreCase(transfertype), new String[]{"movematerialspairs"});
				this.getModel().deleteEntryData("moveentryentity");
				this.getModel().deleteEntryData("stockentry");
			}else {
				// On No, the old value that changeTransferType cached as text is written back in
				// init mode, so it does not trigger a new confirmation.
				IDataModel model = this.getModel();
				model.beginInit();
				model.setValue(propertyName, this.getPageCache().get("transtype"));
				model.endInit();
				this.getView().updateView(propertyName);
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate operate = (FormOperate)args.getSource();
	    String operateKey = operate.getOperateKey();

		// Every operation gets the isFromPage option variable set to an empty string before any
		// branch runs.
		operate.getOption().setVariableValue("isFromPage", "");
		
		// 数量平衡
		if(NUMADJUST.equals(operateKey)) {
			// Quantities are adjusted before the operation runs; afterDoOperation then reports
			// success.
			numberAdjust();
		}
		// 新增挪料
		else if(NEWMOVEMATERIALS.equals(operateKey)) {
			EntryGrid grid = this.getView().getControl("moveentryentity");
			int[] rows = grid.getSelectRows();
			if(rows.length == 0) {
				//请先选中一行挪料明细。
	            getView().showErrorNotification(ResManager.loadKDString("请先选中一行挪料明细。","MoveMaterialsFormPlugin_2","bd-mpdm-formplugin",new Object[0]));
	            args.setCancel(true);
	            return;
			}
			// Only the first selected row is used, even when several are selected.
			int rowIndex = rows[0];
			String movematerialstype = (String)this.getModel().getValue("movematerialstype");
			String lineType = (String)this.getModel().getValue("linetype", rowIndex);
			// A new transfer must start from a source row, that is, a row whose line type equals
			// the bill type.
			if(!movematerialstype.equalsIgnoreCase(lineType)) {
				//选中的行类型和挪料类型不一致。
	            getView().showErrorNotification(ResManager.loadKDString("选中的行类型和挪料类型不一致。","MoveMaterialsFormPlugin_3","bd-mpdm-formplugin",new Object[0]));
	            args.setCancel(true);
	            return;
			}
			Long stockentryid = (Long)this.getModel().getValue("stockentryid", rowIndex);
			// A zero stockentryid means the row is not linked to a component-list entry, so there
			// is nothing to transfer from.
			if(Long.compare(stockentryid, 0)==0) {
				//挪料行组件清单的信息为空，不能新增挪料。
	            getView().showErrorNotification(ResManager.loadKDString("挪料行组件清单的信息为空，不能新增挪料。","MoveMaterialsFormPlugin_8","bd-mpdm-formplugin",new Object[0]));
	            args.setCancel(true);
	            return;
			}
			// Despite its name, the seq key holds the zero-based row index; genStockQfilter reads
			// it back to copy the source row's material and match fields into the list filter.
			this.getPageCache().put("srcstockentryid", stockentryid+"");
			this.getPageCache().put("seq", rowIndex+"");
			// Opening the list with isCurrentLine false asks for entries of the opposite line
			// type. The operation itself is cancelled because the rows are created later, in the
			// list's close callback.
			showStockBillList(false);
			args.setCancel(true);
			return;
		}
		// 删除选中行及其关联的挪料行
		else if("deleteentrydonothing".equalsIgnoreCase(operateKey)) {
			EntryGrid grid = getView().getControl("moveentryentity");
			if(grid.getSelectRows().length == 0) {
				//请先选中至少一行挪料明细。
	            getView().showErrorNotification(ResManager.loadKDString("请先选中至少一行挪料明细。","MoveMaterialsFormPlugin_10","bd-mpdm-formplugin",new Object[0]));
	            // 阻止操作
	            args.setCancel(true);
	            return;
			}
			// Selected rows are widened to include the target rows that point at selected source
			// rows, then deleted here; the operation is not cancelled and continues.
			int[] finalNeedDeleteRowIndexs = this.getFinalNeedDeleteRowIndexs(grid.getSelectRows());
			getModel().deleteEntryRows("moveentryentity", finalNeedDeleteRowIndexs);
		}else if(SUBMIT.equals(operateKey)) {
			IPageCache pageCache = this.getPageCache();
			// On the first submit no answer is cached yet, so unmatched source rows stop the
			// submit with a question. When an answer is cached, the submit goes ahead and carries
			// the answer along.
			if(pageCache.get("deletemoveqtyiszero")==null && pageCache.get("deletenomatchrel")==null)
			{
				Set<String> noRelSeqs = this.getNoRelSeqs();
				if(!noRelSeqs.isEmpty()) {
					ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("deletenomatchrel", this);
					String noRelSeqText = String.join(",", noRelSeqs);
                    String confirmTip = String.format(ResManager.loadKDString(
                        "第%1$s行没有对应的挪料行，是否自动删除？", 
                        "MoveMaterialsFormPlugin_1",
                        "bd-mpdm-formplugin",
                        new Object[0]), noRelSeqText);
					this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
						confirmCallBacks);
					args.setCancel(true);
					return;
				}
			}else {
				OperateOption option = operate.getOption();
				if(pageCache.get("deletemoveqtyiszero")!=null) {
					option.setVariableValue("deletemoveqtyiszero", pageCache.get("deletemoveqtyiszero"));
				}
				if(pageCache.get("deletenomatchrel")!=null) {
					option.setVariableValue("deletenomatchrel", pageCache.get("deletenomatchrel"));
				}
				// The edited option object is set back on the operation so that its variables
				// reach the submit.
				operate.setOption(option);
			}
		}else if(NEWENTRY.equalsIgnoreCase(operateKey)) {
			// 新增行
			Long invorg = (Long)this.getModel().getValue("invorg_id");
			// A new row needs the transit inventory org, and a zero id counts as empty.
			if(Long.compare(invorg, 0)==0) {
				//请填写中转库存组织。
	            getView().showErrorNotification(ResManager.loadKDString("请填写中转库存组织。","MoveMaterialsFormPlugin_9","bd-mpdm-formplugin",new Object[0]));
	            args.setCancel(true);
	            return;
			}
			
			//  新增行的时候需要取转出转入类型
			String transfertype="";
			String movematerialstype = (String)this.getModel().getValue("movematerialstype");
			// Bill type A reads the transfer-out type and any other bill type reads the
			// transfer-in type, the same rule used in createMoveEntryentity and
			// setMoveMaterialsTypeRelField.
			if("A".equalsIgnoreCase(movematerialstype)) {
				transfertype = (String)this.getModel().getValue("transferouttype");
			}else {
				transfertype = (String)this.getModel().getValue("transferintype");
			}
			// With transfer type C, the set count must be non-zero before a row is added.
			if("C".equalsIgnoreCase(transfertype)) {
				BigDecimal movematerialspairs = (BigDecimal)this.getModel().getValue("movematerialspairs");
				if(movematerialspairs.compareTo(BigDecimal.ZERO)==0) {
					//请先输入挪料套数。
		            getView().showErrorNotification(ResManager.loadKDString("请先输入挪料套数。","MoveMaterialsFormPlugin_19","bd-mpdm-formplugin",new Object[0]));
		            args.setCancel(true);
		            return;
				}
			}
		}else if("movematerials".equalsIgnoreCase(operateKey)) {
			// 是否拆分后操作
		}
	}
	
	/*
	 * 清理下游关联的脏数据
	 */
	private void dealDirtyData() {
		HashMap<String, String> params = new HashMap<>(16);
		params.put("movematerials", "true");
		// 取得要需要删除的退料row
		Set<Long> needRollReturnIds = this.getNeedRollBackIds("im_mdc_mftreturnorder");
		logger.info("needRollReturnIds:"+ needRollReturnIds);
		if(!needRollReturnIds.isEmpty()) {
			BotpLinkBillDealHelper.deleteAllDownLink(true,true,"im_mdc_mftreturnorder",needRollReturnIds.toArray(new Long[0]),null,params);
		}
		// 取得需要删除的生产订单row
		Set<Long> needRollProIds = this.getNeedRollBackIds("im_mdc_mftproorder");
		logger.info("needRollProIds:"+ needRollProIds);
		if(!needRollProIds.isEmpty()) {
			BotpLinkBillDealHelper.deleteAllDownLink(true,true,"im_mdc_mftproorder",needRollProIds.toArray(new Long[0]),null,params);
		}
	}
	
	private Set<Long> getNeedRollBackIds(String entityName){
		Set<Long> needRollBackIds =new HashSet<>();
		List<QFilter> qfilters = new ArrayList<>();
		Long id = (Long)getModel().getValue("id");
		qfilters.add(new QFilter("billentity", "=", entityName));
		qfilters.add(new QFilter("billentry.bizsourcebilltype", "=", 2263797566229447680L));
		qfilters.add(new QFilter("billentry.bizsourcebillid", "=", id));
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("getNeedRollBackIds", entityName, "id", qfilters.toArray(new QFilter[0]), null);){
			for (Row row : dataSet) {
				needRollBackIds.add(row.getLong("id"));
			}
		}
		return needRollBackIds;
	}
	

	/**
	 * Returns the seq values (one-based, as text) of source rows whose stockentryid no row uses as
	 * srcstockentryid. Example with bill type A: row 1 is A with id 100, row 2 is B with source
	 * 100, row 3 is A with id 200; the result is {"3"}. The values sit in a HashSet, so the joined
	 * list in the prompt has no fixed order.
	 */
	private Set<String> getNoRelSeqs(){
		Set<String> noRelSeqs = new HashSet<>();
		String movematerialstype = (String)this.getModel().getValue("movematerialstype");
		DynamicObjectCollection moveentryentities = this.getModel().getEntryEntity("moveentryentity");
		Set<Long> hasRelStockEntryIds = new HashSet<>();
		// The first pass gathers every non-zero source link, so the second pass can test each
		// source row with one set lookup.
		for (DynamicObject moveentryentity : moveentryentities) {
			Long srcstockentryid = moveentryentity.getLong("srcstockentryid");
			if(Long.compare(srcstockentryid, 0)!=0) {
				hasRelStockEntryIds.add(srcstockentryid);
			}
		}
		for (DynamicObject moveentryentity : moveentryentities) {
			String lineType = moveentryentity.getString("linetype");
			if(movematerialstype.equalsIgnoreCase(lineType)) {
				Long stockentryid = moveentryentity.getLong("stockentryid");
				if(!hasRelStockEntryIds.contains(stockentryid)) {
					noRelSeqs.add(moveentryentity.getString("seq"));
				}
			}
		}
		return noRelSeqs;
	}
	
	/**
	 * 数量平衡：挪料行的数量大于以其为源的分录数量之和时，调整为该和
	 */
	private void numberAdjust() {
		Map<Long, BigDecimal> stockEntryIdAndMoveqty = new HashMap<>();
		Map<Long, BigDecimal> stockEntryIdAndSumMoveqty = new HashMap<>();
		String movematerialstype = (String)this.getModel().getValue("movematerialstype");
		DynamicObjectCollection moveentryentities = this.getModel().getEntryEntity("moveentryentity");
		for (DynamicObject entry : moveentryentities) {
			String linetype = entry.getString("linetype");
			if(movematerialstype.equalsIgnoreCase(linetype)) {
				Long stockentryid = entry.getLong("stockentryid");
				stockEntryIdAndMoveqty.put(stockentryid, entry.getBigDecimal("moveqty"));
			}else {
				Long srcstockentryid = entry.getLong("srcstockentryid");
				BigDecimal moveqty = entry.getBigDecimal("moveqty");
				if(stockEntryIdAndSumMoveqty.containsKey(srcstockentryid)) {
					stockEntryIdAndSumMoveqty.put(srcstockentryid, stockEntryIdAndSumMoveqty.get(srcstockentryid).add(moveqty));
				}else {
					stockEntryIdAndSumMoveqty.put(srcstockentryid, moveqty);
				}
			}
		}
		int size = moveentryentities.size();
		for (int i=0;i<size;i++) {
			String linetype = (String)this.getModel().getValue("linetype",i);
			if(movematerialstype.equalsIgnoreCase(linetype)) {
				Long stockentryid = (Long)this.getModel().getValue("stockentryid",i);
				BigDecimal moveqty = stockEntryIdAndMoveqty.get(stockentryid);
				if(stockEntryIdAndSumMoveqty.containsKey(stockentryid)) {
					BigDecimal sumMoveqty = stockEntryIdAndSumMoveqty.get(stockentryid);
					// 需要调整
					if(moveqty.compareTo(sumMoveqty)>0) {
						this.getModel().setValue("moveqty", sumMoveqty, i);
					}
				}
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		FormOperate operate = (FormOperate)afterDoOperationEventArgs.getSource();
	    String operateKey = operate.getOperateKey();
	    
	    if(!NEWMOVEMATERIALS.equals(operateKey)) {
		    if(NEWENTRY.equals(operateKey)) {
		    	// 新增行时按挪料类型设置行类型
		    	this.setLineTypeByNewEntry();
		    }else if(SUBMIT.equals(operateKey)){
		    	// The cached answers are dropped after submit, so the next submit asks its
		    	// questions again.
		    	this.getPageCache().remove("deletemoveqtyiszero");
		    	this.getPageCache().remove("deletenomatchrel");
		    }else if("deleteentrydonothing".equalsIgnoreCase(operateKey)) {
		    	//当前挪料明细行的组件清单在下方联查清单明细中联查出来。
		    	EntryGrid entryGrid = this.getView().getControl("moveentryentity");
		    	if("moveentryentity".equals(entryGrid.getKey())) {
		    		int[] rows = entryGrid.getSelectRows();
		    		if(rows.length > 0 ) {
		    			List<Long> stockEntryIds = new ArrayList<>(rows.length);
			    		for (int row : rows) {
			    			stockEntryIds.add((Long)this.getModel().getValue("stockentryid", row));
						}
			    		ShowStockEntryHelper.showStockEntryByEntryIds(this.getView(), stockEntryIds);
		    		}else {
		    			this.getModel().deleteEntryData("stockentry");
		    		}
		    	}
		    }else if(NUMADJUST.equals(operateKey)) {
		    	getView().showSuccessNotification(ResManager.loadKDString("调整成功。","MoveMaterialsFormPlugin_13","bd-mpdm-formplugin",new Object[0]));
		    }else if("errordatadeal".equalsIgnoreCase(operateKey)){
		    	this.errordatadeal();
		    }
	    }
	    
	    // isjx depends on row order, so it is recomputed after every operation. The full view
	    // refresh is skipped only for refresh.
	    this.setIsJx();
	    if(!"refresh".equalsIgnoreCase(operateKey))
	    	this.getView().updateView();
	    
	    // These four operations can add, remove or save rows, so the order-number locks are
	    // applied again after them.
	    Set<String> operateKeys = new HashSet<>();
	    operateKeys.add("save");
	    operateKeys.add(NEWENTRY);
	    operateKeys.add("deleteentrydonothing");
	    operateKeys.add(NEWMOVEMATERIALS);
	    if(operateKeys.contains(operateKey)) {
	    	this.lockOrderBillno();
	    }
	}
	
	/**
	 * First deletes every pom_movematerials_log record whose optype is C, across all bills. It
	 * then looks for this bill's log records with optype A, or B when hasmovematerials is set. One
	 * record opens in edit mode in a new tab, several open as a list limited to those ids, and
	 * none only refreshes the errordatadeal control.
	 */
	private void errordatadeal() {
		String optypeFieldName="optype";
		String entityName="pom_movematerials_log";
		DeleteServiceHelper.delete(entityName, new QFilter(optypeFieldName, "=", "C").toArray());
		Object id = this.getModel().getValue("id");
		String optype="A";
		if((boolean)this.getModel().getValue("hasmovematerials")) {
			optype="B";
		}
		QFilter qFilter = new QFilter("movematerialsid", "=", id).and(optypeFieldName, "=", optype);
		List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entityName, qFilter.toArray(), null, -1);
		if(!ids.isEmpty()) {
			if(ids.size()==1) {
				BillShowParameter showParameter = new BillShowParameter();
				showParameter.setFormId(entityName);
				showParameter.setPkId(ids.get(0));
				showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				showParameter.setStatus(OperationStatus.EDIT);
				this.getView().showForm(showParameter);
			}else {
				// 生成参数  
				ListShowParameter showParam = new ListShowParameter();
				showParam.setBillFormId(entityName);
				showParam.setHasRight(true);
				showParam.setIsolationOrg(false);
				// 添加过滤条件
				ListFilterParameter listFilter = new ListFilterParameter();
				listFilter.setFilter(new QFilter("id","in",ids));
				showParam.setListFilterParameter(listFilter);
				
				showParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				// 盖住过滤条件
		        showParam.setShowFilter(false);
		        // 盖住快速过滤
		        showParam.setShowQuickFilter(false);
		        showParam.setCustomParam("isshowtoolbarap", "yes");
		        this.getView().showForm(showParam);
			}
		}else {
			this.getView().updateView("errordatadeal");
		}
	}

	/**
	 * 锁定 选择的订单
	 */
	private void lockOrderBillno() {
		String movematerialstype = (String)this.getModel().getValue("movematerialstype");
		DynamicObjectCollection moveentryentities = this.getModel().getEntryEntity("moveentryentity");
		for (DynamicObject moveentryentity : moveentryentities) {
			String lineType = moveentryentity.getString("linetype");
			if(lineType.equals(movematerialstype)) {
				if(!StringUtils.isEmpty(moveentryentity.getString("orderbillno"))) {
					this.getView().setEnable(false, moveentryentity.getInt("seq")-1, new String[] {"orderbillno"});
				}else {
					this.getView().setEnable(true, moveentryentity.getInt("seq")-1, new String[] {"orderbillno"});
				}
			}else if(!lineType.equals(movematerialstype)) {
				this.getView().setEnable(true, moveentryentity.getInt("seq")-1, new String[] {"orderbillno"});
			}
		}
		// 通过刷新的方式加载 分录的锁定的功能
		this.getView().updateView("moveentryentity");
	}
	
	@Override
	public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
		final Object source = e.getSource();
		if(source instanceof ComboEdit) {
			final ComboEdit comboEdit=((ComboEdit) source);
			final String fieldKey= comboEdit.getFieldKey();
			final Object value=e.getValue();
			if("movematerialstype".equals(fieldKey)) {
				if(value==null) {
					getView().showErrorNotification(ResManager.loadKDString("挪料类型不能清空。","MoveMaterialsFormPlugin_11","bd-mpdm-formplugin",new Object[0]));
					e.setCancel(true);
					return;
				}
			}else if("transferouttype".equals(fieldKey)) {
				
				String movematerialstype = (String)this.getModel().getValue("movematerialstype");
				// 挪料类型为转出 && 转出类型选择为空值
				if("A".equalsIgnoreCase(movematerialstype) && (value==null || StringUtils.isEmpty(value+""))) {
					getView().showErrorNotification(ResManager.loadKDString("转出类型不能清空。","MoveMaterialsFormPlugin_14","bd-mpdm-formplugin",new Object[0]));
					e.setCancel(true);
					return;
				}
				
			}else if("transferintype".equals(fieldKey)) {
				
				String movematerialstype = (String)this.getModel().getValue("movematerialstype");
				// 挪料类型为转入 && 转入类型选择为空值
				if("B".equalsIgnoreCase(movematerialstype) && (value==null || StringUtils.isEmpty(value+""))) {
					getView().showErrorNotification(ResManager.loadKDString("转入类型不能清空。","MoveMaterialsFormPlugin_15","bd-mpdm-formplugin",new Object[0]));
					e.setCancel(true);
					return;
				}
				
			}
		}
	}
    
	@Override
	public void afterCreateNewData(EventObject e) {
		// 转出类型默认为A
		// set in init mode, so the default does not ask the transfer-type question
		this.getModel().beginInit();
		this.getModel().setValue("transferouttype", "A");
		this.getModel().endInit();
		this.getView().setEnable(false, new String[] {"transferintype"});
		this.getView().setVisible(false, new String[] {"movematerialspairs"});
		Long orgId = (Long)this.getModel().getValue("org_id");
		// loadSingle reads only the fisinventory flag; if no org record is found, invorg is left
		// empty.
		DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId,"bos_org","fisinventory");
		if(org!=null && org.getBoolean("fisinventory")) {
			this.getModel().setValue("invorg", org);
		}
		this.setIsJx();
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		setIsJx();
		this.lockOrderBillno();
		this.setEnableForBatchNoAndAuxproperty();
		this.setMoveMaterialsTypeRelField();
	}
	
	/**
	 * Disables the transfer-type field that does not belong to the bill type, then shows the set
	 * count only when the active transfer type is C. The default A is always overwritten by one of
	 * the two branches.
	 */
	private void setMoveMaterialsTypeRelField() {
		String movematerialstype = (String)this.getModel().getValue("movematerialstype");
		String transfertype="A";
		if("A".equalsIgnoreCase(movematerialstype)) {
			this.getView().setEnable(false, new String[] {"transferintype"});
			transfertype = (String)this.getModel().getValue("transferouttype");
		}else {
			this.getView().setEnable(false, new String[] {"transferouttype"});
			transfertype = (String)this.getModel().getValue("transferintype");
		}
		this.getView().setVisible("C".equalsIgnoreCase(transfertype), new String[] {"movematerialspairs"});
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionKey = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		if(StringUtils.equalsIgnoreCase("orderbillno", actionKey)) {
			ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
			// 创建分录
	        if (rows != null) {
	        	// Each selected row's entry primary key is a component-list entry id; rows without
	        	// one are skipped, and the kept ids stay in selection order.
	        	List<Long> entryIds = new ArrayList<>(rows.size());
	        	for (ListSelectedRow listSelectedRow : rows) {
	        		Object pkValue = listSelectedRow.getEntryPrimaryKeyValue();
	        		if(null!=pkValue) {
	        			entryIds.add(Long.parseLong(pkValue.toString()));
	        		}
				}
	        	this.createMoveEntryentity(entryIds);
	        }
		}else if("mpdm_selectlot".equals(actionKey)) {
			if (returnData instanceof Map) {
				IDataModel model = this.getModel();
				// The chosen lot is written to the grid's current row, which is the row whose
				// batchno was clicked.
				int rowIndex = model.getEntryCurrentRowIndex("moveentryentity");
				@SuppressWarnings("unchecked")
				Map<String, Object> lotAttr = (Map<String, Object>) returnData;
				model.setValue("batchno", lotAttr.get("lotnumber"), rowIndex);
				model.setItemValueByID("lot", lotAttr.get("lotid"), rowIndex);
			}
		}
	}
	
	@Override
	public void entryRowClick(RowClickEvent evt) {
		EntryGrid entryGrid = (EntryGrid)evt.getSource();
    	if("moveentryentity".equals(entryGrid.getKey())) {
    		int[] rows = entryGrid.getSelectRows();
    		if(rows.length > 0 ) {
    			List<Long> stockEntryIds = new ArrayList<>(rows.length);
	    		for (int row : rows) {
	    			stockEntryIds.add((Long)this.getModel().getValue("stockentryid", row));
				}
	    		ShowStockEntryHelper.showStockEntryByEntryIds(this.getView(), stockEntryIds);
    		}else {
    			this.getModel().deleteEntryData("stockentry");
    		}
    	}
	}

	/**
	 * Inserts the picked component entries directly below the current row. It caches and deletes
	 * every later row, and on a re-pick the current row too, then adds the new rows followed by
	 * the cached ones. Example: five rows, current index 1, two picks and isCurrentLine false;
	 * rows 2 to 4 are cached and removed, the picks land at 2 and 3, and the old rows move to 4 to
	 * 6.
	 */
	private void createMoveEntryentity(List<Long> entryIds) {
		AbstractFormDataModel model =(AbstractFormDataModel) this.getModel();
		// Init mode stops the bulk changes below from firing propertyChanged for each value.
		model.beginInit();
		TableValueSetter vs = new TableValueSetter();
		
		// The field order here must match the argument order of every addRow call below, because
		// TableValueSetter pairs values with fields by position.
		vs.addField("linetype");
    	vs.addField("orderbillno");
    	vs.addField("orderseq");
    	vs.addField("mftdeptorgid");
    	vs.addField("productid");
    	vs.addField("productbaseunitid");
    	vs.addField("productbaseqty");
    	vs.addField("bomid");
    	vs.addField("stockbillno");
    	vs.addField("stockseq");
    	vs.addField("materialid");
    	vs.addField("materielinv");
    	vs.addField("materialunitid");
    	vs.addField("standqty");
    	vs.addField("demandqty");
    	vs.addField("batchno");
    	vs.addField("lot");
    	vs.addField("childauxpropertyid");
    	vs.addField("overissuecontrl");
    	vs.addField("requiretype");
    	vs.addField("entryconfiguredcode");
    	vs.addField("entrytracknumber");
    	vs.addField("entrybdproject");
    	vs.addField("entrywbs");
    	vs.addField("supplymode");
    	vs.addField("supplierid");
    	vs.addField("stockentryid");
    	vs.addField("canmoveqty");
    	vs.addField("moveqty");
    	vs.addField("srcstockentryid");
      	vs.addField("materialmasterid");
    	vs.addField("productmasterid");
    	vs.addField("orderentryid");
    	vs.addField("stockid");
    	
    	// 是否当前行
    	boolean isCurrentLine = Boolean.parseBoolean(this.getPageCache().get("isCurrentLine"));
		String lineType = this.getPageCache().get("linetype");
		String movematerialstype = (String)this.getModel().getValue("movematerialstype");
		String transfertype="";
		if("A".equalsIgnoreCase(movematerialstype)) {
			transfertype = (String)this.getModel().getValue("transferouttype");
		}else {
			transfertype = (String)this.getModel().getValue("transferintype");
		}
    	Long srcstockentryid=0L;
		// For picks of the other line type, every new row points at the current row's stock entry.
		// A re-pick keeps the current row's source, which is 0 (no source) for a row of the bill's type.
		if(!isCurrentLine) {
			int rowIndex = this.getModel().getEntryCurrentRowIndex("moveentryentity");
			srcstockentryid = (Long)this.getModel().getValue("stockentryid", rowIndex);
		}else {
			srcstockentryid = (Long)this.getModel().getValue("srcstockentryid", this.getModel().getEntryCurrentRowIndex("moveentryentity"));
		}
		Set<Integer> indexs = new HashSet<>();
		//防止 重复添加两次目标行 删除下面有效的行 重新添加
		List<Map<String, Object>> mapList = new ArrayList<>();
    	// 缓存当前行之后的数据
		DynamicObjectCollection moveentryentities = this.getModel().getEntryEntity("moveentryentity");
		int rowIndex = this.getModel().getEntryCurrentRowIndex("moveentryentity");
		// On a re-pick the current row is deleted too, so the picks replace it in place.
		if(isCurrentLine) {
			indexs.add(rowIndex);
		}
		for (DynamicObject moveentryentity : moveentryentities) {
			int seq = moveentryentity.getInt("seq");
			// seq is one-based, so seq - 1 > rowIndex selects exactly the rows after the current
			// one.
			if(seq-1 > rowIndex) {
				indexs.add(seq-1);
				Map<String, Object> map=new HashMap<>(32);
				map.put("linetype", moveentryentity.get("linetype"));
		    	map.put("orderbillno", moveentryentity.get("orderbillno"));
		    	map.put("orderseq", moveentryentity.get("orderseq"));
		    	// Basedata fields are cached by their .id path so the rebuilt rows receive ids,
		    	// matching what the query rows provide.
		    	map.put("mftdeptorgid", moveentryentity.get("mftdeptorgid.id"));
		    	map.put("productid", moveentryentity.get("productid.id"));
		    	map.put("productbaseunitid", moveentryentity.get("productbaseunitid.id"));
		    	map.put("productbaseqty", moveentryentity.get("productbaseqty"));
		    	map.put("bomid", moveentryentity.get("bomid.id"));
		    	map.put("stockbillno", moveentryentity.get("stockbillno"));
		    	map.put("stockseq", moveentryentity.get("stockseq"));
		    	map.put("materialid", moveentryentity.get("materialid.id"));
		    	map.put("materielinv", moveentryentity.get("materielinv.id"));
		    	map.put("materialunitid", moveentryentity.get("materialunitid.id"));
		    	map.put("standqty", moveentryentity.get("standqty"));
		    	map.put("demandqty", moveentryentity.get("demandqty"));
		    	map.put("batchno", moveentryentity.get("batchno"));
		    	map.put("lot", moveentryentity.get("lot.id"));
		    	map.put("childauxpropertyid", moveentryentity.get("childauxpropertyid"));
		    	map.put("overissuecontrl", moveentryentity.get("overissuecontrl"));
		    	map.put("requiretype", moveentryentity.get("requiretype.id"));
		    	map.put("entryconfiguredcode", moveentryentity.get("entryconfiguredcode.id"));
		    	map.put("entrytracknumber", moveentryentity.get("entrytracknumber.id"));
		    	map.put("entrybdproject", moveentryentity.get("entrybdproject.id"));
		    	map.put("entrywbs", moveentryentity.get("entrywbs.id"));
		    	map.put("supplymode", moveentryentity.get("supplymode"));
		    	map.put("supplierid", moveentryentity.get("supplierid.id"));
		    	map.put("stockentryid", moveentryentity.get("stockentryid"));
		    	map.put("canmoveqty", moveentryentity.get("canmoveqty"));
		    	map.put("moveqty", moveentryentity.get("moveqty"));
		    	map.put("srcstockentryid", moveentryentity.get("srcstockentryid"));
		    	map.put("materialmasterid", moveentryentity.get("materialmasterid"));
		    	map.put("productmasterid", moveentryentity.get("productmasterid"));
		    	map.put("orderentryid", moveentryentity.get("orderentryid"));
		    	map.put("stockid", moveentryentity.get("stockid"));
		    	mapList.add(map);
			}
		}
		// Deleting by index in one call removes the cached rows and, on a re-pick, the current
		// row.
		this.getModel().deleteEntryRows("moveentryentity", indexs.stream().mapToInt(Number::intValue).toArray());
		
		String productiondomain = (String)this.getModel().getValue("productiondomain");
		// The component-list entity depends on productiondomain, and the same lookup is used by
		// showStockBillList and hyperLinkClick.
		String stockName=GetEntityNameHelper.getStockEntityNameByDomain(productiondomain);
		Map<Long, Map<String, Object>> stockEntryIdAndRow = new HashMap<>(entryIds.size());
		try(DataSet dataSet = QueryStockHelper.queryStockDataSet(stockName,entryIds)){
	    	for (Row row : dataSet) {
	    		Map<String, Object> map=new HashMap<>(30);
	    		// The movable quantity comes from MoveMaterialsNumHelper, based on the bill type,
	    		// the active transfer type, the row and the picked line type; the default moveqty
	    		// is then derived from that amount.
	    		BigDecimal canmoveqty = MoveMaterialsNumHelper.getCanmoveqty(movematerialstype, transfertype, row, lineType);
	    		map.put("linetype", lineType);
				map.put("orderbillno", row.get("orderbillno"));
				map.put("orderseq", row.get("orderseq"));
				map.put("mftdeptorgid", row.get("mftdeptorgid"));
				map.put("productid", row.get("productid"));
				map.put("productbaseunitid", row.get("productbaseunitid"));
				map.put("productbaseqty", row.get("productbaseqty"));
				map.put("bomid", row.get("bomid"));
				map.put("stockbillno", row.get("stockbillno"));
				map.put("stockseq", row.get("stockseq"));
				map.put("materialid", row.get("materialid"));
				map.put("materielinv", row.get("materielinv"));
				map.put("materialunitid", row.get("materialunitid"));
				map.put("standqty", row.get("standqty"));
				map.put("demandqty", row.get("demandqty"));
				map.put("batchno", row.get("batchno"));
				map.put("lot", row.get("lot"));
				map.put("childauxpropertyid", row.get("childauxpropertyid"));
				map.put("overissuecontrl", row.get("overissuecontrl"));
				map.put("requiretype", row.get("requiretype"));
				map.put("entryconfiguredcode", row.get("entryconfiguredcode"));
				map.put("entrytracknumber", row.get("entrytracknumber"));
				map.put("entrybdproject", row.get("entrybdproject"));
				map.put("entrywbs", row.get("entrywbs"));
				map.put("supplymode", row.get("supplymode"));
				map.put("supplierid", row.get("supplierid"));
				map.put("stockentryid", row.get("stockentryid"));
				map.put("canmoveqty", canmoveqty);
				map.put("moveqty", MoveMaterialsNumHelper.getMoveqty(this.getModel(),row,lineType,canmoveqty));
				map.put("srcstockentryid", srcstockentryid);
				map.put("materialmasterid", row.get("materialmasterid"));
				map.put("productmasterid", row.get("productmasterid"));
				map.put("orderentryid", row.get("orderentryid"));
				map.put("stockid", row.get("stockid"));
				// Results are keyed by stockentryid so that the rows are added in pick order
				// rather than query order.
				stockEntryIdAndRow.put(row.getLong("stockentryid"), map);
			}
		}
		
		// Every new row gets the same srcstockentryid, worked out above.
		for (Long entryId : entryIds) {
			Map<String, Object> map = stockEntryIdAndRow.get(entryId);
			vs.addRow(map.get("linetype"),
		    		map.get("orderbillno"),
		    		map.get("orderseq"),
		    		map.get("mftdeptorgid"),
		    		map.get("productid"),
		    		map.get("productbaseunitid"),
		    		map.get("productbaseqty"),
		    		map.get("bomid"),
		    		map.get("stockbillno"),
		    		map.get("stockseq"),
		    		map.get("materialid"),
		    		map.get("materielinv"),
		    		map.get("materialunitid"),
		    		map.get("standqty"),
		    		map.get("demandqty"),
		    		map.get("batchno"),
		    		map.get("lot"),
		    		map.get("childauxpropertyid"),
		    		map.get("overissuecontrl"),
		    		map.get("requiretype"),
		    		map.get("entryconfiguredcode"),
		    		map.get("entrytracknumber"),
		    		map.get("entrybdproject"),
		    		map.get("entrywbs"),
		    		map.get("supplymode"),
		    		map.get("supplierid"),
		    		map.get("stockentryid"),
		    		map.get("canmoveqty"),
		    		map.get("moveqty"),
		    		srcstockentryid,
		    		map.get("materialmasterid"),
		    		map.get("productmasterid"),
		    		map.get("orderentryid"),
		    		map.get("stockid"));
		}
		// The cached tail rows keep their own source links, so existing source and target pairs
		// survive the rebuild.
		for (Map<String, Object> map : mapList) {
			vs.addRow(map.get("linetype"),
		    		map.get("orderbillno"),
		    		map.get("orderseq"),
		    		map.get("mftdeptorgid"),
		    		map.get("productid"),
		    		map.get("productbaseunitid"),
		    		map.get("productbaseqty"),
		    		map.get("bomid"),
		    		map.get("stockbillno"),
		    		map.get("stockseq"),
		    		map.get("materialid"),
		    		map.get("materielinv"),
		    		map.get("materialunitid"),
		    		map.get("standqty"),
		    		map.get("demandqty"),
		    		map.get("batchno"),
		    		map.get("lot"),
		    		map.get("childauxpropertyid"),
		    		map.get("overissuecontrl"),
		    		map.get("requiretype"),
		    		map.get("entryconfiguredcode"),
		    		map.get("entrytracknumber"),
		    		map.get("entrybdproject"),
		    		map.get("entrywbs"),
		    		map.get("supplymode"),
		    		map.get("supplierid"),
		    		map.get("stockentryid"),
		    		map.get("canmoveqty"),
		    		map.get("moveqty"),
		    		map.get("srcstockentryid"),
		    		map.get("materialmasterid"),
		    		map.get("productmasterid"),
		    		map.get("orderentryid"),
		    		map.get("stockid"));
		}
		// One batch creation inserts the picked rows and the restored tail together, after the
		// deletion above.
		model.batchCreateNewEntryRow("moveentryentity", vs);
		// 结束初始化
		model.endInit();
		this.getView().updateView("moveentryentity");
		// Picks of the other line type are target rows, so the source quantity is shared out among
		// them.
		if(!lineType.equalsIgnoreCase(movematerialstype)) {
			this.reCalculateMoveqty(srcstockentryid);
		}
		// 锁定选择的订单
		this.lockOrderBillno();
		this.setIsJx();
		this.setEnableForBatchNoAndAuxproperty();
	}

	/*
	 *  按物料设置批号和辅助属性是否可编辑
	 */
	private void setEnableForBatchNoAndAuxproperty() {
		DynamicObjectCollection moveentryentities = this.getModel().getEntryEntity("moveentryentity");
		for (DynamicObject moveentryentity : moveentryentities) {
			DynamicObject materielinv = moveentryentity.getDynamicObject("materielinv");
			int rowIndex = moveentryentity.getInt("seq")-1;
			// 物料批号属性
			if(materielinv!=null && materielinv.getBoolean("enablelot")) {
				this.getView().setEnable(true, rowIndex, new String[] {"batchno"});
			}else {
				this.getView().setEnable(false, rowIndex, new String[] {"batchno"});
			}
			// 物料辅助属性
			DynamicObject materialmasterid = moveentryentity.getDynamicObject("materialmasterid");
			if( materialmasterid!=null && materialmasterid.getBoolean("isuseauxpty") ) {
				this.getView().setEnable(true, rowIndex, new String[] {"childauxpropertyid"});
			}else {
				this.getView().setEnable(false, rowIndex, new String[] {"childauxpropertyid"});
			}
		}
	}

	/**
	 * 每遇到一行挪料类型的行切换一次 isjx 标识
	 */
	private void setIsJx() {
		String movematerialstype = (String)this.getModel().getValue("movematerialstype");
		DynamicObjectCollection moveentryentities = this.getModel().getEntryEntity("moveentryentity");
		boolean isJx=false;
		for (DynamicObject moveentryentity : moveentryentities) {
			String lineType = moveentryentity.getString("linetype");
			if(lineType.equalsIgnoreCase(movematerialstype)) {
				isJx=!isJx;
			}
			this.getModel().setValue("isjx", isJx , moveentryentity.getInt("seq")-1);
		}
	}

	/**
	 * 重新计算挪料目标数量
	 */
	private void reCalculateMoveqty(Long srcstockentryid) {
		int size = this.getModel().getEntryRowCount("moveentryentity");
		BigDecimal allmoveqty=BigDecimal.ZERO;
		for (int i = 0; i < size; i++) {
			Long stockentryid = (Long)this.getModel().getValue("stockentryid",i);
			// 取得组件清单的挪料数量
			if(Long.compare(srcstockentryid, stockentryid)==0) {
				allmoveqty=(BigDecimal)this.getModel().getValue("moveqty",i);
			}
			// 取得源组件清单Id一样，重新分配满足每一行单据行 去满足挪料量
			stockentryid = (Long)this.getModel().getValue("srcstockentryid",i);
			// The same stockentryid variable is reused to hold this row's source link, so one row
			// can act as both source and target within a single pass.
			if( Long.compare(srcstockentryid, stockentryid)==0) {
				BigDecimal canmoveqty = (BigDecimal)this.getModel().getValue("canmoveqty",i);
				if(allmoveqty.compareTo(canmoveqty)>0) {
					this.getModel().setValue("moveqty", canmoveqty, i);
					allmoveqty=allmoveqty.subtract(canmoveqty);
				}else {
					this.getModel().setValue("moveqty", allmoveqty, i);
					allmoveqty=BigDecimal.ZERO;
				}
			}
		}
    }
	
	/**
	* 新增行时按挪料类型设置当前行的行类型
	*/
	private void setLineTypeByNewEntry() {
		String movematerialstype = (String)this.getModel().getValue("movematerialstype");
		int rowIndex = this.getModel().getEntryCurrentRowIndex("moveentryentity");
		this.getModel().setValue("linetype", movematerialstype, rowIndex);
	}
	
	/**
	 * 组装需要删除的行：选中行，以及以选中的挪料类型行为源组件清单的分录行
	 * @param rowIndexs
	 */
	private int[] getFinalNeedDeleteRowIndexs(int[] rowIndexs) {
		Set<Integer> needDelRowIndexs = new HashSet<>(rowIndexs.length);
    	String movematerialstype = (String)this.getModel().getValue("movematerialstype");
    	Set<Long> stockEntryIds = new HashSet<>();
		for (int rowIndex : rowIndexs) {
			needDelRowIndexs.add(rowIndex);
			String linetype = (String)this.getModel().getValue("linetype", rowIndex);
			if(linetype != null && linetype.equalsIgnoreCase(movematerialstype)) {
				stockEntryIds.add((Long)this.getModel().getValue("stockentryid", rowIndex));
			}
		}
		DynamicObjectCollection moveentryentities = this.getModel().getEntryEntity("moveentryentity");
		for (DynamicObject moveentryentity : moveentryentities) {
			Long srcstockentryid = moveentryentity.getLong("srcstockentryid");
			// Zero means no source link, so unlinked rows never match.
			if(0!=srcstockentryid && stockEntryIds.contains(srcstockentryid)) {
				needDelRowIndexs.add(moveentryentity.getInt("seq")-1);
			}
		}
		return needDelRowIndexs.stream().mapToInt(Number::intValue).toArray();
    }
	
    /**
     * Limits the department list to the production departments of the bill's org. When that set is
     * empty no id filter is added, and the list is single-select with isIncludeAllSub passed as a
     * custom parameter.
     */
    private void producedeptBeforeF7(BeforeF7SelectEvent evt) {
    	Set<Long> idSet = this.queryProducedeptList();
    	ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        if(!idSet.isEmpty()) {
		    listShowParameter.getListFilterParameter().getQFilters().add(
            new QFilter("id", "in", idSet));
        }
        listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
        listShowParameter.setMultiSelect(false);
    }
    
    /**
     * Delegates to WarehouseHelper, passing the invorg field and the message to show when no
     * transit inventory org is chosen.
     */
    private void transferWarehouseBeforeF7(BeforeF7SelectEvent evt) {
		WarehouseHelper.warehouseBeforeF7Select(this,evt,"invorg",ResManager.loadKDString("请先选择中转库存组织。","MoveMaterialsFormPlugin_5","bd-mpdm-formplugin",new Object[0]));
    }
    
    // 选择库位
    private void transferLocationBeforeF7(BeforeF7SelectEvent evt) {
    	List<Object> locationList = new ArrayList<>();
		DynamicObject warehouse = (DynamicObject)this.getModel().getValue("transferwarehouse");
		if(warehouse == null) {
			//请先录入“中转仓库”。
        	this.getView().showTipNotification(ResManager.loadKDString("请先录入“中转仓库”。","MoveMaterialsFormPlugin_6","bd-mpdm-formplugin",new Object[0]));
			return;
		}
		// 取出中转仓库信息
    	warehouse = BusinessDataServiceHelper.loadSingle(warehouse.getPkValue(), "bd_warehouse");
		DynamicObjectCollection col = warehouse.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < col.size(); i++) {
        	DynamicObject entry = col.get(i);
        	DynamicObject location = (DynamicObject)entry.get("location");
        	if(location != null) {
        		locationList.add(location.getPkValue());		
        	}
        }
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        // 设置条件
		QFilter qfilter = new QFilter("id", "in", locationList);
        listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
    }
    
    /**
     * With no org selected, id 0 is passed to the department lookup.
     */
    private Set<Long> queryProducedeptList() {
		DynamicObject org = (DynamicObject)this.getModel().getValue("org");
		Long orgId=0L;
		if(org != null) {
			orgId = (Long) org.getPkValue();
		}
		Set<Long> idSet = ProductDeptQueryHelper.getProductDeptIds(orgId);
		return idSet;
	}
    
    

	/**
	 * Asks only; confirmCallBack clears the bill data on Yes.
	 */
	private void changeOrg(PropertyChangedArgs e) {
		ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CHANGEORG, this);
		//生产组织切换，将清除单据信息，是否确认切换？
        String confirmTip = ResManager.loadKDString("生产组织切换，将清除单据信息，是否确认切换？", "MoveMaterialsFormPlugin_7","bd-mpdm-formplugin",new Object[0]);
		this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
			confirmCallBacks);
	}
	
	/*
	 *  中转仓库 
	 */
	private void changeWarehouse(PropertyChangedArgs e) {
		DynamicObject warehouse = (DynamicObject)e.getChangeSet()[0].getNewValue();
		if(warehouse == null) {
			this.getView().setEnable(false, new String[] {"transferlocation"});
			this.getModel().setValue("transferlocation", null);		
		}else {
			boolean isopenlocation=warehouse.getBoolean("isopenlocation");
			this.getView().setEnable(isopenlocation, new String[] {"transferlocation"});
			this.getModel().setValue("transferlocation", null);		
		}
	}

	/**
	 * Asks only; the entries are cleared or the type is restored in confirmCallBack.
	 */
	private void changeMoveMaterialsType(PropertyChangedArgs e) {
		// 切换挪料类型会清空挪料分录行，是否确认切换？
		ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("movematerialstype", this);
        String confirmTip = ResManager.loadKDString("切换挪料类型会清空挪料分录行，是否确认切换？","MoveMaterialsFormPlugin_12","bd-mpdm-formplugin",new Object[0]);
		this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
			confirmCallBacks);
	}
	
	/**
	 * The old value and the field name are cached so confirmCallBack can restore the right field
	 * on No. The caption tells the user which transfer type is changing.
	 */
	private void changeTransferType(PropertyChangedArgs e,String propertyName) {
		// 切换转出/转入类型会清空挪料分录行，是否确认切换？
		ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(TRANSTYPE, this);
		String fieldCaption="transferouttype".equalsIgnoreCase(propertyName)?ResManager.loadKDString("转出类型","MoveMaterialsFormPlugin_17","bd-mpdm-formplugin",new Object[0]):ResManager.loadKDString("转入类型","MoveMaterialsFormPlugin_18","bd-mpdm-formplugin",new Object[0]);
		this.getPageCache().put("transtype", e.getChangeSet()[0].getOldValue()+"");
		this.getPageCache().put("propertyName", propertyName);
        String confirmTip = String.format(ResManager.loadKDString("切换%1$s会清空挪料分录行，是否确认切换？","MoveMaterialsFormPlugin_16","bd-mpdm-formplugin",new Object[0]),fieldCaption);
		this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
			confirmCallBacks);
	}
	
	/**
	 * A positive set count locks the field. It is enabled again only when a transfer-type change
	 * is confirmed while the type is C.
	 */
	private void changeMoveMaterialsPairs(PropertyChangedArgs e) {
		BigDecimal movematerialspairs = (BigDecimal)e.getChangeSet()[0].getNewValue();
		// 锁定数量
		if(movematerialspairs.compareTo(BigDecimal.ZERO)>0) {
			this.getView().setEnable(false, new String[] {"movematerialspairs"});
		}
	}
	
	/**
	 * Used when the org change is confirmed: empties the org-dependent header fields and both
	 * grids.
	 */
	private void clearData() {
		IDataModel model = this.getModel();
		this.getModel().setValue("invorg", null);
		this.getModel().setValue("producedept", null);
		this.getModel().setValue("transferwarehouse", null);
		this.getModel().setValue("transferlocation", null);
		model.deleteEntryData("moveentryentity");
		model.deleteEntryData("stockentry");
	}
	
	/**
	 *  isCurrentLine 是否当前行
	 *  是：按当前行的行类型选择带出
	 *  否：按与当前行相反的行类型选择带出
	 */
	private void showStockBillList(boolean isCurrentLine) {
		int rowIndex = this.getModel().getEntryCurrentRowIndex("moveentryentity");
		String linetype = (String)this.getModel().getValue("linetype", rowIndex);
		if(!isCurrentLine) {
			if("A".equalsIgnoreCase(linetype)) {
				linetype="B";
			}else {
				linetype="A";
			}
		}else {
			// A target row is picked again against its own source row, whose index genStockQfilter reads.
			Long srcstockentryid = (Long)this.getModel().getValue("srcstockentryid", rowIndex);
			for (DynamicObject moveentryentity : this.getModel().getEntryEntity("moveentryentity")) {
				// A zero link is skipped, so for a source row the seq cached by a previous call
				// stays in place.
				if(Long.compare(srcstockentryid, 0)!=0 && Long.compare(srcstockentryid, moveentryentity.getLong("stockentryid"))==0) {
					this.getPageCache().put("seq", (moveentryentity.getInt("seq")-1)+"");
				}
			}
		}
		String productiondomain = (String)this.getModel().getValue("productiondomain");
		String stockEntityName=GetEntityNameHelper.getStockEntityNameByDomain(productiondomain);
        // Opens the component list with multi-selection; its filters are replaced entirely by the
        // ones genStockQfilter builds.
        ListShowParameter showParameter = ShowFormHelper.createShowListForm(stockEntityName, true);
        //生产订单组件物料清单
		List<QFilter> qFilters = this.genStockQfilter(linetype);
        showParameter.getListFilterParameter().getQFilters().clear();
        showParameter.getListFilterParameter().getQFilters().addAll(qFilters);
        logger.info("qFilters:"+showParameter.getListFilterParameter().getQFilters());
        // createMoveEntryentity reads these two values when the list closes.
        this.getPageCache().put("linetype", linetype);
        this.getPageCache().put("isCurrentLine", isCurrentLine+"");
       
        // The orderbillno action id routes the list's selection to closedCallBack.
        CloseCallBack  closeCallBack = new CloseCallBack(this, "orderbillno");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
	}

	/**
	 * 生产订单组件物料清单过滤条件
	 */
	private List<QFilter> genStockQfilter(String linetype) {
		String movematerialstype=this.getModel().getValue("movematerialstype") + "";
		
		List<QFilter> qFilters = new ArrayList<>(7);
		Long orgId = (Long)this.getModel().getValue("org_id");
        qFilters.add(new QFilter("org.id", "=", orgId));
        Long producedeptId = (Long)this.getModel().getValue("producedept_id");
        // producedeptId is unboxed, and 0 means no department was chosen.
        if(producedeptId != 0) {
        	qFilters.add(new QFilter("orderentryid.producedept", "=", producedeptId));
        }
        // 订单计划状态、业务状态
        qFilters.add(new QFilter("orderentryid.planstatus", "=", "C"));
        qFilters.add(new QFilter("orderentryid.bizstatus", "=", "A"));
        // 已在分录中的组件清单
		Set<Long> srcStockEntryIds = new HashSet<>(16);
		DynamicObjectCollection moveentryentities = this.getModel().getEntryEntity("moveentryentity");
		for (DynamicObject moveentryentity : moveentryentities) {
			srcStockEntryIds.add(moveentryentity.getLong("stockentryid"));
		}
        // 单据状态
        qFilters.add(new QFilter("billstatus", "=", "C"));
        qFilters.add(new QFilter("stockentry.id", "not in", srcStockEntryIds));
        // 生产订单组件物料清单	发料模式
        qFilters.add(new QFilter("stockentry.issuemode", "=", "A"));
        //生产订单组件物料清单  是否倒冲
        qFilters.add(new QFilter("stockentry.isbackflush", "=", "A"));
        //生产订单组件物料清单	是否负库存发料
        qFilters.add(new QFilter("stockentry.iscannegative", "=", "0"));
        //物料中的	序列号管理
        qFilters.add(new QFilter("stockentry.materielinv.enableserial", "=", "0"));
        Long invOrgId = (Long)this.getModel().getValue("invorg_id");
        qFilters.add(new QFilter("stockentry.supplyorgid", "=", invOrgId));
        String productiondomain = (String)this.getModel().getValue("productiondomain");
		String stockEntityName=GetEntityNameHelper.getStockEntityNameByDomain(productiondomain);
		// linetype 行的类型
		if(linetype.equalsIgnoreCase(movematerialstype)) {
			if("A".equalsIgnoreCase(linetype)) {
				// 转出类型
				String transferouttype = this.getModel().getValue("transferouttype") + "";
				// For transfer-out type B, the current filters are run once, and only entries
				// where issued plus feeding minus rejected minus demand is positive are kept, with
				// nulls counted as zero. Example: 10 + 2 - 1 - 8 = 3, so the entry is kept. The
				// filter list is then replaced by that id set alone.
				if("B".equalsIgnoreCase(transferouttype)) {
					Set<Long> stockEntryIds = new HashSet<>(16);
					String selectFields="stockentry.id id,stockentry.actissueqty actissueqty,stockentry.feedingqty feedingqty,stockentry.rejectedqty rejectedqty,stockentry.demandqty demandqty";
					logger.info("qFilters:"+qFilters.toString());
					DataSet dataSet = QueryServiceHelper.queryDataSet("query-stock", stockEntityName, selectFields, qFilters.toArray(new QFilter[0]), null); 
					try(DataSet dataSet1 = dataSet) {
				    	for (Row row : dataSet1) {
				    		BigDecimal actissueqty = row.getBigDecimal("actissueqty")==null?BigDecimal.ZERO:row.getBigDecimal("actissueqty");
				    		BigDecimal feedingqty = row.getBigDecimal("feedingqty")==null?BigDecimal.ZERO:row.getBigDecimal("feedingqty");
				    		BigDecimal rejectedqty = row.getBigDecimal("rejectedqty")==null?BigDecimal.ZERO:row.getBigDecimal("rejectedqty");
				    		BigDecimal demandqty = row.getBigDecimal("demandqty")==null?BigDecimal.ZERO:row.getBigDecimal("demandqty");
				    		BigDecimal result = actissueqty.add(feedingqty).subtract(rejectedqty).subtract(demandqty);
				    		if(result.compareTo(BigDecimal.ZERO)>0) {
				    			stockEntryIds.add(row.getLong("id"));
				    		}
						}
				    }
					qFilters.clear();
					qFilters.add(new QFilter("stockentry.id", "in", stockEntryIds));
					logger.info("stockEntryIds:"+stockEntryIds.toString());
				}
				else {
					// 在制大于0
					qFilters.add(new QFilter("stockentry.wipqty", ">", 0));
				}
			}else {
				// 转入类型
				String transferintype = this.getModel().getValue("transferintype") + "";
				if("B".equalsIgnoreCase(transferintype)) {
					// 在制大于0
					qFilters.add(new QFilter("stockentry.wipqty", ">", 0));
				}else {
					// 可配套大于0
					qFilters.add(new QFilter("stockentry.cansendqty", ">", 0));
				}
			}
		}else {
			// 选择带出的  既自己指定源组件清单 
			int matchSeq = Integer.parseInt(this.getPageCache().get("seq"));
			Long materialid = (Long)this.getModel().getValue("materialid_id", matchSeq);
			qFilters.add(new QFilter("stockentry.materialid", "=", materialid));
			// 构建匹配条件
			this.addQfilters(qFilters,matchSeq);
			// 类型移转
			if("A".equalsIgnoreCase(movematerialstype)) {
				qFilters.add(new QFilter("stockentry.cansendqty", ">", 0));
			}else {
				qFilters.add(new QFilter("stockentry.wipqty", ">", 0));
			}
		}
		logger.info("qFilters:"+qFilters.toString());
		return qFilters;
	}

	/*
	 *  给q匹配条件赋值
	 */
	private void addQfilters(List<QFilter> qFilters,int matchSeq) {
		Map<String,String> needMatchFields = new HashMap<>(16);
		String entityName= this.getView().getEntityId();
		try(DataSet dataSet = QueryServiceHelper.queryDataSet("addQfilters", "im_invqueryconf", "entryentity.srcbillcol srcbillcol",
				new QFilter("srcbillobj.number", "=", entityName).toArray(), null)){
			for (Row row : dataSet) {
				String srcbillcol = row.getString("srcbillcol");
				if(srcbillcol.contains(".")) {
					needMatchFields.put(srcbillcol.split("\\.")[1], srcbillcol);
				}
			}
		}
		
		MainEntityType targetMetaType = MetadataServiceHelper.getDataEntityType("pom_movematerials");
		EntryType entityType= (EntryType)targetMetaType.getAllEntities().get("moveentryentity");
		Set<String> baseDataFields = new HashSet<>();
		DataEntityPropertyCollection properties = entityType.getProperties();
		for (IDataEntityProperty property : properties) {
			if(property instanceof BasedataProp) {
				String name = property.getName();
				baseDataFields.add(name);
			}
		}
		for (Map.Entry<String, String> entry : needMatchFields.entrySet()) {
			String field = entry.getKey();
			Object value=null;
			// 根据 moveentryentity 的基础资料
			if(baseDataFields.contains(field)) {
				value=this.getModel().getValue(field+"_id", matchSeq);
			}else {
				value=this.getModel().getValue(field, matchSeq);
			}
			if(value != null) {
				qFilters.add(new QFilter("stockentry."+field, "=", value));
			}
		}
	}
	

	@Override
	public void hyperLinkClick(HyperLinkClickEvent e) {
		String fieldName = e.getFieldName();
		 // 单据编号
        if ("estockbillno".equals(fieldName)) {
            int rowIndex = e.getRowIndex();
            DynamicObject stockEntry = this.getModel().getEntryRowEntity("stockentry", rowIndex);
            if (stockEntry == null) {
                return;
            }
            BillShowParameter showParameter = new BillShowParameter();
            String productiondomain = (String)this.getModel().getValue("productiondomain");
    		String stockEntityName=GetEntityNameHelper.getStockEntityNameByDomain(productiondomain);
            showParameter.setFormId(stockEntityName);
            showParameter.setPkId(stockEntry.getLong("estockid"));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        }
	}
	
}
