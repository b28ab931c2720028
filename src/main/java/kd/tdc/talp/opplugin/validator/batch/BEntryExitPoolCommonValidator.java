/*
 * Rechecks each bill in the batch against its stored status before the operation goes on. One
 * query reads id and billstatus for all the bills, and the stored status is mapped by id. Each
 * bill's loaded status is then compared with its stored status. A mismatch is reported as a fatal
 * error on that bill only, so the other bills are still processed.
 */
package kd.tdc.talp.opplugin.validator.batch;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.talp.business.servicehelper.BEntryExitPoolQueryHelper;

public class BEntryExitPoolCommonValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        List<Long> pkIds = Arrays.stream(dataEntities).map(item -> item.getDataEntity().getLong("id")).collect(Collectors.toList());
        DynamicObject[] bills = BEntryExitPoolQueryHelper.queryByIds("id,billstatus", pkIds);

        // When ids repeat, the first stored status read is kept. A bill with no stored row maps to
        // null, and the null check below lets it pass.
        Map<Long, String> idStatusMapping = Arrays.stream(bills).collect(Collectors.toMap(item -> item.getLong("id"), item -> item.getString("billstatus"), (v1, v2) -> v1));

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dy = dataEntity.getDataEntity();
            // 提交或删除的单据>1时 任一条单据的单据状态发生改变 则终止提交操作
            String status = idStatusMapping.get(dy.getLong("id"));
            String billStatus = dy.getString("billstatus");
            if (!Objects.isNull(status) && !HRStringUtils.equals(status, billStatus)) {
                // The loaded status no longer matches the stored one, so the page data is out of
                // date and only this bill gets the fatal message.
                this.addMessage(dataEntity, ResManager.loadKDString("单据状态已改变，请重新加载页面。", "BEntryExitPoolCommonValidator_01",
                        "tdc-talp-opplugin", new Object[0]), ErrorLevel.FatalError);
            }
        }
    }
}
