/*
 * Drives a form whose beforesegmentrestruc entry lists source production-order rows and whose
 * after entries (endrestrucorder on restructuring pages, endsegment on segmentation pages) hold
 * the new rows taken from them. New after rows copy defaults from the selected before row.
 * Quantity edits are checked against that row's separableqty and totalseparableqty, and after-row
 * quantities are summed back into the before rows' total fields. Base-data pickers on after rows
 * are narrowed by the organization, warehouse, material and order values already on the row, so
 * those fields have to be filled in order. Behaviour branches on the page's entity id, which is
 * compared with the ENTITY_ constants.
 */
package kd.bd.mpdm.formplugin.segresbench;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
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

import kd.bd.mpdm.business.splitandrestruct.query.SplitResIdQuery;
import kd.bd.mpdm.business.splitresbench.SplitResBenchService;
import kd.bd.mpdm.common.mftorder.enums.PrecisionAccountEnum;
import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bd.mpdm.common.mftorder.helper.WarehouseHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.common.utils.AuxQtyAndUnitHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class AfterSplitResTplEdit extends SplitResWorkBenchEdit{
	/**
	 * Entry key of the after rows on restructuring pages; getAfterEntryType maps it to 0.
	 */
	static final String afterResEntry = "endrestrucorder";
	/**
	 * Entry key of the after rows on segmentation pages; getAfterEntryType maps it to 1.
	 */
	static final String afterSegEntry = "endsegment";
	/**
	 * Entity ids of the pages this plugin tells apart. On the inventory restructure page
	 * (ENTITY_RES_INVENT), totals are grouped by source material instead of by order number and
	 * entry number.
	 */
	static final String ENTITY_RES_PRODUCT = "pom_restructure_product";
	static final String ENTITY_RES_INVENT = "pom_restructure_invent";
	static final String ENTITY_SEG_PRODUCT = "pom_segmentation_product";
	static final String ENTITY_SEG_OUT = "pom_segmentation_out";
	static final List<String> useFields = Arrays.asList("material", "unit", "qty", "baseunit", "baseqty",
            "auxptyunit", "auxptyqty", "batchno","manuversion","bomid","processroute","requiretype","bdproject","tracknumber",
            "configuredcode", "workcenter","planbegintime","planendtime","planstatus","taskstatus","bizstatus","rptqty");
	//下游数据表
	public static final String[] downPageKey = {"im_mdc_mftproorder", "im_mdc_mftreturnorder", "im_mdc_mftfeedorder",
    		"im_mdc_mftmanuinbill", "im_mdc_mftreturnbill", "pom_mftorderreport","sfc_processreportbill"};
	
	/**
	 * Adds to the parent's listeners: row clicks on the restructure after entry, the before-F7
	 * hook for every field key in ResInProductEdit.afterF7Key, and clicks on splitbatchno and
	 * splitorderno. A grid or field control that is not present is skipped rather than failing.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		EntryGrid entryGrid = this.getView().getControl(afterResEntry);
        if (entryGrid != null) {
            entryGrid.addRowClickListener(this);
        }
        for (String key : ResInProductEdit.afterF7Key) {
            BasedataEdit edit = this.getView().getControl(key);
            if (edit != null) {
                edit.addBeforeF7SelectListener(this);
            }
        }
        this.addClickListeners("splitbatchno");
        this.addClickListeners("splitorderno");
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control sourceField = (Control) evt.getSource();
        String key = sourceField.getKey();
		switch(key) {
		 	// The clicked control is cast to TextEdit to learn which entry it sits in, so the lot
		 	// list opened by the service is tied to that entry and field key.
		 	case "splitbatchno":{
		 		String entry = ((TextEdit) sourceField).getEntryKey();
		 		SplitResBenchService.showPageLotMainfileList(this, this.getView(), this.getView().getModel(), entry,key);
		 		break;
		 	}
		}
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		DynamicObject org = (DynamicObject) this.getView().getModel().getValue("org");
		String key = ((AbstractOperate) e.getSource()).getOperateKey();
		// Adding an after row needs a selected before row because afterAddRow copies its values.
		// The operation is cancelled when no before row is selected or when that row lacks its
		// identifying value.
		if("ordernewentry".equals(key)||"endnewentry".equals(key)) {
			if (getSelectEntryRowIndex("beforesegmentrestruc") == -1) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择一行分割前或改制前的生产工单分录，再新增分割后或改制后的工单信息。", "AfterSplitResTplEdit_0", "bd-mpdm-formplugin", new Object[0]));
				e.setCancel(true);
			}else {
				//校验前面分录的源订单号或物料必填
				int index = getSelectEntryRowIndex("beforesegmentrestruc");
				DynamicObject beforeEntry = this.getView().getModel().getEntryRowEntity("beforesegmentrestruc",index);
				// Before rows on the inventory restructure page carry no source order, so the
				// check is on their material. Other pages require a non-empty srcbillno.
				if(ENTITY_RES_INVENT.equals(this.getView().getEntityId())) {
					if(beforeEntry.getDynamicObject("mftmaterial")==null) {
						this.getView().showTipNotification(ResManager.loadKDString("请录入改制前的物料编码。", "AfterSplitResTplEdit_8", "bd-mpdm-formplugin", new Object[0]));
						e.setCancel(true);
					}
				}else {
					if(beforeEntry.getString("srcbillno")==null||"".equals(beforeEntry.getString("srcbillno"))) {
						this.getView().showTipNotification(ResManager.loadKDString("请录入分割或改制前的生产工单信息。", "AfterSplitResTplEdit_7", "bd-mpdm-formplugin", new Object[0]));
						e.setCancel(true);
					}
				}
			}
		}
		// A before row cannot be added until the header organization is set, because the material
		// picker and the organization defaults on rows read it.
		if(null == org && "beforenewentry".equals(key)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先录入“生产组织”。", "MftOrderEditTpl_11", "bd-mpdm-formplugin", new Object[0]));
            e.setCancel(true);
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String key = ((AbstractOperate) e.getSource()).getOperateKey();
		// Deleting after rows leaves stale totals on the before rows, so they are recomputed for
		// the entry that lost rows.
		if("orderdeleteentry".equals(key)) {
			updateEntryTotalQty(afterResEntry);
		}else if("enddeleteentry".equals(key)) {
			updateEntryTotalQty(afterSegEntry);
		}
		// After a refresh, the totals are rebuilt for the after entry chosen by getSegResType of
		// the page entity. Each before row's separable quantity is then rebuilt through
		// updateSegAbleQty.
		if("dorefresh".equals(key)) {
			String entityId = this.getView().getEntityId();
			if("res".equals(this.getSegResType(entityId))) {
				updateEntryTotalQty(afterResEntry);
			}else if("seg".equals(this.getSegResType(entityId))) {
				updateEntryTotalQty(afterSegEntry);
			}
			int rows = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("beforesegmentrestruc").getRowCount();
			for(int i= 0;i < rows ;i ++) {
				updateSegAbleQty(i);
			}
		}
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		super.beforeF7Select(e);
		String fieldKey = e.getProperty().getName();
		// Entry key of the edited field, passed to the parent's BOM and process-route filters so
		// they read the right row.
		String entry = e.getProperty().getParent().getName();
		switch (fieldKey) {
			case "splitmaterial":{
				beforeSplitMaterialF7(e);
				break;
			}
			// Warehouse and location pickers are chained: the cost warehouse depends on
			// splitcostorg and its location on splitcostwarehouse, while the inbound warehouse
			// depends on splitinwardept and its location on splitwarehouse.
			case "splitcostwarehouse":{
				beforeWareHouseF7(e, "splitcostorg");
				break;
			}
			case "splitcostlocation":{
				beforeLocationF7(e, "splitcostwarehouse");
				break;
			}
			case "splitwarehouse":{
				beforeWareHouseF7(e, "splitinwardept");
				break;
			}
			case "splitlocation":{
				beforeLocationF7(e, "splitwarehouse");
				break;
			}
			case "splitcostmaterial":{
				beforeCostMaterialF7(e);
				break;
			}
			case "splitbomid": {
				super.setBOMF7Filter(e,entry);
				break;
			}
			case "splitprocessroute":{
				super.processRouteBeforeF7Select(e, entry);
				break;
			}
			case "splitproducedept":{
				beforeSplitProduceDeptF7(e);
				break;
			}
			case "splitmanuversion":{
				setManuversionF7Filter(e);
				break;
			}
			case "splitoprno":{
				beforeSplitOprnoF7(e);
				break;
			}
			case "splitcostorg":{
				// The cost organization picker gets no filter here, only single selection.
				ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
				listShowParameter.setMultiSelect(false);
				break;
			}
			case "splitinwardept":{
				beforeSplitInWareOrgF7(e);
				break;
			}
			case "splitwbs":{
				super.wbsBeforeF7Select(e,"splitmaterial","splitbdproject");
				break;
			}
			case "supplyorg":{
				beforeSupplyOrgF7(e);
				break;
			}
			case "splitomsupplier":{
				beforeOmSupplierF7(e);
				break;
			}
			case "splitconfiguredcode":{
				super.configuredCodeBeforeF7Select(e,"splitmaterial");
				break;
			}
			default:
				break;
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IDataModel model = this.getView().getModel();
		String propertyName = e.getProperty().getName();
		String pageName = this.getView().getModel().getDataEntityType().getName();
		// Each change in the set carries its own row index, so an edit that touches several rows
		// is handled row by row.
		ChangeData[] changeDatas= e.getChangeSet();
		for (ChangeData changeData : changeDatas) {
			Object newValue = changeData.getNewValue();
			Object oldValue = changeData.getOldValue();
			int rowIndex = changeData.getRowIndex();
			String entityName = e.getProperty().getParent().getName();
			switch(propertyName) {
				case "splitmaterial":{
					DynamicObject newMaterial = (DynamicObject) newValue;
					super.updateMaterialFields(newMaterial, rowIndex, entityName);
					// Aux property control reads the row's splitmftmaster value as it stands after
					// updateMaterialFields has run.
					super.auxPropertyControl(rowIndex, (DynamicObject) this.getView().getModel().getValue("splitmftmaster", rowIndex), entityName, "splitauxproperty");
					break;
				}
				case "splitbdproject":{
					// Project and WBS are kept in step only on restructuring pages; segmentation
					// pages leave the other field untouched.
					if("res".equals(getSegResType(pageName))) {
						super.projectPropertyChange((DynamicObject) newValue,"splitwbs", rowIndex);
					}
					break;
				}
				case "splitwbs":{
					if("res".equals(getSegResType(pageName))) {
						super.wbsPropertyChange((DynamicObject) newValue,"splitbdproject",rowIndex);
					}
					break;
				}
				case "splitinwardept":{
					// A new inbound organization invalidates the chosen warehouse, so the
					// warehouse is cleared.
					this.getView().getModel().setValue("splitwarehouse", null, rowIndex);
					break;
				}
				case "splitcostorg":{
					// Changing the cost organization clears the cost warehouse, location and
					// material. updateCostProperty then refills them from the organization
					// defaults without overwriting the cost organization just chosen.
					this.getView().getModel().setValue("splitcostwarehouse", null, rowIndex);
					this.getView().getModel().setValue("splitcostlocation", null, rowIndex);
					this.getView().getModel().setValue("splitcostmaterial", null, rowIndex);
					updateCostProperty(rowIndex,false);
					break;
				}
				case "splitqty": {
					// A null old or new quantity counts as zero, so clearing the field is treated
					// like entering 0.
					BigDecimal splitqty = newValue == null ? BigDecimal.ZERO: (BigDecimal) newValue;
					BigDecimal oldQty = oldValue == null ? BigDecimal.ZERO: (BigDecimal) oldValue;
					if(ENTITY_RES_PRODUCT.equals(pageName)||ENTITY_SEG_PRODUCT.equals(pageName)||
							ENTITY_SEG_OUT.equals(pageName)) {
						Object entryid = model.getValue("splitmftorderentryid",rowIndex);
						
						// The limits come from the before row whose mftorderentryid matches this
						// row's splitmftorderentryid. With no match, both limits fall back to
						// zero, so any positive quantity fails the first check.
						BigDecimal separableqty = model.getEntryEntity("beforesegmentrestruc").stream()
								.filter(b -> Objects.equals(b.getLong("mftorderentryid"), entryid))
								.map(b-> b.getBigDecimal("separableqty")).findFirst().orElse(BigDecimal.ZERO);
						BigDecimal separtotalqty = model.getEntryEntity("beforesegmentrestruc").stream()
								.filter(b -> Objects.equals(b.getLong("mftorderentryid"), entryid))
								.map(b-> b.getBigDecimal("totalseparableqty")).findFirst().orElse(BigDecimal.ZERO);
						
						// The row alone may not exceed separableqty, and neither may the running
						// total with the old quantity swapped for the new one. Example:
						// separableqty 100, totalseparableqty 60, old 10; entering 50 gives
						// 60+50-10=100 and passes, while entering 60 gives 110 and sets the row to
						// 0. A row over the limit on its own gets its old value back instead.
						if (splitqty.compareTo(separableqty) > 0) {
							this.getView().getModel().setValue("splitqty", oldValue, rowIndex);
							this.getView().showTipNotification(ResManager.loadKDString("可分割改制数量超出或不足，请修改。","AfterSplitResTplEdit_1", "bd-mpdm-formplugin", new Object[0]));
							break;
						}else if(separtotalqty.add(splitqty).subtract(oldQty).compareTo(separableqty)>0) {
							this.getView().getModel().setValue("splitqty", 0, rowIndex);
							this.getView().showTipNotification(ResManager.loadKDString("当前输入数量将导致总计分割改制数量超出可分割改制数量上限，请修改。","AfterSplitResTplEdit_9", "bd-mpdm-formplugin", new Object[0]));
							break;
						}
						// Unit conversion needs the material master, so a row without one is reset
						// to 0.
						DynamicObject splitmftmaster = (DynamicObject) this.getView().getModel().getValue("splitmftmaster",rowIndex);
						if(splitmftmaster == null) {
							this.getView().getModel().setValue("splitqty", 0, rowIndex);
							this.getView().showTipNotification(ResManager.loadKDString("请先录入物料。", "MftOrderEditTpl_9", "bd-mpdm-formplugin", new Object[0]));
							break;
						}
						//获取物料
						DynamicObject material = MaterialQueryHelper.getDataCacheByID(splitmftmaster.getPkValue());
						// 获取物料辅助单位
						DynamicObject auxptyUnit = (DynamicObject) this.getView().getModel().getValue("splitauxptyunit",rowIndex);
						DynamicObject baseUnit = (DynamicObject) this.getView().getModel().getValue("splitbaseunit",rowIndex);
						DynamicObject splitUnit = (DynamicObject) this.getView().getModel().getValue("splitunit",rowIndex);
						// 计算出基本单位下的数量
						BigDecimal baseSplitQty = BillUnitAndQtytHelper.getDesQtyConv(material, splitUnit, splitqty, baseUnit);
						this.getView().getModel().setValue("splitbaseqty", baseSplitQty, rowIndex);
						// 获取辅助单位和基本数量，算出辅助单位下的数量
						BigDecimal auxQty = AuxQtyAndUnitHelper.changeUntAndQty(model.getEntryRowEntity(entityName, rowIndex), material, auxptyUnit, "splitbaseqty", "splitbaseunit", "splitauxptyqty");
						this.getView().getModel().setValue("splitauxptyqty", auxQty , rowIndex);
						this.getView().updateView("splitauxptyqty", rowIndex);
						//更新总计分割数量
						Object order = this.getView().getModel().getValue("splitorderno",rowIndex);
						String orderEntryNo = (String) this.getView().getModel().getValue("splitorderentryno",rowIndex);
						String orderNo = order + "_" + orderEntryNo;
						updateTotalResSegQty(order == null? "" : orderNo,null,entityName);// 更新分割数量合计
						
					}else if(ENTITY_RES_INVENT.equals(pageName)) {
						DynamicObject splitmftmaster = (DynamicObject) this.getView().getModel().getValue("splitmftmaster",rowIndex);
						if(splitmftmaster == null) {
							this.getView().getModel().setValue("splitqty", 0, rowIndex);
							this.getView().showTipNotification(ResManager.loadKDString("请先录入物料。", "MftOrderEditTpl_9", "bd-mpdm-formplugin", new Object[0]));
							break;
						}
						//获取物料
						DynamicObject material = MaterialQueryHelper.getDataCacheByID(splitmftmaster.getPkValue());
						// 获取物料辅助单位
						DynamicObject auxptyUnit = (DynamicObject) this.getView().getModel().getValue("splitauxptyunit",rowIndex);
						DynamicObject baseUnit = (DynamicObject) this.getView().getModel().getValue("splitbaseunit",rowIndex);
						DynamicObject splitUnit = (DynamicObject) this.getView().getModel().getValue("splitunit",rowIndex);
						// 计算出基本单位下的数量
						BigDecimal baseSplitQty = BillUnitAndQtytHelper.getDesQtyConv(material, splitUnit, splitqty, baseUnit);
						this.getView().getModel().setValue("splitbaseqty", baseSplitQty, rowIndex);
						// 获取辅助单位和基本数量，算出辅助单位下的数量
						BigDecimal auxQty = AuxQtyAndUnitHelper.changeUntAndQty(model.getEntryRowEntity(entityName, rowIndex), material, auxptyUnit, "splitbaseqty", "splitbaseunit", "splitauxptyqty");
						this.getView().getModel().setValue("splitauxptyqty", auxQty , rowIndex);
						this.getView().updateView("splitauxptyqty", rowIndex);
						
						updateTotalResSegQty("",(DynamicObject) this.getView().getModel().getValue("splitsourcematerial",rowIndex),entityName);// 更新分割数量合计
					}
					break;
				}
				case "splittransactiontype":{
					// Department defaults are reset first, whether or not the new transaction type
					// is empty.
					super.setDefaultDep(entityName, rowIndex);
					DynamicObject transactiontype = (DynamicObject) newValue;
					if (transactiontype != null) {
						long transId = (long) transactiontype.getPkValue();
						// The picked type is reloaded from cache by id to read its
						// transactiontype, which becomes the row's business type when present.
						transactiontype = TransactionTypeQueryHelper.getDataCacheByID(transId);
						DynamicObject bizType = (DynamicObject) transactiontype.get("transactiontype");
						if (bizType != null) {
							this.getView().getModel().setValue("splitbiztype", bizType, rowIndex);
						}
					}
					break;
				}
			}
		}
	}
    
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
		String entryName = e.getEntryProp().getName();
        if (afterResEntry.equals(entryName)||afterSegEntry.equals(entryName)) {
        	IDataModel model = this.getView().getModel();
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            String entityName = this.getView().getModel().getDataEntityType().getName();
            // Values are copied from the row selected in beforesegmentrestruc, which
            // beforeDoOperation requires for the ordernewentry and endnewentry operations.
            int beforeRowIndex = getSelectEntryRowIndex("beforesegmentrestruc");
            for (RowDataEntity rowDataEntity : rowDataEntities) {
                int rowIndex = rowDataEntity.getRowIndex();
                DynamicObject beforesegmentrestruc = model.getEntryRowEntity("beforesegmentrestruc", beforeRowIndex);
                if(afterResEntry.equals(entryName)) {
                	// Cost defaults, including the cost organization, are written on every new
                	// restructure row before the page-specific copying.
                	updateCostProperty(rowIndex,true);
                	if ("res".equals(getSegResType(entityName))) {
            			DynamicObject mftmaterial = beforesegmentrestruc.getDynamicObject("mftmaterial");
            			if(ENTITY_RES_PRODUCT.equals(entityName)) {
            				this.getView().getModel().setValue("splitmaterial", mftmaterial, rowIndex);
            				setDefaultFields(beforesegmentrestruc,rowIndex);
            				BigDecimal separableqty = beforesegmentrestruc.getBigDecimal("separableqty");
            				BigDecimal separtotalqty = beforesegmentrestruc.getBigDecimal("totalseparableqty");
            				// The default quantity is what is still separable: separableqty 100
            				// with totalseparableqty 60 gives 40. A negative remainder is written
            				// as 0.
            				BigDecimal defaultqty = separableqty.subtract(separtotalqty);
            				DynamicObject splitUnit = (DynamicObject) this.getView().getModel().getValue("splitunit",rowIndex);
            				// calUnitQty is given the row's splitunit as both source and target
            				// unit, together with the material master of the copied material.
            				BigDecimal unitQty = calUnitQty(mftmaterial.getDynamicObject("masterid"),splitUnit,splitUnit,defaultqty);
            				defaultqty = unitQty;
            				this.getView().getModel().setValue("splitqty", defaultqty.compareTo(BigDecimal.ZERO)>0? defaultqty  :BigDecimal.ZERO, rowIndex);
            				this.getView().getModel().setValue("splitbatchno", beforesegmentrestruc.getString("batchno"), rowIndex);
            				this.getView().getModel().setValue("splitmanuversion", beforesegmentrestruc.getDynamicObject("manuversion"), rowIndex);
            				this.getView().getModel().setValue("splitprocessroute", beforesegmentrestruc.getDynamicObject("processroute"), rowIndex);
            				this.getView().getModel().setValue("splitbomid", beforesegmentrestruc.getDynamicObject("bomid"), rowIndex);
            			}else if(ENTITY_RES_INVENT.equals(entityName)) {
            				// Inventory restructure rows start at quantity 0 and record only the
            				// source material and the before row's order references.
            				this.getView().getModel().setValue("splitsourcematerial", mftmaterial, rowIndex);
            				this.getView().updateView("splitsourcematerialname", rowIndex);
            				this.getView().getModel().setValue("splitqty", 0, rowIndex);
            				this.getView().getModel().setValue("splitorderno", beforesegmentrestruc.getString("srcbillno"), rowIndex);
            				this.getView().getModel().setValue("splitorderentryno", beforesegmentrestruc.getString("srcbillentryseq"), rowIndex);
            				this.getView().getModel().setValue("splitorderseq", beforesegmentrestruc.getDynamicObject("orderseq"), rowIndex);
            				this.getView().getModel().setValue("splitmftorderentryid", beforesegmentrestruc.getLong("mftorderentryid"), rowIndex);
            			}	
                    }
                }else {
                	// Segmentation rows copy the order references and defaults, the cost fields,
                	// the material, and on the product page also the transaction, business and
                	// bill types, followed by the aux property and quantity.
                	setDefaultFields(beforesegmentrestruc,rowIndex);
                	updateCostProperty(rowIndex,true);
                	DynamicObject mftMaterial = beforesegmentrestruc.getDynamicObject("mftmaterial");
    				this.getView().getModel().setValue("splitmaterial",mftMaterial, rowIndex);
                	if(ENTITY_SEG_PRODUCT.equals(entityName)) {
                		this.getView().getModel().setValue("splittransactiontype", beforesegmentrestruc.getDynamicObject("transactiontype"), rowIndex);
    					this.getView().getModel().setValue("splitbiztype", beforesegmentrestruc.getDynamicObject("biztype"), rowIndex);
    					this.getView().getModel().setValue("splitbilltype", beforesegmentrestruc.getDynamicObject("billtype"), rowIndex);
                	}
                	this.getView().getModel().setValue("splitauxproperty", beforesegmentrestruc.get("auxproperty"), rowIndex);
                	BigDecimal separableqty = beforesegmentrestruc.getBigDecimal("separableqty");
    				BigDecimal separtotalqty = beforesegmentrestruc.getBigDecimal("totalseparableqty");
    				BigDecimal defaultqty = separableqty.subtract(separtotalqty);
    				DynamicObject splitUnit = (DynamicObject) this.getView().getModel().getValue("splitunit",rowIndex);
    				BigDecimal unitQty = calUnitQty(mftMaterial.getDynamicObject("masterid"),splitUnit,splitUnit,defaultqty);
    				// The sign of the unconverted remainder decides between 0 and the converted
    				// value; 100 separable with 60 already used writes the conversion of 40.
    				this.getView().getModel().setValue("splitqty", defaultqty.compareTo(BigDecimal.ZERO)>0? unitQty  :BigDecimal.ZERO, rowIndex);
    				this.getView().getModel().setValue("splitbatchno", beforesegmentrestruc.getString("batchno"), rowIndex);
    				this.getView().getModel().setValue("splitmanuversion", beforesegmentrestruc.getDynamicObject("manuversion"), rowIndex);
    				this.getView().getModel().setValue("splitprocessroute", beforesegmentrestruc.getDynamicObject("processroute"), rowIndex);
    				this.getView().getModel().setValue("splitbomid", beforesegmentrestruc.getDynamicObject("bomid"), rowIndex);
    				
    				// The supply organization (segmentation product) or purchase organization
    				// (segmentation out) is the header organization itself when it has the
    				// inventory or purchase function. Otherwise it is the target organization
    				// SplitResIdQuery derives from it.
    				DynamicObject org = (DynamicObject) this.getView().getModel().getValue("org");
    				if(ENTITY_SEG_PRODUCT.equals(entityName)) {
    					if (SplitResIdQuery.checkOrgFunction(org.getLong("id"),"fisinventory")) {
    						this.getView().getModel().setValue("supplyorg", org, rowIndex);
    					}else {
    						Long id = SplitResIdQuery.getOrgForFormDefValue(org.getLong("id"),"04","05","toorg");
    						this.getView().getModel().setItemValueByID("supplyorg",id,rowIndex);
    					}
      				}else if(ENTITY_SEG_OUT.equals(entityName)) {
      					if(SplitResIdQuery.checkOrgFunction(org.getLong("id"),"fispurchase")) {
      						this.getView().getModel().setValue("splitpurchaseorg", org, rowIndex);
      					}else {
      						Long id = SplitResIdQuery.getOrgForFormDefValue(org.getLong("id"),"","02","toorg");
      						this.getView().getModel().setItemValueByID("splitpurchaseorg",id,rowIndex);
      					}
      				}
                }
            }
        }
    }
    
    /**
     * Converts srcQty through the material's unit conversion as srcQty × numerator ÷ denominator,
     * rounded to desUnit's precision with the rounding mode named by its precisionaccount.
     * Example: numerator 1, denominator 3, precision 2 and quantity 10 give 3.33 or 3.34 depending
     * on the mode. With no conversion, a zero numerator or an empty precisionaccount, srcQty is
     * returned unchanged.
     */
    public BigDecimal calUnitQty(DynamicObject material, DynamicObject srcUnit,DynamicObject desUnit,BigDecimal srcQty){
		DynamicObject muConv= BaseDataServiceHelper.getMUConv((Long)material.getPkValue(),(Long)srcUnit.getPkValue(), (Long)desUnit.getPkValue());
		if(muConv==null||muConv.getInt("numerator")==0) return srcQty;
		int precision = desUnit.getInt("precision");
		String precisionAccount = desUnit.getString("precisionaccount");
		if(StringUtils.isNotEmpty(precisionAccount))
			return srcQty.multiply(new BigDecimal(muConv.getInt("numerator"))).divide(new BigDecimal(muConv.getInt("denominator")),
					precision,PrecisionAccountEnum.getEnumByVal(Integer.parseInt(precisionAccount)));
		else
			return srcQty;
	}

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
    	super.closedCallBack(e);
	}
    
    /**
     * Narrows a warehouse picker by the organization held in the row field named by fromOrg.
     * Without that organization, the picker is cancelled with a tip naming the missing field.
     */
    public void beforeWareHouseF7(BeforeF7SelectEvent e,String fromOrg){
        int rowIndex = e.getRow();
        DynamicObject parentOrg = (DynamicObject) this.getView().getModel().getValue(fromOrg, rowIndex);
        if(parentOrg == null){
        	String tips = ResManager.loadKDString("请先录入“入库组织”。","AfterSplitResTplEdit_4", "bd-mpdm-formplugin", new Object[0]);
        	if("splitcostorg".equals(fromOrg)) {
        		tips = ResManager.loadKDString("请先录入“成本结转组织”。", "AfterSplitResTplEdit_2", "bd-mpdm-formplugin", new Object[0]);
        	}
            this.getView().showTipNotification(tips);
            e.setCancel(true);
            return;
        }
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        if("splitcostorg".equals(fromOrg)) {
        	// Cost warehouses are filtered by their creating organization.
        	showParameter.getListFilterParameter().getQFilters().add(new QFilter("createorg", "=", parentOrg.getLong("id")));
        }else if("splitinwardept".equals(fromOrg)){
        	// Inbound warehouses are the ids WarehouseHelper returns for the organization, with
        	// null ids dropped. An empty result becomes a filter on id 0 instead of an empty
        	// in-list.
        	Long[] warehouseids = WarehouseHelper.getAllWarehouseIDs(Long.parseLong(parentOrg.getPkValue().toString()));
            List<Long> ids = new ArrayList<>();
            for (Long warehouseid : warehouseids) {
                if (warehouseid != null) {
                    ids.add(warehouseid);
                }
            }
            QFilter qfilter;
            if(!ids.isEmpty()){
                qfilter = new QFilter("id", "in", ids);
            }else{
                qfilter = new QFilter("id", "=", Long.valueOf("0"));
            }
            showParameter.getListFilterParameter().getQFilters().add(qfilter);
        }
        showParameter.setMultiSelect(false);
    }
    
    /**
     * A location picker needs the warehouse from the field named by fromWareHouse. That
     * warehouse's id is handed to the parent's setLocationFilter.
     */
    public void beforeLocationF7(BeforeF7SelectEvent e,String fromWareHouse){
        int rowIndex = e.getRow();
        DynamicObject parentWarehouse = (DynamicObject) this.getView().getModel().getValue(fromWareHouse, rowIndex);
        if(parentWarehouse == null){
        	String tips = ResManager.loadKDString("请先录入“仓库”，再录入“仓位”。","AfterSplitResTplEdit_5", "bd-mpdm-formplugin", new Object[0]);
        	if("splitcostwarehouse".equals(fromWareHouse)) {
        		tips = ResManager.loadKDString("请先录入“成本结转仓库”，再录入“成本结转仓位”。", "AfterSplitResTplEdit_3", "bd-mpdm-formplugin", new Object[0]);
        	}
            this.getView().showTipNotification(tips);
            e.setCancel(true);
            return;
        }
        setLocationFilter(parentWarehouse.getLong("id"), e);
    }
    
    /**
     * The material picker requires the header organization and a transaction type. It then limits
     * the list with the base-data filter of bd_materialmftinfo for that organization.
     */
    public void beforeSplitMaterialF7(BeforeF7SelectEvent e) {
    	DynamicObject org = (DynamicObject) this.getView().getModel().getValue("org");
		if (org == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先录入“生产组织”。", "MftOrderEditTpl_11", "bd-mpdm-formplugin", new Object[0]));
            e.setCancel(true);
            return;
		}
		if(this.getView().getModel().getValue("splittransactiontype")==null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先录入“生产事务类型”。", "MftOrderEditTpl_23", "bd-mpdm-formplugin", new Object[0]));
            e.setCancel(true);
            return;
		}
		QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", org.getLong("id"));
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().add(orgFilter);
    }
    
    /**
     * Cost materials are limited to the id set SplitResIdQuery returns for the row's cost
     * organization; without a cost organization the picker is cancelled.
     */
    public void beforeCostMaterialF7(BeforeF7SelectEvent e) {
    	int rowIndex = e.getRow();
    	DynamicObject costsetorg = (DynamicObject) this.getView().getModel().getValue("splitcostorg", rowIndex);
		if(costsetorg == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先录入“成本结转组织”。", "AfterSplitResTplEdit_2", "bd-mpdm-formplugin", new Object[0]));
			e.setCancel(true);
			return;
		}
		Set<Long> ids= SplitResIdQuery.getCostMaterialInfoSet(costsetorg.getLong("id"));
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
        showParameter.setMultiSelect(false);
    }
    
    /**
     * Production departments are limited to the organization's department set when that set is
     * non-empty; otherwise the list is left unfiltered. isIncludeAllSub is passed to the list as a
     * custom parameter.
     */
    public void beforeSplitProduceDeptF7(BeforeF7SelectEvent e) {
    	DynamicObject org = (DynamicObject) this.getView().getModel().getValue("org");
    	Set<Long> idSet = SplitResBenchService.queryProduceDeptList(org);
    	ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        if (!idSet.isEmpty()) {
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", idSet));
        }
        listShowParameter.setCustomParam("isIncludeAllSub",true);
        listShowParameter.setMultiSelect(false);
    }
    
    /**
     * Manufacturing versions must cover the row's quantity between beginqty and endqty and its BOM
     * expansion time between begindate and enddate, and must belong to the row's material. Without
     * a material, the picker is cancelled.
     */
    public void setManuversionF7Filter(BeforeF7SelectEvent e) {
    	int rowIndex = e.getRow();
		BigDecimal qty = (BigDecimal) this.getView().getModel().getValue("splitqty", rowIndex);
		Date expendbomtime = (Date) this.getView().getModel().getValue("splitexpendbomtime", rowIndex);
		QFilter versionFilter = new QFilter("beginqty","<=",qty).and(new QFilter("endqty",">=",qty));
		versionFilter.and(new QFilter("begindate","<=",expendbomtime).and(new QFilter("enddate",">=",expendbomtime)));
		DynamicObject mftmaterial = (DynamicObject) this.getView().getModel().getValue("splitmaterial",rowIndex);	
		if(mftmaterial != null){
			versionFilter.and(new QFilter("material", "=", mftmaterial.getPkValue()));
			DynamicObject material = MaterialQueryHelper.getDataCacheByID(mftmaterial.getDynamicObject("masterid").getPkValue());
			boolean isUseAuxpty = material.getBoolean("isuseauxpty");
			DynamicObject config = (DynamicObject) this.getView().getModel().getValue("splitconfiguredcode",rowIndex);
			DynamicObject auxPro = (DynamicObject) this.getView().getModel().getValue("splitauxproperty",rowIndex);
			// A configured code without an aux property adds the B/C purpose filter. An aux
			// property without a configured code adds the aux filter when the material uses aux
			// properties. Both together add both, again only when the material uses aux
			// properties. Any other case adds neither.
			Set<String> bomTypeSet = new HashSet<String>(2);
			bomTypeSet.add("B");
			bomTypeSet.add("C");
			if (config != null && auxPro == null) {
				versionFilter.and(new QFilter("bom.type.purpose", "in", bomTypeSet));
			}else if (config == null && auxPro != null && isUseAuxpty) {
				versionFilter = setAuxProFilter(rowIndex, versionFilter, mftmaterial, material, auxPro);
			}else if (config != null && auxPro != null && isUseAuxpty) {
				versionFilter.and(new QFilter("bom.type.purpose", "in", bomTypeSet));
				versionFilter = setAuxProFilter(rowIndex, versionFilter, mftmaterial, material, auxPro);
			}
			ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
			listShowParameter.setMultiSelect(false);
			listShowParameter.getListFilterParameter().getQFilters().add(versionFilter);
		}else {
			this.getView().showTipNotification(ResManager.loadKDString("请先录入物料。", "MftOrderEditTpl_9", "bd-mpdm-formplugin", new Object[0]));
			e.setCancel(true);
		}
    }
    
    /**
     * Returns versionFilter with a BOM aux-property condition added only when the material
     * requires automatic BOM aux matching and every plan-affecting aux field has equal values on
     * the row's aux property and on the aux property of the row's BOM.
     */
    private QFilter setAuxProFilter(int rowIndex,QFilter versionFilter,DynamicObject mftmaterial
    		, DynamicObject material, DynamicObject auxPro) {
    	// The aux property ids declared on the material are collected and mapped to their
    	// flexfield keys through bd_auxproperty; the data set is closed once read.
    	Set<Object> auxProIds = new HashSet<Object>(16);
		DynamicObjectCollection auxptyEntrys = material.getDynamicObjectCollection("auxptyentry");
		for (DynamicObject auxptyEntry : auxptyEntrys) {
			auxProIds.add(auxptyEntry.getDynamicObject("auxpty").getPkValue());
		}
		Map<Object, Object> auxProIdMap = new HashMap<Object,Object>(16);
		QFilter qFilter =  new QFilter("id", "in",auxProIds);
		DataSet auxProperty = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_auxproperty", "id,flexfield", new QFilter[] { qFilter }, null);
		for (Row row : auxProperty) {
			auxProIdMap.put(row.get("id"), row.get("flexfield"));
		}
		auxProperty.close();
		
		Object auxProPkValue = auxPro.getPkValue();
		Map<Long, Map<String, Object>> flexValues = new HashMap<Long, Map<String, Object>>(16);
		// The row's flexible aux value is stored as JSON and is parsed into a field-to-value map,
		// filed under the record's id.
		DynamicObject rowAuxProDyn = BusinessDataServiceHelper.loadSingleFromCache(auxProPkValue, "bd_flexauxprop");
		if(rowAuxProDyn != null) {
			long id = rowAuxProDyn.getLong("id");
			String json = rowAuxProDyn.getString("value");
			Map<String, Object> values = (Map<String, Object>) JSON.parseObject(json, Map.class);
			flexValues.put(id, values);
		}
		
		Map<Object, Object> bomAuxProvalues = new HashMap<Object,Object>(16);
		Map<Object,Object> auxProFlexAndId = new HashMap<Object,Object>(16);
		// The aux property on the row's BOM is parsed the same way. That record's primary key is
		// kept as the value the final filter matches.
		DynamicObject bomDyn = (DynamicObject) this.getView().getModel().getValue("splitbomid",rowIndex);
		if(bomDyn != null) {
			DynamicObject bomAuxProperty = bomDyn.getDynamicObject("auxproperty");
			if (bomAuxProperty != null) {
				DynamicObject auxproDyn = BusinessDataServiceHelper.loadSingleFromCache(bomAuxProperty.getPkValue(),
						"bd_flexauxprop");
				if (auxproDyn != null) {
					String json = auxproDyn.getString("value");
					bomAuxProvalues = (Map<Object, Object>) JSON.parseObject(json, Map.class);
					auxProFlexAndId.put(auxProperty, auxproDyn.getPkValue());
				}
			}
		}
		
		// Only aux fields flagged isaffectplan take part in the comparison.
		List<String> auxptyKeys = new ArrayList<String>(16);
		for (DynamicObject auxptyEntry : auxptyEntrys) {
			boolean isaffectplan = auxptyEntry.getBoolean("isaffectplan");
			if (isaffectplan) {
				String flexfield = (String) auxProIdMap.get(auxptyEntry.getDynamicObject("auxpty").getPkValue());
				auxptyKeys.add(flexfield);
			}
		}
		// isAffectPlan ends true only if there are keys, the row's values were loaded and every
		// key matches. One mismatch or missing BOM value stops the loop with false. Example: keys
		// colour and size, row {colour: red, size: L}, BOM {colour: red} gives false.
		boolean isAffectPlan = false;
		for (String auxptyKey : auxptyKeys) {
			if (flexValues == null || flexValues.size() == 0) {
				continue;
			}
			Map<String, Object> flexBizValues = flexValues.get(auxProPkValue);
			Object bomAuxProvalue = bomAuxProvalues.get(auxptyKey);
			Object flexBizValue = flexBizValues.get(auxptyKey);
			if (bomAuxProvalue != null && bomAuxProvalue.equals(flexBizValue)) {
				isAffectPlan = true;
			} else {
				isAffectPlan = false;
				break;
			}
		}
		// 获取自动匹配BOM辅助属性的值
		boolean isBompauxattmust = mftmaterial.getBoolean("isbompauxattmust");
		if (isBompauxattmust && isAffectPlan) {// 满足条件增加自动匹配BOM辅助属性的条件
			versionFilter.and(new QFilter("bom.auxproperty", "=", auxProFlexAndId.get(auxProperty)));
		}
		return versionFilter;
    }

    /**
     * The operation picker is restricted to operations of the sfc_manftech record linked to the
     * row's order sequence; 0 is used when the row has no order sequence.
     */
    public void beforeSplitOprnoF7(BeforeF7SelectEvent e) {
    	int rowIndex = e.getRow();
		DynamicObject orderseq =  (DynamicObject) this.getView().getModel().getValue("splitorderseq",rowIndex);
    	QFilter orderSeqFilter = new QFilter("mftentryseq","=",orderseq == null ? 0L : orderseq.getLong("id"));
		DynamicObject manftech= BusinessDataServiceHelper.loadSingleFromCache("sfc_manftech", new QFilter[] {orderSeqFilter});
		ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
		if(manftech != null && !manftech.getDynamicObjectCollection("proentryentity").isEmpty()) {
			
			DynamicObjectCollection proentryentity = manftech.getDynamicObjectCollection("proentryentity");
			// Process sequences of type A are collected, and only operations whose oprparent is
			// one of them qualify.
			Set<String> processSeqSet = proentryentity.stream()
					.filter(p->"A".equals(p.getString("processseqtype")))
					.map(p->p.getString("processseq")).collect(Collectors.toSet());
			
			DynamicObjectCollection mftEntry = manftech.getDynamicObjectCollection("oprentryentity");
			// Operations must also be valid and not in status F or G. When there is no routing
			// record, no process entries or no matching operation, an id in-list with no values is
			// added.
			QFilter qFilter = new QFilter("oprinvalid", "=", false);
            qFilter.and("oprstatus", "!=", "F");
            qFilter.and("oprstatus", "!=", "G");
			if(mftEntry != null && !mftEntry.isEmpty()) {
				long[] ids = mftEntry.stream().
						filter(m->processSeqSet.contains(m.getString("oprparent"))).mapToLong(m -> (Long) m.getPkValue()).toArray();
				if(ids != null && ids.length > 0) {
					listShowParameter.getListFilterParameter().getQFilters().add(qFilter.and(new QFilter("id", "in", ids)));
				}else {
					listShowParameter.getListFilterParameter().getQFilters().add(qFilter.and(new QFilter("id", "in", new long[0])));
				}
			}else {
				listShowParameter.getListFilterParameter().getQFilters().add(qFilter.and(new QFilter("id", "in", new long[0])));
	        }
		}else {
    		listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", new long[0]));
        }
		listShowParameter.setMultiSelect(false);
    }
    
    /**
     * Inbound organizations are limited to the ids SplitResIdQuery derives from the header
     * organization; an empty result leaves the list unfiltered.
     */
    public void beforeSplitInWareOrgF7(BeforeF7SelectEvent e) {
    	DynamicObject org = (DynamicObject) this.getView().getModel().getValue("org");
    	Set<Long> idSet = Sets.newHashSet(SplitResIdQuery.getInWareOrgFilter(Long.valueOf(org.getPkValue().toString())));
    	ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        if (!idSet.isEmpty()) {
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", idSet));
        }
        listShowParameter.setMultiSelect(false);
    }

    /**
     * Supply organizations are the ones OrgUnitServiceHelper.getAllToOrg returns for the header
     * organization with codes 04 and 05. The header organization itself is added when it has the
     * inventory function, the same pair afterAddRow uses for the default.
     */
    public void beforeSupplyOrgF7(BeforeF7SelectEvent e) {
    	DynamicObject org = (DynamicObject) this.getView().getModel().getValue("org");
    	Long mftId = Long.valueOf(org.getPkValue().toString());
    	Set<Long>idSet =Sets.newHashSet(OrgUnitServiceHelper.getAllToOrg("04","05",mftId));
    	ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        if(SplitResIdQuery.checkOrgFunction(mftId, "fisinventory")) {
        	idSet.add(mftId);
        }
        if (!idSet.isEmpty()) {
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", idSet));
        }
        listShowParameter.setMultiSelect(false);
    }
    
    /**
     * Suppliers require the row's purchase organization. The list shows that organization's
     * bd_supplier data with purchasehold false.
     */
    public void beforeOmSupplierF7(BeforeF7SelectEvent e) {
    	int rowIndex = e.getRow();
    	DynamicObject purOrg = (DynamicObject) this.getView().getModel().getValue("splitpurchaseorg",rowIndex);
    	if( purOrg == null ) {
    		this.getView().showTipNotification(ResManager.loadKDString("请先录入采购组织。", "AfterSplitResTplEdit_6", "bd-mpdm-formplugin", new Object[0]));
    		e.setCancel(true);
    		return;
    	}
    	Long purId = Long.valueOf(purOrg.getPkValue().toString());
    	ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
    	QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("bd_supplier", purId).and(new QFilter("purchasehold", "=", Boolean.FALSE));
    	listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
    	listShowParameter.setMultiSelect(false);
    }
    
    /**
     * Copies order references and planning values from the before row to after row rowIndex; a
     * null before row leaves the row unchanged.
     */
    public void setDefaultFields(DynamicObject beforesegmentrestruc,int rowIndex) {
    	if (beforesegmentrestruc != null) {
    		DynamicObject org = (DynamicObject) this.getView().getModel().getValue("org");
			this.getView().getModel().setValue("splitorderno", beforesegmentrestruc.getString("srcbillno"), rowIndex);
			this.getView().getModel().setValue("splitorderentryno", beforesegmentrestruc.getString("srcbillentryseq"), rowIndex);
			this.getView().getModel().setValue("splitorderseq", beforesegmentrestruc.getDynamicObject("orderseq"), rowIndex);
			this.getView().getModel().setValue("splitmftorderentryid", beforesegmentrestruc.getLong("mftorderentryid"), rowIndex);
			// The before row's production department is kept when it is in the organization's
			// department set or when that set is empty; otherwise the field is cleared.
			Set<Long> idSet = SplitResBenchService.queryProduceDeptList(org);
			DynamicObject splitProduceDept = beforesegmentrestruc.getDynamicObject("orderproducedept");
			if(!idSet.isEmpty() && splitProduceDept != null) {
				splitProduceDept = idSet.contains((Long) splitProduceDept.getPkValue()) ? splitProduceDept : null;
				}
			this.getView().getModel().setValue("splitproducedept", splitProduceDept, rowIndex);
			this.getView().getModel().setValue("splitrequiretype", beforesegmentrestruc.getDynamicObject("requiretype"), rowIndex);
			this.getView().getModel().setValue("splitbdproject", beforesegmentrestruc.getDynamicObject("bdproject"), rowIndex);
			this.getView().getModel().setValue("splitwbs", beforesegmentrestruc.getDynamicObject("wbs"), rowIndex);
			this.getView().getModel().setValue("splittracknumber", beforesegmentrestruc.getDynamicObject("tracknumber"), rowIndex);
			this.getView().getModel().setValue("splitconfiguredcode", beforesegmentrestruc.getDynamicObject("configuredcode"), rowIndex);
			this.getView().getModel().setValue("splitworkcenter", beforesegmentrestruc.getDynamicObject("workcenter"), rowIndex);
			this.getView().getModel().setValue("splitecostcenter", beforesegmentrestruc.getDynamicObject("ecostcenter"), rowIndex);
			// The inbound organization is defaulted from the header organization by setDefOrgByIn.
			setDefOrgByIn(org,"splitinwardept",rowIndex);
    	}
    }
	
    /**
     * 更新分割改制前分录的总计分割改制数量
     * @param order
     * @param material
     * @param entryName
     */
    public void updateTotalResSegQty(String order,DynamicObject material,String entryName) {
    	DynamicObjectCollection dc = this.getView().getModel().getEntryEntity(entryName);
    	if(dc != null && !dc.isEmpty()) {
    		// Outside the inventory restructure page, after rows are matched on
    		// splitorderno_splitorderentryno and before rows on srcbillno_srcbillentryseq.
    		// Example: after rows under key MO1_2 with splitqty 30 and 20 write 50 into
    		// totalseparableqty of every before row with that key. Null quantities are skipped in
    		// the sums.
    		if(!this.getView().getEntityId().equals(ENTITY_RES_INVENT)) {
    			if(order != null && !"".equals(order)) {
    				BigDecimal newQty = dc.stream()
    						.filter(e->order.equals(e.getString("splitorderno") + "_" + e.getString("splitorderentryno")))
    						.map(row -> row.getBigDecimal("splitqty")).filter(Objects::nonNull)
            				.reduce(BigDecimal.ZERO,BigDecimal::add);
    				BigDecimal newBaseQty = dc.stream()
    						.filter(e->order.equals(e.getString("splitorderno") + "_" + e.getString("splitorderentryno")))
    						.map(row -> row.getBigDecimal("splitbaseqty")).filter(Objects::nonNull)
            				.reduce(BigDecimal.ZERO,BigDecimal::add);
    				DynamicObjectCollection beforeDc = this.getView().getModel().getEntryEntity("beforesegmentrestruc");
    				if(beforeDc != null) {
    					// A before row's index is taken as its seq minus 1.
    					int[] rowIndex = beforeDc.stream().filter(
        						e->order.equals(e.getString("srcbillno") + "_" + e.getString("srcbillentryseq")))
        					.mapToInt(e->e.getInt("seq")-1).toArray();
    					for(int row:rowIndex) {
        					this.getView().getModel().setValue("totalseparableqty", newQty, row);
        					this.getView().getModel().setValue("totalseparablebaseqty", newBaseQty, row);
        				}
    				}
    			}
    	    }else {
    	    	// On the inventory restructure page, after rows are matched by splitsourcematerial
    	    	// and before rows by mftmaterial; a null material updates nothing.
    	    	if(material != null) {
    	    		BigDecimal newQty = dc.stream()
    						.filter(e -> e.getDynamicObject("splitsourcematerial") != null && material.getPkValue()
    						.equals(e.getDynamicObject("splitsourcematerial").getPkValue()))
    						.map(row -> row.getBigDecimal("splitqty")).filter(Objects::nonNull)
    						.reduce(BigDecimal.ZERO,BigDecimal::add);
        			BigDecimal newBaseQty = dc.stream()
        					.filter(e -> e.getDynamicObject("splitsourcematerial") != null && material.getPkValue()
	        						.equals(e.getDynamicObject("splitsourcematerial").getPkValue()))
	        				.map(row -> row.getBigDecimal("splitbaseqty")).filter(Objects::nonNull)
	        				.reduce(BigDecimal.ZERO,BigDecimal::add);
    	    		DynamicObjectCollection beforeDc = this.getView().getModel().getEntryEntity("beforesegmentrestruc");
    	    		if(beforeDc != null) {
    	    			int[] rowIndex = beforeDc.stream().filter(
    	    					e->e.getDynamicObject("mftmaterial") != null&&material.getPkValue()
    	    					.equals(e.getDynamicObject("mftmaterial").getPkValue()))
        					.mapToInt(e->e.getInt("seq")-1).toArray();
    	    			for(int row:rowIndex) {
    	        			this.getView().getModel().setValue("totalseparableqty", newQty, row);
    						this.getView().getModel().setValue("totalseparablebaseqty", newBaseQty, row);
    	        		}
    	    		}
    			}
    	    }
    	}
    }
    
    /**
     * 删除后或刷新后更新总计分割改制数量
     * @param afterEntry
     */
    public void updateEntryTotalQty( String afterEntry) {
    	String entity = this.getView().getEntityId();
		DynamicObjectCollection dc = this.getView().getModel().getEntryEntity(afterEntry);
		// With no after rows, every before row's totals are set to 0 directly, since no key could
		// match.
		if(dc.isEmpty()) {
			int rows = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("beforesegmentrestruc").getRowCount();
			for(int i= 0;i < rows ;i ++) {
				this.getView().getModel().setValue("totalseparableqty",0,i);
				this.getView().getModel().setValue("totalseparablebaseqty",0,i);
			}
		}else {
			DynamicObjectCollection beforeDc = this.getView().getModel().getEntryEntity("beforesegmentrestruc");
			if(beforeDc != null && beforeDc.size()> 0) {
				if(ENTITY_RES_INVENT.equals(entity)) {
					// Otherwise each before row's key, its material or its
					// srcbillno_srcbillentryseq pair, is recomputed in turn; a key shared by
					// several rows is simply summed again.
					DynamicObject[] materials = beforeDc.stream().map(d->d.getDynamicObject("mftmaterial")).toArray(DynamicObject[]::new);
					for(DynamicObject material:materials) {
						updateTotalResSegQty("", material, afterEntry);
					}
					
				}else {
					String[] billNos = beforeDc.stream().map(d->d.getString("srcbillno") + "_" + d.getString("srcbillentryseq")).toArray(String[]::new);
					for(String billno:billNos) {
        				updateTotalResSegQty(billno,null, afterEntry);
        			}
				}
			}
		}
	}
    
    /**
     * Fills the cost fields of after row index from the fmm_defaultorg record created by the
     * header organization. updateOrg decides whether the cost organization is written too, so a
     * cost organization the user picked survives.
     */
    public void updateCostProperty(int index,boolean updateOrg) {
    	DynamicObject org = (DynamicObject) this.getModel().getValue("org");
    	if(org != null) {
    		DynamicObject orgProperty = BusinessDataServiceHelper.loadSingleFromCache("fmm_defaultorg", 
        			new QFilter[] {new QFilter("createorg", "=", org.getLong("id"))});
        	if(orgProperty != null) {
        		DynamicObject costOrg = orgProperty.getDynamicObject("costsetorg");
        		if(updateOrg) {
        			this.getModel().setValue("splitcostorg", costOrg, index);
        		}
        		// The cost warehouse is always written, possibly as null. Its location is written
        		// only when the warehouse uses locations.
        		DynamicObject warehouse = orgProperty.getDynamicObject("costwarehouse");
        		this.getView().getModel().setValue("splitcostwarehouse", warehouse, index);
        		if (warehouse != null && warehouse.getBoolean("isopenlocation")) {
					this.getModel().setValue("splitcostlocation", orgProperty.getDynamicObject("costlocation"), index);
				}
        		// The default cost material is applied only if SplitResIdQuery confirms it for the
        		// default record's cost organization.
        		if(costOrg != null) {
        			DynamicObject costMaterial = orgProperty.getDynamicObject("materiel");
        			if(costMaterial != null) {
        				long costMaterialId = costMaterial.getLong("id");
        				boolean isCostMaterial = SplitResIdQuery.getCostMaterialInfo(costOrg.getLong("id"),costMaterialId);
        				if(isCostMaterial) {
        					this.getModel().setValue("splitcostmaterial", costMaterial, index);
        				}
        			}
        		}
        	}else{
        		// Without a defaults record, the cost organization is derived by setDefOrgByIn,
        		// again only when updateOrg is true.
        		if(updateOrg) setDefOrgByIn(org,"splitcostorg",index);
        	}
    	}
    }
    
    /**
     * Writes an organization into field setOrg of row index. It is the given org itself when that
     * org has the inventory function. Otherwise it is the target org for codes 10 and 05, derived
     * from the org when it does accounting or else from the settlement org getSettleOrgIdByMftOrg
     * returns.
     */
    public void setDefOrgByIn(DynamicObject org,String setOrg,int index) {
    	DynamicObject mftOrg = BusinessDataServiceHelper.loadSingleFromCache(org.getLong("id"),
        		"bos_org");
        if(mftOrg.getBoolean("fisinventory")) {
        	this.getView().getModel().setValue(setOrg, org, index);
        }else{
        	//非库存组织时，取核算组织对应的默认组织
        	if(mftOrg.getBoolean("fisaccounting")) {
        		long id =SplitResIdQuery.getOrgForFormDefValue(org.getLong("id"),"10","05","toorg");
        		this.getView().getModel().setItemValueByID(setOrg,id,index);
        	}else {
	        	Long accountId =  getSettleOrgIdByMftOrg(mftOrg);
	        	long id = SplitResIdQuery.getOrgForFormDefValue(accountId,"10","05","toorg");
	        	this.getView().getModel().setItemValueByID(setOrg,id,index);
        	}
        }
    }
    /**
     * 校验成本字段必填，返回已有下游单据的工单编号
     * @return
     */
    public String checkCostFieldMustInput(DynamicObjectCollection afterEntry) {
    	if(afterEntry != null) {
    		// A row is incomplete when it lacks the cost organization, cost warehouse, cost
    		// material or cost ratio, or has a location-managed cost warehouse without a location.
    		// The warehouse null test runs before its getBoolean call. When every row is complete,
    		// the empty string is returned.
    		boolean costCheck = afterEntry.stream()
    				.anyMatch(d->d.getDynamicObject("splitcostorg") == null
    				||d.getDynamicObject("splitcostwarehouse") == null
    				||d.getDynamicObject("splitcostmaterial") == null
    				||d.get("splitcostratio") == null
    				||(d.getDynamicObject("splitcostwarehouse").getBoolean("isopenlocation") && d.getDynamicObject("splitcostlocation") == null)
    				);
    		if(!costCheck) {
    			return "";
    		}
    		// For incomplete entries, the distinct order numbers are looked up in pom_mftorder and
    		// their downstream links are loaded.
    		String[] billNos = afterEntry.stream().map(d->d.getString("splitorderno")).distinct().toArray(String[]::new);
    		if(billNos.length != 0) {
	    		DynamicObjectCollection orders = QueryServiceHelper.query("pom_mftorder", "id, billno", 
	    				new QFilter[]{new QFilter("billno", "in", billNos)});
	    		if(orders != null) {
	    			List<BFRowLinkDownNode> nodes = BFTrackerServiceHelper.loadLinkDownNodes("pom_mftorder",
	        				orders.stream().map(m->m.getLong("id")).toArray(Long[]::new), null);
	    			List<Long> downPageId = new ArrayList<Long>(8);
	    			Set<Long> checkOrderSet = new HashSet<Long>(8);
	    			// Main table ids of the downPageKey forms decide which downstream nodes count,
	    			// and an order with any such node is reported. Example: orders MO1 and MO2
	    			// where only MO1 has a linked return bill give MO1; both linked give MO1,MO2.
	    			for (String key : downPageKey) {
	    				downPageId.add(EntityMetadataCache.loadMainTableDefine(key).getTableId());
	    			}
	    			for(BFRowLinkDownNode node:nodes) {
	    				node.getTNodes().forEach((k ,v) -> {
	    					if(downPageId.contains(k.getMainTableId())) {
	    						checkOrderSet.add((Long) node.getRowId().getBillId());
	    					}
	    				});
	    			}
	    			if(!checkOrderSet.isEmpty()) {
	    				String[] checkBills = orders.stream().filter(o->checkOrderSet.contains(o.getLong("id")))
	    						.map(o->o.getString("billno")).toArray(String[]::new);
	    				String tipsOrder = checkBills.length == 0 ? "" : String.join(",", checkBills);
	    				return tipsOrder;
	    			}
	    		}
    		}
    	}
    	return "";
    }
    
    /**
     * The settlement org is the org itself when it does accounting, otherwise the company
     * OrgUnitServiceHelper returns for it, or 0 when the company map is null or empty.
     */
    public Long getSettleOrgIdByMftOrg(DynamicObject mftOrg) {
    	Long settleOrgId = 0L;
    	// 判断财务核算权限
        if (mftOrg.getBoolean("fisaccounting")) {
            settleOrgId = mftOrg.getLong("id");
        } else {
            // 取组织所属公司
            Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(mftOrg.getLong("id"), false, true);
            Object companyId = map == null || map.isEmpty() ? 0L : map.get("id");
            settleOrgId = (Long) companyId;
        }
        return settleOrgId;
    }

	@Override
	public String getSegResType(String entity) {
		return super.getSegResType(entity);
	}
	
	/**
	 * Maps the restructure after entry to 0, the segmentation after entry to 1, and any other key
	 * to -1.
	 */
	public int getAfterEntryType(String entryName) {
		if(afterResEntry.equals(entryName)) {
			return 0;
		}else if(afterSegEntry.equals(entryName)) {
			return 1;
		}else {
			return -1;
		}
	}

	
}
