/*
 * Stand-in for the host platform's event that collects an operation's validators.
 */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.OperationValidator;

public class AddValidatorsEventArgs {

    private final List<OperationValidator> validators = new ArrayList<>();

    public void addValidator(OperationValidator validator) {
        validators.add(validator);
    }

    public List<OperationValidator> getValidators() {
        return validators;
    }
}
