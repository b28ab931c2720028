/*
 * Runs the two ways a batch bill is ended, a user terminate carrying an idea and an
 * approval-refused terminate, and checks the bill, its rows and its single bills. Both use run, so
 * every bill in the store takes part in the operation.
 */
package kd.tdc.talp.opplugin;

import static kd.tdc.talp.opplugin.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.talp.opplugin.web.batch.BAuditTerminateOp;
import kd.tdc.talp.opplugin.web.batch.BTerminationOp;

class TerminateJobsTest {

    @Test
    void terminateEndsBillRowsAndSingleBillsWithTheGivenIdea() {
        store("");
        bill(100, "B", row(101, 1, 11, "1", "2"));

        // The idea comes in as an operation variable and is copied onto both the bill and its
        // single bill.
        run("terminate", new BTerminationOp(), "terminationidea", "no longer needed");

        DynamicObject bill = find(BATCH, 100);
        assertEquals("F", bill.getString("billstatus"));
        assertEquals("no longer needed", bill.getString("terminationidea"));
        assertEquals(USER, bill.getLong("terminater"));
        assertEquals("7", rowStatus(100, 0));
        DynamicObject single = find(SINGLE, 101);
        assertEquals("F", single.getString("billstatus"));
        assertEquals("no longer needed", single.getString("terminationidea"));
    }

    @Test
    void auditTerminateEndsOpenBillsAndLeavesTerminatedOnes() {
        store("");
        bill(100, "B", row(101, 1, 11, "1", "2"), row(102, 1, 12, "1", "2"));
        // Bill 200 is already terminated, F, to show that auditterminate passes it by.
        bill(200, "F", row(201, 1, 13, "1", "2"));

        run("auditterminate", new BAuditTerminateOp());

        DynamicObject bill = find(BATCH, 100);
        assertEquals("E", bill.getString("billstatus"));
        // applynum is 0 after approval is refused, not the row count 2.
        assertEquals(0, bill.getLong("applynum"));
        assertEquals("审批不同意并终止", bill.getString("terminationidea"));
        assertEquals("7", rowStatus(100, 1));
        assertEquals("E", find(SINGLE, 102).getString("billstatus"));
        assertEquals(USER, find(SINGLE, 101).getLong("terminater"));
        DynamicObject terminated = find(BATCH, 200);
        assertEquals("F", terminated.getString("billstatus"));
        // The already-terminated bill gets no terminater and its row keeps status 2.
        assertNull(terminated.get("terminater"));
        assertEquals("2", rowStatus(200, 0));
    }
}
