package org.cyberix.api.neworder.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import jakarta.ejb.Stateless;
import jakarta.inject.Inject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.exception.ValidationException;
import org.cyberix.commons.utils.StringUtils;
import org.cyberix.model.PointOfDelivery;
import org.cyberix.model.PointOfDeliveryElec;
import org.cyberix.model.PointOfDeliveryEnergyTypeEnum;
import org.cyberix.model.PointOfDeliveryGaz;
import org.cyberix.model.PointOfDeliveryGridEnum;
import org.cyberix.service.PointOfDeliveryElecService;
import org.cyberix.service.PointOfDeliveryGazService;
import org.cyberix.service.PointOfDeliveryService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service for creating and updating Points of Delivery (POD) in the system.
 *
 * <p>Handles creation, update, and management of ELEC (electricity) and GAZ (gas) POD
 * entities. Supports versioning via validity dates and custom field (CF) management.</p>
 */
@Stateless
public class NewOrderPodService {

    /** Logger for this service */
    private static final Logger logger = LoggerFactory.getLogger(NewOrderPodService.class);

    /** Status code for inactive POD */
    private static final String INACTIVE = "INACTIVE";

    /** JSON parameter key for POD data */
    private static final String PARAM_JSON_POD = "pod";

    /** JSON parameter key for contract data */
    private static final String PARAM_JSON_CONTRAT = "contrat";

    /** Default country code */
    private static final String DEFAULT_COUNTRY = "FR";

    /** Energy type code for electricity */
    private static final String ENERGY_TYPE_ELEC = "ELEC";

    /** Energy type code for gas */
    private static final String ENERGY_TYPE_GAZ = "GAZ";

    @Inject
    private PointOfDeliveryElecService podElecService;
    @Inject
    private PointOfDeliveryGazService podGazService;
    @Inject
    private PointOfDeliveryService podService;
    @Inject
    private NewOrderCfVersioningService cfVersioningService;

    /**
     * Sets common POD attributes from JSON (shared between ELEC and GAZ).
     *
     * <p>Populates code, grid, energy type, and address fields.</p>
     *
     * @param pod POD to update
     * @param jsonPod JSON object containing POD data
     */
    private static void setCommonPodValues(PointOfDelivery pod, JsonObject jsonPod) {

        String energyType = jsonPod.get("energyType").getAsString();
        String addressStreet = jsonPod.get("addressStreet").getAsString();
        String zipCode = jsonPod.get("zipCode").getAsString();
        String city = jsonPod.get("city").getAsString();
        String country = jsonPod.get("country").getAsString();
        // Only an empty country falls back to FR; a missing or JSON null "country" throws before
        // this point, as do missing energyType, addressStreet, zipCode, city, podNumber and grid.
        if (country.isEmpty()) {
            country = DEFAULT_COUNTRY;
        }

        pod.setCode(jsonPod.get("podNumber").getAsString());
        // valueOf throws IllegalArgumentException on any grid or energy type not matching an enum
        // constant exactly, case included.
        pod.setGrid(PointOfDeliveryGridEnum.valueOf(jsonPod.get("grid").getAsString()));
        pod.setEnergyType(PointOfDeliveryEnergyTypeEnum.valueOf(energyType));
        pod.setAddressStreet(addressStreet);
        pod.setZipCode(zipCode);
        pod.setCity(city);
        pod.setCountry(country);

        JsonElement element = jsonPod.get("addressStreetNum");
        // Optional address parts are only overwritten when present and non-blank, so on update a
        // blank value keeps the stored one.
        if (element != null && !element.isJsonNull() && !element.getAsString().isBlank()) {
            pod.setAddressStreetNum(element.getAsString());
        }

        element = jsonPod.get("addressFloor");
        if (element != null && !element.isJsonNull() && !element.getAsString().isBlank()) {
            pod.setAddressFloor(element.getAsString());
        }

        element = jsonPod.get("addressStaircase");
        if (element != null && !element.isJsonNull() && !element.getAsString().isBlank()) {
            pod.setAddressStaircase(element.getAsString());
        }

        element = jsonPod.get("locality");
        if (element != null && !element.isJsonNull() && !element.getAsString().isBlank()) {
            pod.setLocality(element.getAsString());
        }

    }

