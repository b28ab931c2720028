/*
 * Applies an approved batch exit bill to its entry rows, linked single exit bills and talent
 * pools. beginOperationTransaction gives each entry row a business status from its approval
 * opinion and exit date, counts the rows, and saves the batch bills through the batch service.
 * endOperationTransaction updates reserve-talent data for rows that are already out of pool. It
 * then copies the batch header onto each single exit bill whose batchid points at a batch bill,
 * and marks disagreed single bills as terminated using the auditor and audit date.
 * afterExecuteOperationTransaction then starts the in-pool count update for every referenced pool.
 * The later hooks filter on the statuses written in the first one, so that hook must run first.
 */
package kd.tdc.talp.opplugin.web.batch.exitpool;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.talp.business.application.service.BEntryExitPoolApplicationService;
import kd.tdc.talp.business.application.service.EntryExitPoolApplicationService;
import kd.tdc.talp.business.servicehelper.EntryExitPoolQueryHelper;
import kd.tdc.talp.common.constants.entryexitpool.EntryExitPoolConstant;
import kd.tdc.talp.common.enums.entryexitpool.AgreeStatusEnum;
import kd.tdc.talp.common.enums.entryexitpool.EntryExitPoolStatusEnum;
import kd.tdc.talp.opplugin.validator.batch.BEntryExitPoolCommonValidator;
import kd.tdc.tdcs.bussiness.application.TalentPoolApplicationService;

/**
 * @desc  批量退出人才池审批传效op
 */

public class BExitPoolAuditCompletedOp extends HRDataBaseOp implements EntryExitPoolConstant {

    /**
     * Every header and entry field that the hooks below read or write is listed here so the
     * operation loads it onto the data entities.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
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
                "entryentity.talentfile");
    }

    /**
     * The shared batch validator is added after the base class validators.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new BEntryExitPoolCommonValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        // The current time is taken once, so every row in every bill is compared against the same
        // instant.
        Date currDate = new Date();
        Arrays.stream(dataEntities).forEach(bill->{
            DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("entryentity");
            for (DynamicObject entity : entryEntity) {
                String businessStatus = entity.getString("businessstatus");
                // Rows that are already terminated keep that status and are not recomputed.
                if (EntryExitPoolStatusEnum.TERMINATED.getStatus().equals(businessStatus)) {
                    continue;
                }
                if (AgreeStatusEnum.AGREE.getStatus().equals(entity.getString("entryexitpoolopinion"))) {
                    Date outPoolDate = entity.getDate("outofpooldate");
                    // An exit date at or before now gives OUT_POOL, and a later date gives
                    // OUT_TO_POOL. For example, an agreed row dated yesterday becomes OUT_POOL and
                    // one dated next week becomes OUT_TO_POOL; a row with any other opinion
                    // becomes TERMINATED.
                    if (outPoolDate.compareTo(currDate) <= 0) {
                        entity.set("businessstatus", EntryExitPoolStatusEnum.OUT_POOL.getStatus());
                    } else {
                        entity.set("businessstatus", EntryExitPoolStatusEnum.OUT_TO_POOL.getStatus());
                    }
                }else{
                    entity.set("businessstatus", EntryExitPoolStatusEnum.TERMINATED.getStatus());
                }
            }
            // applynum counts all rows, terminated ones included. approvenum counts only OUT_POOL
            // and OUT_TO_POOL rows, so a bill with three rows, one of them disagreed, gets
            // applynum 3 and approvenum 2.
            bill.set("applynum",entryEntity.size());
            List<DynamicObject> approveDys = entryEntity.stream()
                    .filter(entity -> {
                        String businessStatus = entity.getString("businessstatus");
                        return (EntryExitPoolStatusEnum.OUT_POOL.getStatus().equals(businessStatus)
                                || EntryExitPoolStatusEnum.OUT_TO_POOL.getStatus().equals(businessStatus));
                    }).collect(Collectors.toList());
            bill.set("approvenum",approveDys.size());
        });
        //更新批量单据
        BEntryExitPoolApplicationService batchService = new BEntryExitPoolApplicationService();
        // This stores the recomputed statuses and counts inside the same transaction.
        batchService.updateEntryExitPoolBills(dataEntities);
    }

    /**
     * Only OUT_POOL rows feed the reserve-talent update; OUT_TO_POOL rows, whose exit date is
     * still ahead, are left out.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        //更新普通业务单据
        DynamicObject[] dataEntities = args.getDataEntities();
        Arrays.stream(dataEntities).forEach( bill->{
            //对于人才池的操作
            TalentPoolApplicationService talentPoolApplicationService = new TalentPoolApplicationService();
            DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("entryentity");
            //更新保留人才数据
            List<DynamicObject> beUpdateDys = entryEntity.stream().filter(entity -> EntryExitPoolStatusEnum.OUT_POOL.getStatus().equals(entity.getString("businessstatus")))
                    .collect(Collectors.toList());
            //更新人才池保留人才字段   人才池的在池人数需要定时任务更新，不然会减多次
            if (HRCollUtil.isNotEmpty(beUpdateDys)) {
                // This is called per bill, and only when at least one row of that bill is
                // OUT_POOL.
                talentPoolApplicationService.updateReserveTalentColl(bill,beUpdateDys);
            }
        });
        //普通单据审批传效,状态传递
        List<Long> batchIds = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getLong("id")).collect(Collectors.toList());
        // A single query fetches the single exit bills of all batch bills together, with the
        // terminator fields and batchid needed below.
        DynamicObject[] dys = EntryExitPoolQueryHelper.queryByBatchIds("id,billno,billstatus,creator,createtime,modifytime,modifier,org,auditstatus,submitter,submittime,entryexitpoolopinion,terminationidea,terminater,terminatedate,batchid",batchIds);
        // The merge function keeps the first entity if an id repeats, which keeps toMap from
        // throwing on duplicate keys.
        Map<Long, DynamicObject> idMapping = Arrays.stream(dataEntities).collect(Collectors.toMap(item -> item.getLong("id"), item -> item, (v1, v2) -> v1));
        //主表中基础字段 都需要同步
        List<String> fields = Lists.newArrayList("billno","billstatus","creator","createtime","modifytime","modifier","org","auditstatus","submitter","submittime");
        for (DynamicObject dy : dys) {
            DynamicObject dataEntity = idMapping.get(dy.getLong("batchid"));
            for (String field : fields) {
                dy.set(field,dataEntity.get(field));
            }
            //不同意并终止
            if (AgreeStatusEnum.DISAGREE.getStatus().equals(dy.getString("entryexitpoolopinion"))){
                dy.set("terminater",dataEntity.get("auditor"));
                dy.set("terminatedate",dataEntity.get("auditdate"));
                dy.set("terminationidea", ResManager.loadKDString("不同意并终止","BExitPoolSubmitEffectOp_0","tdc-talp-opplugin",new Object[0]));
            }
        }
        EntryExitPoolApplicationService singleService = new EntryExitPoolApplicationService();
        // All synced single bills are saved in one call.
        singleService.updateEntryExitPoolBills(dys);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        // Pool ids are taken from every row, whatever its status, and a pool shared by several
        // rows appears once per row.
        List<Long> poolIds = Arrays.stream(entities)
                .flatMap(bill -> bill.getDynamicObjectCollection("entryentity").stream())
                .map(entityRow -> entityRow.getLong("talentpool.id"))
                .collect(Collectors.toList());
        TalentPoolApplicationService talentPoolApplicationService = new TalentPoolApplicationService();
        talentPoolApplicationService.runUpdateInPoolNumSchedule(poolIds);
    }
}
