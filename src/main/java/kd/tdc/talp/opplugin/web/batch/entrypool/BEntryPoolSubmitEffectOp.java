/*
 * Handles the batch "submit and take effect" operation for entry/exit talent pool bills. The
 * operation loads the listed fields and runs the submit validator. It stops early if the option
 * flag asks for cancellation. Inside the transaction it stamps the submitter and time, decides
 * each entry row's status from its opinion and into-pool date, and sets the bill status and
 * counts. After the transaction it adds effective rows to their talent pools as reserve talents.
 * It then copies the batch header onto the single entry/exit pool bills linked by batchid,
 * terminates the disagreed ones and saves them.
 */
package kd.tdc.talp.opplugin.web.batch.entrypool;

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
import kd.tdc.talp.opplugin.validator.batch.entrypool.BEntryPoolSubmitOpValidator;
import kd.tdc.tdcs.bussiness.application.TalentPoolApplicationService;

/**
 * @Description 批量操作-入离池提交-生效
 */
public class BEntryPoolSubmitEffectOp extends HRDataBaseOp implements EntryExitPoolConstant {

    /**
     * Registers the header and entry fields that later steps read or write, so they are loaded
     * onto the data entities passed to the transaction events.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        Collections.addAll(fieldKeys, "billstatus", "auditstatus","modifier", "modifytime", "submitter", "submittime", "billno", "creator", "createtime",
                "org", "applynum", "approvenum", "entryentity", "entryentity.person", "entryentity.employee", "entryentity.businessstatus", "entryentity.intopoolreason",
                "entryentity.seq", "entryentity.talentfile", "entryentity.talentpool", "entryentity.intopooltype", "entryentity.intopooldate",
                "entryentity.currmatchdegree", "entryentity.targetcompetency", "entryentity.intopooltype", "entryentity.intopooldate", "entryentity.supervisor",
                "entryentity.targetcompetency", "entryentity.intopooltype", "entryentity.job", "entryentity.adminorg", "entryentity.position", "entryentity.stdposition",
                "entryentity.entryexitpoolopinion");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new BEntryPoolSubmitOpValidator());
    }

    /**
     * 操作事务开始前
     * @param args 输入参数
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        // 若操作已标为取消，则中断操作
        OperateOption option = getOption();
        // The "isopcancel" option variable defaults to null when absent; only the value "1"
        // cancels the whole operation before the transaction begins.
        String isOpCancel = option.getVariableValue("isopcancel", null);
        if(HRStringUtils.equals(isOpCancel, "1")){
            args.setCancel(true);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        //设置提交人、提交时间、人员业务状态
        long currUserId = RequestContext.get().getCurrUserId();
        // A single timestamp is taken for the whole batch, so every bill gets the same submit time
        // and every into-pool date is compared against the same instant.
        Date currDate = new Date();
        Arrays.stream(dataEntities).forEach(bill->{
            bill.set("submitter", currUserId);
            bill.set("submittime", currDate);
            DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("entryentity");
            for(DynamicObject entity: entryEntity){
                String businessStatus = entity.getString("businessstatus");
                // Rows already terminated keep their status and are skipped, so they are never
                // moved back into the pool.
                if(EntryExitPoolStatusEnum.TERMINATED.getStatus().equals(businessStatus)){
                    continue;
                }
                // Only rows whose opinion equals the agree status enter the pool; any other
                // opinion, including an empty one, terminates the row.
                if (AgreeStatusEnum.AGREE.getStatus().equals(entity.getString("entryexitpoolopinion"))){
                    Date intoPoolDate = entity.getDate("intopooldate");
                    // With currDate today, an into-pool date of yesterday or today (compareTo <=
                    // 0) gives IN_POOL at once, while a date next week gives INTO_POOL and waits.
                    if (intoPoolDate.compareTo(currDate) <= 0){
                        entity.set("businessstatus", EntryExitPoolStatusEnum.IN_POOL.getStatus());
                    }else {
                        entity.set("businessstatus", EntryExitPoolStatusEnum.INTO_POOL.getStatus());
                    }
                }else {
                    entity.set("businessstatus", EntryExitPoolStatusEnum.TERMINATED.getStatus());
                }
            }
            bill.set("billstatus","C");
            // applynum counts every row, including terminated ones, while approvenum counts only
            // IN_POOL and INTO_POOL rows; for example, 2 terminated, 1 future-dated and 2
            // effective rows give applynum 5 and approvenum 3.
            bill.set("applynum",entryEntity.size());
            List<DynamicObject> approveDys = entryEntity.stream().filter(entity -> {
                String businessStatus = entity.getString("businessstatus");
                return EntryExitPoolStatusEnum.IN_POOL.getStatus().equals(businessStatus) || EntryExitPoolStatusEnum.INTO_POOL.getStatus().equals(businessStatus);
            }).collect(Collectors.toList());
            bill.set("approvenum",approveDys.size());
        });
    }



    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        //若“入离池提交”单据【入离池结果】为“进入人才库”
        // 则将对应人员自动添加至对应的“人才库”
        Arrays.stream(dataEntities).forEach(bill->{
            TalentPoolApplicationService talentPoolApplicationService = new TalentPoolApplicationService();
            DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("entryentity");
            // Only rows whose into-pool date has already arrived (IN_POOL) are added to a pool
            // here; future-dated INTO_POOL rows are not handled by this step.
            List<DynamicObject> beGenerateDys = entryEntity.stream().filter(entity ->EntryExitPoolStatusEnum.IN_POOL.getStatus().equals(entity.getString("businessstatus")))
                    .collect(Collectors.toList());
            // Bills with no effective rows skip both service calls. Otherwise rows are grouped by
            // talent pool id, so three rows in pool 10 and one in pool 20 become {10: 3 rows, 20:
            // 1 row} for the in-pool count update.
            if(HRCollUtil.isNotEmpty(beGenerateDys)){
                // 按照人才库进行分组统计
                Map<Long, List<DynamicObject>> groupByTalentPool = beGenerateDys.stream().collect(
                        Collectors.groupingBy(k->k.getLong("talentpool.id")));
                // 增加入池人数
                talentPoolApplicationService.batchAddInPoolNum(groupByTalentPool);
                // 创建预备人才
                talentPoolApplicationService.batchGenerateReserveTalentColl(bill,beGenerateDys);
            }
        });

        List<Long> batchIds = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getLong("id")).collect(Collectors.toList());
        // Fetches, in one query for all batches, the single entry/exit pool bills whose batchid
        // points at any of these batch bills.
        DynamicObject[] dys = EntryExitPoolQueryHelper.queryByBatchIds("id,billno,billstatus,creator,createtime,modifytime,modifier,org,auditstatus,submitter,submittime,entryexitpoolopinion,terminationidea,terminater,terminatedate,batchid",batchIds);
        // Maps batch id to batch bill, keeping the first on a duplicate id, so each single bill
        // can find its batch through batchid.
        Map<Long,DynamicObject> idMapping = Arrays.stream(dataEntities).collect(Collectors.toMap(item->item.getLong("id"),item->item,(v1,v2)->v1));
        // These header fields are copied verbatim, so each single bill shows the same number,
        // status, audit and submit data as its batch.
        List<String> fields = Lists.newArrayList("billno","billstatus", "creator", "createtime", "modifytime", "modifier", "org", "auditstatus", "submitter", "submittime");
        for(DynamicObject dy:dys){
            DynamicObject dataEntity = idMapping.get(dy.getLong("batchid"));
            for(String field:fields){
                dy.set(field,dataEntity.get(field));
            }
            // Single bills with the disagree opinion are terminated, with the batch submitter as
            // terminater, the submit time as termination date and a localized "disagree and
            // terminate" text as the idea.
            if (AgreeStatusEnum.DISAGREE.getStatus().equals(dy.getString("entryexitpoolopinion"))){
                dy.set("terminater",dataEntity.get("submitter"));
                dy.set("terminatedate",dataEntity.get("submittime"));
                dy.set("terminationidea",ResManager.loadKDString("不同意并终止","BEntryPoolSubmitEffectOp_0",
                        "tdc-talp-opplugin", new Object[0]));
            }
        }
        EntryExitPoolApplicationService singleService = new EntryExitPoolApplicationService();
        // Saves all modified single bills in one call, after every batch has been processed.
        singleService.updateEntryExitPoolBills(dys);
    }

}
