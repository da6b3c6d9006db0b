package org.cyberix.api.neworder.service;

import jakarta.ejb.Stateless;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;
import org.cyberix.admin.exception.BusinessException;
import org.cyberix.model.BusinessCFEntity;
import org.cyberix.model.DatePeriod;
import org.cyberix.model.PointOfDelivery;
import org.cyberix.model.crm.custom.CustomFieldValue;

/**
 * Keeps the dated history of the CFs of a point of delivery or a home info. A new value runs from
 * its date to the end of periods ({@link NewOrderDateHelper#getEndDatePeriode()}); the value in
 * force until then, the latest one, is closed one minute before the new one starts.
 */
@Stateless
public class NewOrderCfVersioningService {

    /**
     * Replaces the latest non-null value with a copy whose period ends one minute before from,
     * then adds the new value at priority 0. Example: a value from 2024-01-01 followed by a new
     * one from 2024-03-01 00:00 leaves the old value ending at 2024-02-29 23:59.
     */
    public void createOrUpdateCfValue(BusinessCFEntity entity, String cfCode, Object value, Date from) {
        CustomFieldValue last = getLastCfValue(entity, cfCode);
        if (last != null && last.getValue() != null) {
            // A value with no period yields a null start, so the closed copy is open at its
            // beginning.
            Date lastFrom = last.getPeriod() == null ? null : last.getPeriod().getFrom();
            if (last.getPeriod() == null) {
                entity.removeCfValue(cfCode);
            } else {
                entity.removeCfValue(cfCode, lastFrom, last.getPeriod().getTo());
            }
            entity.setCfValue(cfCode, new DatePeriod(lastFrom, DateUtils.addMinutes(from, -1)), 0, last.getValue());
        }
        entity.setCfValue(cfCode, new DatePeriod(from, NewOrderDateHelper.getEndDatePeriode()), 0, value);
    }

    /**
     * For a CF that PODs of every energy type have: the energy type the value is meant for must be
     * the POD's.
     */
    public void createOrUpdateCfValue(PointOfDelivery pod, String cfCode, Object value, Date from, String energyType) {
        // A POD without an energy type accepts any energyType.
        if (pod.getEnergyType() != null && !pod.getEnergyType().name().equals(energyType)) {
            throw new BusinessException("The " + energyType + " value of " + cfCode + " can not be set on the " + pod.getEnergyType() + " POD " + pod.getCode());
        }
        createOrUpdateCfValue(pod, cfCode, value, from);
    }

    /**
     * The value whose period comes last, null when the CF has none.
     */
    private CustomFieldValue getLastCfValue(BusinessCFEntity entity, String cfCode) {
        List<CustomFieldValue> values = entity.getCfValuesNullSafe().getValuesByCode().get(cfCode);
        if (values == null) {
            return null;
        }
        // nullsFirst makes a value without a period lose to any dated value. Ordering relies on
        // DatePeriod's natural order.
        return values.stream().max(Comparator.comparing(CustomFieldValue::getPeriod, Comparator.nullsFirst(Comparator.naturalOrder()))).orElse(null);
    }
}
