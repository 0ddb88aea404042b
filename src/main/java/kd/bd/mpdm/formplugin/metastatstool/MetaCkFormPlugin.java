/*
 * Runs a batch master-data check and streams its findings into the resultinfo field. The progress
 * bar starts as soon as new data is created and polls onProgress. A successful check operation
 * clears the result text and dispatches the batch task under the page id. Each poll looks up the
 * page's operation time, reads that run's cache, moves its pending message into resultinfo and
 * reports its percentage. Closing the form stops polling and clears the page's batch cache.
 */
package kd.bd.mpdm.formplugin.metastatstool;

import java.util.EventObject;

import kd.bd.mpdm.common.meta.MetaCkHelper;
import kd.bd.mpdm.common.meta.MulTaskCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 主数据核查工具表单插件
 */
public class MetaCkFormPlugin extends AbstractFormPlugin implements ProgresssListener{
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		
		this.getProgressBar().addProgressListener(this);
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		
		this.getProgressBar().start();
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs event) {
		super.afterDoOperation(event);
		String key = event.getOperateKey();
		// 核查
		if("check".equals(key)) {
			// A failed check keeps the previous results and dispatches nothing.
			if(!event.getOperationResult().isSuccess()) {
				return;
			}
			// 清空结果文本
			getModel().setValue("resultinfo", null);
			// 获取当前实体数据
			DynamicObject curDyc = this.getModel().getDataEntity();
			String pageId =this.getView().getPageId();
			// 下发批量核查任务
			MetaCkHelper.dispatchBatchTask(this.getView(), curDyc, pageId);
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// 停止核查
		this.getProgressBar().stop();
		// 清空后台的数据
		new MulTaskCache(this.getView().getPageId()).clearBatch();
	}
	
	@Override
	public void onProgress(ProgressEvent e) {
		// 获取当前页面的操作时间
		String curOptime = new MulTaskCache().getPageOpTime(this.getView().getPageId());
		// With no operation time for this page, the poll returns without changing the progress or
		// the text.
		if(StringUtils.isBlank(curOptime)) {
			return;
		}
		// 获取多线程核查的缓存数据
		MulTaskCache batchCache = new MulTaskCache(curOptime);
		// 获取当前查出来的问题数据
		String curMsg = batchCache.getAndRemoveBatchMsg();
		
		// 进度条进度
		int percent = batchCache.getPercent();
		// Progress is capped at 99, so 100 from the cache shows as 99, and the batch cache is
		// cleared at that point.
		if (percent >= 100) {
			percent = 99;
			// 如果100清空多余的数据
			batchCache.clearBatch();
		}
		// 设置滚动进度
		e.setProgress(percent);
		e.setText("");
		
		// 设置显示的问题文本
		String resultInfo = (String) this.getModel().getValue("resultinfo");
		// 默认给空字符串
		resultInfo = resultInfo == null ? "" : resultInfo;
		// 追加核查情况
		resultInfo += curMsg;
		// New messages are appended, so the text builds up over polls until the next check clears
		// it.
		getModel().setValue("resultinfo", resultInfo);
	}
	
	private ProgressBar getProgressBar() {
		return (ProgressBar) this.getView().getControl("progressap");
	}
}
