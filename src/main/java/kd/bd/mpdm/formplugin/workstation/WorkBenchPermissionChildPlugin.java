/*
 * Keeps the inherited permission child template behaviour unchanged and adds nothing of its own.
 */
package kd.bd.mpdm.formplugin.workstation;

import kd.bd.mpdm.formplugin.permissions.PermissionChildTplPlugin;

public class WorkBenchPermissionChildPlugin extends PermissionChildTplPlugin {
}
