// Stand-in for the host platform: the schedule: a job is recorded as a sch_job row and its progress form is shown.
// Closing that form hands back the task's state.
package kd.bos.schedule.form;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class JobForm {
    public static void dispatch(JobFormInfo info, IFormView view) {
        JobInfo job = info.getJobInfo();
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("sch_job");
        row.set("number", job.getId());
        row.set("taskclassname", job.getTaskClassname());
        row.set("params", JSON.toJSONString(job.getParams()));
        SaveServiceHelper.save(new DynamicObject[] {row});
        FormShowParameter progress = new FormShowParameter();
        progress.setFormId("bos_jobprogress");
        progress.setCaption(info.getCaption());
        progress.setCustomParam("job", job.getTaskClassname() + " " + info);
        progress.setCloseCallBack(info.getCloseCallBack());
        view.showForm(progress);
    }
}
