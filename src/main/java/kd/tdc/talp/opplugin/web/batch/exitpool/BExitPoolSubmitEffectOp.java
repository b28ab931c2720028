/*
 * Submits a batch exit bill and makes it take effect at once, without waiting for approval. The
 * operation is cancelled when the option isopcancel is "1". Otherwise beginOperationTransaction
 * stamps the submitter and submit time, sets each row's status from its opinion and exit date, and
 * sets billstatus and the counts. endOperationTransaction then subtracts pool counts for rows that
 * are already out of pool, updates reserve-talent data, and syncs the header onto the linked
 * single bills. Disagreed single bills are terminated using the submitter and submit time.
 */
package kd.tdc.talp.opplugin.web.batch.exitpool;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.talp.business.application.service.EntryExitPoolApplicationService;
import kd.tdc.talp.business.servicehelper.EntryExitPoolQueryHelper;
import kd.tdc.talp.common.constants.entryexitpool.EntryExitPoolConstant;
import kd.tdc.talp.common.enums.entryexitpool.AgreeStatusEnum;
import kd.tdc.talp.common.enums.entryexitpool.EntryExitPoolStatusEnum;
import kd.tdc.talp.opplugin.validator.batch.exitpool.BExitPoolSubmitOpValidator;
import kd.tdc.tdcs.bussiness.application.TalentPoolApplicationService;

/**
 * @desc  批量退出人才池提交传效生效op
 */
public class BExitPoolSubmitEffectOp extends HRDataBaseOp implements EntryExitPoolConstant {

    /**
     * Besides the fields the hooks here use, this list also loads entryentity.seq and
     * entryentity.employee.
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
        // Only the exact string "1" cancels; any other value lets the submit continue.
        if(HRStringUtils.equals(isOpCancel,"1")){
            args.setCancel(true);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        // The user and time are read once, so all bills share the same submitter and submittime
        // and the same cutoff for comparing exit dates.
        long currUserId = RequestContext.get().getCurrUserId();
        Date currDate = new Date();
        Arrays.stream(dataEntities).forEach(bill->{
            //提交人 提交时间
            bill.set("submitter",currUserId);
            bill.set("submittime",currDate);
            DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("entryentity");
            for (DynamicObject entity : entryEntity) {
                String businessStatus = entity.getString("businessstatus");
                if (EntryExitPoolStatusEnum.TERMINATED.getStatus().equals(businessStatus)) {
                    continue;
                }
                // An agreed row becomes OUT_POOL if its exit date is at or before now, or
                // OUT_TO_POOL if the date is later. Any other opinion becomes TERMINATED, and rows
                // already terminated are skipped.
                if (AgreeStatusEnum.AGREE.getStatus().equals(entity.getString("entryexitpoolopinion"))) {
                    Date outPoolDate = entity.getDate("outofpooldate");
                    if (outPoolDate.compareTo(currDate) <= 0) {
                        entity.set("businessstatus", EntryExitPoolStatusEnum.OUT_POOL.getStatus());
                    } else {
                        entity.set("businessstatus", EntryExitPoolStatusEnum.OUT_TO_POOL.getStatus());
                    }
                }else{
                    entity.set("businessstatus", EntryExitPoolStatusEnum.TERMINATED.getStatus());
                }
            }
            // The header is set to "C" directly, and endOperationTransaction copies this value
            // onto the single bills.
            bill.set("billstatus","C");
            bill.set("applynum",bill.getDynamicObjectCollection("entryentity").size());
            List<DynamicObject> approveDys = entryEntity.stream()
                    .filter(entity -> {
                        String businessStatus = entity.getString("businessstatus");
                        return (EntryExitPoolStatusEnum.OUT_POOL.getStatus().equals(businessStatus)
                        || EntryExitPoolStatusEnum.OUT_TO_POOL.getStatus().equals(businessStatus));
                    }).collect(Collectors.toList());
            // approvenum counts only OUT_POOL and OUT_TO_POOL rows; applynum counts all rows.
            bill.set("approvenum",approveDys.size());
        });
    }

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
            //更新人才池在池人数
            if (HRCollUtil.isNotEmpty(beUpdateDys)) {
                //按照人才池分组
                Map<Long, List<DynamicObject>> groupByTalentPool = beUpdateDys.stream().collect(Collectors.groupingBy(entity -> entity.getLong("talentpool.id")));
                // OUT_POOL rows are grouped by pool id: rows A and B in pool 1 and row C in pool 2
                // give {1:[A,B], 2:[C]}. OUT_TO_POOL rows are not subtracted here.
                talentPoolApplicationService.batchSubtractInPoolNum(groupByTalentPool);
                //更新人才池保留人才字段
                talentPoolApplicationService.updateReserveTalentColl(bill,beUpdateDys);
            }
        });
        //普通单据审批传效,状态传递
        List<Long> batchIds = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getLong("id")).collect(Collectors.toList());
        // The merge function keeps the first entity for a repeated id, so toMap does not throw.
        Map<Long, DynamicObject> idMapping = Arrays.stream(dataEntities).collect(Collectors.toMap(item -> item.getLong("id"), item -> item, (v1, v2) -> v1));
        //主表中基础字段 都需要同步
        List<String> fields = Lists.newArrayList("billno","billstatus","creator","createtime","modifytime","modifier","org","auditstatus","submitter","submittime");
        // A single query fetches the single bills of all batch bills, with the opinion, terminator
        // fields and batchid.
        DynamicObject[] dys = EntryExitPoolQueryHelper.queryByBatchIds("id,billno,billstatus,creator,createtime,modifytime,modifier,org,auditstatus,submitter,submittime,entryexitpoolopinion,terminationidea,terminater,terminatedate,batchid",batchIds);
        for (DynamicObject dy : dys) {
            DynamicObject dataEntity = idMapping.get(dy.getLong("batchid"));
            for (String field : fields) {
                dy.set(field,dataEntity.get(field));
            }
            //不同意并终止
            if (AgreeStatusEnum.DISAGREE.getStatus().equals(dy.getString("entryexitpoolopinion"))){
                // The submitter and submittime were stamped on the batch bill in
                // beginOperationTransaction.
                dy.set("terminater",dataEntity.get("submitter"));
                dy.set("terminatedate",dataEntity.get("submittime"));
                dy.set("terminationidea", ResManager.loadKDString("不同意并终止","BExitPoolSubmitEffectOp_0","tdc-talp-opplugin",new Object[0]));
            }
        }
        EntryExitPoolApplicationService singleService = new EntryExitPoolApplicationService();
        // All synced single bills are saved in one call.
        singleService.updateEntryExitPoolBills(dys);
    }

}
