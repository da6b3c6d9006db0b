/*
 * Keeps the Terminal records of subscriptions. It exports the terminals of the subscriptions
 * billed on an invoice together with their customer data, and adds terminals by serial number,
 * either for real or as a simulation. It also looks terminals up by serial number, lists the ids
 * of a subscription's active terminals, and renames a terminal on a swap. Subscription codes are
 * resolved through the injected SubscriptionService, and terminals are written through the
 * inherited create.
 */
package org.cyberix.service.terminal;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.cyberix.dto.invoiceterm.InvoiceTermDTO;
import org.cyberix.dto.invoiceterm.TerminalResponseDTO;
import org.cyberix.dto.terminal.action.TerminalActionRequestDTO;
import org.cyberix.dto.terminal.action.TerminalActionResponseDTO;
import org.cyberix.exception.IngenicoBusinessException;
import org.cyberix.model.Terminal;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.crm.Customer;
import org.cyberix.service.base.PersistenceService;
import org.cyberix.service.billing.impl.SubscriptionService;

/**
 * The terminals of the subscriptions.
 */
@Stateless
public class TerminalService extends PersistenceService<Terminal> {

    /**
     * Used only by addTerminals, to turn the request's subscription code into a subscription.
     */
    @Inject
    private SubscriptionService subscriptionService;

    /**
     * The terminals of the subscriptions billed on an invoice, with their customer, as exported.
     */
    public List<TerminalResponseDTO> findTerminalsByInvoiceId(InvoiceTermDTO invoiceTermDTO) {
        // The subquery collects the invoice's subscriptions, and ordering by id keeps the export
        // order stable; an invoice without subscriptions yields an empty list.
        List<Terminal> terminals = getEntityManager()
                .createQuery("select t from Terminal t where t.subscription in (select s from Invoice i join i.subscriptions s where i.id = :invoiceId) order by t.id",
                        Terminal.class)
                .setParameter("invoiceId", invoiceTermDTO.getInvoiceId()).getResultList();
        List<TerminalResponseDTO> result = new ArrayList<>();
        for (Terminal terminal : terminals) {
            // Every terminal's subscription must reach a customer through its user account,
            // billing account and customer account; a missing link raises NullPointerException.
            Customer customer = terminal.getSubscription().getUserAccount().getBillingAccount().getCustomerAccount().getCustomer();
            TerminalResponseDTO dto = new TerminalResponseDTO();
            dto.setNomClient(customer.getDescription());
            dto.setClientCode(customer.getCode());
            dto.setSubscriptionCode(terminal.getSubscription().getCode());
            dto.setProduit(terminal.getProductNumber());
            dto.setSerialNumber(terminal.getSerialNumber());
            // The activation month is formatted as "yyyy-MM" in the default time zone, and a
            // missing activation date stays null.
            dto.setPremierMoisActivation(terminal.getActivationDate() == null ? null : new SimpleDateFormat("yyyy-MM").format(terminal.getActivationDate()));
            dto.setDateDerniereConnexion(terminal.getLastConnectionDate());
            result.add(dto);
        }
        return result;
    }

    /**
     * Adds a terminal per serial number to the subscription, activated now; only answers what would be added when the
     * request is a simulation.
     */
    public List<TerminalActionResponseDTO> addTerminals(TerminalActionRequestDTO request) throws IngenicoBusinessException {
        // An unknown code fails before any terminal is created, so a failing request creates
        // nothing.
        Subscription subscription = subscriptionService.findByCode(request.getBillingSubscriptionCode());
        if (subscription == null) {
            throw new IngenicoBusinessException("Subscription not found with code: " + request.getBillingSubscriptionCode());
        }
        // Only "true" in any letter case makes a simulation; null or any other value means a real
        // run.
        boolean simulation = "true".equalsIgnoreCase(request.getIsSimulation());
        List<TerminalActionResponseDTO> responses = new ArrayList<>();
        // Each serial in the list, repeats included, yields one response, and outside a simulation
        // one new terminal.
        for (String serialNumber : request.getTerminalSerialNumberList()) {
            if (!simulation) {
                Terminal terminal = new Terminal();
                terminal.setSerialNumber(serialNumber);
                terminal.setSubscription(subscription);
                // Every terminal created by one call gets the current time of its own step as its
                // activation date.
                terminal.setActivationDate(new Date());
                create(terminal);
            }
            // The response reports Terminal.ACTIVE whether or not a terminal was created; the
            // created terminal's status is not set here.
            responses.add(new TerminalActionResponseDTO(serialNumber, subscription.getCode(), Terminal.ACTIVE));
        }
        return responses;
    }

    /**
     * The terminal of a serial number, null when there is none.
     */
    public Terminal findTerminalBySerialNumber(String serialNumber) {
        // When several terminals share a serial number, ordering by id with one result returns the
        // lowest id.
        return getEntityManager().createQuery("select t from Terminal t where t.serialNumber = :serialNumber order by t.id", Terminal.class)
                .setParameter("serialNumber", serialNumber).setMaxResults(1).getResultStream().findFirst().orElse(null);
    }

    /**
     * The ids of the active terminals of a subscription.
     */
    public List<Long> findActiveTerminalsBySubscription(Long subscriptionId) {
        // Returns ids in ascending order rather than entities, matching the status against
        // Terminal.ACTIVE.
        return getEntityManager().createQuery("select t.id from Terminal t where t.subscription.id = :subscriptionId and t.status = :status order by t.id", Long.class)
                .setParameter("subscriptionId", subscriptionId).setParameter("status", Terminal.ACTIVE).getResultList();
    }

    /**
     * Swaps a terminal: it goes on under its new serial number.
     */
    public void swapTerminal(Terminal terminal, String oldSerialNumber, String newSerialNumber, Date swapDate) {
        // Only the serial number changes; the subscription, activation date and other fields stay
        // as they are. Being a field change, it reaches the database only if the terminal is
        // managed.
        terminal.setSerialNumber(newSerialNumber);
    }
}
