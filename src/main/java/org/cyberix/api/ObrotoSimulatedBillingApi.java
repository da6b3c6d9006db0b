/*
 * Answers a simulated-billing request for one subscription: it returns, for each requested period,
 * the quantity and amounts of the simulated operations that overlap that period.
 * getSimulatedBilling checks the request and looks up the subscription. It then gets one native
 * SQL query from buildNativeQuery, covering the earliest period start to the latest period end.
 * Each returned row is copied into a ResultLine, and every period then filters those lines by date
 * overlap and prorates each line by day count. Per-line simulation flags decide whether quantity,
 * amounts or both are added, and a status is chosen for each period. daysBetweenPlusOne supplies
 * the inclusive day counts, and the shared sdf formatter is used for the query dates and creation
 * dates.
 */
package org.cyberix.api;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ejb.Stateless;
import javax.inject.Inject;
import jakarta.persistence.EntityManager;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.cyberix.api.dto.simulation.PeriodDto;
import org.cyberix.api.dto.simulation.SimulatedBillingActionStatus;
import org.cyberix.api.dto.simulation.SimulatedBillingDto;
import org.cyberix.api.dto.simulation.SimulatedBillingResponseDto;
import org.cyberix.api.dto.simulation.SimulatedBillingStatusEnum;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.shared.DateUtils;
import org.cyberix.service.billing.impl.SubscriptionService;

/**
 * As a stateless bean it keeps no per-request state in fields; all working values of a request
 * live in local variables and ResultLine objects.
 */
@Stateless
public class ObrotoSimulatedBillingApi extends BaseApi {

    /**
     * Shared yyyy-MM-dd format used for the query dates, the creation date and its truncation; thread-safe, as
     * concurrent requests use it.
     */
    private static final FastDateFormat sdf = FastDateFormat.getInstance("yyyy-MM-dd");
    /**
     * Placeholders P_SUB_CODE, P_MAX_TO_DATE and P_MIN_FROM_DATE are swapped in by plain text
     * replacement. The select order is fixed because getSimulatedBilling reads the columns by
     * index 0 to 7 with casts, so reordering columns here breaks that mapping. The date conditions
     * keep any operation that overlaps the whole requested window, and the trailing sc.simulated
     * keeps only charges flagged as simulated.
     */
    private static String QUERY = "select so.start_date, so.end_date, so.quantity, so.amount_with_tax, so.amount_without_tax, so.creation_date, sc.simulation_quantity, sc.simulation_amount from ct_simulated_operation so join ct_simulated_charges sc on (so.code=sc.charge_code) where so.subscription='P_SUB_CODE' and date(so.start_date) <= to_date('P_MAX_TO_DATE','yyyy-MM-dd') and date(so.end_date) >= to_date('P_MIN_FROM_DATE','yyyy-MM-dd') and sc.simulated";
    /**
     * Appended only when a charge code is given; P_CHARGE_CODE is replaced the same way as the
     * main placeholders.
     */
    private static String QUERY_CHARGE = " and sc.charge_code='P_CHARGE_CODE'";


    /**
     * Used both to find the subscription by code and to obtain the EntityManager that runs the
     * native query.
     */
    @Inject
    private SubscriptionService subscriptionService;

