// Stand-in of the platform's custom-field capable entity: CF values as JSON in column cf_values (jsonb, as the given SQL reads it).
package org.cyberix.model;

import java.util.Date;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.MappedSuperclass;

import org.cyberix.model.crm.custom.CustomFieldValues;
import org.cyberix.model.crm.custom.CustomFieldValuesConverter;
import org.hibernate.annotations.ColumnTransformer;
import org.hibernate.annotations.Mutability;

@MappedSuperclass
public abstract class BusinessCFEntity extends BusinessEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "cf_values", columnDefinition = "jsonb")
    @ColumnTransformer(write = "cast(? as jsonb)")
    @Convert(converter = CustomFieldValuesConverter.class)
    @Mutability(CustomFieldValuesConverter.Plan.class)
    protected CustomFieldValues cfValues;

    public CustomFieldValues getCfValues() {
        return cfValues;
    }

    public void setCfValues(CustomFieldValues cfValues) {
        this.cfValues = cfValues;
    }

    public CustomFieldValues getCfValuesNullSafe() {
        if (cfValues == null) {
            cfValues = new CustomFieldValues();
        }
        return cfValues;
    }

    public Object getCfValue(String code) {
        return cfValues == null ? null : cfValues.getValue(code);
    }

    public Object getCfValue(String code, Date date) {
        return cfValues == null ? null : cfValues.getValue(code, date);
    }

    public void setCfValue(String code, Object value) {
        getCfValuesNullSafe().setValue(code, value);
    }

    public void setCfValue(String code, DatePeriod period, Integer priority, Object value) {
        getCfValuesNullSafe().setValue(code, period, priority, value);
    }

    public void removeCfValue(String code) {
        if (cfValues != null) {
            cfValues.removeValue(code);
        }
    }

    public void removeCfValue(String code, Date from, Date to) {
        if (cfValues != null) {
            cfValues.removeValue(code, from, to);
        }
    }
}
