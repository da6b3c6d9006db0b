// The host's part for one call: create the data the cheque energie check needs, call the REST resource
// through the Host and print the response for one valid and one invalid couple.
import org.cyberix.model.crm.Customer;
import org.cyberix.model.payments.CustomerAccount;
import org.cyberix.model.billing.*;
import org.cyberix.api.dto.chequeEnergie.*;
import org.cyberix.api.rest.impl.ChequeEnergieRsImpl;

String suffix = String.valueOf(System.currentTimeMillis());
Host.inTransaction(() -> {
    Customer customer = new Customer(); customer.setCode("CUST-" + suffix); Host.em().persist(customer);
    CustomerAccount ca = new CustomerAccount(); ca.setCode("CA-" + suffix); ca.setCustomer(customer); Host.em().persist(ca);
    BillingAccount ba = new BillingAccount(); ba.setCode("BA-" + suffix); ba.setCustomerAccount(ca); Host.em().persist(ba);
    UserAccount ua = new UserAccount(); ua.setCode("UA-" + suffix); ua.setBillingAccount(ba); Host.em().persist(ua);
    Subscription sub = new Subscription(); sub.setCode("SUB-" + suffix); sub.setUserAccount(ua); Host.em().persist(sub);
    return null;
});

ChequeEnergieDto dto = new ChequeEnergieDto();
dto.setReference(Host.setting("ce.reference", ""));
dto.setCouples(java.util.List.of(new CoupleDTO("SUB-" + suffix, "CUST-" + suffix)));
var valid = Host.get(ChequeEnergieRsImpl.class).getChequeEnergie(dto);
System.out.println("valid couple:   " + valid.getStatus() + " " + valid.getEntity());

dto.setCouples(java.util.List.of(new CoupleDTO("SUB-" + suffix, "SOMEONE-ELSE")));
var invalid = Host.get(ChequeEnergieRsImpl.class).getChequeEnergie(dto);
System.out.println("invalid couple: " + invalid.getStatus() + " " + invalid.getEntity());
/exit
