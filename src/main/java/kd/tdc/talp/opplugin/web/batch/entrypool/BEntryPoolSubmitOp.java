/*
 * Handles the batch "submit" operation for entry/exit talent pool bills. It loads fields, runs the
 * submit validator, and stops early when the option flag asks for cancellation. Inside the
 * transaction it stamps the submitter and time and moves every non-terminated row to INTO_POOL,
 * whatever its opinion or date. After the transaction it copies the header fields onto each
 * batch's single bills and saves them. Unlike the effect operation, it does not set the bill
 * status, count approvals or add anyone to a talent pool.
 */
package kd.tdc.talp.opplugin.web.batch.entrypool;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.talp.business.application.service.EntryExitPoolApplicationService;
import kd.tdc.talp.business.servicehelper.EntryExitPoolQueryHelper;
import kd.tdc.talp.common.enums.entryexitpool.EntryExitPoolStatusEnum;
import kd.tdc.talp.opplugin.validator.batch.entrypool.BEntryPoolSubmitOpValidator;

/**
 * @Description 批量操作-入离池提交-提交
 */
public class BEntryPoolSubmitOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        Collections.addAll(fieldKeys, "billstatus", "auditstatus", "modifier", "modifytime", "submitter", "submittime", "billno", "creator", "createtime",
                "org", "applynum", "entryentity", "entryentity.businessstatus", "entryentity.seq", "entryentity.person", "entryentity.employee",
                "entryentity.intopoolreason", "entryentity.stdposition","entryentity.talentfile", "entryentity.talentpool", "entryentity.intopooltype",
                "entryentity.intopooldate", "entryentity.currmatchdegree", "entryentity.targetcompetency",
                "entryentity.supervisor", "entryentity.job", "entryentity.entryexitpoolopinion", "entryentity.adminorg", "entryentity.position");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new BEntryPoolSubmitOpValidator());
    }

    /**
     * 操作事务开始前
     *
     * @param args 输入参数
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        // 若操作已标为取消，则中断操作
        OperateOption option = getOption();
        // Only the option value "1" cancels the operation; an absent variable falls back to null
        // and the operation proceeds.
        String isOpCancel = option.getVariableValue("isopcancel", null);
        if (HRStringUtils.equals(isOpCancel, "1")) {
            args.setCancel(true);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        // 设置提交人、提交时间、人员业务状态
        long currUserId = RequestContext.get().getCurrUserId();
        // One timestamp is shared by every bill submitted in this batch.
        Date currDate = new Date();
        Arrays.stream(dataEntities).forEach(bill -> {
            bill.set("submitter", currUserId);
            bill.set("submittime", currDate);
            DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("entryentity");
            entryEntity.forEach(entity -> {
                String businessStatus = entity.getString("businessstatus");
                // Terminated rows stay terminated and are not resubmitted.
                if (EntryExitPoolStatusEnum.TERMINATED.getStatus().equals(businessStatus)) {
                    return;
                }
                // Every other row becomes INTO_POOL regardless of opinion or into-pool date; the
                // split into IN_POOL or terminated happens later in the effect operation.
                entity.set("businessstatus", EntryExitPoolStatusEnum.INTO_POOL.getStatus());
            });
            // applynum counts all rows, including terminated ones.
            bill.set("applynum", bill.getDynamicObjectCollection("entryentity").size());
        });
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        List<String> fields = Lists.newArrayList("billno", "billstatus", "creator", "createtime", "modifytime", "modifier", "org", "auditstatus", "submitter", "submittime");
        for (DynamicObject dataEntity : dataEntities) {
            // Queries the single bills once per batch bill, using the batch's id as the batch id,
            // so N bills mean N queries and N update calls.
            DynamicObject[] dys = EntryExitPoolQueryHelper.queryByBatchId("id,billno,billstatus,creator,createtime,modifytime,modifier,org,auditstatus,submitter,submittime",dataEntity.getLong("id"));
            for (DynamicObject dy : dys) {
                for (String field : fields) {
                    // Overwrites each listed field on the single bill with the batch's value,
                    // including the submitter and time set in beginOperationTransaction.
                    dy.set(field, dataEntity.get(field));
                }
            }
            EntryExitPoolApplicationService singleService = new EntryExitPoolApplicationService();
            singleService.updateEntryExitPoolBills(dys);
        }
    }

}
