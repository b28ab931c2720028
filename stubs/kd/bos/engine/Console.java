/*
 * Stand-in for the host platform's user interface: runs one operation on a data file.
 * Arguments: <data file> <entity> <operation key> <plug-in class> <ids,...|@bills.json> [--user <id>] [<name>=<value> ...]
 * It prints each validation message, then "cancelled" or "done" with the ids that went through,
 * and writes the data file back only when a transaction committed.
 */
package kd.bos.engine;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.OperationPlugIn;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class Console {

    public static void main(String[] args) throws Exception {
        if (args.length < 5) {
            System.err.println("usage: <data file> <entity> <operation key> <plug-in class> <ids,...|@bills.json> [--user <id>] [<name>=<value> ...]");
            System.exit(2);
        }
        Path file = Path.of(args[0]);
        DataStore.load(file);
        OperateOption option = new OperateOption();
        for (int i = 5; i < args.length; i++) {
            if ("--user".equals(args[i])) {
                RequestContext.get().setCurrUserId(Long.parseLong(args[++i]));
            } else {
                String[] variable = args[i].split("=", 2);
                option.setVariableValue(variable[0], variable[1]);
            }
        }
        DynamicObject[] bills;
        if (args[4].startsWith("@")) {
            bills = DataStore.readBills(Path.of(args[4].substring(1)));
        } else {
            List<Long> ids = Arrays.stream(args[4].split(",")).map(Long::valueOf).collect(Collectors.toList());
            bills = DataStore.query(args[1], new QFilter[]{new QFilter("id", "in", ids)});
        }
        OperationPlugIn plugIn = (OperationPlugIn) Class.forName(args[3]).getDeclaredConstructor().newInstance();

        OperationEngine.Result result;
        try {
            result = OperationEngine.execute(args[1], args[2], plugIn, bills, option);
        } catch (KDBizException e) {
            System.out.println(e.getMessage());
            System.exit(1);
            return;
        }
        result.messages().forEach(message -> System.out.println(
                message.dataEntity().getDataEntity().getLong("id") + " " + message.level() + " " + message.text()));
        if (result.cancelled()) {
            System.out.println("cancelled");
        } else {
            System.out.println(("done " + Arrays.stream(result.dataEntities()).map(bill -> String.valueOf(bill.getLong("id"))).collect(Collectors.joining(","))).trim());
        }
        if (result.committed()) {
            DataStore.write(file);
        }
    }
}
