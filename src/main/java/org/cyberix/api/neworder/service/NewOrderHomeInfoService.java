/*
 * Creates or updates the home-information record for one line of a new order, keyed by the
 * electricity point of delivery and the user account named in the NewOrderContext. execute takes
 * the line's "homeInfo" JSON object and hands it to createOrUpdateHomeInfo, which looks for an
 * existing record by point of delivery and account id. It then either builds a new record or
 * refreshes the found one. Both paths set car data, persist the entity, write custom field values
 * through the versioning service and commit. The record's code and id are written back into the
 * context, and any failure is rethrown as BusinessException.
 */
package org.cyberix.api.neworder.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import jakarta.ejb.Stateless;
import jakarta.inject.Inject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.model.HomeInfo;
import org.cyberix.model.PointOfDelivery;
import org.cyberix.model.billing.UserAccount;
import org.cyberix.service.HomeInfoService;
import org.cyberix.service.PointOfDeliveryService;
import org.cyberix.service.billing.impl.UserAccountService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no per-call state of its own: everything about the order line arrives through the
 * NewOrderContext argument, and persistence goes through the injected services.
 */
@Stateless
public class NewOrderHomeInfoService {

	private static final Logger logger = LoggerFactory.getLogger(NewOrderHomeInfoService.class);
	
	
	/**
	 * Key of the object, inside each element of the "lines" array, that holds the home data read
	 * by this service.
	 */
	private static final String PARAM_JSON_HOME_INFO = "homeInfo";
	
	@Inject
	private HomeInfoService homeInfoService;

	@Inject
	private UserAccountService userAccountService;

	@Inject
	private PointOfDeliveryService podService;
	
	
	/**
	 * Used only by setHomeInfoCfs, which writes each custom field value with a shared timestamp.
	 */
	@Inject
	private NewOrderCfVersioningService cfVersioningService;


	/**
	 * The workflow order:
	 * - Retrieve UserAccount and POD for elec {@link HomeInfo}
	 * - Retrieve {@link HomeInfo}
	 * - If not exist so create, else so we update
	 * - continue processing ...
	 * 
	 * homeInfoCode can exist if this is updating operation.
	 * @param context
	 * 
	 */
	public void execute(NewOrderContext context) {
		// A fresh random id for each call, written to the log if this call fails.
		String errorId = UUID.randomUUID().toString();
		try {
			JsonObject jsonParams = context.getJsonParams();
			int lineIndex = context.getLineIndex();
			String userAccountCode = context.getUserAccountCode();

			// -- read inputs
			JsonArray jsonLines = jsonParams.getAsJsonArray("lines");
			// lineIndex picks the element of "lines" to process; an index outside the array, a
			// missing "homeInfo" key (get returns null) or a non-object value throws here and is
			// wrapped by the catch block below.
			JsonObject jsonHomeInfo = jsonLines.get(lineIndex).getAsJsonObject().get(PARAM_JSON_HOME_INFO)
					.getAsJsonObject();
			
			long podElectId = context.getPodElectId();
			
			// -- processing

			// Create/Update home info
			HomeInfo homeInfo = createOrUpdateHomeInfo(jsonHomeInfo, userAccountCode, podElectId);
			// Written back into the shared context so that code running after this step can find
			// the record by code or by id.
			context.setHomeInfoCode(homeInfo.getCode());
			context.setHomeInfoId(homeInfo.getId());

		} catch (Exception e) {
			// Only the error id is logged; the exception travels inside the BusinessException,
			// whose message joins the message and cause, e.g. "boom - Cause null" when there is no
			// cause.
			logger.error("Error on NewOrderHomeInfoService (error id = {}): ", errorId);
			throw new BusinessException(e.getMessage() + " - Cause " + e.getCause(), e);
		}
	}

	/**
	 * Lookup is by account code first, then by the account's id; an unknown code leaves
	 * userAccount null and the next line throws, which execute wraps.
	 */
	private HomeInfo createOrUpdateHomeInfo(JsonObject jsonHomeInfo, String userAccountCode, long podElectId) {
		// Get or create home info
		UserAccount userAccount = userAccountService.findByCode(userAccountCode);
		// The pair of POD id and account id decides the path: a found record is updated in place,
		// so running the same order line again refreshes it rather than adding a second one.
		HomeInfo homeInfo = homeInfoService.findByPodAndUsAcct(podElectId, userAccount.getId());
		if (homeInfo == null) {
			homeInfo = createHomeInfo(jsonHomeInfo, userAccount.getId(), podElectId);
		} else {
			updateHomeInfo(homeInfo, jsonHomeInfo);
		}
		
		return homeInfo;
	}
	