    /**
     * Outcomes are reported in the returned status, never as a thrown exception. A blank
     * subscription code, missing periods or an unknown subscription give FAILED. A query with no
     * rows gives SUCCESS with message no_data. Otherwise the result is SUCCESS with one response
     * entry per requested period, in request order.
     */
    public SimulatedBillingActionStatus getSimulatedBilling(SimulatedBillingDto simulatedBillingDto) {
        try {
            if (simulatedBillingDto!= null) {

                String subscriptionCode = simulatedBillingDto.getSubscriptionCode();
                // A blank or null code fails before any lookup or query.
                if (!StringUtils.isNotBlank(subscriptionCode))
                    return new SimulatedBillingActionStatus(SimulatedBillingStatusEnum.FAILED, "Missing Parameter subscriptionCode");
                Subscription subscription = subscriptionService.findByCode(subscriptionCode);
                if (subscription != null) {
                    // Charge optionel
                    String chargeCode = simulatedBillingDto.getChargeCode();
                    //Periodes obligatoire !!
                    List<PeriodDto> periods = simulatedBillingDto.getPeriods();
                    // Periods are required; the query window and every response entry come from
                    // them.
                    if (CollectionUtils.isNotEmpty(periods)) {
                        String query = buildNativeQuery(subscriptionCode, chargeCode, periods);
                        final EntityManager entityManager = subscriptionService.getEntityManager();
                        // Each row is an Object[] in QUERY column order: start, end, quantity,
                        // amount with tax, amount without tax, creation date, quantity flag,
                        // amount flag.
                        final List<Object[]> resultList = entityManager.createNativeQuery(query).getResultList();
                        if (CollectionUtils.isNotEmpty(resultList)) {

                            List<SimulatedBillingResponseDto> data = new ArrayList<>();

                            List<ResultLine> resultLines = new ArrayList<>();
                            for (Object[] line : resultList) {
                                // A column of another type than the cast expects raises a
                                // ClassCastException, which the outer catch turns into a FAILED
                                // status.
                                Date startDate = line[0] != null ? (Date) line[0] : null;
                                Date endDate = line[1] != null ? (Date) line[1] : null;
                                // Null numeric columns become zero, while null dates and flags
                                // stay null; null flags later count as false.
                                BigDecimal quantity = line[2] != null ? (BigDecimal) line[2] : BigDecimal.ZERO;
                                BigDecimal montantTtc = line[3] != null ? (BigDecimal) line[3] : BigDecimal.ZERO;
                                BigDecimal montantHtc = line[4] != null ? (BigDecimal) line[4] : BigDecimal.ZERO;
                                Date creationDate = line[5] != null ? (Date) line[5] : null;
                                Boolean simulationQuantity = line[6] != null ? (Boolean) line[6] : null;
                                Boolean simulationAmount = line[7] != null ? (Boolean) line[7] : null;
                                ResultLine resultLine = new ResultLine(startDate, endDate, quantity, montantTtc, montantHtc, creationDate, simulationQuantity, simulationAmount);
                                resultLines.add(resultLine);
                            }

                            if (CollectionUtils.isNotEmpty(resultLines)) {
                                // Aggregates the simulated operations overlapping each requested period
                                for (PeriodDto period : periods) {
                                    Date creationDate = null;
                                    String status = null;
                                    BigDecimal periodQuantity = BigDecimal.ZERO;
                                    BigDecimal periodMontantTtc = BigDecimal.ZERO;
                                    BigDecimal periodMontantHtc = BigDecimal.ZERO;
                                    Optional<Date> minDate = null;
                                    Optional<Date> maxDate = null;
                                    Date periodStartDate = period.getFromDate();
                                    Date periodEndDate = period.getToDate();
                                    // Overlap test with inclusive bounds: a line from 10 to 20
                                    // March matches a period ending on 10 March and one starting
                                    // on 20 March.
                                    List<ResultLine> periodLines = resultLines.stream().
                                            filter(line -> (line.getStartDate().compareTo(periodEndDate) <= 0 && line.getEndDate().compareTo(periodStartDate) >= 0)).
                                            collect(Collectors.toList());

                                    if (CollectionUtils.isNotEmpty(periodLines)) {
                                        // The earliest start and the latest end among the
                                        // overlapping lines feed both the all_data status check
                                        // and the reported min/max operation dates.
                                        minDate = periodLines.stream()
                                                .map(line -> line.getStartDate())
                                                .min(Comparator.comparing(Date::getTime));

                                        maxDate = periodLines.stream()
                                                .map(line -> line.getEndDate())
                                                .max(Comparator.comparing(Date::getTime));
                                        for (ResultLine resLine : periodLines) {

                                            // Set before the skip check, so the reported creation
                                            // date is that of the last overlapping line, flags or
                                            // not, truncated to the day by the getter.
                                            creationDate = resLine.getCreationDate();

                                            BigDecimal tmpQuantity = BigDecimal.ZERO;
                                            BigDecimal tmpMontantTtc = BigDecimal.ZERO;
                                            BigDecimal tmpMontantHtc = BigDecimal.ZERO;

                                            // Lines with neither flag add nothing, yet they have
                                            // already counted in the overlap and min/max dates
                                            // above.
                                            if (!isSimulationQuantity(resLine) && !isSimulationAmount(resLine)) {
                                                continue;  // charges non simulées !!
                                            }

                                            Date soStartDate = resLine.getStartDate();
                                            Date soEndDate = resLine.getEndDate();

                                            BigDecimal soQuantity = resLine.getQuantity();
                                            BigDecimal soMontantTtc = resLine.getMontantTtc();
                                            BigDecimal soMontantHtc = resLine.getMontantHtc();
                                            if (soStartDate != null && soEndDate != null) {
                                                // Inclusive length of the operation in days, used as
                                                // the denominator of every prorata below. A zero
                                                // value skips the prorata branches so no division by
                                                // zero happens.
                                                BigDecimal daysBetweenOpEndStart = daysBetweenPlusOne(soEndDate, soStartDate);

                                                // Operation starts before the period. If it also
                                                // ends after the period, the prorata is the period
                                                // length over the operation length. Otherwise it is
                                                // the part from period start to operation end.
                                                // Example: an operation counting 31 days with 10
                                                // days inside the period gives 10/31 = 0.3225806 at
                                                // 7 decimals HALF_UP, so an amount of 31.00 becomes
                                                // 9.9999986.
                                                if (soStartDate.before(periodStartDate) && (BigDecimal.ZERO.compareTo(daysBetweenOpEndStart) != 0)) {
                                                    if (soEndDate.after(periodEndDate)) {
                                                        // sodeb < periodedeb && soend > periodeend
                                                        BigDecimal daysBetweenEndAndStartPeriodPlusOne = daysBetweenPlusOne(periodEndDate, periodStartDate);
                                                        BigDecimal prorata = daysBetweenEndAndStartPeriodPlusOne.divide(daysBetweenOpEndStart, 7, RoundingMode.HALF_UP);
                                                        if (soQuantity != null)
                                                            tmpQuantity = soQuantity.multiply(prorata);
                                                        if (soMontantTtc != null)
                                                            tmpMontantTtc = soMontantTtc.multiply(prorata);
                                                        if (soMontantHtc != null)
                                                            tmpMontantHtc = soMontantHtc.multiply(prorata);
                                                    } else {
                                                        // sodeb < periodedeb && soend <= periodeend
                                                        BigDecimal daysBetweenSoEndStartDatesPlusOne = daysBetweenPlusOne(soEndDate, periodStartDate);
                                                        BigDecimal prorata = daysBetweenSoEndStartDatesPlusOne.divide(daysBetweenOpEndStart, 7, RoundingMode.HALF_UP);
                                                        if (soQuantity != null)
                                                            tmpQuantity = soQuantity.multiply(prorata);
                                                        if (soMontantTtc != null)
                                                            tmpMontantTtc = soMontantTtc.multiply(prorata);
                                                        if (soMontantHtc != null)
                                                            tmpMontantHtc = soMontantHtc.multiply(prorata);
                                                    }
                                                } else if (soEndDate.after(periodEndDate) && (BigDecimal.ZERO.compareTo(daysBetweenOpEndStart) != 0)) {
                                                    // soendate > periodeend
                                                    BigDecimal daysBetweenPeriodEndSoStartPlusOne = daysBetweenPlusOne(periodEndDate, soStartDate);
                                                    BigDecimal prorata = daysBetweenPeriodEndSoStartPlusOne.divide(daysBetweenOpEndStart, 7, RoundingMode.HALF_UP);
                                                    if (soQuantity != null)
                                                        tmpQuantity = soQuantity.multiply(prorata);
                                                    if (soMontantTtc != null)
                                                        tmpMontantTtc = soMontantTtc.multiply(prorata);
                                                    if (soMontantHtc != null)
                                                        tmpMontantHtc = soMontantHtc.multiply(prorata);
                                                } else if (!soEndDate.after(periodEndDate) || (BigDecimal.ZERO.compareTo(daysBetweenOpEndStart) != 0)) {
                                                    // quantity/montant
                                                    if (soQuantity != null)
                                                        tmpQuantity = soQuantity;
                                                    if (soMontantTtc != null)
                                                        tmpMontantTtc = soMontantTtc;
                                                    if (soMontantHtc != null)
                                                        tmpMontantHtc = soMontantHtc;
                                                }
                                            }

                                            // Each flag gates its own totals independently: a line
                                            // simulated for quantity only still adds its quantity,
                                            // but none of its amounts.
                                            if (isSimulationQuantity(resLine)) {
                                                periodQuantity = periodQuantity.add(tmpQuantity);
                                            }
                                            if (isSimulationAmount(resLine)) {
                                                periodMontantTtc = periodMontantTtc.add(tmpMontantTtc);
                                                periodMontantHtc = periodMontantHtc.add(tmpMontantHtc);
                                            }

                                        }
                                    } else {
                                        // No overlapping line: minDate and maxDate stay null, so
                                        // the response carries null min/max dates and zero totals.
                                        status = "no_data";
                                    }
                                    if (StringUtils.isBlank(status)) {
                                        // err_date takes precedence over data coverage whenever
                                        // the period starts before the subscription date.
                                        if(subscription.getSubscriptionDate()!=null && period.getFromDate().before(subscription.getSubscriptionDate())){
                                            status = "err_date";
                                        }else if(minDate.get() != null && period.getFromDate().compareTo(minDate.get()) == 0 && maxDate != null && period.getToDate().compareTo(maxDate.get()) == 0){
                                            status = "all_data";
                                        }else{
                                            status = "partial_data";
                                        }
                                    }
                                    // Clamps the reported range into the period. With a period
                                    // from 1 to 31 March and operations from 25 February to 10
                                    // March, minD is 1 March and maxD is 10 March.
                                    Date minD = minDate == null ? null : periodStartDate.compareTo(minDate.get())>= 0? periodStartDate:minDate.get();
                                    Date maxD = maxDate == null ? null : periodEndDate.compareTo(maxDate.get())>= 0?maxDate.get():periodEndDate;
                                    SimulatedBillingResponseDto periodResponse = new SimulatedBillingResponseDto();
                                    periodResponse.setPeriodId(Long.valueOf(period.getPeriodId()));
                                    periodResponse.setMinSimulatedOpeartionDate(DateUtils.formatAsDate(minD));
                                    periodResponse.setMaxSimulatedOpeartionDate(DateUtils.formatAsDate(maxD));
                                    periodResponse.setQuantity(periodQuantity);
                                    periodResponse.setAmountWithoutTax(periodMontantHtc);
                                    periodResponse.setAmountWithTax(periodMontantTtc);
                                    periodResponse.setStatus(status);
                                    // Formatted as yyyy-MM-dd through the shared sdf.
                                    periodResponse.setCreationDate(creationDate == null ? null : sdf.format(creationDate));
                                    data.add(periodResponse);
                                }
                            }
                            // The message is empty on this path; the per-period results travel in
                            // data.
                            SimulatedBillingActionStatus simulatedBillingActionStatus = new SimulatedBillingActionStatus(SimulatedBillingStatusEnum.SUCCESS, "");
                            simulatedBillingActionStatus.setData(data);
                            return simulatedBillingActionStatus;
                        }else {
                            // No rows for the whole window, so no per-period entries are built at
                            // all.
                            return new SimulatedBillingActionStatus(SimulatedBillingStatusEnum.SUCCESS, "no_data");
                        }
                    }
                    else
                        return new SimulatedBillingActionStatus(SimulatedBillingStatusEnum.FAILED, "Missing Parameter periods");
                }
                else if(subscription == null){
                    // Always true at this point, since the non-null case is handled above.
                    return new SimulatedBillingActionStatus(SimulatedBillingStatusEnum.FAILED, "No subscription found with code " + subscriptionCode);
                }
            }
        } catch (Exception e) {
            // Any failure in lookup, query or aggregation is logged and returned as FAILED with
            // the exception message.
            log.error(e.getLocalizedMessage(), e);
            return new SimulatedBillingActionStatus(SimulatedBillingStatusEnum.FAILED, e.getLocalizedMessage());
        }
        // Reached only when the request itself is null, as every other path returns earlier.
        return new SimulatedBillingActionStatus(SimulatedBillingStatusEnum.SUCCESS, "NO_DATA");
    }

