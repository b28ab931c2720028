/*
 * Entity names of the entry/exit talent pool bills.
 */
package kd.tdc.talp.common.constants.entryexitpool;

public interface EntryExitPoolConstant {

    /** 批量入离池单据 */
    String BATCH_ENTRY_EXIT_POOL = "talp_bentryexitpool";

    /** 入离池单据（每个批量分录一张） */
    String ENTRY_EXIT_POOL = "talp_entryexitpool";
}
