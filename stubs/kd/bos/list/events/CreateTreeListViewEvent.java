// Stand-in for the host platform: a tree list is being built.
package kd.bos.list.events;

import java.util.EventObject;

public class CreateTreeListViewEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public CreateTreeListViewEvent(Object source) {
        super(source);
    }
}
