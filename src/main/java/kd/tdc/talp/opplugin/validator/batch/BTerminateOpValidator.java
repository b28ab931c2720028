/*
 * Refuses to terminate a bill that has already finished: approved (C), disagreed and terminated (E)
 * or terminated (F). The fatal error goes on that bill only.
 */
package kd.tdc.talp.opplugin.validator.batch;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

public class BTerminateOpValidator extends HRDataBaseValidator {

    private static final List<String> FINISHED_STATUS = Arrays.asList("C", "E", "F");

    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            if (FINISHED_STATUS.contains(dataEntity.getDataEntity().getString("billstatus"))) {
                this.addMessage(dataEntity, ResManager.loadKDString("单据已结束，不能终止。", "BTerminateOpValidator_0",
                        "tdc-talp-opplugin", new Object[0]), ErrorLevel.FatalError);
            }
        }
    }
}
