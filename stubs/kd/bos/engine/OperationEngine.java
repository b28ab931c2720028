/*
 * Stand-in for the host platform's operation service: it runs one operation on bills the way the
 * platform does. Hooks: prepare fields, add validators; every validator sees every bill, and a bill
 * with an Error or FatalError message is left out; before the transaction (may cancel); the
 * transaction: begin, the platform's own action for the operation key, end, put back on an
 * exception; after the transaction. A KDBizException from a validator fails the whole operation.
 */
package kd.bos.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.OperationPlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.OperationValidator;

public class OperationEngine {

    /** The validation messages, whether the operation was cancelled or committed, and the bills that went through. */
    public record Result(List<OperationValidator.Message> messages, boolean cancelled, boolean committed, DynamicObject[] dataEntities) {
    }

    public static Result execute(String entity, String operationKey, OperationPlugIn plugIn, DynamicObject[] bills, OperateOption option) {
        plugIn.setOption(option);
        plugIn.onPreparePropertys(new PreparePropertysEventArgs());
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        plugIn.onAddValidators(validatorArgs);

        ExtendedDataEntity[] extendedEntities = Arrays.stream(bills).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
        List<OperationValidator.Message> messages = new ArrayList<>();
        for (OperationValidator validator : validatorArgs.getValidators()) {
            validator.setDataEntities(extendedEntities);
            validator.validate();
            messages.addAll(validator.getMessages());
        }
        Set<ExtendedDataEntity> failed = messages.stream().filter(message -> message.level() != ErrorLevel.Warning)
                .map(OperationValidator.Message::dataEntity).collect(Collectors.toSet());
        DynamicObject[] passed = Arrays.stream(extendedEntities).filter(item -> !failed.contains(item))
                .map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        if (passed.length == 0) {
            return new Result(messages, false, false, passed);
        }

        BeforeOperationArgs beforeArgs = new BeforeOperationArgs(operationKey, passed);
        plugIn.beforeExecuteOperationTransaction(beforeArgs);
        if (beforeArgs.isCancel()) {
            return new Result(messages, true, false, passed);
        }

        Map<String, List<DynamicObject>> snapshot = DataStore.snapshot();
        try {
            plugIn.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, passed));
            platformAction(entity, operationKey, passed);
            plugIn.endOperationTransaction(new EndOperationTransactionArgs(operationKey, passed));
        } catch (RuntimeException e) {
            DataStore.restore(snapshot);
            throw e;
        }
        plugIn.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, passed));
        return new Result(messages, false, true, passed);
    }

    /** What the platform itself does for an operation key; the other keys' plug-ins save for themselves. */
    private static void platformAction(String entity, String operationKey, DynamicObject[] bills) {
        switch (operationKey) {
            case "save", "submiteffect" -> {
            }
            case "submit" -> Arrays.stream(bills).forEach(bill -> bill.set("billstatus", "B"));
            case "unsubmit" -> Arrays.stream(bills).forEach(bill -> bill.set("billstatus", "A"));
            case "audit" -> {
                Date now = new Date();
                for (DynamicObject bill : bills) {
                    bill.set("billstatus", "C");
                    bill.set("auditor", RequestContext.get().getCurrUserId());
                    bill.set("auditdate", now);
                }
            }
            default -> {
                return;
            }
        }
        DataStore.save(entity, bills);
    }
}