    /**
     * A single query covers every period: the window runs from the smallest from date to the
     * largest to date. Periods of January and March therefore also fetch February operations,
     * which the per-period overlap filter later drops. With an empty list an empty string is
     * returned, but the caller only calls it with periods.
     */
    private String buildNativeQuery(String subscriptionCode, String chargeCode, List<PeriodDto> periods) {
        StringBuilder queryBuilder = new StringBuilder();
        if (CollectionUtils.isNotEmpty(periods)) {

            // Any period with a null from or to date makes this comparison throw.
            Date minFromDate = periods.stream().map(p -> p.getFromDate()).min(Date::compareTo).get();
            Date maxToDate = periods.stream().map(p -> p.getToDate()).max(Date::compareTo).get();

            // Single quotes are doubled so the codes stay inside their SQL string literals
            String query = QUERY.replace("P_SUB_CODE", subscriptionCode.replace("'", "''")).replace("P_MAX_TO_DATE", sdf.format(maxToDate)).replace("P_MIN_FROM_DATE", sdf.format(minFromDate));

            queryBuilder = new StringBuilder(query);
            if (StringUtils.isNotBlank(chargeCode)) {
                queryBuilder.append(QUERY_CHARGE.replace("P_CHARGE_CODE", chargeCode.replace("'", "''")));
            }
        }
        return queryBuilder.toString();
    }

