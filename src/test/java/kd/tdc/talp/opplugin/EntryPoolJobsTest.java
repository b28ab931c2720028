/*
 * Drives each step of a batch entry-to-pool bill through the operation engine and checks the batch
 * bill, its rows, the single bill kept for each row, the reserve talents and the pool counts. Each
 * test sets up with store and bill, runs one operation, then reads results back with find and
 * rowStatus. Row statuses follow EntryExitPoolStatusEnum: 1 awaiting submit, 2 entering, 3 in pool
 * and 7 terminated.
 */
package kd.tdc.talp.opplugin;

import static kd.tdc.talp.opplugin.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.talp.opplugin.web.batch.entrypool.BEntryPoolAuditCompletedOp;
import kd.tdc.talp.opplugin.web.batch.entrypool.BEntryPoolSaveOp;
import kd.tdc.talp.opplugin.web.batch.entrypool.BEntryPoolSubmitEffectOp;
import kd.tdc.talp.opplugin.web.batch.entrypool.BEntryPoolSubmitOp;
import kd.tdc.talp.opplugin.web.batch.entrypool.BEntryPoolUnSubmitOp;

class EntryPoolJobsTest {

    @Test
    void saveCountsRowsAndCopiesHeaderOntoSingleBills() {
        store("");
        // Row arguments are id, pool, employee, opinion and status; opinion 1 agrees, as in
        // AgreeStatusEnum.
        bill(100, "A", row(101, 1, 11, "1", "1"), row(102, 2, 12, "1", "1"));

        assertTrue(run("save", new BEntryPoolSaveOp()).committed());

        // applynum counts every row, so two rows give 2.
        assertEquals(2, find(BATCH, 100).getLong("applynum"));
        // Header fields reach the single bills on save: billno B100 and the fixture's creator 7,
        // neither of which bill writes onto them.
        assertEquals("B100", find(SINGLE, 102).getString("billno"));
        assertEquals(7, find(SINGLE, 101).getLong("creator"));
    }

    @Test
    void submitMovesRowsIntoPoolAndStampsSubmitter() {
        store("");
        bill(100, "A", row(101, 1, 11, "1", "1"), row(102, 2, 12, "0", "1"));

        run("submit", new BEntryPoolSubmitOp());

        DynamicObject bill = find(BATCH, 100);
        assertEquals("B", bill.getString("billstatus"));
        assertEquals(USER, bill.getLong("submitter"));
        // Submit moves every row to 2, entering, including row 102, whose opinion is 0.
        assertEquals("2", rowStatus(100, 0));
        assertEquals("2", rowStatus(100, 1));
        assertEquals("B", find(SINGLE, 101).getString("billstatus"));
        // The submitter is stamped on single bills as well as on the batch bill, using the
        // fixture's current user 9.
        assertEquals(USER, find(SINGLE, 102).getLong("submitter"));
    }

    @Test
    void submitEffectSettlesRowsAndFillsThePool() {
        store("");
        // The three rows cover three outcomes: agree with a past date, agree with a future date,
        // and disagree.
        DynamicObject later = row(102, 2, 12, "1", "1");
        later.set("intopooldate", FUTURE);
        bill(100, "A", row(101, 1, 11, "1", "1"), later, row(103, 2, 13, "0", "1"));

        run("submiteffect", new BEntryPoolSubmitEffectOp());

        DynamicObject bill = find(BATCH, 100);
        assertEquals("C", bill.getString("billstatus"));
        assertEquals(3, bill.getLong("applynum"));
        // approvenum counts the agreeing rows, 2 of 3, whatever their date.
        assertEquals(2, bill.getLong("approvenum"));
        assertEquals("3", rowStatus(100, 0));
        // The future-dated agreeing row stays entering, 2, instead of settling at 3.
        assertEquals("2", rowStatus(100, 1));
        assertEquals("7", rowStatus(100, 2));
        DynamicObject[] reserveTalents = reserveTalents();
        // Only employee 11's settled row yields a reserve talent, sourced from bill 100 and not
        // out of the pool.
        assertEquals(1, reserveTalents.length);
        assertEquals(11, reserveTalents[0].getLong("employee.id"));
        assertEquals(100, reserveTalents[0].getLong("sourcebill"));
        assertEquals(Boolean.FALSE, reserveTalents[0].get("isoutpool"));
        // Pool 1 goes from 3 to 4, one settled row added to the stored count; pool 2 stays 0
        // because its only agreeing row is future-dated.
        assertEquals(4, find("tdcs_talentpool", 1).getLong("inpoolnum"));
        assertEquals(0, find("tdcs_talentpool", 2).getLong("inpoolnum"));
        DynamicObject disagreed = find(SINGLE, 103);
        // The disagreeing row's single bill is closed as C with a terminater and the fixed idea,
        // while the settled row's single bill gets no terminater.
        assertEquals("C", disagreed.getString("billstatus"));
        assertEquals(USER, disagreed.getLong("terminater"));
        assertEquals("不同意并终止", disagreed.getString("terminationidea"));
        assertNull(find(SINGLE, 101).get("terminater"));
    }

    @Test
    void unsubmitReturnsRowsButKeepsTerminatedOnes() {
        store("");
        // Row 102 is already terminated, 7, before unsubmit runs.
        bill(100, "B", row(101, 1, 11, "1", "2"), row(102, 1, 12, "1", "7"));

        run("unsubmit", new BEntryPoolUnSubmitOp());

        assertEquals("A", find(BATCH, 100).getString("billstatus"));
        assertEquals("1", rowStatus(100, 0));
        // Unsubmit returns entering rows to 1 but leaves a terminated row as it is.
        assertEquals("7", rowStatus(100, 1));
    }

    @Test
    void auditCompletedCreatesReserveTalentsAndRecountsThePool() {
        store("");
        bill(100, "B", row(101, 1, 11, "1", "2"), row(102, 1, 12, "0", "2"));

        run("audit", new BEntryPoolAuditCompletedOp());

        DynamicObject bill = find(BATCH, 100);
        assertEquals("C", bill.getString("billstatus"));
        assertEquals(2, bill.getLong("applynum"));
        assertEquals(1, bill.getLong("approvenum"));
        assertEquals("3", rowStatus(100, 0));
        assertEquals("7", rowStatus(100, 1));
        assertEquals(1, reserveTalents().length);
        // The expected 1, not 3 + 1, means audit sets the count from the reserve talents in the
        // store, and only the one just created exists here; submit-effect instead adds to the
        // stored 3.
        assertEquals(1, find("tdcs_talentpool", 1).getLong("inpoolnum"));
        DynamicObject single = find(SINGLE, 101);
        assertEquals(USER, single.getLong("auditor"));
        assertNotNull(single.getDate("auditdate"));
        assertEquals(USER, find(SINGLE, 102).getLong("terminater"));
        // The disagreeing row's terminate date equals the agreeing row's audit date, so both are
        // stamped with one time value per run.
        assertEquals(single.getDate("auditdate"), find(SINGLE, 102).getDate("terminatedate"));
    }
}
