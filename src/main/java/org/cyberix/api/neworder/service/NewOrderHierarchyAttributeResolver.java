package org.cyberix.api.neworder.service;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Works out, for each account level a new order makes or updates, the address in force and the
 * values that override those derived from the order, from the customer and billing address blocks
 * and the customerAccount, billingAccount and userAccount sections.
 * <ul>
 * <li>Address: the customer account's is the customer address, the billing account's is the billing
 * address (else the customer account's), the user account's is the billing account's; each field a
 * level's section gives (address1..address5, addressCity, addressZipCode, addressCountry) replaces
 * the one it inherits. A level with nothing to inherit and no address field has none (null).</li>
 * <li>Overrides: the non-blank values of the keys the level takes (firstname, lastname, title_id,
 * external_ref_1, description, and for the customer and billing accounts vat_no and email).</li>
 * </ul>
 * A key a section may not hold, or a value that is not a plain value, is left out and recorded as an
 * input rejection. The keys the other steps read (code, registrationno, iso_icd) are skipped.
 */
public class NewOrderHierarchyAttributeResolver {

    /** The address keys of a section and of the effective address, with the keys of an address block they come from. */
    private static final Map<String, String> ADDRESS_KEYS = new LinkedHashMap<>();
    private static final List<String> USER_ACCOUNT_KEYS = List.of("firstname", "lastname", "title_id", "external_ref_1", "description");
    private static final List<String> ACCOUNT_KEYS = List.of("firstname", "lastname", "title_id", "external_ref_1", "description", "vat_no", "email");
    private static final Set<String> SKIPPED_KEYS = Set.of("code", "registrationno", "iso_icd");

    static {
        // Insertion order (address1..address5, then city, zip code, country) becomes the field
        // order of every effective address.
        for (int i = 1; i <= 5; i++) {
            ADDRESS_KEYS.put("address" + i, "address" + i);
        }
        ADDRESS_KEYS.put("addressCity", "city");
        ADDRESS_KEYS.put("addressZipCode", "zipCode");
        ADDRESS_KEYS.put("addressCountry", "country");
    }

    /**
     * A key of a section that was not used, and why.
     */
    public record InputRejection(String section, String key, String reason) {
    }

    private final List<InputRejection> inputRejections = new ArrayList<>();
    private final Map<String, String> customerAccountEffectiveAddress;
    private final Map<String, String> billingAccountEffectiveAddress;
    private final Map<String, String> userAccountEffectiveAddress;
    private final Map<String, String> customerAccountEffectiveOverrides = new LinkedHashMap<>();
    private final Map<String, String> billingAccountEffectiveOverrides = new LinkedHashMap<>();
    private final Map<String, String> userAccountEffectiveOverrides = new LinkedHashMap<>();

    /**
     * From the account sections alone, with no address block.
     */
    public NewOrderHierarchyAttributeResolver(JsonObject customerAccountSection, JsonObject billingAccountSection, JsonObject userAccountSection) {
        this(null, customerAccountSection, null, billingAccountSection, userAccountSection);
    }

    public NewOrderHierarchyAttributeResolver(JsonObject customerAddress, JsonObject customerAccountSection, JsonObject billingAddress,
            JsonObject billingAccountSection, JsonObject userAccountSection) {
        Map<String, String> caAddress = new LinkedHashMap<>();
        Map<String, String> baAddress = new LinkedHashMap<>();
        Map<String, String> uaAddress = new LinkedHashMap<>();
        readSection("customerAccount", customerAccountSection, ACCOUNT_KEYS, caAddress, customerAccountEffectiveOverrides);
        readSection("billingAccount", billingAccountSection, ACCOUNT_KEYS, baAddress, billingAccountEffectiveOverrides);
        readSection("userAccount", userAccountSection, USER_ACCOUNT_KEYS, uaAddress, userAccountEffectiveOverrides);
        // Sections are read first. The levels are then resolved in this order because billing
        // inherits from customer and user inherits from billing.
        customerAccountEffectiveAddress = effectiveAddress(fromAddressBlock(customerAddress), caAddress);
        Map<String, String> billingBase = fromAddressBlock(billingAddress);
        // A billing address block that is present, even an empty one, replaces the customer
        // account's address entirely rather than being merged with it.
        billingAccountEffectiveAddress = effectiveAddress(billingBase != null ? billingBase : customerAccountEffectiveAddress, baAddress);
        userAccountEffectiveAddress = effectiveAddress(billingAccountEffectiveAddress, uaAddress);
    }

    private void readSection(String section, JsonObject json, List<String> overrideKeys, Map<String, String> address, Map<String, String> overrides) {
        if (json == null) {
            return;
        }
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();
            // A JSON null is skipped without a rejection, so it clears neither an inherited field
            // nor an override. Skipped keys are checked first, so they never produce a rejection
            // whatever their value.
            if (SKIPPED_KEYS.contains(key) || value.isJsonNull()) {
                continue;
            }
            // The plain-value check comes before the key checks, so an object or array is reported
            // as "not a plain value" even under an unknown key.
            if (!value.isJsonPrimitive()) {
                inputRejections.add(new InputRejection(section, key, "not a plain value"));
            } else if (ADDRESS_KEYS.containsKey(key)) {
                // Blank values are dropped silently, so they cannot blank out an inherited field.
                if (!value.getAsString().isBlank()) {
                    address.put(key, value.getAsString());
                }
            } else if (overrideKeys.contains(key)) {
                if (!value.getAsString().isBlank()) {
                    overrides.put(key, value.getAsString());
                }
            } else {
                // Every override key is in ACCOUNT_KEYS, so "not taken at this level" arises only
                // for vat_no and email in the userAccount section.
                inputRejections.add(new InputRejection(section, key, ACCOUNT_KEYS.contains(key) ? "not taken at this level" : "unknown key"));
            }
        }
    }

    private static Map<String, String> fromAddressBlock(JsonObject block) {
        if (block == null) {
            return null;
        }
        Map<String, String> address = new LinkedHashMap<>();
        ADDRESS_KEYS.forEach((key, blockKey) -> {
            JsonElement value = block.get(blockKey);
            // Unlike sections, a block keeps blank values and drops absent or non-plain ones
            // without recording a rejection; a block's "city" lands under "addressCity".
            if (value != null && value.isJsonPrimitive()) {
                address.put(key, value.getAsString());
            }
        });
        return address;
    }

    private static Map<String, String> effectiveAddress(Map<String, String> inherited, Map<String, String> own) {
        // An empty address block still yields an empty map, not null. Null means there is neither
        // an inherited address nor any own field.
        if (inherited == null && own.isEmpty()) {
            return null;
        }
        // Copied so a level's own fields never alter the inherited level's map.
        Map<String, String> address = inherited == null ? new LinkedHashMap<>() : new LinkedHashMap<>(inherited);
        address.putAll(own);
        return address;
    }

    public List<InputRejection> getInputRejections() {
        return Collections.unmodifiableList(inputRejections);
    }

    public Map<String, String> getCustomerAccountEffectiveAddress() {
        return customerAccountEffectiveAddress;
    }

    public Map<String, String> getBillingAccountEffectiveAddress() {
        return billingAccountEffectiveAddress;
    }

    public Map<String, String> getUserAccountEffectiveAddress() {
        return userAccountEffectiveAddress;
    }

    public Map<String, String> getCustomerAccountEffectiveOverrides() {
        return customerAccountEffectiveOverrides;
    }

    public Map<String, String> getBillingAccountEffectiveOverrides() {
        return billingAccountEffectiveOverrides;
    }

    public Map<String, String> getUserAccountEffectiveOverrides() {
        return userAccountEffectiveOverrides;
    }
}
