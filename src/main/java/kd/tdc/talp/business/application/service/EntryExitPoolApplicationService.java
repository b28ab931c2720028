/*
 * Saves single entry/exit pool bills.
 */
package kd.tdc.talp.business.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.talp.common.constants.entryexitpool.EntryExitPoolConstant;

public class EntryExitPoolApplicationService {

    public void updateEntryExitPoolBills(DynamicObject[] bills) {
        // Same save as the batch service, but into the single-bill entity that
        // EntryExitPoolQueryHelper reads; each call builds its own helper.
        new HRBaseServiceHelper(EntryExitPoolConstant.ENTRY_EXIT_POOL).save(bills);
    }
}
