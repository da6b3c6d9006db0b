// Stand-in of the platform's custom field values of an entity: a list of values per CF code.
package org.cyberix.model.crm.custom;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyberix.model.BusinessEntity;
import org.cyberix.model.DatePeriod;
import org.cyberix.model.crm.EntityReferenceWrapper;

public class CustomFieldValues implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, List<CustomFieldValue>> valuesByCode = new LinkedHashMap<>();

    public Map<String, List<CustomFieldValue>> getValuesByCode() {
        return valuesByCode;
    }

    public void setValuesByCode(Map<String, List<CustomFieldValue>> valuesByCode) {
        this.valuesByCode = valuesByCode;
    }

    /** The value of each CF in force now. */
    public Map<String, Object> getValues() {
        Map<String, Object> values = new HashMap<>();
        for (String code : valuesByCode.keySet()) {
            values.put(code, getValue(code));
        }
        return values;
    }

    /** Sets each CF of the map, not versioned. */
    public void setValues(Map<String, Object> values) {
        values.forEach(this::setValue);
    }

    public Object getValue(String code) {
        return getValue(code, new Date());
    }

    /** The value in force at a date: among those whose period holds it (or has none), the highest priority. */
    public Object getValue(String code, Date date) {
        List<CustomFieldValue> values = valuesByCode.get(code);
        if (values == null) {
            return null;
        }
        CustomFieldValue found = null;
        for (CustomFieldValue v : values) {
            if (v.getPeriod() == null || v.getPeriod().isCorrespondsToPeriod(date)) {
                if (found == null || v.getPriority() > found.getPriority() || (found.getPeriod() == null && v.getPeriod() != null)) {
                    found = v;
                }
            }
        }
        return found == null ? null : found.getValue();
    }

    public boolean hasCfValue(String code) {
        return valuesByCode.containsKey(code);
    }

    /** Sets the value of a CF that is not versioned: it replaces the values the CF had. */
    public void setValue(String code, Object value) {
        List<CustomFieldValue> values = new ArrayList<>();
        values.add(new CustomFieldValue(null, 0, toStored(value)));
        valuesByCode.put(code, values);
    }

    /** Sets the value of a period: it replaces a value of the same period and priority. */
    public void setValue(String code, DatePeriod period, Integer priority, Object value) {
        List<CustomFieldValue> values = valuesByCode.computeIfAbsent(code, c -> new ArrayList<>());
        int p = priority == null ? 0 : priority;
        values.removeIf(v -> v.getPriority() == p && java.util.Objects.equals(v.getPeriod(), period));
        values.add(new CustomFieldValue(period, p, toStored(value)));
    }

    public void removeValue(String code) {
        valuesByCode.remove(code);
    }

    /** Removes the values of a CF whose period is the one given. */
    public void removeValue(String code, Date from, Date to) {
        List<CustomFieldValue> values = valuesByCode.get(code);
        if (values != null) {
            values.removeIf(v -> v.getPeriod() != null && v.getPeriod().equals(new DatePeriod(from, to)));
            if (values.isEmpty()) {
                valuesByCode.remove(code);
            }
        }
    }

    private static Object toStored(Object value) {
        if (value instanceof BusinessEntity entity) {
            return new EntityReferenceWrapper(entity);
        }
        if (value instanceof Integer i) {
            return i.longValue();
        }
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CustomFieldValues other && CustomFieldValuesConverter.toJson(this).equals(CustomFieldValuesConverter.toJson(other));
    }

    @Override
    public int hashCode() {
        return CustomFieldValuesConverter.toJson(this).hashCode();
    }
}
