/*
 * Submits a batch exit bill for approval. The operation is cancelled when the option isopcancel is
 * "1". Otherwise it stamps the submitter and submit time, moves every row that is not terminated
 * to OUT_TO_POOL, and records the row count. After the transaction it copies the header fields,
 * submitter data included, onto each linked single exit bill and saves them. Status is not decided
 * from opinion or exit date here; the audit-completed op in this package recomputes it later.
 */
package kd.tdc.talp.opplugin.web.batch.exitpool;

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
import kd.tdc.talp.common.constants.entryexitpool.EntryExitPoolConstant;
import kd.tdc.talp.common.enums.entryexitpool.EntryExitPoolStatusEnum;
import kd.tdc.talp.opplugin.validator.batch.exitpool.BExitPoolSubmitOpValidator;

/**
 * @desc  批量退出人才池提交op
 */
public class BExitPoolSubmitOp extends HRDataBaseOp implements EntryExitPoolConstant {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        // This loads the same fields as the submit-effect op, although only the row status is
        // changed here.
        Collections.addAll(fieldKeys,
                "billstatus","auditstatus","modifier","modifytime","submitter","submittime","auditor",
                "billno","creator","createtime","org","applynum","approvenum",
                "entryentity","auditdate",
                "entryentity.businessstatus",
                "entryentity.talentpool",
                "entryentity.entryexitpoolopinion",
                "entryentity.outofpooltype",
                "entryentity.outofpooldate",
                "entryentity.outofpoolreason",
                "entryentity.reservetalent",
                "entryentity.talentfile",
                "entryentity.seq",
                "entryentity.employee");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new BExitPoolSubmitOpValidator());
    }

    /*操作选项isopcancel为"1"时取消操作，不继续提交*/
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        OperateOption option = this.getOption();
        //获取是否取消操作的变量
        String isOpCancel = option.getVariableValue("isopcancel",null);
        // Only the exact string "1" cancels the submit.
        if(HRStringUtils.equals(isOpCancel,"1")){
            args.setCancel(true);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        // The user and time are read once, so every bill in the call gets the same submitter and
        // submittime.
        long currUserId = RequestContext.get().getCurrUserId();
        Date currDate = new Date();
        Arrays.stream(dataEntities).forEach(bill->{
            //提交人 提交时间
            bill.set("submitter",currUserId);
            bill.set("submittime",currDate);
            DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("entryentity");
            entryEntity.forEach(entity -> {
                String businessStatus = entity.getString("businessstatus");
                if (EntryExitPoolStatusEnum.TERMINATED.getStatus().equals(businessStatus)) {
                    // Inside the lambda, return skips only this row, so terminated rows keep their
                    // status.
                    return;
                }
                // Every remaining row becomes OUT_TO_POOL, whatever its opinion or exit date.
                // approvenum is not set here.
                entity.set("businessstatus",EntryExitPoolStatusEnum.OUT_TO_POOL.getStatus());
            });
            // applynum counts all rows, terminated ones included.
            bill.set("applynum",bill.getDynamicObjectCollection("entryentity").size());
        });
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        //更新普通业务单据
        Arrays.stream(dataEntities).forEach(bill-> {
            List<String> fields = Lists.newArrayList("billno", "billstatus", "creator", "createtime", "modifytime", "modifier", "org", "auditstatus","submitter","submittime");
            // The single bills are queried once per batch bill, by that bill's id.
            DynamicObject[] dys = EntryExitPoolQueryHelper.queryByBatchId("id,billno,billstatus,creator,createtime,modifytime,modifier,org,auditstatus,submitter,submittime,entryexitpoolopinion", bill.getLong("id"));
            for (DynamicObject dy : dys) {
                for (String field : fields) {
                    dy.set(field, bill.get(field));
                }
            }
            EntryExitPoolApplicationService singleService = new EntryExitPoolApplicationService();
            // Each batch bill's synced single bills are saved before the next batch bill is
            // processed.
            singleService.updateEntryExitPoolBills(dys);
        });
    }

}
