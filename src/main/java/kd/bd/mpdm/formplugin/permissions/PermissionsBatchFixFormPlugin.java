/*
 * Bill form plugin that rebuilds operation permission mappings from the rows of "entryentity"
 * after the user confirms. The first press of fixoppermissions is cancelled and a yes/no prompt is
 * shown. Answering Yes invokes the same operation again with an "afterconfirm" option, so the
 * check lets it through. Once that operation succeeds, each complete row is expanded into
 * old-to-new permission tuples. These are passed to AppendPermBySureAppEntPermItemUtil.upgrade,
 * and the outcome is shown as a notification.
 */
package kd.bd.mpdm.formplugin.permissions;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.permission.cache.util.AppendPermBySureAppEntPermItemUtil;
import kd.bos.permission.model.PermResult;

/**
 * <p>
 * <strong>说明:</strong> 批量修复权限
 * </p>
 */
public class PermissionsBatchFixFormPlugin extends AbstractBillPlugIn {
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		String key = ((AbstractOperate) e.getSource()).getOperateKey();
		switch (key) {
		case "fixoppermissions":
			checkConfirmFix(e);
			break;
		}
	}

	/**
	 * The "afterconfirm" variable on the operation's option marks that the user has already
	 * answered the prompt, and only its presence is tested.
	 */
	private void checkConfirmFix(BeforeDoOperationEventArgs e) {
		FormOperate source = (FormOperate) e.getSource();
		RefObject<String> afterConfirm = new RefObject();
		if (!source.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
			ConfirmCallBackListener listener = new ConfirmCallBackListener("checkfixoppermissions", this);
			String confirmMessage = ResManager.loadKDString("确认修复权限？", "PermissionsBatchFixFormPlugin_0", "bd-mpdm-formplugin", new Object[0]);
			getView().showConfirm(confirmMessage, MessageBoxOptions.YesNo, listener);
			// Without this cancel the operation would run before the user answers, and
			// afterDoOperation would start the fix unconfirmed.
			e.setCancel(true);
			return;
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		MessageBoxResult result = messageBoxClosedEvent.getResult();
		// Only a Yes on this callback id starts the second run, so No or any other callback leaves
		// the operation unrun.
		if (MessageBoxResult.Yes.equals(result) && "checkfixoppermissions".equals(callBackId)) {
			OperateOption operateOption = OperateOption.create();
			operateOption.setVariableValue("afterconfirm", "true");
			getView().invokeOperation("fixoppermissions", operateOption);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String key = e.getOperateKey();
		OperationResult operationResult = e.getOperationResult();
		// The fix runs only when the operation itself succeeded, so a failed operation produces no
		// message from here.
		if (operationResult.isSuccess()) {
			switch (key) {
			case "fixoppermissions":
				fixoppermissions(e);
				break;
			}
		}
	}

	private void fixoppermissions(AfterDoOperationEventArgs e) {
		DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
		// An empty entry does nothing and shows no message.
		if (!CollectionUtils.isEmpty(entryentity)) {
			List<Object[]> old2NewPermMapList = new ArrayList<>(10);
			for (DynamicObject dynamicObject : entryentity) {
				DynamicObject srcbosentityobject = dynamicObject.getDynamicObject("srcbosentityobjectid");
				DynamicObject sfcpermpermitem = dynamicObject.getDynamicObject("sfcpermpermitemid");
				DynamicObject bosentityobject = dynamicObject.getDynamicObject("bosentityobjectid");
				DynamicObjectCollection mulpermpermitemid = dynamicObject
						.getDynamicObjectCollection("mulpermpermitemid");
				// A row is skipped when it lacks the source entity, source permission item, target
				// entity or any selected target items. It is also skipped, below, when either
				// entity has no bizappid.
				if (null == srcbosentityobject || null == sfcpermpermitem || null == bosentityobject
						|| CollectionUtils.isEmpty(mulpermpermitemid)) {
					continue;
				}
				DynamicObject srcbizappid = srcbosentityobject.getDynamicObject("bizappid");
				DynamicObject bizappid = bosentityobject.getDynamicObject("bizappid");
				if (null == srcbizappid || null == bizappid) {
					continue;
				}
				// For example, a row with two selected target items gives two tuples that differ
				// only in the sixth element; selections with no fbasedataid are dropped.
				for (DynamicObject mulrow : mulpermpermitemid) {
					DynamicObject fbasedata = mulrow.getDynamicObject("fbasedataid");
					if (fbasedata != null) {
						// Tuple order is source app id, source entity number, source permission
						// item id, target app id, target entity number, target permission item id,
						// then a trailing null.
						old2NewPermMapList.add(new Object[] { srcbizappid.getString("id"),
								srcbosentityobject.getString("number"),
								sfcpermpermitem.getString("id"),
								bizappid.getString("id"),
								bosentityobject.getString("number"),
								fbasedata.getString("id"),
								null
						});
					}
				}
			}
			if (!StringUtils.isEmpty(old2NewPermMapList)) {
				// The builder is handed to upgrade and its text becomes the error notification
				// when the result is not ok.
				StringBuilder pProcessInfo = new StringBuilder();
				PermResult upgradeResult = AppendPermBySureAppEntPermItemUtil.upgrade(old2NewPermMapList,
						pProcessInfo);
				if (!upgradeResult.isOk()) {
					this.getView().showErrorNotification(pProcessInfo.toString());
					return;
				}
				String info = ResManager.loadKDString("操作成功","PermissionsBatchFixFormPlugin_1", "bd-mpdm-formplugin", new Object[0]);
				this.getView().showSuccessNotification(info);
			}
		}
	}
}
