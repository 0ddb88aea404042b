// Stand-in for the host platform: form settings, from the form definitions.
package kd.bos.form;

import kd.bos.runner.FormDef;

public class FormMetadataCache {
    /** The form's settings, or null for a form with no definition. */
    public static FormConfig getFormConfig(String formId) {
        FormDef def = FormDef.get(formId);
        return def == null ? null : new FormConfig(def.entity());
    }
}