    /**
     * A null flag counts as not simulated.
     */
    private boolean isSimulationQuantity(ResultLine resLine) {
        return resLine.getSimulationQuantity() != null ? resLine.getSimulationQuantity(): false;
    }

    /**
     * Same null-as-false rule, applied to the amount flag.
     */
    private boolean isSimulationAmount(ResultLine resLine) {
        return resLine.getSimulationAmount() != null ? resLine.getSimulationAmount() : false;
    }

    /**
     * With a start on 1 March and an end on 31 March, a daysBetween result of 30 gives 31.
     */
    private BigDecimal daysBetweenPlusOne(Date endDate, Date startDate) {
        // One is added to DateUtils.daysBetween(startDate, endDate) so both bounds are counted. Note the
        // argument order: the later date is passed first.
        return BigDecimal.ONE.add(BigDecimal.valueOf(DateUtils.daysBetween(startDate, endDate)));
    }

    /**
     * Holds one query row after the index-based casts. The field order matches the QUERY columns.
     */
    class ResultLine implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Fields stay package-visible; getSimulatedBilling reads them only through the getters.
         */
        Date startDate;
        Date endDate;
        BigDecimal quantity;
        BigDecimal montantTtc;
        BigDecimal montantHtc;
        Date creationDate;
        Boolean simulationQuantity;
        Boolean simulationAmount;

