/*
 * Handles a batch "terminate" for entry/exit pool batch bills. Before the transaction, a terminate
 * call carrying the isopcancel option "1" is cancelled outright. Inside the transaction, every
 * bill gets the current user and time as terminator and date, the termination opinion passed in
 * the operation option, status "F" and terminated rows, and the batch service saves them. After
 * the transaction, the child bills tied to each batch through batchid are queried, overwritten
 * with the batch's status, audit and termination fields, and saved through the single-bill
 * service.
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
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.talp.business.application.service.BEntryExitPoolApplicationService;
import kd.tdc.talp.business.application.service.EntryExitPoolApplicationService;
import kd.tdc.talp.business.servicehelper.EntryExitPoolQueryHelper;
import kd.tdc.talp.common.enums.entryexitpool.EntryExitPoolStatusEnum;
import kd.tdc.talp.opplugin.validator.batch.BEntryExitPoolCommonValidator;
import kd.tdc.talp.opplugin.validator.batch.BTerminateOpValidator;

/**
 * @Description: 【批量】终止
 */
public class BTerminationOp extends HRDataBaseOp {


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();

        // These are the fields the later hooks touch; applynum is not loaded because this
        // termination leaves it unchanged.
        Collections.addAll(fieldKeys,
                "billstatus",
                "auditstatus",
                "modifier",
                "modifytime",

                "terminationidea",
                "terminater",
                "terminatedate",
                "entryentity",
                "entryentity.businessstatus"
        );
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // The common checks are registered first, then the terminate-specific ones, both after
        // whatever the base class adds.
        super.onAddValidators(args);
        //通用校验器
        args.addValidator(new BEntryExitPoolCommonValidator());
        //终止校验器
        args.addValidator(new BTerminateOpValidator());
    }

    /**
     * 事务前操作
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        OperateOption option =getOption();
        // A missing isopcancel variable gives null, which never equals "1", so the operation goes
        // ahead.
        String isOpCancel = option.getVariableValue("isopcancel",null);
        String operationKey = args.getOperationKey();
        // Cancels only when both conditions hold, the operation key "terminate" and the flag "1";
        // any other key with the flag set still runs.
        if ("terminate".equals(operationKey) && HRStringUtils.equals(isOpCancel,"1")) {
            //带取消标记的终止操作在此取消
            args.setCancel(true);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();

        //终止理由
        String terminationReason = getOption().getVariableValue("terminationidea", " ");
        long currUserId = RequestContext.get().getCurrUserId();
        Date currDate = new Date();

        // No bill is skipped here: every entity is overwritten whatever its current status.
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("terminater", currUserId);
            dataEntity.set("terminatedate", currDate);
            dataEntity.set("terminationidea", terminationReason);
            // Status "F" is the value the audit-terminate op skips, so a bill terminated here is
            // left alone by that op.
            dataEntity.set("billstatus", "F");

            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject entity : entryEntity) {
                entity.set("businessstatus", EntryExitPoolStatusEnum.TERMINATED.getStatus());
            }
        }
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
        // Maps batch id to batch bill so each queried child can look up its parent; repeated ids
        // keep the first bill.
        Map<Long, DynamicObject> idMapping = Arrays.stream(dataEntities).collect(Collectors
                .toMap(item -> item.getLong("id"), item -> item, (v1, v2) -> v1));

        if (HRCollUtil.isNotEmpty(batchIds)) {
            //批量查询子表数据
            DynamicObject[] dys = EntryExitPoolQueryHelper.queryByBatchIds("id,billstatus,modifytime,modifier,auditstatus,terminater,terminatedate,terminationidea,batchid",
                    batchIds);

            EntryExitPoolApplicationService singleService = new EntryExitPoolApplicationService();
            for (DynamicObject dy : dys) {
                // The children were queried only for ids in this map, so the lookup is by the same
                // batch ids.
                DynamicObject dataEntity = idMapping.get(dy.getLong("batchid"));
                for (String field : fields) {
                    dy.set(field, dataEntity.get(field));
                }
            }
            //批量同步
            singleService.updateEntryExitPoolBills(dys);
        }
    }

}
