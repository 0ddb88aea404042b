// Stand-in for the host platform: an operation invoked on a form.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate extends AbstractOperate {
    private String permissionItemId;

    public FormOperate(String operateKey, String type, OperateOption option) {
        super(operateKey, type, option);
    }

    /** The permission item the form definition gives the operation ("permissions": {key: item}). */
    public String getPermissionItemId() {
        return permissionItemId;
    }

    public void setPermissionItemId(String permissionItemId) {
        this.permissionItemId = permissionItemId;
    }
}
