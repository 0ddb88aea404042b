/*
 * Tests the batch permission fix form. The fix operation first cancels itself and asks for
 * confirmation; a No does nothing. A Yes on record 1 grants the target item, which the permission
 * service then reports for org 1. Record 2 names an item the form does not declare, so the fix
 * fails with that message.
 */
package kd.bd.mpdm.formplugin.permissions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class PermissionsBatchFixFormPluginTest {
    private Runner open(int pk) {
        return Runner.open("{'form':'mpdm_permbatchfix','pk':" + pk + ",'data':'src/test/resources/permissions/wb.json'}");
    }

    @Test
    void fixAsksFirst() {
        Runner r = open(1);
        // The operation is cancelled and a confirm with callback key checkfixoppermissions is
        // shown, so the work runs only after the answer.
        assertEquals(List.of("confirm: 确认修复权限？ [checkfixoppermissions]", "cancel: fixoppermissions"), r.step("{'op':'fixoppermissions'}"));
        assertEquals(List.of(), r.step("{'confirm':'No'}"));
    }

    @Test
    void fixGrantsTargetPermission() {
        Runner r = open(1);
        r.step("{'op':'fixoppermissions'}");
        assertEquals(List.of("success: 操作成功"), r.step("{'confirm':'Yes'}"));
        // After the fix the permission query for 2L on wb/wbview returns org 1 only.
        assertEquals(List.of(1L), PermissionServiceHelper.getAllPermissionOrgs(2L, null, "wb", "wbview"));
    }

    @Test
    void undeclaredTargetItemFails() {
        Runner r = open(2);
        r.step("{'op':'fixoppermissions'}");
        // The error text ends with a space, so exact comparison depends on it.
        assertEquals(List.of("error: mpdm_wbpage has no permission item wbview. "), r.step("{'confirm':'Yes'}"));
    }
}
