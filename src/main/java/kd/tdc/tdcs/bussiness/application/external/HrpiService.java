/*
 * Reads employees from the HR personnel data.
 */
package kd.tdc.tdcs.bussiness.application.external;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HrpiService {

    /** Employee id -> whether the employee is in service; an id with no employee is left out. */
    public Map<Object, Object> checkEmployeeStatus(List<Object> employeeIds) {
        DynamicObject[] employees = new HRBaseServiceHelper("hrpi_employee").query("id,inservice",
                new QFilter[]{new QFilter("id", "in", employeeIds)});
        Map<Object, Object> statusById = new HashMap<>();
        for (DynamicObject employee : employees) {
            statusById.put(employee.getLong("id"), Boolean.TRUE.equals(employee.get("inservice")));
        }
        return statusById;
    }
}
