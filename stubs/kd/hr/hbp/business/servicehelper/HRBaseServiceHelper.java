/*
 * Stand-in for the host platform's HR data access of one entity, on the stand-in's in-memory store.
 * Queries return whole copies of the records (the field list is not used to cut them); save
 * inserts, or replaces the record of the same id, and gives a record with id 0 a new id.
 */
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.engine.DataStore;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return DataStore.query(entityName, filters);
    }

    public boolean isExists(QFilter[] filters) {
        return DataStore.query(entityName, filters).length > 0;
    }

    public void save(DynamicObject[] records) {
        DataStore.save(entityName, records);
    }
}
