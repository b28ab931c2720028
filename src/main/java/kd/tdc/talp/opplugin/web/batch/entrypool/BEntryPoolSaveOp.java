/*
 * Saves a batch "enter talent pool" application. Inside the transaction, the apply count is set to
 * the number of rows. At the end of the transaction, every child bill linked to each batch is
 * given the batch's number, status, creator, dates, modifier, organization and audit status, then
 * saved through the single-bill service, so child data follows the batch bill on every save.
 */
package kd.tdc.talp.opplugin.web.batch.entrypool;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.talp.business.application.service.EntryExitPoolApplicationService;
import kd.tdc.talp.business.servicehelper.EntryExitPoolQueryHelper;
import kd.tdc.talp.opplugin.validator.batch.BEntryExitPoolCommonValidator;

/**
 * @Description: 【批量】入人才池申请-保存
 */
public class BEntryPoolSaveOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();

        Collections.addAll(fieldKeys,
                "billstatus",
                "auditstatus",
                "modifier",
                "modifytime",

                "billno",
                "creator",
                "createtime",
                "org",

                "applynum",

                "entryentity"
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
        for (DynamicObject dataEntity : dataEntities) {
            // Counts all rows, so a bill with no rows is saved with applynum 0.
            dataEntity.set("applynum", dataEntity.getDynamicObjectCollection("entryentity").size());
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);

        DynamicObject[] dataEntities = args.getDataEntities();
        List<String> fields = Lists.newArrayList("billno", "billstatus", "creator", "createtime", "modifytime", "modifier", "org","auditstatus");
        for (DynamicObject dataEntity : dataEntities) {

            //查询该批量单据下的子表数据
            DynamicObject[] dys = EntryExitPoolQueryHelper.queryByBatchId("id,billno,billstatus,creator,createtime,modifytime,modifier,org,auditstatus",
                    dataEntity.getLong("id"));

            // Each queried child already belongs to this batch, so no id mapping is needed; the
            // eight fields are copied straight from the enclosing bill.
            for (DynamicObject dy : dys) {
                for (String field : fields) {
                    dy.set(field, dataEntity.get(field));
                }
            }

            EntryExitPoolApplicationService singleService = new EntryExitPoolApplicationService();

            singleService.updateEntryExitPoolBills(dys);
        }

    }

}
