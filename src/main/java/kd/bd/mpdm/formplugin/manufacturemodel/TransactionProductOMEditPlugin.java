/*
 * Handles the outsourcing edit form. The outconversionrule field is required whenever isautocreat
 * is ticked, and this is kept in step on new data, on binding and on each change. New records get
 * the default transaction type, pomorom set to "O" and the reportautodirectsend field hidden. The
 * transaction type picker is limited to business types whose domain is "5".
 */
package kd.bd.mpdm.formplugin.manufacturemodel;

import java.util.EventObject;

import kd.bd.mpdm.common.transactproduct.helper.TransactProductEditHelper;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 委外模型编辑插件
 */
public class TransactionProductOMEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
	
	// 自动下推字段标识
	private static final String ISAUTOCREAT = "isautocreat";
	// 自动生成单据规则字段标识
	private static final String OUTCONVERSIONRULE = "outconversionrule";
	// 委外
	private static final String OM = "O";

	@Override
	public void registerListener(java.util.EventObject e) {
		super.registerListener(e);
		BasedataEdit bizType = (BasedataEdit) this.getControl(TransactionProductEditPlugin.KEY_TRANSACTIONTYPE);
		bizType.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 是否下推字段值
		Object isautocreatObj = this.getModel().getValue(ISAUTOCREAT);
		boolean isautocreat = false;
		// A missing isautocreat value counts as unticked, which makes the rule optional.
		if (isautocreatObj != null) {
			isautocreat = (boolean) isautocreatObj;
		}
		// 自动生成单据规则字段
		FieldEdit fieldEdit = (FieldEdit) this.getControl(OUTCONVERSIONRULE);
		// 根据是否下推来设置转换规则的必填
		if (isautocreat) {
			fieldEdit.setMustInput(Boolean.TRUE);
		} else {
			fieldEdit.setMustInput(Boolean.FALSE);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		FieldEdit fieldEdit = (FieldEdit) this.getControl(OUTCONVERSIONRULE);
		// A new record starts with the rule required, regardless of isautocreat.
		fieldEdit.setMustInput(Boolean.TRUE);
		// 设置默认业务类型
		TransactProductEditHelper.setBizTypeValue(view, model, TransactionProductEditPlugin.KEY_TRANSACTIONTYPE);
		// 委外默认为O
		view.getModel().setValue("pomorom", OM);
		// 报告单直接下推不显示
		view.setVisible(false, "reportautodirectsend");
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		if (ISAUTOCREAT.equals(key)) {
			this.isAutoCreatChange(e);
		}
	}

	private void isAutoCreatChange(PropertyChangedArgs e) {
		ChangeData changeData = e.getChangeSet()[0];
		Object newValue = changeData.getNewValue();
		// 自动生成单据规则
		FieldEdit fieldEdit = (FieldEdit) this.getControl(OUTCONVERSIONRULE);
		// The new value is cast straight to boolean and alone decides whether the rule is
		// required.
		if ((boolean) newValue) {
			fieldEdit.setMustInput(Boolean.TRUE);
		} else {
			fieldEdit.setMustInput(Boolean.FALSE);
		}

	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String propertyName = e.getProperty().getName();
		if (TransactionProductEditPlugin.KEY_TRANSACTIONTYPE.equals(propertyName)) {
			// Clearing first drops any custom filters added earlier, leaving only the domain
			// condition.
			e.getCustomQFilters().clear();
			e.getCustomQFilters().add(new QFilter("domain", "=", "5"));
		}
	}

}
