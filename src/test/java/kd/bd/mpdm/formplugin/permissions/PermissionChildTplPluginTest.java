/*
 * Tests workbench permission checks on bill mpdm_wbpage and its list, opened with param
 * fromworkbench wb. Opening, modifying and saving are refused when the workbench item is missing,
 * while refresh and field edits are not blocked. The org picker, org column, filter panel and
 * orglink filter are limited to or mapped from workbench orgs. A new bill takes the switched org
 * or the current one.
 */
package kd.bd.mpdm.formplugin.permissions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;

class PermissionChildTplPluginTest {
    /**
     * The JSON deliberately stops inside the params object, so callers may add keys such as
     * mainOrgId or isolation to params before closing it with "}}".
     */
    static final String DATA = "'data':'src/test/resources/permissions/wb.json','params':{'fromworkbench':'wb'";
    /**
     * %s takes the permission item that was denied.
     */
    private static final String DENIED = "无工作台“wb”的“%s”权限，请联系管理员。";

    /**
     * Reads the opening messages so steps return only their own messages.
     */
    static Runner open(String form) {
        Runner r = Runner.open("{'form':'" + form + "'," + DATA + "}}");
        r.seen();
        return r;
    }

    @Test
    void openChecksWorkbenchPermission() {
        // On the list, the second opening message shows an unfiltered list with rows 10 and 11.
        assertEquals("list: [] rows [10, 11]", Runner.open("{'form':'mpdm_wbpage_list'," + DATA + "}}").seen().get(1));
        Runner bill = Runner.open("{'form':'mpdm_wbpage','pk':10,'status':'EDIT'," + DATA + "}}");
        // Opening bill 10 for edit without item QXX0003 yields only a cancel.
        assertEquals(List.of("cancel: " + String.format(DENIED, "QXX0003")), bill.seen());
        Runner list = open("mpdm_wbpage_list");
        list.step("{'select':[10]}");
        list.step("{'op':'modify'}");
        // Modify from the list shows the bill, and showing it is cancelled the same way; a later
        // field edit emits nothing.
        assertEquals(List.of("cancel: " + String.format(DENIED, "QXX0003")), list.step("{'openShown':true}"));
        assertEquals(List.of(), list.step("{'set':'billno','value':'X'}"));
    }

    @Test
    void operationChecksWorkbenchPermission() {
        Runner r = open("mpdm_wbpage");
        // Save without the save item gives an error and then cancels the operation.
        assertEquals(List.of("error: " + String.format(DENIED, "save"), "cancel: save"), r.step("{'op':'save'}"));
        // Refresh is not checked, and it reloads org 1.
        assertEquals(List.of("value: org = 1"), r.step("{'op':'refresh'}"));
    }

    @Test
    void orgPickerGetsWorkbenchOrgPlugin() {
        Runner r = open("mpdm_wbpage");
        // The org picker gets WorkBenchOrgPlugin plus fromworkbench and isolation=true as custom
        // params.
        assertEquals(List.of("picker: bos_org [] rows [1, 2, 3] plugins [" + WorkBenchOrgPlugin.class.getName()
            + "] {fromworkbench=wb, isolation=true}"), r.step("{'f7':'org'}"));
    }

    @Test
    void orgColumnBecomesWorkbenchOrgCombo() {
        // The first opening message shows orglink turned into a combo of workbench orgs 1 and 2,
        // defaulting to 1.
        assertEquals("filter columns: [billno, orglink [1 HQ, 2 Plant] default 1]",
            Runner.open("{'form':'mpdm_wbpage_list'," + DATA + "}}").seen().get(0));
    }

    @Test
    void filterPanelOrgPickerListsWorkbenchBizOrgs() {
        // The filter panel's org picker keeps workbench orgs 1 and 2 that are business units.
        assertEquals(List.of("picker: bos_org [id in [1, 2], isbizunit = true] rows [1, 2]"), open("mpdm_wbpage_list").step("{'filterF7':'orglink.id'}"));
    }

    @Test
    void orglinkFilterGoesToDimensionField() {
        // A filter on orglink.id is applied as org.id, and org 2 has no rows.
        assertEquals(List.of("list: [org.id = 2] rows []"), open("mpdm_wbpage_list").step("{'filter':{'orglink.id':2}}"));
    }

    @Test
    void newBillTakesSwitchedOrCurrentOrg() {
        // mainOrgId sits inside params because DATA leaves that object open.
        assertEquals(List.of("value: org = 2"), Runner.open("{'form':'mpdm_wbpage'," + DATA + ",'mainOrgId':2}}").seen());
        assertEquals(List.of("value: org = 1"), Runner.open("{'form':'mpdm_wbpage'," + DATA + "}}").seen());
    }

    @Test
    void billFromListKeepsWorkbench() {
        Runner r = open("mpdm_wbpage_list");
        r.step("{'select':[10]}");
        // Modify opens the bill with fromworkbench passed on.
        assertEquals(List.of("show: mpdm_wbpage {fromworkbench=wb} pk=10"), r.step("{'op':'modify'}"));
    }
}
