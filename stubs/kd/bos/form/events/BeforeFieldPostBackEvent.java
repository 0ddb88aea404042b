// Stand-in for the host platform: a value typed in a field is about to reach the model.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeFieldPostBackEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public BeforeFieldPostBackEvent(Object source) {
        super(source);
    }
}
