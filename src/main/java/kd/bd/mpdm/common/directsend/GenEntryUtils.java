/*
 * Looks up the organizations where the user of the current request may view the direct delivery
 * bill of app pom. It asks the permission service using a fixed permission item.
 */
package kd.bd.mpdm.common.directsend;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 直送单工具
 */
public class GenEntryUtils {

    private static final String APP_ID = "pom";

    private static final String ENTITY = "pom_directdelbill";

    /**
     * 查看权限项
     */
    private static final String PERM_ITEM_VIEW = "47150e89000000ac";

    private GenEntryUtils() {
    }

    /**
     * 当前用户有直送单查看权限的组织
     */
    public static List<Long> getAllPermissionOrgs() {
        return PermissionServiceHelper.getAllPermissionOrgs(RequestContext.get().getCurrUserId(), APP_ID, ENTITY,
                PERM_ITEM_VIEW);
    }
}
