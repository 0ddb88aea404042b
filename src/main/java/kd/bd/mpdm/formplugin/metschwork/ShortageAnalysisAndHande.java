/*
 * Form plugin class with no members, adding no behaviour of its own.
 */
package kd.bd.mpdm.formplugin.metschwork;

import kd.bos.extplugin.sample.AbstractFormPlugin;

public class ShortageAnalysisAndHande extends AbstractFormPlugin {
}
