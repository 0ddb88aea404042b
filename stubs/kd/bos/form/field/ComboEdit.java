// Stand-in for the host platform: the control of a combo field.
package kd.bos.form.field;

public class ComboEdit extends FieldEdit {
}
