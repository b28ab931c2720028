/*
 * Reads single entry/exit pool bills: those of batch bills, and whether another bill of the same
 * pool and employee is already entering or leaving the pool.
 */
package kd.tdc.talp.business.servicehelper;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.talp.common.constants.entryexitpool.EntryExitPoolConstant;
import kd.tdc.talp.common.enums.entryexitpool.EntryExitPoolStatusEnum;

public class EntryExitPoolQueryHelper {

    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper(EntryExitPoolConstant.ENTRY_EXIT_POOL);

    public static DynamicObject[] queryByBatchId(String fields, long batchId) {
        return queryByBatchIds(fields, Collections.singletonList(batchId));
    }

    public static DynamicObject[] queryByBatchIds(String fields, List<Long> batchIds) {
        return SERVICE_HELPER.query(fields, new QFilter[]{new QFilter("batchid", "in", batchIds)});
    }

    public static boolean isExistsEntryPoolBill(long rowId, long poolId, long employeeId) {
        return isExistsBill(rowId, poolId, employeeId, EntryExitPoolStatusEnum.INTO_POOL);
    }

    public static boolean isExistsExitPoolBill(long rowId, long poolId, long employeeId) {
        return isExistsBill(rowId, poolId, employeeId, EntryExitPoolStatusEnum.OUT_TO_POOL);
    }

    /** A single bill's id is the id of its batch row, so the row's own bill is left out. */
    private static boolean isExistsBill(long rowId, long poolId, long employeeId, EntryExitPoolStatusEnum status) {
        QFilter filter = new QFilter("id", "!=", rowId)
                .and(new QFilter("talentpool.id", "=", poolId))
                .and(new QFilter("employee.id", "=", employeeId))
                .and(new QFilter("businessstatus", "=", status.getStatus()));
        return SERVICE_HELPER.isExists(new QFilter[]{filter});
    }
}
