/*
 * Reads talent pools and their reserve talents.
 */
package kd.tdc.tdcs.bussiness.queryhelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class TalentPoolQueryHelper {

    /**
     * TalentPoolApplicationService builds its helpers from these entity names, so the names used
     * for reading and saving stay the same.
     */
    public static final String TALENT_POOL = "tdcs_talentpool";

    public static final String RESERVE_TALENT = "tdcs_reservetalent";

    /**
     * Loads the pools whose ids are given, with only the listed fields;
     * TalentPoolApplicationService asks for id,inpoolnum before changing counts.
     */
    public static DynamicObject[] queryTalentPoolInfoByIds(String fields, List<Long> ids) {
        return new HRBaseServiceHelper(TALENT_POOL).query(fields, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /** A reserve talent of the pool and employee that is not out of the pool. */
    public static boolean isExistsInPoolReserveTalent(long poolId, long employeeId) {
        // A talent counts as in the pool while isoutpool is not true, the same test
        // runUpdateInPoolNumSchedule uses when recounting.
        QFilter filter = new QFilter("talentpool.id", "=", poolId)
                .and(new QFilter("employee.id", "=", employeeId))
                .and(new QFilter("isoutpool", "!=", true));
        return new HRBaseServiceHelper(RESERVE_TALENT).isExists(new QFilter[]{filter});
    }

    public static boolean reserveTalentIsOutPool(long reserveTalentId) {
        // True only for an existing talent marked out, so an unknown id gives false just as an
        // in-pool one does.
        QFilter filter = new QFilter("id", "=", reserveTalentId).and(new QFilter("isoutpool", "=", true));
        return new HRBaseServiceHelper(RESERVE_TALENT).isExists(new QFilter[]{filter});
    }
}
