/*
 * Form plugin for editing a work centre: it filters the selection lists of the resource,
 * warehouse, location, process and formula fields, and fills group and parent defaults from the
 * tree node picked in the parent list when a new record is created. It blocks save and submit when
 * a number is already used. It keeps the product-dimension entry free of duplicate keys, rebuilds
 * its fixed and calculated capacity subentries, and evaluates capacity formulas. It refills the
 * process activity table from the chosen activity standard. The isIgnoreFieldChange flag is shared
 * by propertyChanged and the value writes it triggers, so that its own writes do not re-enter it.
 * After a successful save, entry back-references are filled in and the record is saved a second
 * time.
 */
package kd.bd.mpdm.formplugin.routebasedata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.FormulaEngine;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * @description:资源管理-工作中心
 */
public class MPDMWorkcentreEdit extends AbstractFormPlugin implements HyperLinkClickListener, BeforeF7SelectListener,IDataModelListener {
	/**
	 * Reentrancy guard for propertyChanged. Each block that writes values from inside
	 * propertyChanged sets it to TRUE before the write and back to FALSE after it, so the change
	 * events those writes raise return at once.
	 */
	private Boolean isIgnoreFieldChange = Boolean.FALSE;
	/**
	 * Entity and field keys used in queries. Several of them, such as the work centre and group
	 * keys, are used by more than one method.
	 */
	private static String MPDM_RESOURCES = "mpdm_resources";
	/**
	 * Select list for the shared-resource query in getIds; only the id column is read back.
	 */
	private static String RESOURCES_QUERY = "id,number,sharingtype";
	private static String MPDM_WORKCENTRE = "mpdm_workcentre";
	private static String USER_QUERY = "id,number";
	private static String WORKCENTRE_QUERY = "id,name,parentorg.name,parentorg.number,entryresouce.resource";// 工作中心
	private static String ENTRY_ENTITY = "entryentity";
	private static String ABILITY_TYPE = "abilitytype";
	private static String ID = "id";
	private static String MPDM_WORKCENT_GROUP = "mpdm_workcentgroup";
	private static String MANUAL = "manual";
	private static String MACHINE = "machine";
	private static String NUMBER = "number";
	private static String MPDM_SHARINGRESOUCE = "mpdm_sharingresouce";
	private static String SHARINGTYPE = "sharingtype";
	/**
	 * Used in getIds both as the selected column and as the filter field, so each returned row
	 * carries one entry resource id.
	 */
	private static String ENTRYRESOUCE_RESOURCE = "entryresouce.resource";
	private static String WORKCENT_GROUP_QUERY = "id,name,abilitygroup";
	private static String ABILITYGROUP = "abilitygroup";
	/**
	 * Only groupid and id are read from this selection, in updateCell, when a work centre tree
	 * node is chosen.
	 */
	private static String PARENT_WORKCENT_QUERY = "id,name,groupid,abilitytype,parentcenter";
	/**
	 * Compared against the warehouse setup's enable field in the warehouse selection filter.
	 */
	private static String ENABLE_TRUE = "1";
	private static final String BACKFLUSHFLAG = "backflushflag";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		EntryGrid entryGrid = this.getView().getControl("entryresouce");
		entryGrid.addHyperClickListener(this);
		BasedataEdit resource = this.getView().getControl("resource");
		resource.addBeforeF7SelectListener(this);
		// 仓库
		BasedataEdit warehouse = this.getView().getControl("warehouse");
		warehouse.addBeforeF7SelectListener(this);
		// 仓位
		BasedataEdit location = this.getView().getControl("location");
		location.addBeforeF7SelectListener(this);
        // 加工工序
        BasedataEdit processactive = this.getView().getControl("processactive");
        processactive.addBeforeF7SelectListener(this);
        // 工序主动力公式
        BasedataEdit activeformula = this.getView().getControl("activeformula");
        activeformula.addBeforeF7SelectListener(this);
        // 报工自动取数公式
        BasedataEdit reportformula = this.getView().getControl("reportformula");
        reportformula.addBeforeF7SelectListener(this);
    }

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String fieldName = event.getProperty().getName();
		/** 资源基础信息 */
		if ("resource".equals(fieldName)) {
			// getIds fills and returns the same list. Its ids are excluded with not_in, so shared
			// resources already placed on some work centre, and the current row's shared resource,
			// are hidden from the list.
			List<Object> ids = new ArrayList<>();
			ids = getIds(ids);
			QFilter listFilter = new QFilter(ID, QCP.not_in, ids);
			ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
			showParameter.getListFilterParameter().setFilter(listFilter);
		} else if ("warehouse".equals(fieldName)) {
			//仓库过滤
			DynamicObject createOrg = (DynamicObject) this.getModel().getValue("createorg");
			QFilter qFilter = null;
			// With no create org there is nothing to filter by, so the list opens with its default
			// filter.
			if (createOrg==null){
				return;
			}
			// An org whose fisinventory flag is set may only use its own warehouses. Any other org
			// uses warehouses of the orgs that getFromOrgs returns as its upstream partners.
			// getFromOrgs throws a KDBizException when the org id is 0.
			if ((Boolean)createOrg.get("fisinventory")){
				qFilter = new QFilter("org.id", QCP.equals, createOrg.getPkValue());
			}else {
				List<Long> relatedOrgIds = getFromOrgs("05", (Long)createOrg.getPkValue(), "04", false);
				qFilter = new QFilter("org.id", QCP.in, relatedOrgIds);
			}
			ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
			QFilter enableFilter = new QFilter("enable", QCP.equals, ENABLE_TRUE);
			QFilter startstatusFilter = new QFilter("startstatus", QCP.equals, "B");
			// Warehouse setup rows must match the org filter, have startstatus "B" and be enabled.
			// Their warehouse ids become the only ids the list may show, because setFilter
			// replaces any earlier list filter.
			DynamicObjectCollection col = QueryServiceHelper.query("im_warehousesetup", "warehouse.id",
					new QFilter[] { qFilter, startstatusFilter, enableFilter });
			List<Object> warehouseIds = new ArrayList<>(col.size());
			for (int i = 0; i < col.size(); i++) {
				warehouseIds.add(col.get(i).get("warehouse.id"));
			}
			showParameter.getListFilterParameter().setFilter(new QFilter(ID, QCP.in, warehouseIds));
			/** 仓位基础信息 */
        } else if (StringUtils.equals("location", fieldName)) {
			DynamicObject warehouse = (DynamicObject)this.getModel().getValue("warehouse");
			// A location can only be filtered by its warehouse's location rows, so without a
			// warehouse the selection is cancelled.
			if(warehouse == null){
				this.getView().showTipNotification(ResManager.loadKDString("请先录入仓库。", "MPDMWorkcentreEdit_19", "bd-mpdm-formplugin", new Object[0]));
				event.setCancel(true);
				return;
			}
			Long warehouseId = warehouse.getLong("id");
			setLocationFilter(warehouseId, event);
			/** 工序基础信息 */
        } else if (StringUtils.equals("processactive", fieldName)) {
			showResourceProcess(event);
			/** 主动力公式 */
        } else if (StringUtils.equals("activeformula", fieldName) || StringUtils.equals("reportformula", fieldName)) {
            // Both formula fields sit on the process activity row being edited, so the row index
            // of the event selects that row's process.
            int seq = event.getRow();
            Object processNumber = this.getModel().getValue("processnumber", seq);
            if (ObjectUtils.isEmpty(processNumber)){
                // The tip shows a 1-based row number: a missing process on index 0 is reported as
                // row 1.
                int rowNumber = seq + 1;
                String info = String.format(ResManager.loadKDString("请填写工序活动分录第%1$s行工序编码。", "MPDMWorkcentreEdit_20",
                        "bd-mpdm-formplugin", new Object[0]), rowNumber);
                this.getView().showTipNotification(info);
                event.setCancel(true);
                return;
            }
            DynamicObject process = (DynamicObject) processNumber;
            // Only formulas whose processstage equals that of the row's process are listed.
            String processstage = process.getString("processstage");
            QFilter listFilter = new QFilter("processstage", QCP.equals, processstage);
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(listFilter);
        }
	}

    /**
     * 过滤工序：只显示工序活动分录中已选的工序
     */
    public void showResourceProcess(BeforeF7SelectEvent e){
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("processactivetable");
        List<Object> processList = new ArrayList<>();
        if (entryEntity != null){
            for (int i=0; i<entryEntity.size(); i++){
                DynamicObject processNumber = (DynamicObject) entryEntity.get(i).get("processnumber");
                if (processNumber != null){
                    processList.add(processNumber.getPkValue());
                }
            }
        }
        showParameter.getListFilterParameter().setFilter(new QFilter(ID, QCP.in, processList));
    }

	// 仓位关联仓库过滤
	private void setLocationFilter(Long warehouseId, BeforeF7SelectEvent e) {
		List<Object> locationList = new ArrayList<>();
		DynamicObject warehouse = BusinessDataServiceHelper.loadSingle(warehouseId, "bd_warehouse");
		DynamicObjectCollection col = warehouse.getDynamicObjectCollection("entryentity");
		Iterator<DynamicObject> it = col.iterator();
		while (it.hasNext()) {
			DynamicObject entity = it.next();
			DynamicObject location = entity.getDynamicObject("location");
			if (location != null) {
				locationList.add(location.getPkValue());
			}
		}
		ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
		QFilter qfilter = new QFilter(ID, QCP.in, locationList);
		// Adds to the existing QFilters of the list rather than replacing them with setFilter as
		// the other branches do, so any filters already on the list stay in force.
		listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
	}

	/**
	 * 收集需要排除的共享资源id
	 * 
	 * @param ids
	 * 
	 */
	private List<Object> getIds(List<Object> ids) {
		int index = this.getModel().getEntryCurrentRowIndex("entryresouce");
		// The current entry row's resource is read from the model, so a shared resource just
		// picked on this form, and not yet saved, is also excluded.
		DynamicObject currentResource = (DynamicObject) this.getModel().getValue("resource", index);
		// 如果资源基础信息是采用共享模式则排除资源基础信息
		if (currentResource != null && "2".equals(currentResource.get(SHARINGTYPE))) {
			ids.add(currentResource.getPkValue());
		}
		QFilter resourcesFilter = new QFilter(SHARINGTYPE, QCP.equals, "2");
		try (DataSet resourcesInfo = 
				QueryServiceHelper.queryDataSet("kd.bd.mpdm.formplugin.routebasedata.MPDMWorkcentreEdit.getIds.resources", MPDM_RESOURCES,
						 RESOURCES_QUERY , new QFilter[] {resourcesFilter}, null);){
			DataSet copy = resourcesInfo.copy();
			List<Long>  resourceIds = new ArrayList<Long>(10);
			// Iterates a copy of the data set. The original is still the one closed by the
			// try-with-resources.
			for(Row row : copy) {
				resourceIds.add(row.getLong(ID));
			}
			try (DataSet workCentres =
					QueryServiceHelper.queryDataSet("kd.bd.mpdm.formplugin.routebasedata.MPDMWorkcentreEdit.getIds.workCentre", MPDM_WORKCENTRE,
						ENTRYRESOUCE_RESOURCE , new QFilter[] {new QFilter(ENTRYRESOUCE_RESOURCE,QCP.in,resourceIds)}, null);){
				for(Row workCentre : workCentres) {
					ids.add(workCentre.get(ENTRYRESOUCE_RESOURCE));
				}
			}
		}
		return ids;
	}

	/**
	 * 新增工作中心逻辑
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// Links each product entry row to the header entity through workcentf7. It then reads the
		// tree node chosen in the parent list to fill the default group and parent.
		super.afterCreateNewData(e);
		IDataModel model = this.getModel();
		DynamicObject workcentInfo = model.getDataEntity();
		// No data entity means no rows to link, and nothing to default.
		if(workcentInfo == null) {
			return;
		}
		DynamicObjectCollection productEntries = (DynamicObjectCollection) workcentInfo.get("entryproduct");
		for (int i = 0; i < productEntries.size(); i++) {
			DynamicObject entryInfo = productEntries.get(i);
			entryInfo.set("workcentf7", workcentInfo);
		}
		// Opened from a list, the parent page cache holds the key of the selected tree node. The
		// root node, or no selection at all, leaves the defaults empty.
		IFormView pView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
		if (pView instanceof IListView) {
			// 使用父界面的上下文
			IPageCache pageCache = pView.getService(IPageCache.class);
			Map<String, String> map = pageCache.getAll();
			String treeNode = map.get("workcentid");
			if(treeNode != null && !"root".equals(treeNode)) {
				this.updateCell(treeNode);
			}
		}	
	}
	
	/**
	 * The tree node key decides the lookup. A key containing "workcent", such as "workcent123",
	 * names a parent work centre: groupid is copied from centre 123 and parentcenter is set to
	 * 123. A key of digits only, such as "456", names a work centre group: groupid becomes 456 and
	 * abilitytype takes that group's abilitygroup. Any other key changes nothing.
	 */
	private void updateCell(String  treeNode) {
		if(treeNode.contains("workcent")) {
			String workcentid = treeNode.replaceAll("workcent","");
			try (DataSet queryDataSet = 
					QueryServiceHelper.queryDataSet("kd.bd.mpdm.formplugin.routebasedata.MPDMWorkcentreEdit.updateCell.workcentre", MPDM_WORKCENTRE,	
					PARENT_WORKCENT_QUERY, new QFilter[] {new QFilter(ID,QCP.equals,Long.valueOf(workcentid))}, null);){
				if(queryDataSet.hasNext()) {
					Row next = queryDataSet.next();		
					this.getModel().setValue("groupid",next.get("groupid"));
					this.getModel().setValue("parentcenter",next.get(ID));	
				}
			}		
		}else{
			QFilter[] filter = new QFilter[1];
			// The digits check keeps Long.valueOf from being called on a key that is not numeric.
			boolean isNum = treeNode.matches("[0-9]+");
			if(isNum) {
				filter[0] = new QFilter(ID, QCP.equals,Long.valueOf(treeNode));
				try (DataSet queryDataSet = 
						QueryServiceHelper.queryDataSet("kd.bd.mpdm.formplugin.routebasedata.MPDMWorkcentreEdit.updateCell.workcentgroup", MPDM_WORKCENT_GROUP,
						WORKCENT_GROUP_QUERY , filter, null);){
					if(queryDataSet.hasNext()) {
						Row next = queryDataSet.next();
						this.getModel().setValue("groupid",next.get(ID));
						this.getModel().setValue(ABILITY_TYPE,next.get(ABILITYGROUP));
					}	
				}	
			}	
		}
	}
	
	/**
	 * 保存数据后对数据进行处理
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		// Runs only after a successful save. Product rows added after the record was created have
		// no workcentf7 link, so each missing link is set to the header entity.
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		IDataModel model = this.getModel();		
		if("save".equals(operateKey) && args.getOperationResult().isSuccess()) {
			DynamicObject workcentInfo = model.getDataEntity();
			if (workcentInfo == null) {
				return;
			}
			DynamicObjectCollection productEntries = (DynamicObjectCollection) workcentInfo.get("entryproduct");
			for (int i = 0; i < productEntries.size(); i++) {
				DynamicObject entryInfo = productEntries.get(i);
				if(entryInfo.get("workcentf7") == null) {
					entryInfo.set("workcentf7", workcentInfo);
				}
			}
			// Saves the entity directly through the service helper rather than through the form
			// operation, so beforeDoOperation does not run again for this save. updateView then
			// shows the stored state.
			SaveServiceHelper.save(new DynamicObject[]{workcentInfo});
			this.getView().updateView();
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		IDataModel model = this.getModel();
		if(StringUtils.equals("save", operateKey)){
			setBackFlushFlag(model);
			checkNumOnly(args);
		}else if(StringUtils.equals("submit", operateKey)){
			setBackFlushFlag(model);
			checkNumOnly(args);
		}else if(StringUtils.equals("audit", operateKey)){
			setBackFlushFlag(model);
		}
	}

	/**
	 * Cancels the operation when another work centre visible to the current org has the same
	 * number and product_type, and a status of "B" or "C". A number of "" skips the check.
	 */
	private void checkNumOnly(BeforeDoOperationEventArgs e){
		String newNum = (String) this.getModel().getValue(NUMBER);
		//生产类型
		String productType = (String) this.getModel().getValue("product_type");
		if ("".equals(newNum)){
			return;
		}
		ArrayList<String> statuses = new ArrayList<>(2);
		statuses.add("B");
		statuses.add("C");
		QFilter statusFilter = new QFilter("status", QCP.in, statuses);
		QFilter controlFilter = BaseDataServiceHelper.getBaseDataFilter(MPDM_WORKCENTRE, RequestContext.get().getOrgId());
		QFilter typeFilter = new QFilter("product_type", QCP.equals, productType);
		// 排除当前记录自身，否则再次保存已提交/审核的工作中心会与自己重复
		typeFilter.and(new QFilter(ID, QCP.not_equals, this.getModel().getDataEntity().getPkValue()));
		try (DataSet queryDataSet = QueryServiceHelper.queryDataSet("kd.bd.mpdm.formplugin.routebasedata.MPDMWorkcentreEdit.checkNumOnly", MPDM_WORKCENTRE,
				NUMBER, new QFilter[]{controlFilter.and(statusFilter).and(typeFilter)}, null);) {
			// Stops at the first matching number. The tip shows that number, and cancelling the
			// event stops the save or submit.
			for (Row row : queryDataSet) {
				String number = row.getString(NUMBER);
				if(number.equals(newNum)){
					this.getView().showTipNotification(String.format(ResManager.loadKDString("使用组织下存在编码为%s的数据，请检查。",
							"MPDMWorkcentreEdit_21", "bd-mpdm-formplugin", new Object[0]),number));
					e.setCancel(true);
					break;
				}
			}
		}
	}
	
	/**
	 * Only a null or empty backflush flag is replaced with "0". A value that is already set is
	 * kept.
	 */
	public void setBackFlushFlag(IDataModel model){
		Object backflushflag = model.getValue(BACKFLUSHFLAG);
		if (Objects.isNull(backflushflag) || StringUtils.equals(backflushflag.toString(),"")){
			model.setValue(BACKFLUSHFLAG,"0");
		}
	}
	
	@Override
	public void afterBindData(EventObject e) {
		// The mandatory state of activestandard depends on data that has just been bound, so it is
		// set again after every bind.
		super.afterBindData(e);
		checkASMustInput();
	}

	/**
	 * With product_type "B" the method returns without changing the activestandard control's
	 * mandatory state. Otherwise the field is mandatory when no group is set, or when the group's
	 * activitystamust flag is true, and optional when that flag is false.
	 */
	private void checkASMustInput() {
		String productType = (String)this.getModel().getValue("product_type");
		if("B".equals(productType)){
			return;
		}
		DynamicObject groupId = (DynamicObject) this.getModel().getValue("groupid");
		BasedataEdit basedataEdit = this.getView().getControl("activestandard");
		if (Objects.isNull(basedataEdit)){
			return;
		}
		if (Objects.isNull(groupId) || groupId.getBoolean("activitystamust")) {
			basedataEdit.setMustInput(true);
		} else {
			basedataEdit.setMustInput(false);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		if(isIgnoreFieldChange) {
			return;
		}
		String key = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		ChangeData changeData = changeSet[0];
		int rowIndex = changeData.getRowIndex();
		switch (key) {
		// When a group is picked, its abilitygroup is copied into abilitytype. The mandatory state
		// of activestandard is checked again even when the group was cleared.
		case "groupid":
			DynamicObject	group = (DynamicObject) changeData.getNewValue();
			if (group != null) {
				Long pk = (Long) group.getPkValue();
				QFilter[] qfilter = new QFilter[1];
				qfilter[0] = new QFilter(ID, QCP.equals, pk);
				try (DataSet queryDataSet = 
						QueryServiceHelper.queryDataSet("kd.bd.mpdm.formplugin.routebasedata.MPDMSharingResouce.afterCreateNewData",
								MPDM_WORKCENT_GROUP, WORKCENT_GROUP_QUERY, qfilter, null);) {
					if (queryDataSet.hasNext()) {
						Row next = queryDataSet.next();
						this.getModel().setValue(ABILITY_TYPE, next.get(ABILITYGROUP));
					}
				}
			}
			checkASMustInput();
			break;
		// A duplicate key puts the old capacity group back. The guard flag keeps that write from
		// re-entering this case. Otherwise both capacity subentries are rebuilt for the row and
		// their grids are refreshed.
		case "capagroupnum": // 产品维度能力组
			DynamicObject oldValue = (DynamicObject)changeData.getOldValue();
			String repeatMsg = checkIsRepeat(rowIndex);
			if(StringUtils.isNotBlank(repeatMsg)) {
				this.getView().showTipNotification(repeatMsg);
				isIgnoreFieldChange = Boolean.TRUE;
				this.getModel().setValue("capagroupnum", oldValue, rowIndex);
				isIgnoreFieldChange = Boolean.FALSE;
				return;
			}
			isIgnoreFieldChange = Boolean.TRUE;
			addProduct(rowIndex);
			this.getView().updateView("subentryentityfix");
			this.getView().updateView("subentryentitycal");
			isIgnoreFieldChange = Boolean.FALSE;
			break;
		// A changed fixed capacity may feed any formula, so every calculated subentry row is
		// evaluated again against the fixed subentry rows.
		case "capacityqty": // 固定能力值
			// 循环设置 计算能力值
			DynamicObjectCollection entrycal = this.getModel().getEntryEntity("subentryentitycal");
			DynamicObjectCollection entryfix = this.getModel().getEntryEntity("subentryentityfix");
			for (int i = 0; i < entrycal.size(); i++) {
				DynamicObject calDynamicObject = entrycal.get(i);
				setResult(entryfix, i, calDynamicObject);
			}
			break;
		// Only the changed row is recalculated, and only when it already holds a result. A row
		// whose formula lacked inputs stays empty.
		case "precision": // 小数处理
			String completeresult = (String) this.getModel().getValue("completeresult", rowIndex);
			DynamicObjectCollection entryfix1 = this.getModel().getEntryEntity("subentryentityfix");
			// 完成能力计算公式
			if (!StringUtils.isEmpty(completeresult)) {
				DynamicObject calDynamicObject = this.getModel().getEntryEntity("subentryentitycal").get(rowIndex);
				setResult(entryfix1, rowIndex, calDynamicObject);
			}
			break;
		case "materielf7": // 物料
		case "materialgroup":
			// Walks every change, so a batch edit across several rows reverts each duplicate row
			// on its own and keeps the rows that are valid.
			for(ChangeData change : changeSet) {
				Object oldValue2 = change.getOldValue();
				int row = change.getRowIndex();
				String repeatMsg2 = checkIsRepeat(row);
				if(StringUtils.isNotBlank(repeatMsg2)) {
					this.getView().showTipNotification(repeatMsg2);
					isIgnoreFieldChange = Boolean.TRUE;
					this.getModel().setValue(key, oldValue2, row);
					isIgnoreFieldChange = Boolean.FALSE;
				}
			}
			break;
        // The process activity table is cleared first, so clearing the activity standard leaves it
        // empty. A new standard then fills it again.
        case "activestandard":
			this.getModel().deleteEntryData("processactivetable");
			setProcessEntry();
			break;
		case "warehouse":
			// The location list depends on the warehouse, so a location chosen for the old
			// warehouse is dropped.
			this.getModel().setValue("location", null);
			break;
		}

	}

	/**
	 * Loads the activity standard's entry rows with their process and formula references and
	 * passes them on to createNewEntryRows. With no standard it does nothing.
	 */
	public void setProcessEntry(){
	    DynamicObject activeStandard = (DynamicObject)this.getModel().getValue("activestandard");
	    if(activeStandard == null){
	        return;
        }
        QFilter qFilter = new QFilter(ID, QCP.equals, activeStandard.getPkValue());
        DynamicObject activestandard = BusinessDataServiceHelper.loadSingle("mpdm_activestandard",
                "entry.activenumber,entry.activityformula,entry.reportformula", new QFilter[]{qFilter});
        DynamicObjectCollection entryRows = (DynamicObjectCollection)activestandard.get("entry");
        createNewEntryRows(this.getModel(),entryRows);
    }

    /**
     * Replaces the process activity table with one row for each activity standard entry. An empty
     * source returns early, which leaves the table as the caller left it.
     */
    public void createNewEntryRows(IDataModel model,DynamicObjectCollection entryRows){
        if(entryRows == null || entryRows.isEmpty()){
            return;
        }
        AbstractFormDataModel dm = (AbstractFormDataModel)model;
        dm.deleteEntryData("processactivetable");
        // Rows are created in a batch between beginInit and endInit. The grid is then refreshed on
        // its own, because the batch does not refresh it.
        dm.beginInit();
        TableValueSetter vs = new TableValueSetter();
        // The order of the fields added here must match the order of the values passed to addRow:
        // process, quantity, unit, activity formula, report formula.
        vs.addField("processnumber");
        vs.addField("processqty");
        vs.addField("processunit");
        vs.addField("activeformula");
        vs.addField("reportformula");
        for(int i=0;i<entryRows.size();i++){
            DynamicObject dynamicObject = entryRows.get(i);
            DynamicObject activenumberDO = (DynamicObject)dynamicObject.get("activenumber");
            DynamicObject activityformulaDO = (DynamicObject)dynamicObject.get("activityformula");
            DynamicObject reportformulaDO = (DynamicObject)dynamicObject.get("reportformula");
            BigDecimal baseqty = (BigDecimal)dynamicObject.get("activenumber.baseqty");
            DynamicObject unitDo = (DynamicObject)dynamicObject.get("activenumber.unit");
            // A missing reference is written as key 0 instead of null, so every row has the same
            // shape.
            Long activenumberPK = 0L;
            Long activityformulaPK = 0L;
            Long reportformulaPK = 0L;
            Long unitPK = 0L;
            if(!Objects.isNull(activenumberDO)){
                activenumberPK = (Long)activenumberDO.getPkValue();
            }
            if(!Objects.isNull(unitDo)){
                unitPK = (Long)unitDo.getPkValue();
            }
            if(!Objects.isNull(activityformulaDO)){
                activityformulaPK = (Long)activityformulaDO.getPkValue();
            }
            if(!Objects.isNull(reportformulaDO)){
                reportformulaPK = (Long)reportformulaDO.getPkValue();
            }
            vs.addRow(activenumberPK,baseqty,unitPK,activityformulaPK,reportformulaPK);
        }
        dm.batchCreateNewEntryRow("processactivetable", vs);
        dm.endInit();
        getView().updateView("processactivetable");
    }

	/**
	 * 同步设置完成产品后面能力值
	 * 
	 * @param entryfix
	 * @param i
	 * @param calDynamicObject
	 */
	private void setResult(DynamicObjectCollection entryfix, int i, DynamicObject calDynamicObject) {
		// 取出公式提取固定能力能力值 并满足计算条件
		String expression = calDynamicObject.getString("capacitycalen");
		String[] fixCapacitys = FormulaEngine.extractVariables(expression);
		Map<String, Object> valueMap = new HashMap<String, Object>(fixCapacitys.length);
		for (String fixCapacity : fixCapacitys) {
			Object fixCapacityQty = entryfix.stream().filter(x -> fixCapacity.equals(x.get("capacitynumber")))
					.findFirst().map(x -> x.get("capacityqty")).orElse(null);
			if (Objects.nonNull(fixCapacityQty)
					&& BigDecimal.ZERO.compareTo(new BigDecimal(fixCapacityQty.toString())) != 0) {
				valueMap.put(fixCapacity, fixCapacityQty);
			}
		}
		// 置空
		this.getModel().setValue("completeresult", null, i);
		// The result is truncated, not rounded. For example, with inputs 3 and 2.555 in a product
		// formula, 7.665 is stored as 7.66. A precision of 1 then overwrites it with "7.6". A
		// precision of 0 keeps the two-decimal value.
		if (valueMap.size() == fixCapacitys.length) {
			String result = FormulaEngine.execExcelFormula(expression, valueMap).toString();
			this.getModel().setValue("completeresult", new BigDecimal(result).setScale(2, BigDecimal.ROUND_DOWN),
					i);
			// 小数处理
			int precision = calDynamicObject.getInt("precision");
			if (precision != 0) {
				this.getModel().setValue("completeresult",
						new BigDecimal(result).setScale(precision, BigDecimal.ROUND_DOWN).toString(), i);
			}
		}
	}

	/**
	 * 设置固定和计算的分录
	 * 
	 * @param rowIndex
	 */
	private void addProduct(int rowIndex) {
		DynamicObject entryproduct = this.getModel().getEntryRowEntity("entryproduct", rowIndex);
		DynamicObjectCollection subentryentityfix = entryproduct.getDynamicObjectCollection("subentryentityfix");
		DynamicObjectCollection subentryentitycal = entryproduct.getDynamicObjectCollection("subentryentitycal");
		// 先清空固定和计算
		subentryentityfix.clear();
		subentryentitycal.clear();
		// 获取能力组
		DynamicObject capagroupnum = entryproduct.getDynamicObject("capagroupnum");
		if(!Objects.isNull(capagroupnum)) {
			DynamicObjectCollection entryentity = capagroupnum.getDynamicObjectCollection(ENTRY_ENTITY);
			List<DynamicObject> fixCapacity = entryentity.stream().filter(x -> "A".equals(x.get("capacitytype")))
					.collect(Collectors.toList());
			List<DynamicObject> calCapacity = entryentity.stream().filter(x -> "B".equals(x.get("capacitytype")))
					.collect(Collectors.toList());
			if (!CollectionUtils.isEmpty(fixCapacity)) {
				// The user is loaded once, and only when there is at least one fixed row to stamp.
				DynamicObject user = UserServiceHelper.getUserInfoByID(
						Long.valueOf(RequestContext.get().getUserId()), USER_QUERY);
				for (DynamicObject dynamicObject : fixCapacity) {
					DynamicObject fixRow = subentryentityfix.addNew();
					fixRow.set("capacitytype", dynamicObject.get("capacitytype"));
					fixRow.set("capacityname", dynamicObject.get("capacityname"));
					fixRow.set("capacitynumber", dynamicObject.get("capacitynumber"));
					fixRow.set("efficiencyqty", 1);
					fixRow.set("createrfield1", user);
					fixRow.set("createdatefield1", new Date());
				}
			}
			if (!CollectionUtils.isEmpty(calCapacity)) {
				// 获取工作中心中 的 能力组类型 比对 手动和自动
				DynamicObject groupid = (DynamicObject) this.getModel().getValue("groupid");
				String workstype = null;
				if(Objects.nonNull(groupid)) {
					if (MANUAL.equals(groupid.get(NUMBER))) {
						workstype = "B";
					}
					if (MACHINE.equals(groupid.get(NUMBER))) {
						workstype = "A";
					}
				}
				
				for (DynamicObject dynamicObject : calCapacity) {
					DynamicObject calRow = subentryentitycal.addNew();
					calRow.set("capacitytype1", dynamicObject.get("capacitytype"));
					calRow.set("capacityname1", dynamicObject.get("capacityname"));
					calRow.set("capacitynumber1", dynamicObject.get("capacitynumber"));
					calRow.set("capacitycalen", dynamicObject.get("capacitycalen"));
					calRow.set("capacitycal", dynamicObject.get("capacitycal"));
					calRow.set("workunits", dynamicObject.get("workunits"));
					calRow.set("workstype", workstype);
					calRow.set("precision", 2);
				}
			}
		}	
	}

	/**
	 * 查对是否存在重复维度
	 * 
	 * @param rowIndex
	 * @return
	 */
	private String checkIsRepeat(int rowIndex) {
		String alertMsg = "";
		DynamicObjectCollection entryproductList = this.getModel().getEntryEntity("entryproduct");
		DynamicObject entryproduct = entryproductList.get(rowIndex);
		DynamicObject capagroupnum = entryproduct.getDynamicObject("capagroupnum");
		String producttype = entryproduct.getString("producttype");
		DynamicObject materielf7 = entryproduct.getDynamicObject("materielf7");
		DynamicObject materialgroup = entryproduct.getDynamicObject("materialgroup");
		if ("A".equals(producttype)) {
			if (Objects.isNull(materielf7)) {
				return alertMsg;
			}
			if (isRepeat(rowIndex, entryproductList, entryproduct, "materielf7")) {
				if(Objects.isNull(capagroupnum)) {
					alertMsg = alertMsg.concat(ResManager.loadKDString("产品维度+物料重复，请重新选择。", "MPDMWorkcentreEdit_15", "bd-mpdm-formplugin", new Object[0]));
				}else {
					alertMsg = alertMsg.concat(ResManager.loadKDString("产品维度+物料+能力项组重复，请重新选择。", "MPDMWorkcentreEdit_16", "bd-mpdm-formplugin", new Object[0]));
				}	
			}
		}else if("C".equals(producttype)){
			if (Objects.isNull(materialgroup)) {
				return alertMsg;
			}
			if (isRepeat(rowIndex, entryproductList, entryproduct, "materialgroup")) {
				if(Objects.isNull(capagroupnum)) {
					alertMsg = alertMsg.concat(ResManager.loadKDString("产品维度+物料控制组重复，请重新选择。", "MPDMWorkcentreEdit_17", "bd-mpdm-formplugin", new Object[0]));
				}else {
					alertMsg = alertMsg.concat(ResManager.loadKDString("产品维度+物料控制组+能力项组重复，请重新选择。", "MPDMWorkcentreEdit_18", "bd-mpdm-formplugin", new Object[0]));
				}		
			}
		}
		return alertMsg;
	}

	/**
	 * Builds a key from the capacity group's primary key, or "" when there is no group, followed
	 * by the primary key of the given field. It returns true as soon as another row with that
	 * field set has the same key. For example, group 12 with material 34 gives "1234".
	 */
	private boolean isRepeat(int rowIndex, DynamicObjectCollection entryproductList, DynamicObject entryproduct,
			String type) {
		String connect = (Objects.isNull(entryproduct.getDynamicObject("capagroupnum")) ? ""
				: entryproduct.getDynamicObject("capagroupnum").getPkValue().toString())
				+ entryproduct.getDynamicObject(type).getPkValue();
		Boolean isRepeat = Boolean.FALSE;
		for (int i = 0; i < entryproductList.size(); i++) {
			if (i != rowIndex) {
				DynamicObject dynamicObject = entryproductList.get(i);
				if (Objects.nonNull(dynamicObject.getDynamicObject(type))) {
					String otherConnect = (Objects.isNull(dynamicObject.getDynamicObject("capagroupnum")) ? ""
							: dynamicObject.getDynamicObject("capagroupnum").getPkValue().toString())
							+ dynamicObject.getDynamicObject(type).getPkValue();
					if (connect.equals(otherConnect)) {
						isRepeat = Boolean.TRUE;
						break;
					}
				}
			}
		}
		return isRepeat;
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent event) {
		String fieldName = event.getFieldName();
		if ("resource".equals(fieldName)) {
			DynamicObject entry = this.getModel().getEntryRowEntity("entryresouce", event.getRowIndex());
			DynamicObject entryResource = (DynamicObject) entry.get("resource");
			DynamicObject workcentInfo = this.getModel().getDataEntity();
			Map<String, Object> para = new HashMap<>();
			para.put("formId", MPDM_SHARINGRESOUCE);
			para.put("workcentid", workcentInfo.getPkValue());
			para.put("resouce", entryResource.getPkValue());
			para.put("entryIndex", event.getRowIndex());
			FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			CloseCallBack closeCallBack = new CloseCallBack(this, "reload");
			showParameter.setCloseCallBack(closeCallBack);
			this.getView().showForm(showParameter);
		}
	}

	/**
	 * 根据组织类型和组织ID，获取上游组织集合
	 *
	 * @param toOrgType
	 *            组织类型
	 * @param toOrgId
	 *            组织id
	 * @param fromOrgType
	 *            组织类型
	 * @param isIncludeToOrgSelf
	 *            是否包含 组织自身
	 * @return
	 */
	private List<Long> getFromOrgs(String toOrgType, Long toOrgId, String fromOrgType, boolean isIncludeToOrgSelf) {
		if (StringUtils.isEmpty(toOrgType) || toOrgId == 0L) {
			throw new KDBizException(
					ResManager.loadKDString("未指定协作组织类型或受托组织，参数异常。", "MPDMWorkcentreEdit_5", "bd-mpdm-formplugin", new Object[0]));
		}
		// 获取 组织形态协作关系
		long relationOrgId = getOrgRelationId(fromOrgType, toOrgType);
		if (relationOrgId == 0) {
			return new ArrayList<>(0);
		}
		// 获取上游组织
		List<Long> fromOrgs = getFromOrgs(relationOrgId, toOrgId);
		if (isIncludeToOrgSelf && !fromOrgs.contains(toOrgId)) {
		}
		return fromOrgs;
	}

	/**
	 * 根据 组织形态 获取 组织形态协作关系id
	 * 
	 * @param fromOrgType
	 *            源组织类型
	 * @param toOrgType
	 *            目标组织类型
	 * @return
	 */
	private static long getOrgRelationId(String fromOrgType, String toOrgType) {
		List<QFilter> filterList = new ArrayList<>();
		// 目标组织类型
		QFilter toTypeFilter = new QFilter("totype", QCP.equals, toOrgType);
		filterList.add(toTypeFilter);

		if (StringUtils.isEmpty(fromOrgType)) {
			QFilter fromTypeFilter = new QFilter("fromtype", QCP.equals, " ");
			filterList.add(fromTypeFilter);
		} else {
			QFilter fromTypeFilter = new QFilter("fromtype", QCP.equals, fromOrgType);
			filterList.add(fromTypeFilter);
		}

		// 把集合转换成 QFilter 数组
		QFilter[] filters = new QFilter[filterList.size()];
		for (int i = 0; i < filterList.size(); i++) {
			filters[i] = filterList.get(i);
		}
		String selectProperties = "id";// 查询字段
		try (DataSet queryDataSet = QueryServiceHelper.queryDataSet("kd.bd.mpdm.formplugin.routebasedata.MPDMWorkcentreEdit.getOrgRelationId",
				"bos_org_typerelation", selectProperties, filters,
				null);) {
			if (queryDataSet != null && queryDataSet.hasNext()) {
				Row row = queryDataSet.next();
				return row.getLong("id");
			}
			return 0L;
		}	
	}

	/**
	 * 获取组织关系 上游组织
	 * 
	 * @param relationOrgId
	 *            组织关系id
	 * @param toOrgId
	 *            目标(受托)
	 * @return
	 */
	private static List<Long> getFromOrgs(long relationOrgId, Long toOrgId) {
		List<Long> fromOrgs = new ArrayList<>();
		String selectProperties = "id,fromorg";
		QFilter relationTypeFilter = new QFilter("typerelation", QCP.equals, relationOrgId);
		// This matches the given org against toorg and collects fromorg. Rows marked
		// isdefaultfromorg come first, and a fromorg of 0 or less is dropped.
		QFilter toOrgIdFilter = new QFilter("toorg", QCP.equals, toOrgId);
		QFilter[] filters = new QFilter[] { relationTypeFilter, toOrgIdFilter };
		// 先查询 设置了"组织默认协作"的
		try (DataSet queryDataSet = QueryServiceHelper.queryDataSet("kd.bd.mpdm.formplugin.routebasedata.MPDMWorkcentreEdit.getFromOrgs",
				"bos_org_orgrelation", selectProperties, filters,
				"isdefaultfromorg desc");) {
			if (queryDataSet == null || !queryDataSet.hasNext()) {
				return fromOrgs;
			}
			for (Row row : queryDataSet) {
				Long fromorg = row.getLong("fromorg");
				if (fromorg > 0) {
					fromOrgs.add(fromorg);
				}
			}
		}		
		return fromOrgs;
	}

	/**
	 *  复制时清空资源分录数据
	 */
	@Override
	public void afterCopyData(EventObject e){
		super.afterCopyData(e);
		DynamicObjectCollection entryEntitys = this.getModel().getEntryEntity("entryresouce");
		if (entryEntitys == null || entryEntitys.isEmpty()){
			return;
		}
		entryEntitys.clear();
	}
}
