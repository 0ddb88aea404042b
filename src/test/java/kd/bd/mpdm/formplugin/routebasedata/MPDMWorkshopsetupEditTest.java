/*
 * Edits workshop setup 200 from workshop.json. It covers unsubmit clearing the submitter, save
 * copying name and number from the workshop org, clearing the principal when the workshop changes,
 * and the user, warehouse and workshop picker filters.
 */
package kd.bd.mpdm.formplugin.routebasedata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;
import kd.bos.runner.Store;

class MPDMWorkshopsetupEditTest {
    private final Runner r = Runner.open("{'data':'src/test/resources/routebasedata/workshop.json','form':'mpdm_workshopsetup','pk':200}");

    @Test
    void unsubmitClearsSubmitterAndSaves() {
        assertEquals(List.of("success: unsubmit", "value: submiter = null", "value: submitdate = null"), r.step("{'op':'unsubmit'}"));
        // The Store read shows that unsubmit also persists the cleared submitter.
        assertEquals(null, Store.find("mpdm_workshopsetup", 200).get("submiter"));
    }

    @Test
    void saveTakesNameAndNumberFromWorkshop() {
        r.step("{'set':'workshoporg','value':32}");
        // Workshop org 32 supplies name 二车间 and number WS32 at save time.
        assertEquals(List.of("value: name = 二车间", "value: number = WS32", "success: save"), r.step("{'op':'save'}"));
    }

    @Test
    void principalOutsideNewWorkshopIsCleared() {
        // The current principal is cleared when workshop 32 is chosen.
        assertEquals(List.of("value: workshoporg = WS32", "value: workprincipal = null"), r.step("{'set':'workshoporg','value':32}"));
    }

    @Test
    void principalPickerListsWorkshopUsers() {
        assertEquals(List.of("picker: bos_user [id in [9]] rows [9]"), r.step("{'f7':'workprincipal'}"));
        r.step("{'set':'workshoporg','value':null}");
        // With the workshop emptied, the principal picker is cancelled with a tip.
        assertEquals(List.of("tip: 请先录入车间。", "cancel: picker workprincipal"), r.step("{'f7':'workprincipal'}"));
    }

    @Test
    void warehousePickerListsRelatedInventoryOrgs() {
        // Warehouses are limited to createorg 1 and 2, and createorg 0 gives a parameter error
        // instead.
        assertEquals(List.of("picker: bd_warehouse [createorg in [1, 2]] rows [40, 41]"), r.step("{'f7':'warehouse'}"));
        r.step("{'set':'createorg','value':0}");
        assertEquals(List.of("error: 未指定协作组织类型或受托组织，参数异常。"), r.step("{'f7':'warehouse'}"));
    }

    @Test
    void workshopPickerListsProductionDepartments() {
        // Only org 31 is offered as a workshop.
        assertEquals(List.of("picker: bos_org [id in [31]] rows [31]"), r.step("{'f7':'workshoporg'}"));
    }
}