        public ResultLine() {
        }

        public ResultLine(Date startDate, Date endDate, BigDecimal quantity, BigDecimal montantTtc, BigDecimal montantHtc, Date creationDate, Boolean simulationQuantity, Boolean simulationAmount) {
            this.startDate = startDate;
            this.endDate = endDate;
            this.quantity = quantity;
            this.montantTtc = montantTtc;
            this.montantHtc = montantHtc;
            this.creationDate = creationDate;
            this.simulationQuantity = simulationQuantity;
            this.simulationAmount = simulationAmount;
        }

        public Date getStartDate() {
            return startDate;
        }

        public void setStartDate(Date startDate) {
            this.startDate = startDate;
        }

        public Date getEndDate() {
            return endDate;
        }

        public void setEndDate(Date endDate) {
            this.endDate = endDate;
        }

        public BigDecimal getQuantity() {
            return quantity;
        }

        public void setQuantity(BigDecimal quantity) {
            this.quantity = quantity;
        }

        public BigDecimal getMontantTtc() {
            return montantTtc;
        }

        public void setMontantTtc(BigDecimal montantTtc) {
            this.montantTtc = montantTtc;
        }

        /**
         * Formats and re-parses with yyyy-MM-dd, which drops the time of day, so the value is
         * midnight of the creation day. A parse failure yields null.
         */
        public Date getCreationDate() {
            try {
                return sdf.parse(sdf.format(creationDate));
            } catch (ParseException e) {
                return null;
            }
        }

        public void setCreationDate(Date creationDate) {
            this.creationDate = creationDate;
        }

        public Boolean getSimulationQuantity() {
            return simulationQuantity;
        }

        public void setSimulationQuantity(Boolean simulationQuantity) {
            this.simulationQuantity = simulationQuantity;
        }

        public Boolean getSimulationAmount() {
            return simulationAmount;
        }

        public void setSimulationAmount(Boolean simulationAmount) {
            this.simulationAmount = simulationAmount;
        }

        public BigDecimal getMontantHtc() {
            return montantHtc;
        }

        public void setMontantHtc(BigDecimal montantHtc) {
            this.montantHtc = montantHtc;
        }
    }
}
