/*
 * Completes approval of a batch "enter talent pool" application. Inside the transaction, each row
 * not already terminated is set to in pool, entering pool or terminated from its approval opinion
 * and entry date. The bill's apply and approve counts are then recomputed before the batch service
 * saves the bills. At the end of the transaction, rows now in pool get reserve talent records, and
 * the linked child bills take the batch's number, status and audit fields, plus termination data
 * when their own opinion is disagree. After the transaction, the in-pool counts of every talent
 * pool referenced by any row are refreshed.
 */
package kd.tdc.talp.opplugin.web.batch.entrypool;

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
 * @Description: 【批量】入人才池申请-审批完成
 */
public class BEntryPoolAuditCompletedOp extends HRDataBaseOp implements EntryExitPoolConstant {


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();

        // Loads the header fields that the hooks copy to child bills, the row fields the status
        // logic reads, and further row fields carried on the rows handed to the talent pool
        // service.
        Collections.addAll(fieldKeys,
                "billstatus",
                "auditstatus",
                "modifier",
                "modifytime",
                "submitter",
                "submittime",
                "auditor",

                "billno",
                "creator",
                "createtime",
                "org",

                "applynum",
                "approvenum",

                "entryentity",
                "auditdate",

                "entryentity.person",
                "entryentity.employee",
                "entryentity.businessstatus",
                "entryentity.intopoolreason",
                "entryentity.talentfile",
                "entryentity.talentpool",

                "entryentity.intopooltype",
                "entryentity.intopooldate",
                "entryentity.currmatchdegree",
                "entryentity.targetcompetency",
                "entryentity.supervisor",
                "entryentity.job",
                "entryentity.entryexitpoolopinion",
                "entryentity.adminorg",
                "entryentity.position",
                "entryentity.stdposition"
        );
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        //通用校验器
        args.addValidator(new BEntryExitPoolCommonValidator());
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        // A single "now" is used for every row, so all rows in one operation are compared against
        // the same moment.
        Date currDate = new Date();

        Arrays.stream(dataEntities).forEach(bill -> {
            DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("entryentity");
            for (DynamicObject entity : entryEntity) {
                String businessStatus = entity.getString("businessstatus");
                // Rows already terminated keep that status; only the other rows are re-evaluated.
                if (!EntryExitPoolStatusEnum.TERMINATED.getStatus().equals(businessStatus)) {
                    // Any opinion other than agree, including an empty one, sends the row to
                    // terminated.
                    if (AgreeStatusEnum.AGREE.getStatus().equals(entity.getString("entryexitpoolopinion"))) {
                        //进入日期小于等于当前日期，入池中
                        Date intoPoolDate = entity.getDate("intopooldate");
                        // An entry date on or before now puts the row in pool at once, while a
                        // later date leaves it entering pool; an entry date of yesterday gives in
                        // pool, and one of next week gives entering pool.
                        if (intoPoolDate.compareTo(currDate) <= 0) {
                            entity.set("businessstatus", EntryExitPoolStatusEnum.IN_POOL.getStatus());
                        } else {
                            entity.set("businessstatus", EntryExitPoolStatusEnum.INTO_POOL.getStatus());
                        }
                    }  else {
                        entity.set("businessstatus", EntryExitPoolStatusEnum.TERMINATED.getStatus());
                    }
                }
            }

            // The apply count includes every row, terminated ones too, while the approve count
            // covers only in-pool and entering-pool rows. For example, one past-dated agree, one
            // future-dated agree and one disagree give applynum 3 and approvenum 2.
            bill.set("applynum", entryEntity.size());
            List<DynamicObject> approveDys = entryEntity.stream().filter(entity -> {
                String businessStatus = entity.getString("businessstatus");
                return EntryExitPoolStatusEnum.IN_POOL.getStatus().equals(businessStatus) ||
                        EntryExitPoolStatusEnum.INTO_POOL.getStatus().equals(businessStatus);
            }).collect(Collectors.toList());
            bill.set("approvenum", approveDys.size());
        });
        BEntryExitPoolApplicationService batchService = new BEntryExitPoolApplicationService();

        // Stores the recomputed rows and counts before endOperationTransaction reads the statuses
        // back.
        batchService.updateEntryExitPoolBills(dataEntities);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);

        DynamicObject[] dataEntities = args.getDataEntities();

        Arrays.stream(dataEntities).forEach(bill -> {
            TalentPoolApplicationService talentPoolApplicationService = new TalentPoolApplicationService();
            DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("entryentity");

            // Only rows in pool now get reserve talent records; entering-pool rows with a future
            // date are not passed on here.
            List<DynamicObject> beGenerateDys = entryEntity.stream().filter(entity -> {
                return EntryExitPoolStatusEnum.IN_POOL.getStatus().equals(entity.getString("businessstatus"));
            }).collect(Collectors.toList());
            //生成储备人才关联
            if (HRCollUtil.isNotEmpty(beGenerateDys)) {
                talentPoolApplicationService.batchGenerateReserveTalentColl(bill, beGenerateDys);
            }
        });
        List<Long> batchIds = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getLong("id")).collect(Collectors.toList());

        // Reads the child bills of all batch bills in one query, including each child's own
        // opinion, which decides the termination branch below.
        DynamicObject[] dys = EntryExitPoolQueryHelper.queryByBatchIds("id,billno,billstatus,modifytime,modifier,auditstatus,auditor,auditdate,entryexitpoolopinion,terminationidea,terminater,terminatedate,batchid",
                batchIds);

        //回写字段
        Map<Long, DynamicObject> idMapping = Arrays.stream(dataEntities).collect(Collectors
                .toMap(item -> item.getLong("id"), item -> item, (v1, v2) -> v1));

        // These fields are copied from the batch bill to each child; termination fields are not in
        // the list and are set only for disagree children.
        List<String> fields = Lists.newArrayList("billno", "billstatus", "modifytime", "modifier", "auditstatus", "auditor", "auditdate");

        for (DynamicObject dy : dys) {
            DynamicObject dataEntity = idMapping.get(dy.getLong("batchid"));
            for (String field : fields) {
                dy.set(field, dataEntity.get(field));
            }

            //不同意并终止
            if (AgreeStatusEnum.DISAGREE.getStatus().equals(dy.getString("entryexitpoolopinion"))) {
                // Disagree children take the batch auditor and audit date as terminator and
                // termination date, so their termination matches the approval that rejected them.
                dy.set("terminater",dataEntity.get("auditor"));
                dy.set("terminatedate",dataEntity.get("auditdate"));
                dy.set("terminationidea",ResManager.loadKDString("不同意并终止", "BEntryPoolAuditCompletedOp_0", "tdc-talp-opplugin"));
            }
        }

        EntryExitPoolApplicationService singleService = new EntryExitPoolApplicationService();

        // Child updates run at the end of the transaction, after the reserve talent generation
        // above.
        singleService.updateEntryExitPoolBills(dys);

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        // Collects talent pool ids from every row of every bill, whatever the row status, and
        // keeps duplicates as they are.
        List<Long> poolIds = Arrays.stream(entities)
                .flatMap(bill -> bill.getDynamicObjectCollection("entryentity").stream())
                .map(entityRow -> entityRow.getLong("talentpool.id"))
                .collect(Collectors.toList());
        TalentPoolApplicationService talentPoolApplicationService = new TalentPoolApplicationService();
        // The in-pool counts are refreshed only after the transaction, once the row statuses above
        // are stored.
        talentPoolApplicationService.runUpdateInPoolNumSchedule(poolIds);

    }
}
