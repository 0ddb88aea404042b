/*
 * Drives the edit form of a transaction-product record. It sets defaults and visibility when a
 * record is created or bound, and enables, clears or fills dependent fields as others change. It
 * narrows the pickers for the conversion rule and the production department. Save and submit pass
 * through a two-step default check: beforeSaveOrSubmit finds other default records of the same
 * creating org and transaction type, cancels the operation and asks the user to confirm.
 * confirmCallBack then resets those defaults and reruns the operation with the flag option set, so
 * the second pass skips the check.
 */
package kd.bd.mpdm.formplugin.manufacturemodel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bd.mpdm.business.productdept.ProductDeptQueryHelper;
import kd.bd.mpdm.common.transactproduct.helper.TransactProductEditHelper;
import kd.bd.mpdm.common.utils.MulBaseDataUtils;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TransactionProductEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	/**
	 * Helper used in procedureChange to switch enablement and must-input on several fields at
	 * once.
	 */
	private OMUtil omUtil = new OMUtil();
	/**
	 * Supplies the default values for executionmode and isprecedingprocess, and the
	 * conversion-rule filter built from purbillmakemethod.
	 */
	private OMParameter omp = new OMParameter();

	/**
	 * Form id checked in afterCreateNewData, and also the entity queried and loaded when checking
	 * and resetting default records.
	 */
	public static final String MPDM_TRANSACTPRODUCT = "mpdm_transactproduct";
	public static final String KEY_CREATEORG = "createorg";
	public static final String KEY_ISFAULT = "isfault";
	public static final String KEY_TRANSACTIONTYPE = "transactiontype";
	/**
	 * Option variable whose presence marks an operation as already confirmed, so the default check
	 * runs only once per save or submit.
	 */
	public static final String KEY_FLAG = "flag";

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		IFormView view = getView();
		IDataModel model = getModel();

		// The transaction type is defaulted first, because the visibility rules and the domain
		// check below both read it.
		TransactProductEditHelper.setBizTypeValue(view, model, KEY_TRANSACTIONTYPE);
		TransactProductEditHelper.setVisibleByDomain(view, model);
		// Tab page tabpageap5 is hidden only when the form is opened under this entity's own form
		// id.
		if (MPDM_TRANSACTPRODUCT.equals(view.getFormShowParameter().getFormId())) {
			view.setVisible(Boolean.FALSE, new String[] { "tabpageap5" });
		}
		Object value = this.getModel().getValue(KEY_TRANSACTIONTYPE);
		if (value != null) {
			DynamicObject bizType = (DynamicObject) value;
			String domain = bizType.getString("domain");
			// Only a transaction type whose domain is "7" gets these defaults: backflushtime
			// becomes "B" and stockmaterials becomes "C". Other domains keep what the model
			// already holds.
			if("7".equals(domain)) {
				this.getModel().setValue("backflushtime","B");
				this.getModel().setValue("stockmaterials","C");
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		TransactProductEditHelper.setVisibleByDomain(this.getView(), this.getModel());
	}


	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		// The first entry of the change set is read before the switch; only the transaction type
		// case uses its new value.
		ChangeData changeData = e.getChangeSet()[0];

		switch (key) {
		case "isprocedure":
			this.procedureChange();
			break;
		// Changes to purbillmakemethod, executionmode and isautomake need no action here.
		case "purbillmakemethod":
			break;
		case KEY_TRANSACTIONTYPE:
			// Visibility is reapplied on every type change, and the product type is then derived
			// from the new type's number.
			TransactProductEditHelper.setVisibleByDomain(getView(), getModel());
			Object newValue = changeData.getNewValue();
			setProductType((DynamicObject)newValue);
			break;
		case "executionmode":
			break;
		case "isinnerprocess":
			this.isInnerProcessChanged();
			break;
		case "isautomake":
			break;
		case "bomexpandconfig":
			this.bomexpandconfigChanged();
			break;
		default:
			break;
		}

	}

	/**
	 * Maps the transaction type number to a product type code: "401" gives 'A', "402" gives 'B'
	 * and "403" gives 'C'. Any other number, or a cleared type, leaves producttype as it was.
	 */
	private void setProductType(DynamicObject newValue) {
		if (newValue != null) {
			String number = newValue.getString("number");
			switch (number) {
			case "401":
				this.getView().getModel().setValue("producttype", 'A');
				break;
			case "402":
				this.getView().getModel().setValue("producttype", 'B');
				break;
			case "403":
				this.getView().getModel().setValue("producttype", 'C');
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 变更物料清单展开方案
	 * 
	 */
	private void bomexpandconfigChanged() {
		// Clearing the expansion plan also clears bomtypes, so the two fields stay in step.
		DynamicObject bomexpandconfig = (DynamicObject) this.getModel().getValue("bomexpandconfig");
		if (bomexpandconfig == null) {
			this.getModel().setValue("bomtypes", null);
		} else {
			// Loads the chosen plan by its primary key, reading only its number and each entry's
			// bomtype.
			DynamicObject expandconfig = BusinessDataServiceHelper.loadSingle("mpdm_bomexpandconfig",
					"number,entryentity,entryentity.bomtype",
					new QFilter[] { new QFilter("id", "=", bomexpandconfig.getPkValue()) });
			DynamicObjectCollection entryentity = expandconfig.getDynamicObjectCollection("entryentity");
			// 将union的物料清单类型默认到事务类型上
			if (!entryentity.isEmpty()) {
				List<DynamicObject> bomTypeList = new ArrayList<>(16);
				for (DynamicObject entry : entryentity) {
					// Entries without a BOM type are skipped; if no entry has one, bomtypes is set
					// from an empty array.
					if (entry.getDynamicObject("bomtype") != null)
						bomTypeList.add(entry.getDynamicObject("bomtype"));
				}
				// 给物料清单赋值
				this.getModel().setValue("bomtypes",
						MulBaseDataUtils.getMulBaseDataDyColl(MPDM_TRANSACTPRODUCT, bomTypeList.toArray(new DynamicObject[0]),
								"bomtypes", "mpdm_bomtype"));
			} else {
				this.getModel().setValue("bomtypes", null);
			}
		}
	}

	/**
	 * 是否捆绑改变
	 */
	private void procedureChange() {
		// Enablement of isgentechnis follows the flag directly, and both branches below set it
		// again along with the related fields.
		boolean isprocedure = (boolean) this.getModel().getValue("isprocedure");

		this.getView().setEnable(isprocedure, new String[] { "isgentechnis"});
		if (isprocedure) {
			this.getView()
					.setEnable(Boolean.TRUE,
							new String[] { "isprecedingprocess", "executionmode",
									"conversionrule", "isgentechnis"});

			// Turning bundling on fills executionmode with its parameter default, makes it
			// required and ticks isgentechnis.
			this.getModel().setValue("executionmode", omp.getDefaultValue("executionmode"));
			this.omUtil.setMustInput(this.getView(), Boolean.TRUE, new String[] { "executionmode" });
			this.getModel().setValue("isgentechnis", Boolean.TRUE);
		} else {
			// Turning bundling off disables the whole group and resets isprecedingprocess to its
			// default. It also clears executionmode, proctransmaketime and purbillmakemethod,
			// drops the required mark and unticks isgentechnis, so values from the bundled setup
			// are not kept.
			this.omUtil.setEnable(this.getView(), Boolean.FALSE, new String[] { "conversionrule", "automaketime",
					"isautomake", "executionmode", "proctransmaketime", "purbillmakemethod", "isprecedingprocess" });
			this.getModel().setValue("isprecedingprocess", omp.getDefaultValue("isprecedingprocess"));
			this.setModelValueIsNull(new String[] { "executionmode", "proctransmaketime", "purbillmakemethod" });
			this.omUtil.setMustInput(this.getView(), Boolean.FALSE, new String[] { "executionmode" });
			this.getView().setEnable(Boolean.FALSE, new String[] { "isgentechnis"});
			this.getModel().setValue("isgentechnis", Boolean.FALSE);
		}
	}

	/**
	 * 是否内部工序改变
	 */
	private void isInnerProcessChanged() {

		boolean isinnerprocess = (boolean) this.getModel().getValue("isinnerprocess");
		ComboEdit control = (ComboEdit) this.getView().getControl("innerpstype");
		// innerpstype is required exactly when isinnerprocess is ticked.
		control.setMustInput(isinnerprocess);

	}

	/**
	 * 模型属性集置空
	 * 
	 * @param strings
	 */
	private void setModelValueIsNull(String... strings) {
		for (String string : strings) {
			this.getModel().setValue(string, null);
		}

	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only these three pickers are hooked. beforeF7Select filters conversionrule and
		// producedept and leaves transactiontype unchanged.
		BasedataEdit conversionRule = (BasedataEdit) this.getControl("conversionrule");
		conversionRule.addBeforeF7SelectListener(this);
		BasedataEdit bizType = (BasedataEdit) this.getControl(KEY_TRANSACTIONTYPE);
		bizType.addBeforeF7SelectListener(this);
		//生产部门
		BasedataEdit productDept = (BasedataEdit) this.getControl("producedept");
		productDept.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String propertyName = e.getProperty().getName();
		switch (propertyName) {
		case "conversionrule":
			this.setAutoMakeBillTypeFilter(e);
			break;
		case "producedept":
			this.setProductDeptFilter(e);
			break;
		default:
			break;
		}
	}

	/**
	 * 设置生产部门过滤（支持下级使用）
	 * @param e 事件
	 */
	private void setProductDeptFilter(BeforeF7SelectEvent e) {
		DynamicObject org = (DynamicObject) this.getModel().getValue(KEY_CREATEORG);
		// With no creating org, the department lookup runs for org id 0.
		Long orgId = 0L;
		if (org != null) {
			orgId = (Long) org.getPkValue();
		}
		Set<Long> idSet = ProductDeptQueryHelper.getProductDeptIds(orgId);
		//过滤
		ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
		// An empty id set adds no id filter, so the list is not narrowed by the lookup.
		if (!idSet.isEmpty()) {
			listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", idSet));
		}
		// The custom parameter asks the picker to include subordinate units, and only one
		// department may be picked.
		listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
		listShowParameter.setMultiSelect(false);

	}

	/**
	 * 单据自动处理-自动生成单据类型字段 设置自动生成单据的过滤条件
	 * 
	 * @param beforeF7SelectEvent
	 */
	private void setAutoMakeBillTypeFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
		// 被下推单据值
		Object purBillMakeMethod = this.getModel().getValue("purbillmakemethod");
		// 被下推单据未选择，不需要设置自动生成单据类型过滤
		if (purBillMakeMethod == null) {
			return;
		}
		// 根据被下推单据值，获取自动生成单据过滤
		QFilter autoMakeBillTypeQfilter = omp.getAutoMakeBillTypeQfilter(purBillMakeMethod.toString());
		// When the parameter helper returns null, the picker keeps its normal filter; otherwise
		// setFilter sets the helper's filter on the list.
		if (autoMakeBillTypeQfilter != null) {
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			// 设置过滤条件
			showParameter.getListFilterParameter().setFilter(autoMakeBillTypeQfilter);
		}
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		// Save and submit share the same default check; other operations pass through unchanged.
		switch (operateKey) {
		case "save":
		case "submit":
			this.beforeSaveOrSubmit(args, operate);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 保存或者提交前校验同一创建组织，同一事务类型下是否存在缺省取单对象，若存在提示用户
	 * 
	 * @param args
	 * @param operate
	 */
	private void beforeSaveOrSubmit(BeforeDoOperationEventArgs args, FormOperate operate) {
		// The check runs only on the first pass, when isfault is ticked and the operation carries
		// no flag variable yet.
		if (this.isFirstDoOperation(operate)) {
			DynamicObject createorgInfo = (DynamicObject) this.getModel().getValue(KEY_CREATEORG);
			DynamicObject transactiontypeInfo = (DynamicObject) this.getModel().getValue(KEY_TRANSACTIONTYPE);
			//若有此对象,就进行提示，否则走正常流程
			QFilter[] filters = new QFilter[] { new QFilter(KEY_CREATEORG, "=", createorgInfo.getPkValue()),
					new QFilter(KEY_TRANSACTIONTYPE, "=", transactiontypeInfo.getPkValue()),
					new QFilter(KEY_ISFAULT, "=", "1"),
					// 以及不为当前单据
					new QFilter("number", "!=", this.getModel().getValue("number")), };
			
			try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(
					TransactionProductEditPlugin.class.getName() + ".beforeSaveOrSubmit", MPDM_TRANSACTPRODUCT,
					"id,number," + KEY_ISFAULT, filters, null)) {
				// The prompt appears only when such a record exists and the status is not "C".
				// Example: record 001 is saved as default while 002, of the same org and type, is
				// already default. The query returns 002, the user is asked to confirm, and the
				// save is cancelled until confirmCallBack reruns it.
				if (queryDataSet != null && queryDataSet.hasNext() && !"C".equals(this.getModel().getValue("status"))) {
					// 给其一个确认框,提示用户同一创建组织同一事务类型下有且只有一个缺省的
					ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(operate.getOperateKey(),
							this);
					String msg = ResManager.loadKDString("创建组织（%1$s）已设置默认的%2$s事务类型，是否需要重新设置？",
							"TransactionProductEditPlugin_2", "bd-mpdm-formplugin", new Object[0]);
					String orgName = createorgInfo.getString("name");
					String biztypeName = transactiontypeInfo.getString("name");
					this.getView().showConfirm(String.format(msg, orgName, biztypeName), MessageBoxOptions.YesNo,
							ConfirmTypes.Default, confirmCallBacks);
					// Cancelling stops this pass, and the flag is also written to this operation's
					// option.
					args.setCancel(true);
					operate.getOption().setVariableValue(KEY_FLAG, "true");
				}
			}
		}
		// Writes false and then true, so a ticked isfault ends up ticked again after passing
		// through two value changes.
		if(Boolean.TRUE.equals(this.getModel().getValue(KEY_ISFAULT))) {
			this.getModel().setValue(KEY_ISFAULT, Boolean.FALSE);
			this.getModel().setValue(KEY_ISFAULT, Boolean.TRUE);
		}
	}


	/**
	 * 	返回是否是第一次运行该操作
	 * 
	 * @param operate
	 * @return
	 */
	private boolean isFirstDoOperation(FormOperate operate) {
		// tryGetVariableValue reports whether the flag variable exists on the operation's option,
		// and isfault must also be ticked for the check to run.
		RefObject<String> afterConfirm = new RefObject<>();
		return (Boolean) this.getModel().getValue(KEY_ISFAULT)
				&& !operate.getOption().tryGetVariableValue(KEY_FLAG, afterConfirm);
	}

	/**
	 * 保存或者提交回调函数
	 * 
	 * @param event
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		// The callback id is the operation key given to ConfirmCallBackListener, so confirms from
		// the default check arrive here. Choosing No leaves the operation cancelled.
		if ("save".equals(event.getCallBackId()) || "submit".equals(event.getCallBackId())) {
			if (event.getResult() == MessageBoxResult.Yes) {
				OperateOption operateOption = OperateOption.create();
				operateOption.setVariableValue(KEY_FLAG, "true");
				// 若选择为“是”，则需要将所有缺省的置为非缺省，再点击保存或者提交操作
				DynamicObject createorgInfo = (DynamicObject) this.getModel().getValue(KEY_CREATEORG);
				DynamicObject transactiontypeInfo = (DynamicObject) this.getModel().getValue(KEY_TRANSACTIONTYPE);
				// Unlike the check, this load has no number condition. Every default record of the
				// same org and type is reset to "0", including the one being edited if it is
				// already stored.
				DynamicObject[] cols = BusinessDataServiceHelper.load(MPDM_TRANSACTPRODUCT,
						"id,number," + KEY_ISFAULT,
						new QFilter[] { new QFilter(KEY_CREATEORG, "=", createorgInfo.getPkValue()),
								new QFilter(KEY_TRANSACTIONTYPE, "=", transactiontypeInfo.getPkValue()),
								new QFilter(KEY_ISFAULT, "=", "1") });
				List<DynamicObject> saveList = new ArrayList<>(cols.length);
				for (DynamicObject info : cols) {
					info.set(KEY_ISFAULT, "0");
					saveList.add(info);
				}
				DynamicObject[] saveLi = new DynamicObject[saveList.size()];
				for(int i=0;i<saveList.size();i++) {
					saveLi[i] = saveList.get(i);
				}
				SaveServiceHelper.save(saveLi);
				// Reruns the original operation with a fresh option that carries the flag, so
				// isFirstDoOperation returns false and the save or submit goes ahead.
				this.getView().invokeOperation(event.getCallBackId(), operateOption);
			}
		}
	}
}
