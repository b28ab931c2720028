/*
 * Validates a batch of exit-pool bills on submit, using the same row loop as the entry validator
 * but without a quota check. If a bill's stored status differs from its loaded status, the
 * validator throws and the whole batch stops. Employment status for all row employees is fetched
 * once. Each row is then checked for being in service, duplicated within the bill, covered by an
 * earlier exit bill for the same pool and employee, and already out of the pool according to its
 * reserve-talent record. Errors are gathered by row seq, and passing rows move to awaiting exit
 * submit.
 */
package kd.tdc.talp.opplugin.validator.batch.exitpool;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.talp.business.servicehelper.BEntryExitPoolQueryHelper;
import kd.tdc.talp.business.servicehelper.EntryExitPoolQueryHelper;
import kd.tdc.talp.common.enums.entryexitpool.EntryExitPoolStatusEnum;
import kd.tdc.tdcs.bussiness.application.external.HrpiService;
import kd.tdc.tdcs.bussiness.queryhelper.TalentPoolQueryHelper;

public class BExitPoolSubmitOpValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        List<Long> pkIds = Arrays.stream(dataEntities).map(item -> item.getDataEntity().getLong("id")).collect(Collectors.toList());
        // One query reads the stored status of every bill in the batch, so the loop below needs no
        // per-bill query.
        DynamicObject[] bills = BEntryExitPoolQueryHelper.queryByIds("id,billstatus", pkIds);

        Map<Long, String> idStatusMapping = Arrays.stream(bills).collect(Collectors.toMap(item -> item.getLong("id"), item -> item.getString("billstatus"), (v1, v2) -> v1));

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dy = dataEntity.getDataEntity();
            // 提交或删除的单据>1时 任一条单据的单据状态发生改变 则终止提交操作
            String status = idStatusMapping.get(dy.getLong("id"));
            String billStatus = dy.getString("billstatus");
            if (!Objects.isNull(status) && !HRStringUtils.equals(status, billStatus)) {
                // Throwing here aborts validation for every bill in the batch, not only the stale
                // one.
                throw new KDBizException(ResManager.loadKDString("单据状态已改变，请重新加载页面。", "BEntryExitPoolCommonValidator_01",
                        "tdc-talp-opplugin", new Object[0]));
            }

            DynamicObjectCollection entryEntity = dy.getDynamicObjectCollection("entryentity");
            //先不校验 entryentity
            boolean anyMatch = entryEntity.stream().anyMatch(temp -> temp.getLong("talentpool.id") == 0 || temp.getLong("employee.id") == 0);
            // If any row has a zero pool or employee id, no row checks run for this bill; the
            // later bills of the batch are still checked.
            if (anyMatch) {
                continue;
            }

            Map<String, DynamicObject> keyMap = Maps.newHashMap();
            Map<String, String> errInfoMap = Maps.newHashMap();

            HrpiService hrpiService = new HrpiService();
            List<Object> empIds = entryEntity.stream().map(item -> item.get("employee_id")).collect(Collectors.toList());
            // 是否在职校验
            Map<Object, Object> checkEmployeeStatus = hrpiService.checkEmployeeStatus(Lists.newArrayList(empIds));

            for (DynamicObject entity : entryEntity) {
                if (HRObjectUtils.isEmpty(entity.getDynamicObject("employee"))) {
                    return;
                }
                long empId = entity.getDynamicObject("employee").getLong("id");

                StringBuilder errMsg = new StringBuilder();

                // 增加对员工状态的校验，如果员工非在职 则不允许提交
                Boolean isInCompany = (Boolean) checkEmployeeStatus.getOrDefault(empId, Boolean.FALSE);
                if (!isInCompany) {
                    errMsg.append(ResManager.loadKDString("该员工当前为非在职状态，无法提交。", "BEntryPoolSubmitOpValidator_4", "tdc-talp-opplugin", new Object[0]));
                    errInfoMap.put(String.valueOf(entity.get("seq")), errMsg.toString());
                    // A row whose employee is not in service is marked terminated and skips all
                    // later checks, so it carries only this message.
                    entity.set("businessstatus", EntryExitPoolStatusEnum.TERMINATED.getStatus());
                    continue;
                }

                long poolId = entity.getDynamicObject("talentpool").getLong("id");
                // The reserve-talent id drives the already-out-of-pool check below. The pool and
                // employee ids drive the duplicate check and the pending-bill check.
                long reserveTalentId = entity.getDynamicObject("reservetalent").getLong("id");
                String talentPoolName = entity.getString("talentpool.name");

                // 1.不允许同一分录重复
                DynamicObject obj = keyMap.get(poolId + "" + empId);
                if (Objects.isNull(obj)) {
                    keyMap.put(poolId + "" + empId, entity);
                } else {
                    errMsg.append(ResManager.loadKDString("第 {0} {1}行的拟出储备池、拟出池员工完全一致，请勿重复填写。",
                            "BExitPoolSubmitOpValidator_0", "tdc-talp-opplugin", new Object[]{obj.get("seq"), entity.get("seq")}));
                }

                String perName = entity.getString("person.name");
                // 2.是否重复校验
                boolean isExistsExitPoolBill = EntryExitPoolQueryHelper.isExistsExitPoolBill(entity.getLong("id"), poolId, empId);
                if (isExistsExitPoolBill) {
                    errMsg.append(ResManager.loadKDString("{0}已发起过相同的出池流程，请勿重复发起。", "BExitPoolSubmitOpValidator_1",
                            "tdc-talp-opplugin", new Object[]{perName}));
                } else {
                    // 3.是否已出池校验(储备人才->是否出池)
                    boolean reserveTalentIsOutPool = TalentPoolQueryHelper.reserveTalentIsOutPool(reserveTalentId);
                    if (reserveTalentIsOutPool) {
                        errMsg.append(ResManager.loadKDString("{0}在{1}是已出池状态，请勿重复发起。", "BExitPoolSubmitOpValidator_2",
                                "tdc-talp-opplugin", new Object[]{perName, talentPoolName}));
                    }
                }

                if (HRStringUtils.isNotEmpty(errMsg.toString())) {
                    errInfoMap.put(String.valueOf(entity.get("seq")), errMsg.toString());
                } else {
                    // 如果校验通过 且 未终止时 变更状态为 待提交出池
                    if (!EntryExitPoolStatusEnum.TERMINATED.getStatus().equals(entity.getString("businessstatus"))) {
                        entity.set("businessstatus", EntryExitPoolStatusEnum.BE_SUBMIT_OUT_TO_POOL.getStatus());
                    }
                }

            }

            if (!CollectionUtils.isEmpty(errInfoMap)) {
                // The seq-to-message map is serialized to Base64 and attached to the bill as a
                // single message.
                this.addMessage(dataEntity, SerializationUtils.serializeToBase64(errInfoMap));
            }
        }
    }
}
