/*
 * Reads batch entry/exit pool bills.
 */
package kd.tdc.talp.business.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.talp.common.constants.entryexitpool.EntryExitPoolConstant;

public class BEntryExitPoolQueryHelper {

    public static DynamicObject[] queryByIds(String fields, List<Long> ids) {
        // One in-filter query over the batch entity returns the bills whose id is in ids, loading
        // only the listed fields; a fresh helper is built on each call.
        return new HRBaseServiceHelper(EntryExitPoolConstant.BATCH_ENTRY_EXIT_POOL).query(fields, new QFilter[]{new QFilter("id", "in", ids)});
    }
}
