/*
 * Applies one must-input or enable flag to many fields: setMustInput goes control by control,
 * while setEnable hands the whole key array to the view in one call.
 */
package kd.bd.mpdm.formplugin.manufacturemodel;

import kd.bos.form.IFormView;
import kd.bos.form.field.FieldEdit;

/**
 * 委外模型字段控制：批量设置字段必录、可用
 */
public class OMUtil {

    public void setMustInput(IFormView view, Boolean mustInput, String[] keys) {
        for (String key : keys) {
            FieldEdit edit = view.getControl(key);
            // Keys with no control on the view are skipped instead of failing.
            if (edit != null) {
                edit.setMustInput(mustInput);
            }
        }
    }

    public void setEnable(IFormView view, Boolean enable, String[] keys) {
        view.setEnable(enable, keys);
    }
}
