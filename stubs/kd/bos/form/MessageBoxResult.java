// Stand-in for the host platform: the button a person pressed in a message box.
package kd.bos.form;

public enum MessageBoxResult {
    OK, Cancel, Yes, No
}