    /**
     * Gets the earlier of the current timestamp and the contract's activation request date, if any.
     *
     * @param jsonContrat contract JSON data
     * @return Date representing current or activation request date
     */
    private static Date getNow(JsonObject jsonContrat) {
        Date activationRequestDate = new Date();
        JsonElement element = jsonContrat.get("activationRequestDate");
        if (element != null && !element.isJsonNull() && !StringUtils.isBlank(element.getAsString())) {
            activationRequestDate = NewOrderDateHelper.stringToDate(element.getAsString(), "yyyy-MM-dd HH:mm:ss");
        }
        // Formatting then reparsing with the 24-hour pattern drops the milliseconds.
        return NewOrderDateHelper.stringToDate(
            NewOrderDateHelper.dateToString(NewOrderDateHelper.getMinDate(new Date(), activationRequestDate), "yyyy-MM-dd HH:mm:ss"),
            "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Sets common POD custom field values from JSON (shared between ELEC and GAZ).
     *
     * <p>Populates meter type, INSEE code, power ratings, client category, etc.</p>
     *
     * @param pod target POD
     * @param jsonPod JSON object containing POD data
     * @param now current timestamp for CF versioning
     * @param energyType ELEC or GAZ
     */
    private void setCommonPodsCfs(PointOfDelivery pod, JsonObject jsonPod, Date now, String energyType) {
        JsonElement element = jsonPod.get("typeCompteur");
        if (element != null && !element.isJsonNull() && !element.getAsString().isBlank()) {
            cfVersioningService.createOrUpdateCfValue(pod, "ve_pod_type_compteur", element.getAsString(), now, energyType);
        }

        element = jsonPod.get("codeInsee");
        if (element != null && !element.isJsonNull() && !element.getAsString().isBlank()) {
            cfVersioningService.createOrUpdateCfValue(pod, "ve_pod_code_insee", element.getAsString(), now, energyType);
        }

        element = jsonPod.get("puissanceSouscrite");
        if (element != null && !element.isJsonNull() && !element.getAsString().isBlank()) {
            cfVersioningService.createOrUpdateCfValue(pod, "ve_pod_puiss_souscrite", element.getAsString(), now, energyType);
        }

        element = jsonPod.get("calendrierFournisseur");
        if (element != null && !element.isJsonNull() && !StringUtils.isBlank(element.getAsString())) {
            cfVersioningService.createOrUpdateCfValue(pod, "ve_pod_cal_four", element.getAsString(), now, energyType);
        }

        element = jsonPod.get("autoConsoCollectif");
        if (element != null && !element.isJsonNull() && !element.getAsString().isBlank()) {
            cfVersioningService.createOrUpdateCfValue(pod, "ve_pod_auto_conso_collec", element.getAsString(), now, energyType);
        }

        element = jsonPod.get("categorieClient");
        if (element != null && !element.isJsonNull() && !element.getAsString().isBlank()) {
            cfVersioningService.createOrUpdateCfValue(pod, "ve_pod_cat_client", element.getAsString(), now, energyType);
        } else {
            // When no client category is given, RES is written, so on update a missing value
            // resets a previous category.
            cfVersioningService.createOrUpdateCfValue(pod, "ve_pod_cat_client", "RES", now, energyType);
        }

        element = jsonPod.get("matriculeCompteur");
        if (element != null && !element.isJsonNull() && !element.getAsString().isBlank()) {
            cfVersioningService.createOrUpdateCfValue(pod, "ve_pod_serial_num", element.getAsString(), now, energyType);
        }
    }

    /**
     * Executes POD creation or update based on current order context.
     *
     * <p>Creates a new POD if none exists for the POD number/grid combination,
     * or updates the existing POD if found. Checks for ongoing orders to prevent
     * conflicts.</p>
     *
     * @param context order context containing POD data
     * @throws BusinessException if POD is on ongoing order or validation fails
     * @throws ValidationException for domain validation errors
     */
    public void execute(NewOrderContext context) {
        // The same error id appears in the log line and in the null-POD exception message so both
        // can be matched.
        String errorId = UUID.randomUUID().toString();
        try {
            JsonObject jsonParams = context.getJsonParams();
            int lineIndex = context.getLineIndex();
            JsonArray jsonLines = jsonParams.getAsJsonArray("lines");
            // Both "pod" and "contrat" must be JSON objects on the line at lineIndex, or
            // getAsJsonObject throws.
            JsonObject jsonPod = jsonLines.get(lineIndex).getAsJsonObject().get(PARAM_JSON_POD).getAsJsonObject();

            JsonObject jsonContrat = jsonLines.get(lineIndex).getAsJsonObject().get(PARAM_JSON_CONTRAT).getAsJsonObject();

            PointOfDelivery pod = createOrUpdatePod(jsonPod, jsonContrat);

            if (pod == null) {
                throw new BusinessException("Error on NewOrderCreationOrUpdatePodScript (error id = " + errorId + "): POD is null");
            }

            // The code, id and energy type of the created or reused POD are handed to later steps
            // through the context.
            context.setPodElectCode(pod.getCode());
            context.setPodElectId(pod.getId());
            context.setPodEnergyType(pod.getEnergyType());
        } catch (ValidationException e) {
            logger.error("Validation error on NewOrderPodService (error id = {}): {}", errorId, e.getMessage());
            throw e;
        } catch (BusinessException e) {
            logger.error("Business error on NewOrderPodService (error id = {}): {}", errorId, e.getMessage());
            throw e;
        } catch (Exception e) {
            logger.error("Error on NewOrderPodService (error id = {}): ", errorId, e);
            throw new BusinessException("Error creating or updating POD: " + e.getMessage(), e);
        }
    }

    /**
     * Creates a new POD or updates existing one based on POD number and grid.
     *
     * <p>Searches for existing POD with same code and grid. If found and not on
     * ongoing order, updates it. Otherwise creates new POD.</p>
     *
     * @param jsonPod JSON POD data
     * @param jsonContrat JSON contract data
     * @return created or updated PointOfDelivery
     * @throws ParseException if date parsing fails
     * @throws BusinessException if POD is on ongoing order
     */
    private PointOfDelivery createOrUpdatePod(JsonObject jsonPod, JsonObject jsonContrat) throws ParseException {
        String energyType = jsonPod.get("energyType").getAsString();

        SimpleDateFormat parser = new SimpleDateFormat("'\"'yyyy-MM-dd'\"'");
        // The parser pattern includes literal double quotes because toString() on a JsonElement
        // keeps the JSON quoting, e.g. "\"2024-05-01\"" parses to May 1st; a bare or differently
        // shaped value throws ParseException, which execute wraps as a BusinessException.
        Date reqStartDate = parser.parse(jsonContrat.get("reqStartDate").toString());
        String podNumber = jsonPod.get("podNumber").getAsString();
        String pGrid = jsonPod.get("grid").getAsString();

        List<PointOfDelivery> pods = getPods(podNumber, pGrid, energyType);

        PointOfDelivery pod;

        if (pods.isEmpty()) {
            // If no POD with such POD number and Grid exists, create it
            pod = createPod(jsonPod, jsonContrat, energyType, reqStartDate);
        } else {
            // If a POD with such POD number and Grid exists, update it
            pod = pods.get(0);
            // An existing POD is only reused when no draft or finalized order already references
            // it; otherwise the whole line fails before any field is changed.
            if (isPodOnOngoingOrder(pod.getId())) {
                throw new BusinessException("POD already exists on another ongoing order.");
            }
            resetAndUpdatePod(pod, jsonPod, jsonContrat, energyType, reqStartDate);
        }
        return pod;
    }

    /**
     * Resets POD validity dates and status, then updates values and CFs.
     *
     * @param pod existing POD to update
     * @param jsonPod JSON POD data
     * @param jsonContrat JSON contract data
     * @param energyType ELEC or GAZ
     * @param reqStartDate new validity start date
     */
    private void resetAndUpdatePod(PointOfDelivery pod, JsonObject jsonPod, JsonObject jsonContrat, String energyType, Date reqStartDate) {
        // Reusing a POD restarts its validity at the requested start date, clears the end date and
        // sets it back to INACTIVE, whatever its previous state.
        pod.setValidityStartDate(reqStartDate);
        pod.setValidityEndDate(null);
        pod.setStatus(INACTIVE);
        updatePod(pod, jsonPod, jsonContrat, energyType);
    }

    /**
     * Creates a new POD entity based on energy type.
     *
     * <p>Instantiates PointOfDeliveryElec or PointOfDeliveryGaz, sets validity
     * start date and status, and populates all values and custom fields from JSON.</p>
     *
     * @param jsonPod JSON POD data
     * @param jsonContrat JSON contract data
     * @param pEnergyType ELEC or GAZ
     * @param reqStartDate validity start date
     * @return newly created PointOfDelivery
     */
    private PointOfDelivery createPod(JsonObject jsonPod, JsonObject jsonContrat, String pEnergyType, Date reqStartDate) {
        // An energy type other than ELEC or GAZ leaves the POD null, which execute turns into a
        // BusinessException carrying the error id.
        PointOfDelivery pod = null;
        if (ENERGY_TYPE_ELEC.equals(pEnergyType)) {
            pod = new PointOfDeliveryElec();
            pod.setValidityStartDate(reqStartDate);
            pod.setStatus(INACTIVE);
            setPodValues(pod, jsonPod, pEnergyType);
            // The entity is persisted before its custom fields are written, so the CF versioning
            // service works on a POD that already has an id.
            podElecService.create((PointOfDeliveryElec) pod);
            setPodCfs(pod, jsonPod, jsonContrat, pEnergyType);
        } else if (ENERGY_TYPE_GAZ.equals(pEnergyType)) {
            pod = new PointOfDeliveryGaz();
            pod.setValidityStartDate(reqStartDate);
            pod.setStatus(INACTIVE);
            setPodValues(pod, jsonPod, pEnergyType);
            // Gas PODs are created through the generic POD service but updated through the gas
            // service.
            podService.create(pod);
            setPodCfs(pod, jsonPod, jsonContrat, pEnergyType);
        }
        return pod;
    }

    /**
     * Updates an existing POD entity with new values and custom fields.
     *
     * <p>Sets POD values, custom fields, and commits the changes via service.</p>
     *
     * @param pod existing POD to update
     * @param jsonPod JSON POD data
     * @param jsonContrat JSON contract data
     * @param energyType ELEC or GAZ
     */
    private void updatePod(PointOfDelivery pod, JsonObject jsonPod, JsonObject jsonContrat, String energyType) {
        if (ENERGY_TYPE_ELEC.equals(energyType)) {
            setPodValues(pod, jsonPod, energyType);
            // After update the custom fields are written and then committed, so fields and CFs are
            // flushed together in that order.
            podElecService.update((PointOfDeliveryElec) pod);
            setPodCfs(pod, jsonPod, jsonContrat, energyType);
            podElecService.commit();
        } else if (ENERGY_TYPE_GAZ.equals(energyType)) {
            setPodValues(pod, jsonPod, energyType);
            podGazService.update((PointOfDeliveryGaz) pod);
            setPodCfs(pod, jsonPod, jsonContrat, energyType);
            podGazService.commit();
        }
    }

    /**
     * Sets POD attribute values based on energy type.
     *
     * <p>Delegates to energy-specific value setter methods.</p>
     *
     * @param pod target POD
     * @param jsonPod JSON POD data
     * @param energyType ELEC or GAZ
     */
    private void setPodValues(PointOfDelivery pod, JsonObject jsonPod, String energyType) {
        if (ENERGY_TYPE_ELEC.equals(energyType)) {
            setPodElecValues((PointOfDeliveryElec) pod, jsonPod);
        } else if (ENERGY_TYPE_GAZ.equals(energyType)) {
            setPodGazValues((PointOfDeliveryGaz) pod, jsonPod);
        }
    }

    /**
     * Sets POD Elec attribute values from JSON.
     *
     * <p>Populates electricity-specific fields such as fixed bollard, circuit
     * breaker caliber, voltage domain, meter reading, power ratings, etc.</p>
     *
     * @param pod target electricity POD
     * @param jsonPod JSON POD data
     */
    private void setPodElecValues(PointOfDeliveryElec pod, JsonObject jsonPod) {
        setCommonPodValues(pod, jsonPod);

        JsonElement element = jsonPod.get("borneFixe");
        if (element != null && !element.isJsonNull() && !element.getAsString().isBlank()) {
            // getAsBoolean treats only "true", ignoring case, as true; any other non-blank text
            // gives false.
            pod.setFixedBollard(element.getAsBoolean());
        }

        element = jsonPod.get("calibreDisjoncteur");
        if (element != null && !element.isJsonNull() && !element.getAsString().isBlank()) {
            pod.setCircuitBreakerCaliber(element.getAsString());
        }

        element = jsonPod.get("domaineTension");
        if (element != null && !element.isJsonNull() && !element.getAsString().isBlank()) {
            pod.setVoltageDomain(element.getAsString());
        }

        element = jsonPod.get("etatContractuel");
        if (element != null && !element.isJsonNull() && !element.getAsString().isBlank()) {
            pod.setGridContractStatus(element.getAsString());
        }

        element = jsonPod.get("intensiteDisjoncteur");
        if (element != null && !element.isJsonNull() && !element.getAsString().isBlank()) {
            // getAsLong throws NumberFormatException on non-numeric text, which aborts the whole
            // POD line.
            pod.setCircuitBreakerCurrent(element.getAsLong());
        }

        element = jsonPod.get("lectureCompteur");
        if (element != null && !element.isJsonNull() && !element.getAsString().isBlank()) {
            pod.setMeterReading(element.getAsLong());
        }

        element = jsonPod.get("numeroDepanage");
        if (element != null && !element.isJsonNull() && !element.getAsString().isBlank()) {
            pod.setEmergencyNumber(element.getAsString());
        }

        element = jsonPod.get("periodiciteReleve");
        if (element != null && !element.isJsonNull() && !element.getAsString().isBlank()) {
            pod.setStatementPeriodicity(element.getAsString());
        }

        element = jsonPod.get("puissRaccord");
        if (element != null && !element.isJsonNull() && !element.getAsString().isBlank()) {
            pod.setConnectPower(element.getAsLong());
        }

        element = jsonPod.get("residenceClient");
        if (element != null && !element.isJsonNull() && !element.getAsString().isBlank()) {
            pod.setResidenceClient(element.getAsString());
        }

        element = jsonPod.get("tensionLivraison");
        if (element != null && !element.isJsonNull() && !element.getAsString().isBlank()) {
            pod.setDeliveryVoltage(element.getAsString());
        }

        element = jsonPod.get("typeHebergement");
        if (element != null && !element.isJsonNull() && !element.getAsString().isBlank()) {
            pod.setAccommodationType(element.getAsString());
        }
    }

    /**
     * Sets POD Gaz information from JSON
     *
     * @param pod  POD to update
     * @param jsonPod JSON object containing POD data
     */
    private void setPodGazValues(PointOfDeliveryGaz pod, JsonObject jsonPod) {
        setCommonPodValues(pod, jsonPod);

        JsonElement element = jsonPod.get("etatContractuel");
        if (element != null && !element.isJsonNull() && !element.getAsString().isBlank()) {
            pod.setGridContractStatus(element.getAsString());
        }

        element = jsonPod.get("lectureCompteur");
        if (element != null && !element.isJsonNull() && !element.getAsString().isBlank()) {
            pod.setMeterReading(element.getAsLong());
        }

        element = jsonPod.get("numeroDepanage");
        if (element != null && !element.isJsonNull() && !element.getAsString().isBlank()) {
            pod.setEmergencyNumber(element.getAsString());
        }

        element = jsonPod.get("periodiciteReleve");
        if (element != null && !element.isJsonNull() && !element.getAsString().isBlank()) {
            pod.setStatementPeriodicity(element.getAsString());
        }

        element = jsonPod.get("residenceClient");
        if (element != null && !element.isJsonNull() && !element.getAsString().isBlank()) {
            pod.setResidenceClient(element.getAsString());
        }

    }

    /**
     * Sets POD custom field values based on energy type.
     *
     * <p>Delegates to energy-specific custom field setter methods.</p>
     *
     * @param pod target POD
     * @param jsonPod JSON POD data
     * @param jsonCommande JSON contract data
     * @param energyType ELEC or GAZ
     */
    private void setPodCfs(PointOfDelivery pod, JsonObject jsonPod, JsonObject jsonCommande, String energyType) {
        if (ENERGY_TYPE_ELEC.equals(energyType)) {
            setPodElecCfs((PointOfDeliveryElec) pod, jsonPod, jsonCommande);
        } else if (ENERGY_TYPE_GAZ.equals(energyType)) {
            setPodGazCfs((PointOfDeliveryGaz) pod, jsonPod, jsonCommande);
        }
    }

    /**
     * Sets POD Elec CF information from JSON
     *
     * @param pod  POD to update
     * @param jsonPod JSON object containing POD data
     */
    private void setPodElecCfs(PointOfDeliveryElec pod, JsonObject jsonPod, JsonObject jsonContrat) {

        // All CFs of one call share a single versioning date, the earlier of now and the
        // activation request date.
        Date now = getNow(jsonContrat);

        setCommonPodsCfs(pod, jsonPod, now, ENERGY_TYPE_ELEC);

        JsonElement element = jsonPod.get("pptCompteur");
        if (element != null && !element.isJsonNull() && !element.getAsString().isBlank()) {
            // Energy-specific CFs use the overload without an energy type, unlike the common CFs.
            cfVersioningService.createOrUpdateCfValue(pod, "ve_pod_elec_ppt_compt", element.getAsString(), now);
        } else {
            // When no meter property is given, L is written, overwriting any earlier value on
            // update.
            cfVersioningService.createOrUpdateCfValue(pod, "ve_pod_elec_ppt_compt", "L", now);
        }

        element = jsonPod.get("teleoperabilite");
        if (element != null && !element.isJsonNull() && !element.getAsString().isBlank()) {
            cfVersioningService.createOrUpdateCfValue(pod, "ve_pod_elec_tele_oper", element.getAsString(), now);
        }

        element = jsonPod.get("plageHeuresCreuses");
        if (element != null && !element.isJsonNull() && !element.getAsString().isBlank()) {
            cfVersioningService.createOrUpdateCfValue(pod, "ve_pod_elec_plage_heures_creuses", element.getAsString(), now);
        }

        element = jsonPod.get("niveauOuvertureCompteur");
        if (element != null && !element.isJsonNull() && !element.getAsString().isBlank()) {
            cfVersioningService.createOrUpdateCfValue(pod, "ve_pod_elec_niv_ouvert_compt", element.getAsString(), now);
        }

        element = jsonPod.get("sensiblePrm");
        if (element != null && !element.isJsonNull() && !element.getAsString().isBlank()) {
            cfVersioningService.createOrUpdateCfValue(pod, "ve_pod_elec_sensible_prm", element.getAsString(), now);
        }
    }

    /**
     * Sets POD Gaz CF information from JSON
     *
     * @param pod  POD to update
     * @param jsonPod JSON object containing POD data
     */
    private void setPodGazCfs(PointOfDeliveryGaz pod, JsonObject jsonPod, JsonObject jsonContrat) {

        Date now = getNow(jsonContrat);

        setCommonPodsCfs(pod, jsonPod, now, ENERGY_TYPE_GAZ);

        JsonElement element = jsonPod.get("PITD");
        if (element != null && !element.isJsonNull() && !element.getAsString().isBlank()) {
            cfVersioningService.createOrUpdateCfValue(pod, "ve_pod_gaz_PITD", element.getAsString(), now);
        }

        element = jsonPod.get("ZET");
        if (element != null && !element.isJsonNull() && !element.getAsString().isBlank()) {
            cfVersioningService.createOrUpdateCfValue(pod, "ve_pod_gaz_ZET", element.getAsString(), now);
        }
    }

    /**
     * Recherche les POD selon le type d'energie, le numero POD et la grille.
     *
     * @param podNumber Numero POD.
     * @param grid Grille POD.
     * @param energyType Type d'energie.
     * @return Liste des POD correspondants.
     */
    public List<PointOfDelivery> getPods(String podNumber, String grid, String energyType) {
        // The query returns at most one row, the one with the latest validity end date, so callers
        // only ever see an empty list or a single POD. Under PostgreSQL descending order puts null
        // end dates first, so a POD still open takes precedence over closed versions.
        String query = "select * from point_of_delivery where code = :podNumber and grid = :grid order by validity_end_date desc limit 1";
        List pods;
        if (ENERGY_TYPE_ELEC.equals(energyType)) {
            pods = podElecService.getEntityManager().createNativeQuery(query, PointOfDeliveryElec.class).setParameter("podNumber", podNumber)
                .setParameter("grid", grid).getResultList();
        } else if (ENERGY_TYPE_GAZ.equals(energyType)) {
            pods = podGazService.getEntityManager().createNativeQuery(query, PointOfDeliveryGaz.class).setParameter("podNumber", podNumber)
                .setParameter("grid", grid).getResultList();
        } else {
            pods = podService.getEntityManager().createNativeQuery(query, PointOfDelivery.class).setParameter("podNumber", podNumber)
                .setParameter("grid", grid).getResultList();
        }
        return pods;
    }

    /**
     * Checks if POD is already on an ongoing (DRAFT or FINALIZED) order.
     *
     * @param podId POD identifier
     * @return true if POD is on ongoing order
     */
    private boolean isPodOnOngoingOrder(Long podId) {
        String query = """
            select count(*) from {h-schema}cpq_order_offer coo
                left join {h-schema}cpq_commercial_order cco on cco.id = coo.order_id
            where cco.status in ('DRAFT', 'FINALIZED')
              and (coo.cf_values -> 've_orderoffer_pod_id' -> 0 ->> 'long')::bigint = :podId
            """;
        Long count = ((Number) podService.getEntityManager().createNativeQuery(query).setParameter("podId", podId).getSingleResult()).longValue();
        return count > 0;
    }

}
