// Stand-in for the host platform: the signed-in session: the user is the first row of bos_user, the org is the user's org.
package kd.bos.context;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.lang.Lang;
import kd.bos.runner.Store;

public class RequestContext {
    private final DynamicObject user;

    private RequestContext(DynamicObject user) {
        this.user = user;
    }

    public static RequestContext get() {
        List<DynamicObject> users = Store.rows("bos_user");
        return new RequestContext(users.isEmpty() ? new DynamicObject() : users.get(0));
    }

    public String getUserId() {
        return String.valueOf(getCurrUserId());
    }

    public long getCurrUserId() {
        return user.getLong("id");
    }

    public long getOrgId() {
        return user.getLong("org");
    }

    /** The person's language (one language here). */
    public Lang getLang() {
        return Lang.zh_CN;
    }
}
