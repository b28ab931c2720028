/*
 * Gives the operation tests a shared in-memory store and a way to run one bill operation on it.
 * store loads the pools, employees and any reserve talents and sets the current user. bill then
 * adds a batch bill with its rows plus one single bill per row, run executes an operation key and
 * plug-in over all batch bills in the store, and find, rowStatus and reserveTalents read the
 * results back. Ids are chosen to line up: a row's seq is its id mod 100, and its reserve talent
 * is 500 plus its employee.
 */
package kd.tdc.talp.opplugin;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.engine.DataStore;
import kd.bos.engine.OperationEngine;
import kd.bos.entity.plugin.OperationPlugIn;
import kd.bos.orm.query.QFilter;

/** Builds a store for a test and runs an operation on it as the console does. */
final class Fixture {

    static final String BATCH = "talp_bentryexitpool";
    static final String SINGLE = "talp_entryexitpool";
    /**
     * Rows default to the past date so they settle when the operation runs; tests set FUTURE on a
     * row to keep it pending.
     */
    static final Date PAST = new GregorianCalendar(2026, Calendar.JANUARY, 1).getTime();
    static final Date FUTURE = new GregorianCalendar(2999, Calendar.JANUARY, 1).getTime();
    /**
     * store sets this as the current user, so tests expect it as submitter, terminater and
     * auditor.
     */
    static final long USER = 9;

    /** Pool 1 is limited with 2 seats left, pool 2 is unlimited; employee 14 is not in service. */
    static void store(String reserveTalents) {
        // reserveTalents is pasted inside a JSON array, so it must be comma-separated objects or
        // empty.
        DataStore.read("""
                {"tdcs_talentpool": [{"id": 1, "name": "P1", "inpoolnum": 3, "personnumlimit": 5, "islimitpersonnum": "1"},
                                     {"id": 2, "name": "P2", "inpoolnum": 0, "personnumlimit": 0, "islimitpersonnum": "0"}],
                 "hrpi_employee": [{"id": 11, "inservice": true}, {"id": 12, "inservice": true},
                                   {"id": 13, "inservice": true}, {"id": 14, "inservice": false}],
                 "tdcs_reservetalent": [%s]}
                """.formatted(reserveTalents));
        RequestContext.get().setCurrUserId(USER);
    }

    /** A row whose reserve talent is 500 + the employee's id and whose dates are in the past. */
    static DynamicObject row(long id, long pool, long employee, String opinion, String status) {
        DynamicObject row = new DynamicObject();
        row.set("id", id);
        // seq is id mod 100, so row 101 is seq 1; the validator tests key their error maps by this
        // seq.
        row.set("seq", id % 100);
        // Pool names are P plus the pool id and person names E plus the employee id, which is how
        // P1 and E12 appear in messages.
        row.set("talentpool", reference(pool, "P" + pool));
        row.set("employee", reference(employee, null));
        row.set("person", reference(employee + 100, "E" + employee));
        row.set("reservetalent", reference(employee + 500, null));
        row.set("entryexitpoolopinion", opinion);
        row.set("businessstatus", status);
        row.set("intopooltype", "T");
        row.set("outofpooltype", "T");
        row.set("intopooldate", PAST);
        row.set("outofpooldate", PAST);
        return row;
    }

    /**
     * A base-data reference with only an id and a name; employee and reserve-talent references get
     * a null name.
     */
    private static DynamicObject reference(long id, String name) {
        DynamicObject reference = new DynamicObject();
        reference.set("id", id);
        reference.set("name", name);
        return reference;
    }

    /** Saves a batch bill with its rows, and a single bill for each row. */
    static void bill(long id, String billStatus, DynamicObject... rows) {
        DynamicObject bill = new DynamicObject();
        bill.set("id", id);
        bill.set("billno", "B" + id);
        bill.set("billstatus", billStatus);
        // Creator 7 differs from USER, so tests can tell a copied creator from a stamped user.
        bill.set("creator", 7L);
        DynamicObjectCollection entry = new DynamicObjectCollection();
        entry.addAll(List.of(rows));
        bill.set("entryentity", entry);
        DataStore.save(BATCH, new DynamicObject[]{bill});
        for (DynamicObject row : rows) {
            // Each single bill takes its row's id and only the listed fields plus batchid; billno,
            // creator and the user stamps are left for the operations to fill.
            DynamicObject single = new DynamicObject();
            single.set("batchid", id);
            for (String field : new String[]{"id", "talentpool", "employee", "businessstatus", "entryexitpoolopinion"}) {
                single.set(field, row.get(field));
            }
            DataStore.save(SINGLE, new DynamicObject[]{single});
        }
    }

    static OperationEngine.Result run(String key, OperationPlugIn plugIn, String... variables) {
        OperateOption option = new OperateOption();
        // variables are key, value pairs; an odd count throws on variables[i + 1].
        for (int i = 0; i < variables.length; i += 2) {
            option.setVariableValue(variables[i], variables[i + 1]);
        }
        // Every batch bill in the store is passed, so a test with several bills runs the operation
        // on all of them.
        return OperationEngine.execute(BATCH, key, plugIn, DataStore.query(BATCH, new QFilter[0]), option);
    }

    static DynamicObject find(String entity, long id) {
        // Takes the first match; an id that is not stored throws ArrayIndexOutOfBoundsException.
        return DataStore.query(entity, new QFilter[]{new QFilter("id", "=", id)})[0];
    }

    static String rowStatus(long billId, int index) {
        // index is the row's 0-based position in entryentity, not its seq.
        return find(BATCH, billId).getDynamicObjectCollection("entryentity").get(index).getString("businessstatus");
    }

    static DynamicObject[] reserveTalents() {
        return DataStore.query("tdcs_reservetalent", new QFilter[0]);
    }

    @SuppressWarnings("unchecked")
    static Map<String, String> decode(String base64) throws Exception {
        // Turns a message text back into a map from row seq to error: Base64 decoding, then Java
        // deserialization of a Map.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(base64)))) {
            return (Map<String, String>) in.readObject();
        }
    }
}
