// Stand-in for the host platform: which plug-in hears that a child form closed, and under what id.
package kd.bos.form;

public class CloseCallBack {
    private final Object plugin;
    private final String actionId;
    private String controlKey;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }

    /** The control of the parent form that opened the child, if a control did. */
    public String getControlKey() {
        return controlKey;
    }

    public void setControlKey(String controlKey) {
        this.controlKey = controlKey;
    }
}
