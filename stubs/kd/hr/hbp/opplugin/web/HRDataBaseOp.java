/*
 * Stand-in for the host platform's HR operation plug-in base.
 */
package kd.hr.hbp.opplugin.web;

import kd.bos.entity.plugin.OperationPlugIn;

public class HRDataBaseOp extends OperationPlugIn {
}
