// Stand-in of the platform's custom field value: a value, with an optional period and priority.
package org.cyberix.model.crm.custom;

import java.io.Serializable;

import org.cyberix.model.DatePeriod;

public class CustomFieldValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private DatePeriod period;
    private int priority;
    private Object value;

    public CustomFieldValue() {
    }

    public CustomFieldValue(DatePeriod period, Integer priority, Object value) {
        this.period = period;
        this.priority = priority == null ? 0 : priority;
        this.value = value;
    }

    public DatePeriod getPeriod() {
        return period;
    }

    public void setPeriod(DatePeriod period) {
        this.period = period;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
