// Stand-in for the host platform: the actions a page will send to the client.
package kd.bos.form;

import java.util.List;

public interface IClientViewProxy {
    /** The actions waiting to be sent, taken off the queue. */
    List<Object> getActionResult();

    void addAction(String name, Object params);
}
