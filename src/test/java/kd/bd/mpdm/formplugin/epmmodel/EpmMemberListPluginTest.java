/*
 * Covers the member picker for a budget dimension: loading members by model and dimension numbers,
 * messages for missing params, empty dimensions or unknown models, search over number and name
 * columns, and returning the chosen row on OK or double click.
 */
package kd.bd.mpdm.formplugin.epmmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;

class EpmMemberListPluginTest {
    /**
     * Wraps a params fragment such as 'modelNumber':'M01' into the open request.
     */
    static Runner open(String params) {
        return Runner.open("{'data':'src/test/resources/epm-data.json','form':'mpdm_epm_member_list','params':{" + params + "}}");
    }

    private final Runner r = open("'modelNumber':'M01','dimNumber':'Entity'");

    @Test
    void opensWithMembersOfDimension() {
        // With leafOnly only E01 and E02 load; without it parent E comes first, so E01 and E02 sit
        // at rows 1 and 2 below.
        assertEquals(List.of("rows added: entryentity [0]", "value: memberno[0] = E01", "value: membername[0] = 一厂",
            "rows added: entryentity [1]", "value: memberno[1] = E02", "value: membername[1] = 二厂"),
            open("'modelNumber':'M01','dimNumber':'Entity','leafOnly':'true'").seen());
        // A missing dimension number only tips.
        assertEquals(List.of("tip: 缺少体系编码或维度编码参数。"), open("'modelNumber':'M01'").seen());
        assertEquals(List.of("tip: 该维度下未查询到成员数据，请维护体系维度的成员或者使用体系管理员账号重试。"), open("'modelNumber':'M01','dimNumber':'Version'").seen());
        assertEquals(List.of("error: 查询维度成员失败：预算体系“MX”不存在。"), open("'modelNumber':'MX','dimNumber':'Entity'").seen());
    }

    @Test
    void searchFiltersByNumberOrName() {
        r.seen();
        // Each space-separated term matches a row: 02 finds E02 by number and 集 finds E by name;
        // no match clears the grid and tips.
        assertEquals(List.of("rows deleted: entryentity all", "rows added: entryentity [0]", "value: memberno[0] = E", "value: membername[0] = 集团",
            "rows added: entryentity [1]", "value: memberno[1] = E02", "value: membername[1] = 二厂"),
            r.step("{'search':'searchap','fields':['filter_memberno','filter_membername'],'value':'02 集'}"));
        assertEquals(List.of("rows deleted: entryentity all", "tip: 未找到匹配的成员数据。"),
            r.step("{'search':'searchap','fields':['filter_memberno','filter_membername'],'value':'X'}"));
        // No delete message here, since the previous search left the grid empty.
        assertEquals(List.of("rows added: entryentity [0]", "value: memberno[0] = E01", "value: membername[0] = 一厂"),
            r.step("{'search':'searchap','fields':['filter_memberno'],'value':'01'}"));
        assertEquals(List.of("rows deleted: entryentity all", "tip: 未找到匹配的成员数据。"), r.step("{'search':'searchap','fields':['filter_membername'],'value':'X'}"));
    }

    @Test
    void okReturnsChosenMember() {
        r.seen();
        // OK with no row chosen only tips.
        assertEquals(List.of("tip: 请选择一条成员数据。"), r.step("{'op':'ok'}"));
        r.step("{'rowClick':'entryentity','row':2}");
        // Row 2 returns E02's number and name and closes the list.
        assertEquals(List.of("return: {memberno=E02, membername=二厂}", "close"), r.step("{'op':'ok'}"));
        Runner other = open("'modelNumber':'M01','dimNumber':'Entity'");
        other.seen();
        // A double click returns the row directly, without OK.
        assertEquals(List.of("return: {memberno=E01, membername=一厂}", "close"), other.step("{'rowClick':'entryentity','row':1,'double':true}"));
    }
}
