// Stand-in for the host platform: the signed-in session: the user is UserServiceHelper's current user, the org is the user's org.
package kd.bos.context;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.user.UserServiceHelper;

public class RequestContext {
    private final DynamicObject user;

    private RequestContext(DynamicObject user) {
        this.user = user;
    }

    public static RequestContext get() {
        DynamicObject user = UserServiceHelper.getCurrentUser("id,org");
        return new RequestContext(user == null ? new DynamicObject() : user);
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
