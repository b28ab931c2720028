/*
 * Handles the batch "undo submit" operation. Every entry row that is not terminated goes back to
 * BE_SUBMIT_INTO_POOL, while terminated rows keep their status. Only the listed fields are loaded,
 * and the common entry/exit validator runs first. This plugin itself does not touch the submitter,
 * submit time, applynum or the linked single bills.
 */
package kd.tdc.talp.opplugin.web.batch.entrypool;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.talp.common.enums.entryexitpool.EntryExitPoolStatusEnum;
import kd.tdc.talp.opplugin.validator.batch.BEntryExitPoolCommonValidator;

/**
 * @Description 批量操作-入离池提交-撤销提交
 */
public class BEntryPoolUnSubmitOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        // Loads only the bill status and the row statuses, since the row business status is the
        // only value this operation changes.
        Collections.addAll(fieldKeys, "billstatus", "entryentity", "entryentity.businessstatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new BEntryExitPoolCommonValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        Arrays.stream(dataEntities).forEach(bill -> {
            DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("entryentity");
            entryEntity.forEach(entity -> {
                String businessStatus = entity.getString("businessstatus");
                // Skipping terminated rows means undoing a submit never brings a terminated person
                // back into the pending pool.
                if (EntryExitPoolStatusEnum.TERMINATED.getStatus().equals(businessStatus)){
                    return;
                }
                entity.set("businessstatus", EntryExitPoolStatusEnum.BE_SUBMIT_INTO_POOL.getStatus());
            });
        });
    }
}
