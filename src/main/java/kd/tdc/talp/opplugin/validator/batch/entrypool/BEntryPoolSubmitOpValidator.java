/*
 * Validates a batch of entry-pool bills on submit, row by row. If a bill's stored status differs
 * from its loaded status, the validator throws, which stops the whole batch. Otherwise it works
 * out the seats left in each talent pool and fetches employment status for all row employees in
 * one call. Each row is then checked for being in service, duplicated within the bill, already
 * covered by an entry bill or pool membership, and within quota. Errors are collected by row seq,
 * and the business status of each row is updated as it goes.
 */
package kd.tdc.talp.opplugin.validator.batch.entrypool;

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

public class BEntryPoolSubmitOpValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        List<Long> pkIds = Arrays.stream(dataEntities).map(item -> item.getDataEntity().getLong("id")).collect(Collectors.toList());
        // One query loads the current stored status of every bill in the batch, so the per-bill
        // loop compares against fresh data without running a query per bill.
        DynamicObject[] bills = BEntryExitPoolQueryHelper.queryByIds("id,billstatus", pkIds);

        Map<Long, String> idStatusMapping = Arrays.stream(bills).collect(Collectors.toMap(item -> item.getLong("id"), item -> item.getString("billstatus"), (v1, v2) -> v1));

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dy = dataEntity.getDataEntity();
            // 提交或删除的单据>1时 任一条单据的单据状态发生改变 则终止提交操作
            String status = idStatusMapping.get(dy.getLong("id"));
            String billStatus = dy.getString("billstatus");
            if (!Objects.isNull(status) && !HRStringUtils.equals(status, billStatus)) {
                // The shared status validator adds a message, but this one throws, so one stale
                // bill aborts validation for every bill in the batch.
                throw new KDBizException(ResManager.loadKDString("单据状态已改变，请重新加载页面。", "BEntryExitPoolCommonValidator_01",
                        "tdc-talp-opplugin", new Object[0]));
            }

            DynamicObjectCollection entryEntity = dy.getDynamicObjectCollection("entryentity");

            //先不校验 entryentity
            boolean anyMatch = entryEntity.stream().anyMatch(temp -> temp.getLong("talentpool.id") == 0 || temp.getLong("employee.id") == 0);
            // If any row has a zero pool or employee id, none of the row checks below run for this
            // bill; the later bills of the batch are still checked.
            if (anyMatch) {
                continue;
            }

            // 拟入库个数为-1 不做校验
            // 同一个池子 拟入库 submit校验名额数
            Map<Long, List<DynamicObject>> groupByTalentPool = entryEntity.stream().collect(Collectors.groupingBy(entity -> entity.getDynamicObject("talentpool").getLong("id")));
            DynamicObject[] talentPoolDys = TalentPoolQueryHelper.queryTalentPoolInfoByIds("id,inpoolnum,personnumlimit,islimitpersonnum", Lists.newArrayList(groupByTalentPool.keySet()));
            // Seats left per pool: when islimitpersonnum is "1", the value is the limit minus the
            // current count, floored at 0. A limit of 10 with 8 in the pool gives 2; with 12 in
            // the pool it gives 0. Any other flag gives -1, which the quota check treats as
            // unlimited.
            Map<Long, Integer> poolNumMapping = Arrays.stream(talentPoolDys).collect(Collectors.toMap(poolDy -> poolDy.getLong("id"), poolDy -> {
                String isLimitPersonNum = poolDy.getString("islimitpersonnum");
                if ("1".equals(isLimitPersonNum)) {
                    int inPoolNum = poolDy.getInt("inpoolnum");
                    int perNumLimit = poolDy.getInt("personnumlimit");
                    return inPoolNum <= perNumLimit ? (perNumLimit - inPoolNum) : 0;
                }
                return -1;
            }, (v1, v2) -> v1));

            Map<String, DynamicObject> keyMap = Maps.newHashMap();
            Map<String, String> errInfoMap = Maps.newHashMap();
            List<Object> empIds = entryEntity.stream().map(item -> item.get("employee_id")).collect(Collectors.toList());
            HrpiService hrpiService = new HrpiService();
            // Employment status for every row employee is fetched once, before the row loop. Each
            // row then does a map lookup, and an employee missing from the result counts as not in
            // service.
            Map<Object, Object> checkEmployeeStatus = hrpiService.checkEmployeeStatus(Lists.newArrayList(empIds));
            for (DynamicObject entity : entryEntity) {
                if (HRObjectUtils.isEmpty(entity.getDynamicObject("employee"))) {
                    String errMsg = ResManager.loadKDString("请填写“拟入池员工”。", "SaveOpValidator_03", "tdc-talp-opplugin", new Object[0]);
                    throw new KDBizException(errMsg);
                }

                long empId = entity.getDynamicObject("employee").getLong("id");
                StringBuilder errMsg = new StringBuilder();
                // 增加对员工状态的校验，如果员工非在职 则不允许提交
                Boolean isInCompany = (Boolean) checkEmployeeStatus.getOrDefault(empId, Boolean.FALSE);
                if (!isInCompany) {
                    errMsg.append(ResManager.loadKDString("该员工当前为非在职状态，无法提交。", "BEntryPoolSubmitOpValidator_4", "tdc-talp-opplugin", new Object[0]));
                    // A row whose employee is not in service is marked terminated and skips every
                    // later check, so this is the only message it carries.
                    entity.set("businessstatus", EntryExitPoolStatusEnum.TERMINATED.getStatus());
                    errInfoMap.put(String.valueOf(entity.get("seq")), errMsg.toString());
                    continue;
                }
                long poolId = entity.getDynamicObject("talentpool").getLong("id");
                String talentPoolName = entity.getString("talentpool.name");

                // 1.不允许同一分录重复
                DynamicObject obj = keyMap.get(poolId + "" + empId);
                if (Objects.isNull(obj)) {
                    keyMap.put(poolId + "" + empId, entity);
                } else {
                    errMsg.append(ResManager.loadKDString("第 {0} {1}行的拟入储备池、拟入池员工完全一致，请勿重复填写。",
                            "BEntryPoolSubmitOpValidator_0", "tdc-talp-opplugin", new Object[]{obj.get("seq"), entity.get("seq")}));
                }
                // 2.同一池子的同一人员 已经发起了入池操作 则不允许再次发起
                boolean isExistsEntryPoolBill = EntryExitPoolQueryHelper.isExistsEntryPoolBill(entity.getLong("id"), poolId, empId);
                String perName = entity.getString("person.name");
                if (isExistsEntryPoolBill) {
                    errMsg.append(ResManager.loadKDString("{0}已发起过相同的入池流程，请勿重复发起。", "BEntryPoolSubmitOpValidator_1",
                            "tdc-talp-opplugin", new Object[]{perName}));
                } else {
                    // 3.同一池子的同一储备人才 已经在池内，不能再入池
                    boolean isExistsInPoolReserveTalent = TalentPoolQueryHelper.isExistsInPoolReserveTalent(poolId, empId);
                    if (isExistsInPoolReserveTalent) {
                        errMsg.append(ResManager.loadKDString("{0}已在{1}中，请勿重复发起。", "BEntryPoolSubmitOpValidator_2",
                                "tdc-talp-opplugin", new Object[]{perName, talentPoolName}));
                    }
                }

                /*
                 * 4.本次提交个数超过人数限制
                 * 入池-校验人才池的人数限制
                 */
                List<DynamicObject> poolDys = groupByTalentPool.get(poolId);
                Integer residualNum = poolNumMapping.get(poolId);
                // The count covers every row of this bill that targets the pool, including
                // duplicates. With 2 seats left and 3 rows for one pool, each of those rows that
                // reached this point gets the message.
                if (residualNum != -1 && poolDys.size() > residualNum) {
                    errMsg.append(ResManager.loadKDString("本次提交的人员数量已超过{0}人数限制，无法提交入池申请。",
                            "BEntryPoolSubmitOpValidator_3", "tdc-talp-opplugin", new Object[]{talentPoolName}));
                }

                if (HRStringUtils.isNotEmpty(errMsg.toString())) {
                    errInfoMap.put(String.valueOf(entity.get("seq")), errMsg.toString());
                } else {
                    // 如果校验通过 且 未终止时 变更状态为 待提交入池
                    if (!EntryExitPoolStatusEnum.TERMINATED.getStatus().equals(entity.getString("businessstatus"))) {
                        entity.set("businessstatus", EntryExitPoolStatusEnum.BE_SUBMIT_INTO_POOL.getStatus());
                    }
                }
            }

            if (!CollectionUtils.isEmpty(errInfoMap)) {
                // The whole seq-to-message map is attached to the bill as one Base64-serialized
                // message, not as separate text per row.
                this.addMessage(dataEntity, SerializationUtils.serializeToBase64(errInfoMap));
            }
        }
    }
}
