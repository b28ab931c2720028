/*
 * Checks the submit, save and terminate validators of the batch bills through the engine: which
 * rows get errors and what those errors stop. Row errors come back as one Error-level message
 * whose text decodes to a map from row seq to message. A changed bill status gives a FatalError on
 * save but an exception on submit. Bills passed to execute are read from the store and some are
 * then edited in memory so they no longer match it.
 */
package kd.tdc.talp.opplugin;

import static kd.tdc.talp.opplugin.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.engine.DataStore;
import kd.bos.engine.OperationEngine;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.OperationValidator;
import kd.bos.exception.KDBizException;
import kd.tdc.talp.opplugin.web.batch.BTerminationOp;
import kd.tdc.talp.opplugin.web.batch.entrypool.BEntryPoolSaveOp;
import kd.tdc.talp.opplugin.web.batch.entrypool.BEntryPoolSubmitOp;
import kd.tdc.talp.opplugin.web.batch.exitpool.BExitPoolSubmitOp;

class ValidatorRulesTest {

    /**
     * Fails the test unless exactly one Error message came back, then returns its decoded
     * seq-to-message map.
     */
    private static Map<String, String> onlyErrorMap(OperationEngine.Result result) throws Exception {
        assertEquals(1, result.messages().size());
        OperationValidator.Message message = result.messages().get(0);
        assertEquals(ErrorLevel.Error, message.level());
        return decode(message.text());
    }

    @Test
    void entrySubmitCollectsRowErrorsAndKeepsTheBillOut() throws Exception {
        // Talent 600 already puts employee 13 in unlimited pool 2.
        store("{\"id\": 600, \"talentpool\": {\"id\": 2}, \"employee\": {\"id\": 13}, \"isoutpool\": false}");
        // Rows by seq: 1 is employee 14, not in service; 2 and 3 repeat pool 2 with employee 11; 4
        // meets bill 900's entering row; 5 meets talent 600; 6 to 8 put three people into pool 1,
        // which has 2 seats.
        bill(100, "A", row(101, 2, 14, "1", "1"), row(102, 2, 11, "1", "1"), row(103, 2, 11, "1", "1"),
                row(104, 2, 12, "1", "1"), row(105, 2, 13, "1", "1"),
                row(106, 1, 11, "1", "1"), row(107, 1, 12, "1", "1"), row(108, 1, 13, "1", "1"));
        // Bill 900 is outside the operation, but its row 901, entering pool 2 for employee 12,
        // counts as a bill already in flight.
        bill(900, "B", row(901, 2, 12, "1", "2"));
        DynamicObject[] bills = {find(BATCH, 100)};

        OperationEngine.Result result = OperationEngine.execute(BATCH, "submit", new BEntryPoolSubmitOp(), bills, new OperateOption());

        String quota = "本次提交的人员数量已超过P1人数限制，无法提交入池申请。";
        // Only the later duplicate, seq 3, is flagged, and every row over pool 1's quota gets the
        // same message; employee 11 appearing in both pools is not a duplicate.
        assertEquals(Map.of(
                "1", "该员工当前为非在职状态，无法提交。",
                "3", "第 2 3行的拟入储备池、拟入池员工完全一致，请勿重复填写。",
                "4", "E12已发起过相同的入池流程，请勿重复发起。",
                "5", "E13已在P2中，请勿重复发起。",
                "6", quota, "7", quota, "8", quota), onlyErrorMap(result));
        // The not-in-service row is set to 7 on the passed-in bill even though nothing is
        // committed.
        assertEquals("7", bills[0].getDynamicObjectCollection("entryentity").get(0).getString("businessstatus"));
        assertFalse(result.committed());
        // With row errors the bill drops out of the operation: there are no data entities and the
        // stored status stays A.
        assertEquals(0, result.dataEntities().length);
        assertEquals("A", find(BATCH, 100).getString("billstatus"));
    }

    @Test
    void entrySubmitStopsTheWholeBatchWhenABillIsStale() {
        store("");
        bill(100, "A", row(101, 2, 11, "1", "1"));
        bill(200, "A", row(201, 2, 12, "1", "1"));
        // Bill 200 is B in the store but A in the copy handed to submit.
        DynamicObject stale = find(BATCH, 200);
        stale.set("billstatus", "B");
        DataStore.save(BATCH, new DynamicObject[]{stale});
        DynamicObject[] bills = {find(BATCH, 100), find(BATCH, 200)};
        bills[1].set("billstatus", "A");

        // On submit, a stale bill throws and stops the whole batch, so bill 100, valid on its own,
        // is not submitted either.
        assertThrows(KDBizException.class, () -> OperationEngine.execute(BATCH, "submit", new BEntryPoolSubmitOp(), bills,
                new OperateOption()));
        assertEquals("A", find(BATCH, 100).getString("billstatus"));
        assertEquals("1", rowStatus(100, 0));
    }

