/*
 * Handles a batch "approve and terminate" for entry/exit pool batch bills. Inside the transaction,
 * each batch bill not already in status "F" gets a terminator, a date, a localized termination
 * opinion and status "E". Its rows are marked terminated and its apply count is set to zero, and
 * then all bills are saved through the batch service. After the transaction, the child bills
 * linked by batchid are read back and given the batch bill's status, audit and termination fields,
 * so the children mirror their batch. The after-hook depends on the begin-hook having already
 * written those fields.
 */
package kd.tdc.talp.opplugin.web.batch;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.talp.business.application.service.BEntryExitPoolApplicationService;
import kd.tdc.talp.business.application.service.EntryExitPoolApplicationService;
import kd.tdc.talp.business.servicehelper.EntryExitPoolQueryHelper;
import kd.tdc.talp.common.enums.entryexitpool.EntryExitPoolStatusEnum;
import kd.tdc.talp.opplugin.validator.batch.BEntryExitPoolCommonValidator;

/**
 * @Description: 【批量】审批终止
 */
public class BAuditTerminateOp extends HRDataBaseOp {



    @Override
     public void onPreparePropertys(PreparePropertysEventArgs args) {
        // Adds every field the later hooks read or write to the loaded set; a field left out here
        // would be absent from the data entities those hooks receive.
        List<String> fieldKeys = args.getFieldKeys();

        Collections.addAll(fieldKeys,
                "billstatus",
                "auditstatus",
                "modifier",
                "modifytime",

                "terminationidea",
                "terminater",
                "terminatedate",
                "entryentity",
                "entryentity.businessstatus",
                "applynum"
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
        DynamicObject[] dataEntities = args.getDataEntities();

        // The user id and timestamp are taken once, before the loop, so every bill in the batch
        // records the same terminator and date.
        long currUserId = RequestContext.get().getCurrUserId();
        Date currDate = new Date();

        for (DynamicObject dataEntity : dataEntities) {
            String billStatus = dataEntity.getString("billstatus");
            // Bills already in status "F" keep all their values, but they still go to the batch
            // update below together with the changed bills.
            if (!"F".equals(billStatus)) {
                //单据状态为F的不处理
                dataEntity.set("terminater", currUserId);
                dataEntity.set("terminatedate", currDate);
                dataEntity.set("terminationidea", ResManager.loadKDString("审批不同意并终止", "BAuditTerminateOp_0", "tdc-talp-opplugin"));
                dataEntity.set("billstatus", "E");

                DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
                for (DynamicObject entity : entryEntity) {
                    entity.set("businessstatus", EntryExitPoolStatusEnum.TERMINATED.getStatus());
                }

                // The apply count becomes zero for every terminated bill, whatever its row count
                // was.
                dataEntity.set("applynum", 0);
            }

        }
        // Saves the whole array, changed or not, inside the same transaction as the edits above.
        BEntryExitPoolApplicationService batchService = new BEntryExitPoolApplicationService();

        batchService.updateEntryExitPoolBills(dataEntities);


    }


    /**
     * 事务提交后操作
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        super.afterExecuteOperationTransaction(args);

        DynamicObject[] dataEntities = args.getDataEntities();
        // 需要同步的字段：单据状态 修改时间 修改人 审核状态 终止人 终止日期 终止意见
        List<String> fields = Lists.newArrayList("billstatus", "modifytime", "modifier", "auditstatus",
                "terminater", "terminatedate", "terminationidea");
        // 单据Id
        List<Long> batchIds = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getLong("id"))
                .collect(Collectors.toList());
        // Keyed by batch bill id so each child row can find its parent; if an id repeats, the
        // first entity wins.
        Map<Long, DynamicObject> idMapping = Arrays.stream(dataEntities).collect(Collectors
                .toMap(item -> item.getLong("id"), item -> item, (v1, v2) -> v1));

        // With no batch ids there is nothing to query, so the child sync is skipped entirely.
        if (HRCollUtil.isNotEmpty(batchIds)) {
            //批量查询子表数据
            DynamicObject[] dys = EntryExitPoolQueryHelper.queryByBatchIds("id,billstatus,modifytime,modifier,auditstatus,terminater,terminatedate,terminationidea,batchid",
                    batchIds);

            EntryExitPoolApplicationService singleService = new EntryExitPoolApplicationService();
            for (DynamicObject dy : dys) {
                DynamicObject dataEntity = idMapping.get(dy.getLong("batchid"));
                for (String field : fields) {
                    // Copies the seven listed fields unchanged from the parent, so modifier,
                    // modify time and audit status reach the children as they stand on the batch
                    // bill at this point.
                    dy.set(field, dataEntity.get(field));
                }
            }
            //批量同步
            singleService.updateEntryExitPoolBills(dys);
        }
    }

}
