// Stand-in for the host platform: the base of extension form plug-ins; it adds nothing.
package kd.bos.extplugin.sample;

public abstract class AbstractFormPlugin extends kd.bos.form.plugin.AbstractFormPlugin {
}
