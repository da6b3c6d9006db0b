package org.cyberix.service.subscription;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.ejb.Stateless;

import org.cyberix.model.billing.Subscription;
import org.cyberix.service.base.PersistenceService;

/**
 * Ingenico queries and rules of the subscriptions.
 */
@Stateless
public class SubscriptionServiceIngenico extends PersistenceService<Subscription> {

    /**
     * Matches only the first entry of each custom field in the cf_values JSON column, read as text
     * under 'string'. Later entries of the same field are not searched.
     */
    private static final String FIND_CODE_BY_TRACKER_AND_EXTERNAL_REFERENCE = "select code from billing_subscription "
            + "where cf_values -> 'CF_SUB_TRACKER_NAME' -> 0 ->> 'string' = :trackerName "
            + "and cf_values -> 'CF_SUB_EXTERNAL_REFERENCE' -> 0 ->> 'string' = :externalReference";

    /**
     * The code of the subscription of that tracker and external reference, null when there is none.
     */
    public String findSubscriptionCodeByTrackerNameAndExternalReference(String trackerName, String externalReference) {
        // Only one code is returned when several subscriptions match, in no given order.
        List<?> codes = getEntityManager().createNativeQuery(FIND_CODE_BY_TRACKER_AND_EXTERNAL_REFERENCE).setParameter("trackerName", trackerName)
                .setParameter("externalReference", externalReference).setMaxResults(1).getResultList();
        return codes.isEmpty() ? null : (String) codes.get(0);
    }

    /**
     * Tier 1 is the time of the contract: from the subscription date, as many months as CF_CONTRACT_DURATION.
     */
    public boolean isSubscriptionOnTier1(Subscription subscription) {
        Object duration = subscription.getCfValue("CF_CONTRACT_DURATION");
        if (duration == null || subscription.getSubscriptionDate() == null) {
            return false;
        }
        Calendar end = Calendar.getInstance();
        end.setTime(subscription.getSubscriptionDate());
        // CF_CONTRACT_DURATION must read as a whole number of months, so "12.0" fails to parse.
        // Calendar clamps the day: day 31 plus one month gives the last day of a shorter month.
        end.add(Calendar.MONTH, Integer.parseInt(duration.toString().trim()));
        return new Date().before(end.getTime());
    }
}
