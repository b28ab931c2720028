/*
 * Saves a batch exit bill and pushes its header onto the single exit bills linked to it. Before
 * the save it stores the entry row count in applynum. After the save, for each batch bill, it
 * queries the single bills by batch id, copies the batch header fields onto them and saves them.
 * Entry row data is not changed here.
 */
package kd.tdc.talp.opplugin.web.batch.exitpool;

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
 * @desc  批量退出人才池保存op
 */
public class BExitPoolSaveOp extends HRDataBaseOp {
    /**
     * Only header fields and the entry collection are loaded, because the rows are only counted.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        Collections.addAll(fieldKeys, "billstatus","auditstatus","modifier","modifytime",
                "billno","creator","createtime","org","applynum",
                "entryentity");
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
        for (DynamicObject dataEntity : dataEntities) {
            // applynum becomes the row count, so four rows give 4 and an empty entry gives 0.
            dataEntity.set("applynum",dataEntity.getDynamicObjectCollection("entryentity").size());
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        //更新普通业务单据
        for (DynamicObject dataEntity : dataEntities) {
            // The single bills are queried once per batch bill. The selected columns match the
            // copied field list, so every set below targets a loaded property.
            DynamicObject[] dys = EntryExitPoolQueryHelper.queryByBatchId("id,billno,billstatus,creator,createtime,modifytime,modifier,org,auditstatus",dataEntity.getLong("id"));
            List<String> fields = Lists.newArrayList("billno","billstatus","creator","createtime","modifytime","modifier","org","auditstatus");
            for (DynamicObject dy : dys) {
                for (String field : fields) {
                    dy.set(field,dataEntity.get(field));
                }
            }
            EntryExitPoolApplicationService singleService = new EntryExitPoolApplicationService();
            // Each batch bill's single bills are saved before the next batch bill is processed.
            singleService.updateEntryExitPoolBills(dys);
        }
    }

}
