/*
 * Drives the resource-check list through the Runner harness on resourcecheck.json and asserts the
 * recorded UI events as strings. Opening the form records the toolbar, column, list and row events
 * that seen() returns. Filters are set by changing the QFilter list of the list show parameter and
 * then running a filter step. The background check is followed through the job-progress dialog,
 * the Store rows it writes and its close payload.
 */
package kd.bd.mpdm.formplugin.resourcecheck;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Runner;
import kd.bos.runner.Store;

class BizResouceCheckCommonListPluginTest {
    /**
     * JUnit makes a new instance for each test method, so each test opens its own form.
     */
    private final Runner r = Runner.open("{'data':'src/test/resources/resourcecheck.json','form':'mpdm_resources_list'}");

    @Test
    void checkButtonAndResultColumnAreAdded() {
        // The rc1 item is removed and then added back at index 3 of toolbarap, and a linked result
        // column is added.
        assertEquals(List.of("toolbar: toolbarap - rc1", "toolbar: toolbarap + [{key=rc1, name=齐套检查, index=0}] at 3",
            "column: checkresultlistap 检查结果 link"), r.seen().subList(0, 3));
    }

    @Test
    void resultColumnShowsLastRemarkAndFiltersOnIt() {
        // The list query stays [] over rows 1 and 2, but only row 1 is emitted once the
        // checkresult like '%缺%' condition is added. The result condition is matched against the
        // rows rather than sent to the query.
        assertEquals(List.of("list: [] rows [1, 2]", "row: {id=1, number=R1, checkresult=缺料}", "row: {id=2, number=R2, checkresult=null}"),
            r.seen().subList(3, 6));
        ((ListShowParameter) r.view().getFormShowParameter()).getListFilterParameter().getQFilters().add(new QFilter("checkresult", "like", "%缺%"));
        assertEquals(List.of("list: [] rows [1, 2]", "row: {id=1, number=R1, checkresult=缺料}"), r.step("{'filter':true}"));
    }

    @Test
    void resultFilterKeepsOtherConditionsAndWorksWithTwoChecks() throws Exception {
        r.seen();
        List<QFilter> qfs = ((ListShowParameter) r.view().getFormShowParameter()).getListFilterParameter().getQFilters();
        // In this three-part chain only the checkresult term is dropped from the query. The two
        // number conditions stay, which leaves row 2.
        qfs.add(new QFilter("number", "like", "R%").and(new QFilter("checkresult", "like", "%缺%")).and(new QFilter("number", "!=", "R1")));
        assertEquals(List.of("list: [number like 'R%' AND (number != 'R1')] rows [2]"), r.step("{'filter':true}"));
        // When checkresult heads the chain, it is dropped and the chained != condition is kept on
        // its own.
        qfs.set(0, new QFilter("checkresult", "like", "%缺%").and(new QFilter("number", "!=", "R1")));
        assertEquals(List.of("list: [number != 'R1'] rows [2]"), r.step("{'filter':true}"));
        // This second Runner opens the same JSON text with each quoted "0" replaced by "1", and
        // its rows then also carry a capresult column.
        Runner two = Runner.open("{'data':" + Files.readString(Path.of("src/test/resources/resourcecheck.json")).replace("\"0\"", "\"1\"")
            + ",'form':'mpdm_resources_list'}");
        two.seen();
        // A field-keyed filter keeps only rows whose column holds that value: checkresult keeps
        // row 1 and capresult keeps row 2.
        assertEquals(List.of("list: [] rows [1, 2]", "row: {id=1, number=R1, checkresult=缺料, capresult=null}"),
            two.step("{'filter':{'checkresult':'缺料'}}"));
        assertEquals(List.of("list: [] rows [1, 2]", "row: {id=2, number=R2, checkresult=null, capresult=超负荷}"),
            two.step("{'filter':{'capresult':'超负荷'}}"));
    }

    @Test
    void checkRunsAsBackgroundJobAndShowsItsResult() {
        r.seen();
        // With no rows selected, clicking gives a tip. After selecting, it asks for a confirm
        // tagged rc1 so that the answer returns to that item.
        assertEquals(List.of("tip: 请选择需要进行资源检查的数据行。"), r.step("{'item':'rc1'}"));
        r.step("{'select':[1,2]}");
        assertEquals(List.of("confirm: 您确定要对选择的数据执行检查吗？ [rc1]"), r.step("{'item':'rc1'}"));
        assertEquals(List.of("show: bos_jobprogress {job=kd.mpscmm.msplan.mservice.service.resourcecheck.task.ExecResourceCheckTask background=true, "
            + "stop=true, click=kd.mpscmm.msplan.mservice.service.resourcecheck.task.ExecResourceCheckClickTask} [rc1]"), r.step("{'confirm':'Yes'}"));
        // Before the job starts, confirming writes one msplan_checktag row (bizids [1, 2],
        // checkids [10]) and two msplan_resourcechecklog rows.
        assertEquals("[1, 2] [10]", Store.rows("msplan_checktag").get(0).getString("bizids") + " " + Store.rows("msplan_checktag").get(0).getString("checkids"));
        assertEquals(2, Store.rows("msplan_resourcechecklog").size());
        // taskinfo is a JSON string whose data field is itself a JSON string, and its msg becomes
        // the success event.
        assertEquals("success: 检查完成", r.step("{'close':{'taskinfo':\"{'taskEnd':true,'data':\\\"{'msg':'检查完成','msgType':'successNotice',"
            + "'showTime':3000}\\\"}\"}}").get(0));
        // An empty JSON object in pagecacheResourceCheckId leaves no check item to run.
        r.view().getPageCache().put("pagecacheResourceCheckId", "{}");
        assertEquals(List.of("tip: 未加载到符合条件的资源检查项目。"), r.step("{'item':'rc1'}"));
    }

    @Test
    void resultLinkOpensLastResult() {
        r.seen();
        assertEquals(List.of("show: msplan_bizbillcheckresult pk=500"), r.step("{'link':'checkresult','row':0}"));
        // Row 1 has no result, so it gets a tip instead of opening the result bill.
        assertEquals(List.of("tip: 未找到检查结果表的数据，请刷新后重试。"), r.step("{'link':'checkresult','row':1}"));
    }
}