    @Test
    void exitSubmitRefusesExitsInFlightAndTalentsAlreadyOut() throws Exception {
        store("""
                {"id": 511, "talentpool": {"id": 1}, "employee": {"id": 11}, "isoutpool": false},
                {"id": 512, "talentpool": {"id": 1}, "employee": {"id": 12}, "isoutpool": true},
                {"id": 513, "talentpool": {"id": 1}, "employee": {"id": 13}, "isoutpool": false}""");
        // Seq 1 meets bill 900's leaving row for employee 11, seq 2 points at talent 512, which is
        // already out, and seq 3 is valid.
        bill(100, "A", row(101, 1, 11, "1", "4"), row(102, 1, 12, "1", "4"), row(103, 1, 13, "1", "4"));
        bill(900, "B", row(901, 1, 11, "1", "5"));
        DynamicObject[] bills = {find(BATCH, 100)};

        OperationEngine.Result result = OperationEngine.execute(BATCH, "submit", new BExitPoolSubmitOp(), bills, new OperateOption());

        assertEquals(Map.of(
                "1", "E11已发起过相同的出池流程，请勿重复发起。",
                "2", "E12在P1是已出池状态，请勿重复发起。"), onlyErrorMap(result));
        // The valid seq 3 row stays 4 in memory; it is not moved to 5 while other rows fail.
        assertEquals("4", bills[0].getDynamicObjectCollection("entryentity").get(2).getString("businessstatus"));
    }

    @Test
    void submitValidatorsGoOnPastABillWithAnUnfilledRow() throws Exception {
        store("{\"id\": 512, \"talentpool\": {\"id\": 1}, \"employee\": {\"id\": 12}, \"isoutpool\": true}");
        DynamicObject unfilled = row(101, 1, 11, "1", "1");
        // A row with no pool, to show that checking carries on to later bills.
        unfilled.set("talentpool", null);
        bill(100, "A", unfilled);
        bill(200, "A", row(201, 1, 14, "1", "1"));
        bill(300, "A", row(301, 1, 12, "1", "4"));

        DynamicObject[] entry = {find(BATCH, 100), find(BATCH, 200)};
        // Bill 100's unfilled row adds no error of its own; only bill 200's seq 1 is reported.
        assertEquals(Map.of("1", "该员工当前为非在职状态，无法提交。"),
                onlyErrorMap(OperationEngine.execute(BATCH, "submit", new BEntryPoolSubmitOp(), entry, new OperateOption())));
        // Bill 200 stays A because its only row failed.
        assertEquals("A", find(BATCH, 200).getString("billstatus"));
        DynamicObject[] exit = {find(BATCH, 100), find(BATCH, 300)};
        // The exit side behaves the same: the unfilled bill adds nothing, and only talent 512
        // being out is reported.
        assertEquals(Map.of("1", "E12在P1是已出池状态，请勿重复发起。"),
                onlyErrorMap(OperationEngine.execute(BATCH, "submit", new BExitPoolSubmitOp(), exit, new OperateOption())));
        assertEquals("A", find(BATCH, 300).getString("billstatus"));
    }

    @Test
    void commonValidatorStopsOnlyTheStaleBill() {
        store("");
        bill(100, "A", row(101, 1, 11, "1", "1"));
        bill(200, "B", row(201, 1, 12, "1", "1"));
        DynamicObject[] bills = {find(BATCH, 100), find(BATCH, 200)};
        bills[1].set("billstatus", "A");

        // Save with one stale bill gives a FatalError for bill 200 only, and bill 100 still goes
        // through.
        OperationEngine.Result result = OperationEngine.execute(BATCH, "save", new BEntryPoolSaveOp(), bills, new OperateOption());

        assertEquals(1, result.messages().size());
        assertEquals(ErrorLevel.FatalError, result.messages().get(0).level());
        assertEquals("单据状态已改变，请重新加载页面。", result.messages().get(0).text());
        // Only bill 100 is left in the operation; the stale bill is dropped from it.
        assertEquals(List.of(bills[0]), List.of(result.dataEntities()));
        assertEquals(1, find(BATCH, 100).getLong("applynum"));
        assertEquals(0, find(BATCH, 200).getLong("applynum"));
    }

    @Test
    void terminateRefusesFinishedBills() {
        store("");
        bill(100, "C", row(101, 1, 11, "1", "3"));
        bill(200, "B", row(201, 1, 12, "1", "2"));

        OperationEngine.Result result = run("terminate", new BTerminationOp());

        assertEquals(1, result.messages().size());
        // The message is attached to bill 100 alone, matching the finished statuses C, E and F in
        // BTerminateOpValidator, while bill 200, status B, is terminated.
        assertEquals(100, result.messages().get(0).dataEntity().getDataEntity().getLong("id"));
        assertEquals("单据已结束，不能终止。", result.messages().get(0).text());
        assertEquals("C", find(BATCH, 100).getString("billstatus"));
        assertEquals("F", find(BATCH, 200).getString("billstatus"));
    }

    @Test
    void cancelFlagStopsSubmitAfterValidationAndTerminateOnlyUnderItsKey() {
        store("");
        bill(100, "A", row(101, 2, 14, "1", "1"));
        bill(200, "A", row(201, 2, 11, "1", "1"));

        // Setting isopcancel to 1 cancels submit after validation: bill 100's not-in-service error
        // is still reported, but valid bill 200 is neither submitted nor stamped.
        OperationEngine.Result submit = run("submit", new BEntryPoolSubmitOp(), "isopcancel", "1");
        assertTrue(submit.cancelled());
        assertEquals(1, submit.messages().size());
        assertEquals("A", find(BATCH, 200).getString("billstatus"));
        assertNull(find(BATCH, 200).get("submitter"));

        // The flag cancels under the terminate key but not under stop, although both use
        // BTerminationOp, so stop commits and bill 200 becomes F.
        assertTrue(run("terminate", new BTerminationOp(), "isopcancel", "1").cancelled());
        assertEquals("A", find(BATCH, 200).getString("billstatus"));
        assertTrue(run("stop", new BTerminationOp(), "isopcancel", "1").committed());
        assertEquals("F", find(BATCH, 200).getString("billstatus"));
    }
}