	private HomeInfo createHomeInfo(JsonObject jsonHomeInfo, long userAccountId, long podElectId) {
		HomeInfo homeInfo = new HomeInfo();
		
		UserAccount userAccount = userAccountService.findById(userAccountId);
		PointOfDelivery pod = podService.findById(podElectId);
		
		homeInfo.setUserAccount(userAccount);
		homeInfo.setPointOfDelivery(pod);
		
		// TODO - check about auto generated code
		homeInfo.setCode(userAccount.getCode() + "_" + pod.getCode());
		// The code joins the account and POD codes with an underscore and the description with two
		// spaces; for account "UA1" and POD "P9" they are "UA1_P9" and "UA1  P9".
		homeInfo.setDescription(userAccount.getCode() + "  " + pod.getCode());
		
		// The four consent flags are set only when creating; updateHomeInfo leaves them unchanged.
		// Each key must be present, since get returns null for a missing key and the call then
		// throws.
		homeInfo.setConsentHourlyElec(jsonHomeInfo.get("consentHourly").getAsBoolean());
		homeInfo.setConsentDailyElec(jsonHomeInfo.get("consentDaily").getAsBoolean());
		homeInfo.setConsentMonthlyElec(jsonHomeInfo.get("consentMonthly").getAsBoolean());
		homeInfo.setConsentMaxpowerElec(jsonHomeInfo.get("consentMaxpower").getAsBoolean());
		
		// -- other properties
		setHomeInfoValues(homeInfo, jsonHomeInfo);
		
		// Persisted before the custom field values are written; commit runs only after both steps.
		homeInfoService.create(homeInfo);
		
		// Create/Update CF
		setHomeInfoCfs(homeInfo, jsonHomeInfo);

		homeInfoService.commit();
		
		return homeInfo;
	}


	/**
	 * On update only the car data and custom fields change; the code, description, links and
	 * consent flags stay as stored.
	 */
	private void updateHomeInfo(HomeInfo homeInfo, JsonObject jsonHomeInfo) {

		// -- other properties
		setHomeInfoValues(homeInfo, jsonHomeInfo);
		
		// Just update Other info
		homeInfoService.update(homeInfo);
		
		// Create/Update CF
		setHomeInfoCfs(homeInfo, jsonHomeInfo);
		
		// Commits after the entity update and all custom field writes, matching the order used in
		// createHomeInfo.
		homeInfoService.commit();
	}

	
	/**
	 * Read json funnel parameter Home Info and set its properties
	 * 
	 * @param homeInfo
	 * @param jsonHomeInfo
	 */
	private void setHomeInfoValues(HomeInfo homeInfo, JsonObject jsonHomeInfo) {
		 
		// -- setting car properties
		Map<String, Integer> hMapCar = new HashMap<String, Integer>();
		// getAsJsonObject throws ClassCastException if "car" is present but neither an object nor
		// a JSON null, for example a number. If the key is absent or null, car data is left unchanged.
		JsonObject jsonCar = jsonHomeInfo.get("car") == null || jsonHomeInfo.get("car").isJsonNull() ? null : jsonHomeInfo.getAsJsonObject("car");
		if (jsonCar != null && !jsonCar.isJsonNull()) {
			// Blank or null values are skipped and the rest parsed as int, so {"a": "2", "b": ""}
			// gives {a=2}; a non-numeric string throws NumberFormatException, and a nested object
			// or array value throws on getAsString.
			for(Map.Entry<String, JsonElement> entry : jsonCar.entrySet()) {
				String name = entry.getKey();
				JsonElement element = entry.getValue();
				// only put non null value
				if (element != null && !element.isJsonNull() && element.getAsString() != null && !element.getAsString().isEmpty())
					hMapCar.put(name, element.getAsInt());
			}
			// The same map instance is given to both setters. An empty "car" object still replaces
			// any stored car data with an empty map, whereas an absent or null "car" keeps it.
			homeInfo.setCar(hMapCar);
			homeInfo.setCarUpdated(hMapCar);
		}
	}
	
