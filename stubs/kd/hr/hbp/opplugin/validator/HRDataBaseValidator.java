/*
 * Stand-in for the host platform's HR validator base.
 */
package kd.hr.hbp.opplugin.validator;

import kd.bos.entity.validate.OperationValidator;

public class HRDataBaseValidator extends OperationValidator {
}
