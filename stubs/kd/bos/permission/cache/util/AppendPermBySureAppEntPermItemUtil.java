// Stand-in for the host platform: grants, beside every source permission, the mapped target permission.
package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.id.ID;
import kd.bos.permission.model.PermResult;
import kd.bos.runner.Store;

public class AppendPermBySureAppEntPermItemUtil {
    /**
     * Each mapping is {srcApp, srcEntity, srcItem, tgtApp, tgtEntity, tgtItem, ..}; a target item that
     * the target entity does not declare fails the whole upgrade, told in info.
     */
    public static PermResult upgrade(List<Object[]> mappings, StringBuilder info) {
        for (Object[] m : mappings) {
            if (!EntityMetadataCache.getPermissionItems((String) m[4]).contains((String) m[5])) {
                info.append(m[4]).append(" has no permission item ").append(m[5]).append(". ");
            }
        }
        if (info.length() > 0) {
            return new PermResult(false);
        }
        for (Object[] m : mappings) {
            for (DynamicObject row : new ArrayList<>(Store.rows("perm_userperm"))) {
                if (m[1].equals(row.getString("entity")) && m[2].equals(row.getString("permitem"))) {
                    DynamicObject granted = row.copy();
                    granted.set("id", ID.genLongId());
                    granted.set("entity", m[4]);
                    granted.set("permitem", m[5]);
                    Store.put(granted);
                }
            }
        }
        return new PermResult(true);
    }
}
