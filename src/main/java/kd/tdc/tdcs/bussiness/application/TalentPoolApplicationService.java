/*
 * Keeps talent pools and their reserve talents in step with entry/exit pool bills: creates the
 * reserve talents of rows entering a pool, takes those of rows leaving out of it, and keeps each
 * pool's in-pool count.
 */
package kd.tdc.tdcs.bussiness.application;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.tdcs.bussiness.queryhelper.TalentPoolQueryHelper;

public class TalentPoolApplicationService {

    private final HRBaseServiceHelper talentPoolHelper = new HRBaseServiceHelper(TalentPoolQueryHelper.TALENT_POOL);

    private final HRBaseServiceHelper reserveTalentHelper = new HRBaseServiceHelper(TalentPoolQueryHelper.RESERVE_TALENT);

    /** A new reserve talent for each row, in the row's pool, sourced from the bill. */
    public void batchGenerateReserveTalentColl(DynamicObject bill, List<DynamicObject> rows) {
        List<DynamicObject> reserveTalents = new ArrayList<>();
        for (DynamicObject row : rows) {
            DynamicObject reserveTalent = new DynamicObject();
            for (String field : new String[]{"talentpool", "employee", "person", "talentfile", "intopooltype", "intopooldate", "intopoolreason"}) {
                reserveTalent.set(field, row.get(field));
            }
            reserveTalent.set("isoutpool", false);
            reserveTalent.set("sourcebill", bill.getLong("id"));
            reserveTalents.add(reserveTalent);
        }
        reserveTalentHelper.save(reserveTalents.toArray(new DynamicObject[0]));
    }

    public void batchAddInPoolNum(Map<Long, List<DynamicObject>> rowsByPool) {
        changeInPoolNum(rowsByPool, 1);
    }

    public void batchSubtractInPoolNum(Map<Long, List<DynamicObject>> rowsByPool) {
        changeInPoolNum(rowsByPool, -1);
    }

    private void changeInPoolNum(Map<Long, List<DynamicObject>> rowsByPool, int sign) {
        DynamicObject[] pools = TalentPoolQueryHelper.queryTalentPoolInfoByIds("id,inpoolnum", new ArrayList<>(rowsByPool.keySet()));
        for (DynamicObject pool : pools) {
            pool.set("inpoolnum", pool.getLong("inpoolnum") + sign * rowsByPool.get(pool.getLong("id")).size());
        }
        talentPoolHelper.save(pools);
    }

    /** Each row's reserve talent goes out of the pool, with the row's type, date and reason. */
    public void updateReserveTalentColl(DynamicObject bill, List<DynamicObject> rows) {
        Map<Long, DynamicObject> rowByReserveTalent = rows.stream()
                .collect(Collectors.toMap(row -> row.getLong("reservetalent.id"), Function.identity(), (v1, v2) -> v1));
        DynamicObject[] reserveTalents = reserveTalentHelper.query("id,isoutpool,outofpooltype,outofpooldate,outofpoolreason",
                new QFilter[]{new QFilter("id", "in", new ArrayList<>(rowByReserveTalent.keySet()))});
        for (DynamicObject reserveTalent : reserveTalents) {
            DynamicObject row = rowByReserveTalent.get(reserveTalent.getLong("id"));
            reserveTalent.set("isoutpool", true);
            for (String field : new String[]{"outofpooltype", "outofpooldate", "outofpoolreason"}) {
                reserveTalent.set(field, row.get(field));
            }
        }
        reserveTalentHelper.save(reserveTalents);
    }

    /** Recounts each named pool once, as its reserve talents not out of the pool. */
    public void runUpdateInPoolNumSchedule(List<Long> poolIds) {
        DynamicObject[] pools = TalentPoolQueryHelper.queryTalentPoolInfoByIds("id,inpoolnum", poolIds);
        for (DynamicObject pool : pools) {
            QFilter filter = new QFilter("talentpool.id", "=", pool.getLong("id")).and(new QFilter("isoutpool", "!=", true));
            pool.set("inpoolnum", (long) reserveTalentHelper.query("id", new QFilter[]{filter}).length);
        }
        talentPoolHelper.save(pools);
    }
}
