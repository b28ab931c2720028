/*
 * Drives a batch exit-from-pool bill through save, submit, submit-effect and audit, checking the
 * rows, the single bills, the reserve talents taken out and pool 1's count. Each test starts from
 * the same three in-pool reserve talents, whose ids follow the fixture's 500-plus-employee rule,
 * so each row already points at its talent. Statuses here are 4 awaiting exit submit, 5 leaving, 6
 * out and 7 terminated.
 */
package kd.tdc.talp.opplugin;

import static kd.tdc.talp.opplugin.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.talp.opplugin.web.batch.exitpool.BExitPoolAuditCompletedOp;
import kd.tdc.talp.opplugin.web.batch.exitpool.BExitPoolSaveOp;
import kd.tdc.talp.opplugin.web.batch.exitpool.BExitPoolSubmitEffectOp;
import kd.tdc.talp.opplugin.web.batch.exitpool.BExitPoolSubmitOp;

class ExitPoolJobsTest {

    /** Employees 11, 12 and 13 are reserve talents 511, 512 and 513 of pool 1. */
    private static void storeWithReserveTalents() {
        // Pool 1's stored count of 3 matches these three talents, so adding to the count and
        // recounting start from the same value.
        store("""
                {"id": 511, "talentpool": {"id": 1}, "employee": {"id": 11}, "isoutpool": false},
                {"id": 512, "talentpool": {"id": 1}, "employee": {"id": 12}, "isoutpool": false},
                {"id": 513, "talentpool": {"id": 1}, "employee": {"id": 13}, "isoutpool": false}""");
    }

    @Test
    void saveCountsRowsAndCopiesHeaderOntoSingleBills() {
        storeWithReserveTalents();
        // A single exit row awaiting submit, so save should count 1 and copy the bill number.
        bill(100, "A", row(101, 1, 11, "1", "4"));

        run("save", new BExitPoolSaveOp());

        assertEquals(1, find(BATCH, 100).getLong("applynum"));
        assertEquals("B100", find(SINGLE, 101).getString("billno"));
    }

    @Test
    void submitMovesRowsOutToPool() {
        storeWithReserveTalents();
        bill(100, "A", row(101, 1, 11, "1", "4"), row(102, 1, 12, "0", "4"));

        run("submit", new BExitPoolSubmitOp());

        assertEquals("B", find(BATCH, 100).getString("billstatus"));
        // Submit moves both rows to 5, leaving, whether the opinion agrees or not.
        assertEquals("5", rowStatus(100, 0));
        assertEquals("5", rowStatus(100, 1));
        assertEquals(USER, find(SINGLE, 102).getLong("submitter"));
    }

    @Test
    void submitEffectTakesReserveTalentsOutAndCountsThePoolDown() {
        storeWithReserveTalents();
        // The three rows cover three outcomes: leave with a past date and a reason, leave with a
        // future date, and disagree.
        DynamicObject later = row(102, 1, 12, "1", "4");
        later.set("outofpooldate", FUTURE);
        DynamicObject leaving = row(101, 1, 11, "1", "4");
        leaving.set("outofpoolreason", "moved on");
        bill(100, "A", leaving, later, row(103, 1, 13, "0", "4"));

        run("submiteffect", new BExitPoolSubmitEffectOp());

        DynamicObject bill = find(BATCH, 100);
        assertEquals("C", bill.getString("billstatus"));
        assertEquals(2, bill.getLong("approvenum"));
        assertEquals("6", rowStatus(100, 0));
        // The future-dated row stays leaving, 5, and its talent 512 stays in the pool.
        assertEquals("5", rowStatus(100, 1));
        assertEquals("7", rowStatus(100, 2));
        DynamicObject out = find("tdcs_reservetalent", 511);
        assertEquals(Boolean.TRUE, out.get("isoutpool"));
        // The talent takes both the reason and the past date from its row.
        assertEquals("moved on", out.getString("outofpoolreason"));
        assertEquals(PAST, out.getDate("outofpooldate"));
        assertEquals(Boolean.FALSE, find("tdcs_reservetalent", 512).get("isoutpool"));
        // Pool 1 goes from 3 to 2: only the one settled row is subtracted.
        assertEquals(2, find("tdcs_talentpool", 1).getLong("inpoolnum"));
        assertEquals(USER, find(SINGLE, 103).getLong("terminater"));
    }

    @Test
    void auditCompletedTakesReserveTalentsOutAndRecountsThePool() {
        storeWithReserveTalents();
        bill(100, "B", row(101, 1, 11, "1", "5"), row(102, 1, 12, "0", "5"));

        run("audit", new BExitPoolAuditCompletedOp());

        DynamicObject bill = find(BATCH, 100);
        assertEquals("C", bill.getString("billstatus"));
        assertEquals(1, bill.getLong("approvenum"));
        assertEquals("6", rowStatus(100, 0));
        assertEquals("7", rowStatus(100, 1));
        assertEquals(Boolean.TRUE, find("tdcs_reservetalent", 511).get("isoutpool"));
        // Pool 1 ends at 2 whether one is subtracted from 3 or talents 512 and 513 are recounted,
        // so this check does not tell the two apart.
        assertEquals(2, find("tdcs_talentpool", 1).getLong("inpoolnum"));
        assertEquals("C", find(SINGLE, 101).getString("billstatus"));
        assertEquals(USER, find(SINGLE, 102).getLong("terminater"));
    }
}