	/**
	 *  Read json funnel parameter Home Info and update its CFs
	 * 
	 * @param homeInfo
	 * @param jsonHomeInfo
	 */
	private void setHomeInfoCfs(HomeInfo homeInfo, JsonObject jsonHomeInfo) {
		// One timestamp shared by every custom field written in this call.
		Date now = new Date();
		JsonElement element;
	
		// -- setting other properties
		// Type of housing, dwelling (single storey, multi-storey, etc.)
		element = jsonHomeInfo.get("housingType");
		// Every field below uses the same guard: absent, JSON null or blank values are skipped, so
		// the stored value is kept. Present values are converted to the field's type with
		// getAsString, getAsInt or getAsBoolean.
		if (element != null && !element.isJsonNull() && !element.getAsString().isBlank())
			cfVersioningService.createOrUpdateCfValue(homeInfo, "ve_homeinfo_housing_type", element.getAsString(), now); 
		
		// Stored as an integer: "85" becomes 85, while a string such as "85.5" makes getAsInt
		// throw NumberFormatException.
		element = jsonHomeInfo.get("housingArea");
		if (element != null && !element.isJsonNull() && !element.getAsString().isBlank())
			cfVersioningService.createOrUpdateCfValue(homeInfo, "ve_homeinfo_housing_area", element.getAsInt(), now);
		
		element = jsonHomeInfo.get("nbRooms");
		if (element != null && !element.isJsonNull() && !element.getAsString().isBlank())
			cfVersioningService.createOrUpdateCfValue(homeInfo, "ve_homeinfo_nb_rooms", element.getAsInt(), now);

		element = jsonHomeInfo.get("homeHeating");
		if (element != null && !element.isJsonNull() &&  !element.getAsString().isBlank())
			cfVersioningService.createOrUpdateCfValue(homeInfo, "ve_homeinfo_home_heating_system", element.getAsString(), now);
		
		// Gson reads a string as a boolean with Boolean.parseBoolean, so "true" in any case gives
		// true and any other non-blank text, such as "yes", gives false.
		element = jsonHomeInfo.get("waterHeater");
		if (element != null && !element.isJsonNull() &&  !element.getAsString().isBlank())
			cfVersioningService.createOrUpdateCfValue(homeInfo, "ve_homeinfo_electric_water_heater", element.getAsBoolean(), now);
		
		element = jsonHomeInfo.get("heatInsulation");
		if (element != null && !element.isJsonNull() &&  !element.getAsString().isBlank())
			cfVersioningService.createOrUpdateCfValue(homeInfo, "ve_homeinfo_heat_insulation", element.getAsString(), now);
		
		element = jsonHomeInfo.get("electricSupplementalHeater");
		if (element != null && !element.isJsonNull() &&  !element.getAsString().isBlank())
			cfVersioningService.createOrUpdateCfValue(homeInfo, "ve_homeinfo_additional_electric_heater", element.getAsString(), now);
		
		// Count fields like this one, nbTelevision, nbOccupants, nbHifiSystem and nbComputer
		// follow the same integer rule as housingArea.
		element = jsonHomeInfo.get("nbFridge");
		if (element != null && !element.isJsonNull() &&  !element.getAsString().isBlank())
			cfVersioningService.createOrUpdateCfValue(homeInfo, "ve_homeinfo_nb_fridge", element.getAsInt(), now);
		
		element = jsonHomeInfo.get("independentFreezer");
		if (element != null && !element.isJsonNull() &&  !element.getAsString().isBlank())
			cfVersioningService.createOrUpdateCfValue(homeInfo, "ve_homeinfo_independentfreezer", element.getAsBoolean(), now);
		
		element = jsonHomeInfo.get("swimmingPool");
		if (element != null && !element.isJsonNull() &&  !element.getAsString().isBlank())
			cfVersioningService.createOrUpdateCfValue(homeInfo, "ve_homeinfo_swimming_pool", element.getAsBoolean(), now);
		
		element = jsonHomeInfo.get("dishwasher");
		if (element != null && !element.isJsonNull() &&  !element.getAsString().isBlank())
			cfVersioningService.createOrUpdateCfValue(homeInfo, "ve_homeinfo_dishwasher", element.getAsBoolean(), now);
		
		element = jsonHomeInfo.get("washingMachine");
		if (element != null && !element.isJsonNull() &&  !element.getAsString().isBlank())
			cfVersioningService.createOrUpdateCfValue(homeInfo, "ve_homeinfo_washingmachine", element.getAsBoolean(), now);
		
		element = jsonHomeInfo.get("electricCookingHob");
		if (element != null && !element.isJsonNull() &&  !element.getAsString().isBlank())
			cfVersioningService.createOrUpdateCfValue(homeInfo, "ve_homeinfo_electric_cooking_hob", element.getAsBoolean(), now);
		
		element = jsonHomeInfo.get("dryer");
		if (element != null && !element.isJsonNull() &&  !element.getAsString().isBlank())
			cfVersioningService.createOrUpdateCfValue(homeInfo, "ve_homeinfo_dryer", element.getAsBoolean(), now);
		
		element = jsonHomeInfo.get("nbTelevision");
		if (element != null && !element.isJsonNull() &&  !element.getAsString().isBlank())
			cfVersioningService.createOrUpdateCfValue(homeInfo, "ve_homeinfo_nbtelevision", element.getAsInt(), now);
		
		element = jsonHomeInfo.get("electricOven");
		if (element != null && !element.isJsonNull() &&  !element.getAsString().isBlank())
			cfVersioningService.createOrUpdateCfValue(homeInfo, "ve_homeinfo_electric_oven", element.getAsBoolean(), now);
		
		element = jsonHomeInfo.get("nbOccupants");
		if (element != null && !element.isJsonNull() &&  !element.getAsString().isBlank())
			cfVersioningService.createOrUpdateCfValue(homeInfo, "ve_homeinfo_nb_occupants", element.getAsInt(), now);
		
		// Kept as free text; no check is made against a list of allowed values.
		element = jsonHomeInfo.get("periodePresence");
		if (element != null && !element.isJsonNull() &&  !element.getAsString().isBlank())
			cfVersioningService.createOrUpdateCfValue(homeInfo, "ve_homeinfo_periode_presence", element.getAsString(), now);
		
		element = jsonHomeInfo.get("inductionHobs");
		if (element != null && !element.isJsonNull() &&  !element.getAsString().isBlank())
			cfVersioningService.createOrUpdateCfValue(homeInfo, "ve_homeinfo_induction_hobs", element.getAsBoolean(), now);
		
		element = jsonHomeInfo.get("vmc");
		if (element != null && !element.isJsonNull() &&  !element.getAsString().isBlank())
			cfVersioningService.createOrUpdateCfValue(homeInfo, "ve_homeinfo_vmc", element.getAsBoolean(), now);
		
		element = jsonHomeInfo.get("nbHifiSystem");
		if (element != null && !element.isJsonNull() &&  !element.getAsString().isBlank())
			cfVersioningService.createOrUpdateCfValue(homeInfo, "ve_homeinfo_nb_hifi_system", element.getAsInt(), now);
		
		element = jsonHomeInfo.get("nbComputer");
		if (element != null && !element.isJsonNull() &&  !element.getAsString().isBlank())
			cfVersioningService.createOrUpdateCfValue(homeInfo, "ve_homeinfo_nb_computer", element.getAsInt(), now);
		
		// Stored as the raw string, like the other getAsString fields.
		element = jsonHomeInfo.get("segmentQuestionnaire");
		if (element != null && !element.isJsonNull() &&  !element.getAsString().isBlank())
			cfVersioningService.createOrUpdateCfValue(homeInfo, "ve_homeinfo_segment_questionnaire", element.getAsString(), now);
		
		element = jsonHomeInfo.get("budgetGoal");
		if (element != null && !element.isJsonNull() && !element.getAsString().isBlank())
			cfVersioningService.createOrUpdateCfValue(homeInfo, "ve_homeinfo_budget_goal", element.getAsString(), now);
		
		// The string is parsed with the pattern "yyyy-MM-dd HH:mm:ss" by NewOrderDateHelper, and
		// the resulting date is stored as the field value.
		element = jsonHomeInfo.get("budgetGoalStartDate");
		if (element != null && !element.isJsonNull() && !element.getAsString().isBlank())
			cfVersioningService.createOrUpdateCfValue(homeInfo, "ve_homeinfo_budget_goal_startdate", 
					NewOrderDateHelper.stringToDate(element.getAsString(), "yyyy-MM-dd HH:mm:ss"), now);
		
		// Handled apart from budgetGoalStartDate: either date may be present without the other,
		// and each is written only when its own key has a non-blank value.
		element = jsonHomeInfo.get("budgetGoalEndDate");
		if (element != null && !element.isJsonNull() && !element.getAsString().isBlank())
			cfVersioningService.createOrUpdateCfValue(homeInfo, "ve_homeinfo_budget_goal_enddate",
					NewOrderDateHelper.stringToDate(element.getAsString(), "yyyy-MM-dd HH:mm:ss"), now);
	}  
}
