package org.cyberix.api.neworder.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Inject;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.admin.exception.BusinessException;
import org.cyberix.api.exception.MissingParameterException;
import org.cyberix.commons.utils.ParamBean;
import org.cyberix.commons.utils.ParamBeanFactory;
import org.cyberix.model.admin.Seller;
import org.cyberix.model.billing.Country;
import org.cyberix.model.billing.TradingCurrency;
import org.cyberix.model.billing.TradingLanguage;
import org.cyberix.model.billing.UserAccount;
import org.cyberix.model.catalog.OfferTemplate;
import org.cyberix.model.cpq.contract.Contract;
import org.cyberix.model.payments.PaymentMethodEnum;
import org.cyberix.model.securityDeposit.FinanceSettings;
import org.cyberix.model.shared.Title;
import org.cyberix.service.admin.impl.CountryService;
import org.cyberix.service.admin.impl.SellerService;
import org.cyberix.service.admin.impl.TradingCurrencyService;
import org.cyberix.service.billing.impl.TradingLanguageService;
import org.cyberix.service.billing.impl.UserAccountService;
import org.cyberix.service.catalog.impl.OfferTemplateService;
import org.cyberix.service.catalog.impl.TitleService;
import org.cyberix.service.cpq.ContractService;
import org.cyberix.service.cpq.OfferComponentService;
import org.cyberix.service.crm.impl.ProviderService;
import org.cyberix.service.securityDeposit.impl.FinanceSettingsService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dependent scope gives each injection point its own instance; no request data is kept in fields,
 * since every check writes into the lists its caller passes in.
 */
@Dependent
public class NewOrderValidationService {
	/**
	 * JSON key of the customer's registration number, public so other code can use the same key;
	 * for a company a blank or absent value is reported as invalid.
	 */
	public static final String REGISTRATION_NO = "registrationno";
	private static final Logger logger = LoggerFactory.getLogger(NewOrderValidationService.class);
	/**
	 * JSON keys of the request: the top-level object holds a params object, which holds customer,
	 * billing, payment, the optional cotitulaire and the lines array; each line holds pod,
	 * homeInfo and contrat, and contrat holds the customFields array.
	 */
	private static final String PARAM_JSON_PARAM = "params";
	private static final String PARAM_JSON_CUSTOMER = "customer";
	private static final String PARAM_JSON_BILLING = "billing";
	private static final String PARAM_JSON_PAYMENT = "payment";
	private static final String PARAM_JSON_POD = "pod";
	private static final String PARAM_JSON_HOME_INFO = "homeInfo";
	private static final String PARAM_JSON_CONTRAT = "contrat";
	private static final String PARAM_JSON_COTITULAIRE = "cotitulaire";
	private static final String PARAM_JSON_CUSTOM_FIELDS = "customFields";
	private static final String PARAM_JSON_LINES = "lines";
	private static final String ENERGY_TYPE = "energyType";
	/**
	 * Key of the optional object under billing whose code names a billing account; read only by
	 * the two hierarchy checks.
	 */
	private static final String PARAM_BILLING_ACCOUNT = "billingAccount";

	/**
	 * Source of system settings; verifyMissingParameters takes one ParamBean from it and passes it
	 * down, so every check reads its patterns and pkey_generation_policy from the same settings.
	 */
	@Inject
	private ParamBeanFactory paramBeanFactory;
	/**
	 * For the lookup services below, a null result is treated as an unknown code and reported as a
	 * business error, not as a missing value.
	 */
	@Inject
	private TitleService titleService;
	@Inject
	private CountryService countryService;
	@Inject
	private SellerService sellerService;
	@Inject
	private TradingCurrencyService tradingCurrencyService;
	@Inject
	private TradingLanguageService tradingLanguageService;
	/**
	 * Supplies the provider whose configured payment methods bound the accepted payment type.
	 */
	@Inject
	private ProviderService providerService;
	@Inject
	private UserAccountService userAccountService;
	/**
	 * Used only for its entity manager, to run the native query for mandatory offer components.
	 */
	@Inject
	private OfferComponentService offerComponentService;
	@Inject
	private OfferTemplateService offerTemplateService;
	@Inject
	private ContractService contractService;
	/**
	 * Its first listed FinanceSettings record decides whether framework agreements are accepted.
	 */
	@Inject
	private FinanceSettingsService financeSettingsService;

	/**
	 * Returns false when the address either fails to parse in the constructor or fails validate();
	 * both report through AddressException, the only exception turned into false here.
	 */
	public static boolean isValidEmailAddress(String email) {
		boolean result = true;
		try {
			InternetAddress emailAddr = new InternetAddress(email);
			emailAddr.validate();
		} catch (AddressException ex) {
			result = false;
		}
		return result;
	}

	/**
	 * Codes are appended to the two caller-owned lists, which may already hold entries; the
	 * finally block then checks them, so the method never returns normally once either list is
	 * non-empty. Missing codes win: MissingParameterException is thrown with the whole missing
	 * list and the business list is not reported. Only when nothing is missing is
	 * BusinessException thrown with the business list.
	 */
	public void verifyMissingParameters(String params, List<String> missingParameters, List<String> businessParameters) throws MissingParameterException {

		// Taken once and passed to every check so they all read the same settings.
		ParamBean param = paramBeanFactory.getInstance();
		try {
			// params carry payment data (IBAN, card number), so they are not logged
			logger.info("====================== verifyMissingParameters =================");
			// With one argument isNoneEmpty is true for any non-null, non-empty text;
			// whitespace-only text still reaches the parser and fails there as ERR_PARAMS_FORMAT.
			if (StringUtils.isNoneEmpty(params)) {
				// The body must be an object holding a params object; any other shape makes
				// getAsJsonObject throw or yield null, and both end in the generic catch as
				// ERR_PARAMS_FORMAT.
				JsonObject jsonParams = JsonParser.parseString(params).getAsJsonObject().getAsJsonObject(PARAM_JSON_PARAM).getAsJsonObject();
				// An absent customer, billing, payment or lines section throws at once with its
				// own code; the catch below adds that code to the missing list, and no section is
				// checked.
				JsonObject jsonCustomer = Optional.ofNullable(jsonParams.getAsJsonObject(PARAM_JSON_CUSTOMER))
						.orElseThrow(() -> new MissingParameterException("ERR_NO_CUSTOMER_DATA"));
				JsonObject jsonBilling = Optional.ofNullable(jsonParams.getAsJsonObject(PARAM_JSON_BILLING))
						.orElseThrow(() -> new MissingParameterException("ERR_NO_BILLING_DATA"));
				JsonObject jsonPayment = Optional.ofNullable(jsonParams.getAsJsonObject(PARAM_JSON_PAYMENT))
						.orElseThrow(() -> new MissingParameterException("ERR_NO_PAYMENT_DATA"));
				// The co-holder section is optional, so it is read without a check and may be
				// null.
				JsonObject jsonCotitulaire = jsonParams.getAsJsonObject(PARAM_JSON_COTITULAIRE);
				JsonArray jsonLines = Optional.ofNullable(jsonParams.getAsJsonArray(PARAM_JSON_LINES))
						.orElseThrow(() -> new MissingParameterException("ERR_NO_LINES_DATA"));

				logger.info("====================== verifyCustomerData =================");
				// Sections are checked in this order and all add to the same lists; a check that
				// throws, such as a direct-debit payment without its directdebit object, stops
				// every later check, so only the codes gathered so far plus the thrown one are
				// reported.
				verifyCustomerData(jsonCustomer, missingParameters, businessParameters, param);
				logger.info("====================== verifyBillingData =================");
				verifyBillingData(jsonBilling, missingParameters, businessParameters);
				logger.info("====================== verifyPaymentData =================");
				verifyPaymentData(jsonBilling, jsonPayment, missingParameters, businessParameters, param);
				logger.info("====================== verifyCotitulaireData =================");
				verifyCotitulaireData(jsonCotitulaire, businessParameters);
				// One entry per line, null when that line's pod has no usable energyType; compared
				// once the loop ends.
				var energyTypes = new ArrayList<String>();
				// Codes are not de-duplicated across lines: two lines that both lack a pod number
				// add ERR_NO_POD_NUMBER twice.
				for (JsonElement jsonLine : jsonLines) {
					// A JSON null entry in the lines array is rejected with its own code before
					// any of its sections are read.
					if(jsonLine == null || jsonLine.isJsonNull()) {
						throw new MissingParameterException("ERR_NO_LINE_DATA");
					}
					// Each line needs pod, homeInfo, contrat and a customFields array inside
					// contrat; the array may be empty, and then no custom field is checked.
					JsonObject jsonPod = Optional.ofNullable(jsonLine.getAsJsonObject().getAsJsonObject(PARAM_JSON_POD))
							.orElseThrow(() -> new MissingParameterException("ERR_NO_POD_DATA"));
					
					JsonObject jsonHomeInfo = Optional.ofNullable(jsonLine.getAsJsonObject().getAsJsonObject(PARAM_JSON_HOME_INFO))
							.orElseThrow(() -> new MissingParameterException("ERR_NO_HOME_INFO_DATA"));
					
					JsonObject jsonContrat = Optional.ofNullable(jsonLine.getAsJsonObject().getAsJsonObject(PARAM_JSON_CONTRAT))
							.orElseThrow(() -> new MissingParameterException("ERR_NO_CONTRAT_DATA"));

					JsonArray jsonCustomFields = Optional.ofNullable(jsonContrat.getAsJsonArray(PARAM_JSON_CUSTOM_FIELDS))
							.orElseThrow(() -> new MissingParameterException("ERR_NO_CUSTOM_FIELDS_DATA"));
					// Each custom field must be an object; any other entry makes getAsJsonObject
					// throw and ends as ERR_PARAMS_FORMAT.
					for (int n = 0; n < jsonCustomFields.size(); n++) {
						JsonObject jsonCF = jsonCustomFields.get(n).getAsJsonObject();
						verifyCFData(jsonCF, missingParameters, businessParameters, param);
					}

					logger.info("====================== verifyPodData =================");
					verifyPodData(jsonPod, missingParameters, businessParameters, param);
					logger.info("====================== verifyHomeInfoData =================");
					verifyHomeInfoData(jsonHomeInfo, missingParameters, businessParameters, param);
					logger.info("====================== verifyContractData =================");
					// The contract check depends on the pod's energy type: ELEC makes the
					// subscribed powers and the requested FTA mandatory.
					verifyContractData(jsonContrat, missingParameters, businessParameters, getEnergyTypeFromPodJson(jsonPod), param);
					energyTypes.add(getEnergyTypeFromPodJson(jsonPod));

				}
				
				logger.info("====================== verifyEnergyTypeUniqueness =================");
				// Runs after all lines so that every line's energy type is known.
				verifyEnergyTypeUniqueness(energyTypes, businessParameters); 

			} else {
				missingParameters.add("ERR_NO_PARAMS");
			}

		} catch (MissingParameterException e) {
			// The code from a section-level throw becomes a missing entry; the return is
			// overridden by the finally block, which throws MissingParameterException because the
			// list is now non-empty.
			logger.error(e.getMessage(), e);
			missingParameters.add(e.getMessage());
			return;
		} catch (Exception e) {
			// Any other failure, such as a scalar where an object is expected, non-numeric
			// payment-day text or an invalid pattern in the settings, is added as
			// ERR_PARAMS_FORMAT next to the codes already gathered.
			logger.error(e.getMessage(), e);
			missingParameters.add("ERR_PARAMS_FORMAT");
			return;
		} finally {
			// handleBusinessParameters is reached only when the missing list is empty, because
			// handleMissingParameters throws otherwise.
			handleMissingParameters(missingParameters);
			handleBusinessParameters(businessParameters);
		}
	}

	/**
	 * Returns the raw energyType text, or null when the pod or the value is absent, JSON null or
	 * blank; the value is not matched against the energy-type pattern here.
	 */
	private String getEnergyTypeFromPodJson(JsonObject jsonPod) {
		String energyType = null;
		if (jsonPod != null && !jsonPod.isJsonNull()) {
			JsonElement element = jsonPod.get(ENERGY_TYPE);
			if (element != null && !element.isJsonNull() && !element.getAsString().isBlank()) {
				energyType = element.getAsString();
			}
		}
		return energyType;
	}

	/**
	 * Only the co-holder's title is checked, and only when name.title is given; an unknown title
	 * adds the same ERR_FORMAT_CIVILITE code as the customer's title.
	 */
	private void verifyCotitulaireData(JsonObject jsonCotitulaire, List<String> businessParameters) {
		if (jsonCotitulaire != null && !jsonCotitulaire.isJsonNull()) {
			JsonObject jsonName = jsonCotitulaire.getAsJsonObject("name");
			if (jsonName != null && !jsonName.isJsonNull()) {
				JsonElement element = jsonName.get("title");
				if (element != null && !element.isJsonNull() && !element.getAsString().isBlank()) {
					Title title = titleService.findByCode(element.getAsString());
					if (title == null) {
						businessParameters.add("ERR_FORMAT_CIVILITE");
					}
				}
			}
		}
	}
	
	/**
	 * Returns the product ids of the offer's components flagged mandatory = 1; verifyContractData
	 * uses only whether the list is empty.
	 */
	private List<Long> getMandatoryProductsIds(Long offerTemplateID) {
		// only checking mandatory offer component 
        String query = "select product_id from cpq_offer_component where offer_template_id = :offerTemplateID and mandatory = 1 ";
        return offerComponentService.getEntityManager().createNativeQuery(query, Long.class).setParameter("offerTemplateID", offerTemplateID).getResultList();
	}

	/**
	 * Checks one line's contract; energyType comes from the same line's pod and may be null.
	 * Several branches return early, which skips every later contract check, including the product
	 * checks.
	 */
	private void verifyContractData(JsonObject jsonContrat, List<String> missingParameters, List<String> businessParameters, String energyType, ParamBean param) {
		if (jsonContrat != null && !jsonContrat.isJsonNull()) {
			// A framework agreement is checked in three steps, each of which ends the contract
			// check on failure: the feature must be on in the first FinanceSettings record, the
			// contract code must exist, and the contract must have status ACTIVE and be effective
			// at the current time.
			JsonElement element = jsonContrat.get("frameworkAgreement");
			if (element != null && !element.isJsonNull() && !element.getAsString().isBlank()) {
				List<FinanceSettings> fsList = financeSettingsService.list();
				// With no FinanceSettings record at all, the feature counts as disabled.
				FinanceSettings fs = fsList.isEmpty() ? null : fsList.get(0);
				if (fs == null || !fs.isHandleFrameworkAgreement()) {
					businessParameters.add("FRAMEWORK_AGREEMENT_FEATURE_DISABLED");
					return;
				}
				String contractCode = element.getAsString();
				Contract contract = contractService.findByCode(contractCode);
				if (contract == null) {
					businessParameters.add("contract_id " + contractCode + " does not exist");
					return;
				}
				Date now = new Date();
				if (!"ACTIVE".equals(contract.getStatus()) || !contract.isEffective(now)) {
					businessParameters.add("contract_id " + contractCode + " is not active at order date");
					return;
				}
			}
			element = jsonContrat.get("profil");
			if (isNullOrBlank(element)) {
				missingParameters.add("ERR_NO_CONTRAT_PROFIL");
			}
			element = jsonContrat.get("budgetBilling");
			// budgetBilling must read as a boolean, and only the exact lowercase text true makes
			// budgetAmount required; TRUE passes the format check through isBoolean's lowercasing,
			// yet the equals test below gives false, so no amount is then required.
			if (element != null && !element.isJsonNull() && !element.getAsString().isBlank()) {
				if (!isBoolean(element.getAsString())) {
					businessParameters.add("ERR_FORMAT_CONTRAT_BUDGET_BILLING");
				}
				boolean budgetBilling = "true".equals(element.getAsString());
	
				// budgetAmount is only looked at when budgetBilling is given; when present it must
				// parse as a double, for example 45.50.
				element = jsonContrat.get("budgetAmount");
				if(budgetBilling && isNullOrBlank(element)) {
					missingParameters.add("ERR_NO_CONTRAT_BUDGET_AMOUNT");
				}
				if (element != null && !element.isJsonNull() && !element.getAsString().isBlank() && !isDouble(element.getAsString())) {
					businessParameters.add("ERR_FORMAT_CONTRAT_BUDGET_AMOUNT");
				}
	
			}
	
			element = jsonContrat.get("requestedOptionTarifaire");
			if (isNullOrBlank(element)) {
				missingParameters.add("ERR_NO_CONTRAT_REQUESTED_OPTION_TARIFAIREE");
			}
	
			
	
			// For ELEC the subscribed powers must be an object whose values all parse as longs,
			// for example {"HP":"6","HC":"9"}; the rule for other energy types comes further down.
			element = jsonContrat.get("requestedPuissanceSouscrite");
			if ("ELEC".equals(energyType) //
					&& (element == null || element.isJsonNull() || element.getAsJsonObject().isJsonNull())) {
				missingParameters.add("ERR_NO_CONTRAT_REQUESTED_PUISSANCE_SOUSCRITE");
			} else if ("ELEC".equals(energyType) //
					&& !areAllPuissancesLong(element.getAsJsonObject())) {
				businessParameters.add("ERR_FORMAT_CONTRAT_REQUESTED_PUISSANCE_SOUSCRITE");
			}
			
			element = jsonContrat.get("offer");
			if (isNullOrBlank(element)) {
				missingParameters.add("ERR_NO_CONTRACT_OFFER");
			}
			
			element = jsonContrat.get("offerVersion");
			if (isNullOrBlank(element)) {
				missingParameters.add("ERR_NO_CONTRACT_OFFER_VERSION");
			}
			
			element = jsonContrat.get("requestCode");
			// The pattern comes from the setting contrat.requestCodePattern, or the default shown,
			// and must match the whole value; the pattern text goes into the error so the caller
			// sees the rule.
			String pattern = param.getProperty("contrat.requestCodePattern","^(MES||PMS||CFN)");
			if (element != null && !element.isJsonNull() && !element.getAsString().isBlank() && !matchesPattern(element.getAsString(),pattern)) {
				businessParameters.add("ERR_FORMAT_CONTRAT_REQUEST_CODE (contrat.requestCodePattern : "+pattern+")");
			}
			
			element = jsonContrat.get("requestedFta");
			// requestedFta is required and pattern-checked only for ELEC; for other energy types
			// it is not looked at.
			pattern = param.getProperty("contrat.requestFtaPattern","^(BTINFCUST||BTINFMUDT||BTINFLU||BTINFCU4||BTINFMU4||BTSUPLU||BTSUPMU||BTSUPCU4||BTSUPLU4||HTACU5||HTALU5||HTACUPM5||HTALUPM5)");
			if ("ELEC".equals(energyType) && isNullOrBlank(element)) {
				missingParameters.add("ERR_NO_CONTRAT_REQUESTED_FTA");
			} else if ("ELEC".equals(energyType) //
					&& !element.isJsonNull() && !element.getAsString().isBlank() && !matchesPattern(element.getAsString(), pattern)) {
				businessParameters.add("ERR_FORMAT_CONTRAT_REQUEST_FTA (contrat.requestFtaPattern : "+pattern+")");
			}
			
			// The contains test keeps this code from being added again when the earlier
			// requestedOptionTarifaire check already added it.
			element = jsonContrat.get("requestedOptionTarifaire");
			if (isNullOrBlank(element) && !missingParameters.contains("ERR_NO_CONTRAT_REQUESTED_OPTION_TARIFAIREE")) {
				missingParameters.add("ERR_NO_CONTRAT_REQUESTED_OPTION_TARIFAIREE");
			}
			
			// For non-ELEC energy types the powers are optional, but when given, every value must
			// still parse as a long.
			element = jsonContrat.get("requestedPuissanceSouscrite");
			// "ELEC" powers were checked above.
			if(element == null || element.isJsonNull() //
					|| element.getAsJsonObject().isJsonNull()) {
				// verifications des puissance souscrite
			} else if (!"ELEC".equals(energyType) && !areAllPuissancesLong(element.getAsJsonObject())) {
				businessParameters.add("ERR_FORMAT_CONTRAT_REQUESTED_PUISSANCE_SOUSCRITE");
			}
			
			// Dates are checked with isDate, so they use the yyyy-MM-dd layout.
			element = jsonContrat.get("activationRequestDate");
			if (element != null && !element.isJsonNull() && !element.getAsString().isBlank() && !isDate(element.getAsString())) {
				businessParameters.add("ERR_FORMAT_CONTRAT_REQUEST_DATE");
			}
			
			element = jsonContrat.get("renounceWithdrawalPeriod");
			if (element != null && !element.isJsonNull() && !element.getAsString().isBlank() && !isBoolean(element.getAsString())) {
				businessParameters.add("ERR_FORMAT_CONTRAT_RENOUNCE_WITHDRAWAL_PERIOD");
			}

			element = jsonContrat.get("orderBillingCycle");
			// The billing cycle must parse as a long when given.
			if (element != null && !element.isJsonNull() && !element.getAsString().isBlank() && !isLong(element.getAsString())) {
				businessParameters.add("ERR_FORMAT_CONTRAT_ORDER_BILLING_CYCLE");
			}
			
			// product may be absent; it is read before the offer lookup and checked after it.
			JsonArray jsonProducts = jsonContrat.getAsJsonArray("product");
			
			// A blank or absent offer is looked up as the empty code rather than skipped, so the
			// lookup always runs.
			String offerTemplateCode = isNullOrBlank(jsonContrat.get("offer")) ? "" : jsonContrat.get("offer").getAsString(); 
			OfferTemplate offerTemplate = offerTemplateService.findByCode(offerTemplateCode);
			// An unknown offer ends the contract check here, so none of the product rules run for
			// this line.
			if (offerTemplate == null) {
				businessParameters.add("ERR_CONTRAT_OFFER_NOT_FOUND with (offerTemplateCode : "+offerTemplateCode+")");
				// when offerTemplate not found
				return;
			}
			// Queried before the product list is checked, because an offer with mandatory
			// components needs no product in the request.
			List<Long> mandatoryProductTemplatesIDs = getMandatoryProductsIds(offerTemplate.getId());
			
			// Each given product needs a code and a quantity that parses as a long, for example 2;
			// deliveryDate is optional but must be a date when given. An empty array counts the
			// same as no array.
			if(jsonProducts != null && !jsonProducts.isJsonNull() && jsonProducts.size() != 0) {
				for (JsonElement jsonProduct : jsonProducts) {
					element = jsonProduct.getAsJsonObject().get("code");
					if (isNullOrBlank(element)) {
						missingParameters.add("ERR_NO_CONTRAT_PRODUCT_CODE");
					}
					element = jsonProduct.getAsJsonObject().get("quantity");
					if(isNullOrBlank(element)) {
						missingParameters.add("ERR_NO_CONTRAT_PRODUCT_QUANTITY");
					} else if (!isLong(element.getAsString())) {
						businessParameters.add("ERR_FORMAT_CONTRAT_PRODUCT_QUANTITY");
					}
					element = jsonProduct.getAsJsonObject().get("deliveryDate");
					if (element != null && !element.isJsonNull() && !element.getAsString().isBlank() && !isDate(element.getAsString())) {
						businessParameters.add("ERR_FORMAT_CONTRAT_PRODUCT_DELIVERY_DATE");
					}
					
				}
				
			} else if(!mandatoryProductTemplatesIDs.isEmpty()) {
				// mandatory offer products exist, so no product is required in the request
			} else {
				// Reached only when the request has no products and the offer has no mandatory
				// components.
				missingParameters.add("ERR_NO_CONTRAT_PRODUCTS");
			}
			
		} else {
			missingParameters.add("ERR_NO_CONTRAT");
		}
	}

	/**
	 * Apart from the section itself, every home-info field is optional: each is checked only when
	 * present, not JSON null and not blank, and a failure adds a business code, never a missing
	 * one. Each field gets one rule: a settings pattern, int, long, double, boolean or date.
	 */
	private void verifyHomeInfoData(JsonObject jsonHomeInfo, List<String> missingParameters, List<String> businessParameters, ParamBean param) {
		if (jsonHomeInfo != null && !jsonHomeInfo.isJsonNull()) {
			// The car object is optional and is checked key by key in verifyCarData.
			JsonElement jsonCar = jsonHomeInfo.get("car");
			if (jsonCar != null && !jsonCar.isJsonNull()) {
				verifyCarData(jsonCar.getAsJsonObject(), businessParameters, param);
			}

			JsonElement element = jsonHomeInfo.get("housingType");
			// Setting keys follow homeInfo.<field>Pattern, and the pattern used is appended to the
			// error message.
			String pattern = param.getProperty("homeInfo.housingTypePattern","^(MAISON||APPARTEMENT)");
			if (element != null && !element.isJsonNull() && !element.getAsString().isBlank() && !matchesPattern(element.getAsString(),pattern)) {
				businessParameters.add("ERR_FORMAT_HOME_INFO_HOUSING_TYPE (homeInfo.housingTypePattern : "+pattern+")");
			}
			
			element = jsonHomeInfo.get("housingArea");
			// isInteger uses Integer.parseInt, so 3000000000 fails here although it would pass the
			// long checks used elsewhere.
			if (element != null && !element.isJsonNull() && !element.getAsString().isBlank() && !isInteger(element.getAsString())) {
				businessParameters.add("ERR_FORMAT_HOME_INFO_HOUSING_AREA");
			}
			
			element = jsonHomeInfo.get("nbRooms");
			if (element != null && !element.isJsonNull() && !element.getAsString().isBlank() && !isInteger(element.getAsString())) {
				businessParameters.add("ERR_FORMAT_HOME_INFO_NB_ROOMS");
			}
			
			element = jsonHomeInfo.get("homeHeating");
			pattern = param.getProperty("homeInfo.homeHeatingPattern","^(ELECTRICITE||GAZ_NATUREL||CHAUFFAGE_COLLECTIF)");
			if (element != null && !element.isJsonNull() && !element.getAsString().isBlank() && !matchesPattern(element.getAsString(),pattern)) {
				businessParameters.add("ERR_FORMAT_HOME_INFO_HOME_HEATING (homeInfo.homeHeatingPattern : "+pattern+")");
			}
			
			
			element = jsonHomeInfo.get("waterHeater");
			// isBoolean trims and lowercases first, so values such as True or FALSE pass.
			if (element != null && !element.isJsonNull() && !element.getAsString().isBlank() && !isBoolean(element.getAsString())) {
				businessParameters.add("ERR_FORMAT_HOME_INFO_WATER_HEATER");
			}
			
			element = jsonHomeInfo.get("heatInsulation");
			pattern = param.getProperty("homeInfo.heatInsulationPattern","^(MEILLEUR||DANS_LA_MOYENNE||MOINS_BONNE)");
			if (element != null && !element.isJsonNull() && !element.getAsString().isBlank() && !matchesPattern(element.getAsString(),pattern)) {
				businessParameters.add("ERR_FORMAT_HOME_INFO_HEAT_INSULATION (homeInfo.heatInsulationPattern : "+pattern+")");
			}
			
			element = jsonHomeInfo.get("nbOccupants");
			if (element != null && !element.isJsonNull() && !element.getAsString().isBlank() && !isInteger(element.getAsString())) {
				businessParameters.add("ERR_FORMAT_HOME_INFO_NB_OCCUPANTS");
			}
			
			element = jsonHomeInfo.get("electricitSupplementalHeater");
			if (element != null && !element.isJsonNull() && !element.getAsString().isBlank() && !isBoolean(element.getAsString())) {
				businessParameters.add("ERR_FORMAT_HOME_INFO_ELECTRICIT_SUPPLEMENTAL_HEATER");
			}
			
			element = jsonHomeInfo.get("independentFreezer");
			if (element != null && !element.isJsonNull() && !element.getAsString().isBlank() && !isBoolean(element.getAsString())) {
				businessParameters.add("ERR_FORMAT_HOME_INFO_INDEPENDENT_FREEZER");
			}
			
			element = jsonHomeInfo.get("nbFridge");
			if (element != null && !element.isJsonNull() && !element.getAsString().isBlank() && !isInteger(element.getAsString())) {
				businessParameters.add("ERR_FORMAT_HOME_INFO_NB_FRIDGE");
			}
			
			element = jsonHomeInfo.get("swimmingPool");
			if (element != null && !element.isJsonNull() && !element.getAsString().isBlank() && !isBoolean(element.getAsString())) {
				businessParameters.add("ERR_FORMAT_HOME_INFO_SWIMMING_POOL");
			}
			
			element = jsonHomeInfo.get("dishwasher");
			if (element != null && !element.isJsonNull() && !element.getAsString().isBlank() && !isBoolean(element.getAsString())) {
				businessParameters.add("ERR_FORMAT_HOME_INFO_DISH_WASHER");
			}
			
			element = jsonHomeInfo.get("washingMachine");
			if (element != null && !element.isJsonNull() && !element.getAsString().isBlank() && !isBoolean(element.getAsString())) {
				businessParameters.add("ERR_FORMAT_HOME_INFO_WASH_MACHINE");
			}
			
			element = jsonHomeInfo.get("electricCookingHob");
			if (element != null && !element.isJsonNull() && !element.getAsString().isBlank() && !isBoolean(element.getAsString())) {
				businessParameters.add("ERR_FORMAT_HOME_INFO_ELECTIC_COOKING_HOB");
			}
			
			element = jsonHomeInfo.get("dryer");
			if (element != null && !element.isJsonNull() && !element.getAsString().isBlank() && !isBoolean(element.getAsString())) {
				businessParameters.add("ERR_FORMAT_HOME_INFO_DRYER");
			}
			
			element = jsonHomeInfo.get("nbTelevision");
			if (element != null && !element.isJsonNull() && !element.getAsString().isBlank() && !isInteger(element.getAsString())) {
				businessParameters.add("ERR_FORMAT_HOME_INFO_NB_TELEVISION");
			}
			
			element = jsonHomeInfo.get("electricOven");
			if (element != null && !element.isJsonNull() && !element.getAsString().isBlank() && !isBoolean(element.getAsString())) {
				businessParameters.add("ERR_FORMAT_HOME_INFO_ELECTRIC_OVEN");
			}
			
			element = jsonHomeInfo.get("inductionHobs");
			if (element != null && !element.isJsonNull() && !element.getAsString().isBlank() && !isBoolean(element.getAsString())) {
				businessParameters.add("ERR_FORMAT_HOME_INFO_INDUCTION_HOBS");
			}
			
			element = jsonHomeInfo.get("vmc");
			if (element != null && !element.isJsonNull() && !element.getAsString().isBlank() && !isBoolean(element.getAsString())) {
				businessParameters.add("ERR_FORMAT_HOME_INFO_VMC");
			}
			
			element = jsonHomeInfo.get("nbHifiSystem");
			if (element != null && !element.isJsonNull() && !element.getAsString().isBlank() && !isInteger(element.getAsString())) {
				businessParameters.add("ERR_FORMAT_HOME_INFO_NB_HIFI_SYSTEM");
			}
			
			element = jsonHomeInfo.get("nbComputer");
			if (element != null && !element.isJsonNull() && !element.getAsString().isBlank() && !isInteger(element.getAsString())) {
				businessParameters.add("ERR_FORMAT_HOME_INFO_NB_COMPUTER");
			}
			
			element = jsonHomeInfo.get("vicPatchBySegment");
			// The vic consumption values and the budget amounts must parse as doubles, for example
			// 1250.5.
			if (element != null && !element.isJsonNull() && !element.getAsString().isBlank() && !isDouble(element.getAsString())) {
				businessParameters.add("ERR_FORMAT_HOME_INFO_VIC_PATCH_BY_SEGMENT");
			}
			
			element = jsonHomeInfo.get("vicElectricitHeater");
			if (element != null && !element.isJsonNull() && !element.getAsString().isBlank() && !isDouble(element.getAsString())) {
				businessParameters.add("ERR_FORMAT_HOME_INFO_VIC_ELECTRICIT_HEATER");
			}
			
			
			element = jsonHomeInfo.get("vicTotalConsumption");
			if (element != null && !element.isJsonNull() && !element.getAsString().isBlank() && !isDouble(element.getAsString())) {
				businessParameters.add("ERR_FORMAT_HOME_INFO_VIC_TOTAL_CONSUMPTION");
			}
			
			element = jsonHomeInfo.get("vicHeatingMain");
			if (element != null && !element.isJsonNull() && !element.getAsString().isBlank() && !isDouble(element.getAsString())) {
				businessParameters.add("ERR_FORMAT_HOME_INFO_VIC_HEATING_MAIN");
			}
			
			element = jsonHomeInfo.get("vicEve");
			if (element != null && !element.isJsonNull() && !element.getAsString().isBlank() && !isDouble(element.getAsString())) {
				businessParameters.add("ERR_FORMAT_HOME_INFO_VIC_EVE");
			}
			
			element = jsonHomeInfo.get("vicOtherUsages");
			if (element != null && !element.isJsonNull() && !element.getAsString().isBlank() && !isDouble(element.getAsString())) {
				businessParameters.add("ERR_FORMAT_HOME_INFO_VIC_OTHER_USAGES");
			}
			
			
			element = jsonHomeInfo.get("vicNbRooms");
			// vicNbRooms is checked as a long, unlike nbRooms, which must fit an int.
			if (element != null && !element.isJsonNull() && !element.getAsString().isBlank() && !isLong(element.getAsString())) {
				businessParameters.add("ERR_FORMAT_HOME_INFO_VIC_NB_ROOMS");
			}
			
			element = jsonHomeInfo.get("budgetCalculated");
			if (element != null && !element.isJsonNull() && !element.getAsString().isBlank() && !isDouble(element.getAsString())) {
				businessParameters.add("ERR_FORMAT_HOME_INFO_BUDGET_CALCULATED");
			}
			
			element = jsonHomeInfo.get("budgetGoal");
			if (element != null && !element.isJsonNull() && !element.getAsString().isBlank() && !isDouble(element.getAsString())) {
				businessParameters.add("ERR_FORMAT_HOME_INFO_budgetGoal");
			}
			
			// The budget goal start and end dates are checked one at a time; no order between them
			// is checked.
			element = jsonHomeInfo.get("budgetGoalStartDate");
			if (element != null && !element.isJsonNull() && !element.getAsString().isBlank() && !isDate(element.getAsString())) {
				businessParameters.add("ERR_FORMAT_HOME_INFO_BUDGET_GOAL_START_DATE");
			}
			
			element = jsonHomeInfo.get("budgetGoalEndDate");
			if (element != null && !element.isJsonNull() && !element.getAsString().isBlank() && !isDate(element.getAsString())) {
				businessParameters.add("ERR_FORMAT_HOME_INFO_BUDGET_GOAL_END_DATE");
			}
			
			
			
			// carUsable must read as a boolean when given.
			element = jsonHomeInfo.get("carUsable");
			if (element != null && !element.isJsonNull() && !element.getAsString().isBlank() && !isBoolean(element.getAsString())) {
				businessParameters.add("ERR_FORMAT_HOMEINFO_CAR_USABLE");
			}

		} else {
			// Reached only when homeInfo is JSON null, since verifyMissingParameters already
			// rejects an absent homeInfo.
			missingParameters.add("ERR_NO_HOME_INFO");
		}
	}

	
	
	/**
	 * Each car entry's key is tested against the setting homeInfo.carPattern, and a given value must
	 * be a whole number. One code is added per failing entry, so the same message can appear
	 * several times.
	 */
	private void verifyCarData(JsonObject jsonCar, List<String> businessParameters, ParamBean param) {
	
		// One key pattern applies to every entry; a value that is an object or array makes
		// getAsString throw, which ends as ERR_PARAMS_FORMAT.
		String pattern = param.getProperty("homeInfo.carPattern","^(BASE||HP||HC||HPH||HCH||HPC||HCB)");	
		for (Map.Entry<String, JsonElement> entry : jsonCar.entrySet()) {
			String name = entry.getKey();
			JsonElement element = entry.getValue();
			// && binds tighter than ||: an entry fails when its key does not match, or when its
			// value is given, non-blank and not a long; a matching key with value 12 passes, the
			// same key with 12.5 fails.
			if (!matchesPattern(name, pattern) 
					|| element != null && !element.isJsonNull() && !element.getAsString().isBlank() && !isLong(element.getAsString())) {
				businessParameters.add("ERR_FORMAT_HOME_INFO_CAR (homeInfo.carPattern : "+pattern+")");
			}
		}
	}

	/**
	 * Checks one pod: number, energy type, grid, street, zip code and city are required; the other
	 * fields are optional but format-checked when present.
	 */
	private void verifyPodData(JsonObject jsonPod, List<String> missingParameters, List<String> businessParameters, ParamBean param) {
		// Stays empty unless energyType is given; it keeps the raw value even when that value
		// failed the pattern, and only the exact text ELEC makes etatContractuel required.
		String energyType = "";
		if (jsonPod != null && !jsonPod.isJsonNull()) {
			JsonElement element = jsonPod.get("podNumber");
			if (isNullOrBlank(element)) {
				missingParameters.add("ERR_NO_POD_NUMBER");
			} 

			element = jsonPod.get(ENERGY_TYPE);
			if (isNullOrBlank(element)) {
				missingParameters.add("ERR_NO_POD_ENERGY_TYPE");
			} else {
				String pattern = param.getProperty("pod.energyTypePattern","^(ELEC||GAZ)"); 
				if(!matchesPattern(element.getAsString(), pattern)) {
					businessParameters.add("ERR_FORMAT_POD_ENERGY_TYPE (pod.energyTypePattern : "+pattern+")");
				}
				
				energyType = element.getAsString();
			}

			element = jsonPod.get("grid");
			if (isNullOrBlank(element)) {
				missingParameters.add("ERR_NO_POD_GRID");
			} else {
				// The setting key is spelled pod.gridPatern, so that is the key that changes the
				// grid rule.
				String pattern = param.getProperty("pod.gridPatern","^(ENEDIS||GRDF)");
				if(!matchesPattern(element.getAsString(), pattern)) {
					businessParameters.add("ERR_FORMAT_POD_GRID (pod.gridPatern : "+pattern+")");
				}
			}

			element = jsonPod.get("addressStreet");
			if (isNullOrBlank(element)) {
				missingParameters.add("ERR_NO_POD_ADDRESS_STREET");
			}

			element = jsonPod.get("zipCode");
			if (isNullOrBlank(element)) {
				missingParameters.add("ERR_NO_POD_ZIP_CODE");
			}

			element = jsonPod.get("city");
			if (isNullOrBlank(element)) {
				missingParameters.add("ERR_NO_POD_CITY ");
			}

			element = jsonPod.get("country");
			// Optional; an unknown country adds ERR_FORMAT_COUNTRY, the same code the billing
			// address uses.
			if (element != null && !element.isJsonNull() && !element.getAsString().isBlank()) {
				Country country = countryService.findByCode(element.getAsString());
				if (country == null) {
					businessParameters.add("ERR_FORMAT_COUNTRY");
				}
			}

			element = jsonPod.get("pptCompteur");
			String pattern = param.getProperty("pod.pptCompteurPattern","^(L||P)");
			// Unlike the neighbouring checks there is no blank test here, so a blank value is
			// matched against the pattern as it is.
			if (element != null && !element.isJsonNull() && !matchesPattern(element.getAsString(),pattern)) {
				businessParameters.add("ERR_FORMAT_POD_PPT_COMPTEUR (pod.pptCompteurPattern : "+pattern+")");
			}

			element = jsonPod.get("borneFixe");
			if (element != null && !element.isJsonNull() && !element.getAsString().isBlank()) {
				if (!isBoolean(element.getAsString())) {
					businessParameters.add("ERR_FORMAT_POD_BORNE_FIXE");
				}
			}

			element = jsonPod.get("teleoperabilite");
			if (element != null && !element.isJsonNull() && !element.getAsString().isBlank()) {
				if (!isBoolean(element.getAsString())) {
					businessParameters.add("ERR_FORMAT_POD_TELEOPERABILITE");
				}
			}

			// The breakdown number uses the same phone rule as the customer's mobile and phone;
			// see isNumPhone.
			element = jsonPod.get("numeroDepanage");
			if (element != null && !element.isJsonNull() && !element.getAsString().isBlank()) {
				if (!isNumPhone(element.getAsString())) {
					businessParameters.add("ERR_FORMAT_POD_NUMERO_DEPANAGE");
				}
			}

			// Meter reading, breaker current, subscribed power, opening level and connection power
			// must each parse as a long when given.
			element = jsonPod.get("lectureCompt");
			if (element != null && !element.isJsonNull() && !element.getAsString().isBlank()) {
				if (!isLong(element.getAsString())) {
					businessParameters.add("ERR_FORMAT_POD_LECTURE_COMPT");
				}
			}

			element = jsonPod.get("intensiteDisjoncteur");
			if (element != null && !element.isJsonNull() && !element.getAsString().isBlank()) {
				if (!isLong(element.getAsString())) {
					businessParameters.add("ERR_FORMAT_POD_INTENSITE_DISJONCTEUR");
				}
			}

			element = jsonPod.get("puissanceSouscrite");
			if (element != null && !element.isJsonNull() && !element.getAsString().isBlank()) {
				if (!isLong(element.getAsString())) {
					businessParameters.add("ERR_FORMAT_POD_PUISSANCESOUSCRITE");
				}
			}

			element = jsonPod.get("niveauOuvertureCompteur");
			if (element != null && !element.isJsonNull() && !element.getAsString().isBlank()) {
				if (!isLong(element.getAsString())) {
					businessParameters.add("ERR_FORMAT_POD_NIVEAU_OUVERTURE_COMPTEUR");
				}
			}

			element = jsonPod.get("puissRaccord");
			if (element != null && !element.isJsonNull() && !element.getAsString().isBlank()) {
				if (!isLong(element.getAsString())) {
					businessParameters.add("ERR_FORMAT_POD_PUISS_RACCORD");
				}

			}

			element = jsonPod.get("sensiblePrm");
			if (element != null && !element.isJsonNull() && !element.getAsString().isBlank()) {
				if (!isBoolean(element.getAsString())) {
					businessParameters.add("ERR_FORMAT_POD_SENSIBLE_PRM");
				}
			}

			element = jsonPod.get("autoConsoCollectif");
			if (element != null && !element.isJsonNull() && !element.getAsString().isBlank()) {
				if (!isBoolean(element.getAsString())) {
					businessParameters.add("ERR_FORMAT_POD_AOTU_CONSO_COLLECTIF");
				}
			}

			element = jsonPod.get("categorieClient");
			// Setting keys for the pod rules follow pod.<name>Pattern; the pattern used is
			// appended to the error.
			pattern = param.getProperty("pod.customerCategoryPattern","^(RES||PRO)");
			if (element != null && !element.isJsonNull() && !element.getAsString().isBlank()
					&& !matchesPattern(element.getAsString(), pattern)) {
				businessParameters.add("ERR_FORMAT_POD_CATEGORY_CLIENT (pod.customerCategoryPattern : "+pattern+")");
			}

			// A given etatContractuel that fails the pattern is a business error; an absent or
			// blank one is a missing value only for ELEC pods.
			element = jsonPod.get("etatContractuel");			
			pattern = param.getProperty("pod.etatContractuelPattern","^(SERVC||RESIL||ECRES||INACCE||ECRAC||IMPRO)");
			if (element != null && !element.isJsonNull() && !element.getAsString().isBlank() 
					&& !matchesPattern(element.getAsString(), pattern)) {
				businessParameters.add("ERR_FORMAT_POD_ETAT_CONTRACTUEL_ENEDIS (pod.etatContractuelPattern : "+pattern+")");
			} else if ("ELEC".equals(energyType) //
					&& isNullOrBlank(element)) {
				missingParameters.add("ERR : NO POD_ETAT_CONTRACTUEL");
			}

		} else {
			missingParameters.add("ERR_NO_POD");
		}
	}

	/**
	 * jsonBilling is read only for its referenceDay. The payment type picks which sub-object is
	 * checked: directdebit for DIRECTDEBIT, creditcard for CARD, and none for any other type.
	 */
	private void verifyPaymentData(JsonObject jsonBilling, JsonObject jsonPayment, List<String> missingParameters, List<String> businessParameters, ParamBean param) {
		String typePayment = "";
		if (jsonPayment != null && !jsonPayment.isJsonNull()) {
			// billing.referenceDay comes first; payment.paymentDay is used only when referenceDay
			// is absent, JSON null or blank.
			JsonElement element = jsonBilling.get("referenceDay");
			if (isNullOrBlank(element)) {
				element = jsonPayment.get("paymentDay");
			}
			if (isNullOrBlank(element)) {
				missingParameters.add("ERR_NO_REFERENCE_DAY");
			} else {

				// getAsInt accepts a number or numeric text such as "15"; non-numeric text throws
				// NumberFormatException, which ends as ERR_PARAMS_FORMAT. A day outside 1 to 31,
				// such as 0 or 32, is a business error.
				int paymentDay = element.getAsInt();

				if (paymentDay < 1 || paymentDay > 31) {
					businessParameters.add("ERR_FORMAT_REFERENCE_DAY");
				}
			}

			element = jsonPayment.get("type");
			if (isNullOrBlank(element)) {
				missingParameters.add("ERR_NO_PAYMENT_TYPE");
			} else {
				
				// The type must name one of the provider's payment methods, compared without
				// regard to case; typePayment keeps the given text even when it is not accepted,
				// so the branches below still run for it.
				List<PaymentMethodEnum> paymentMethods = providerService.getProvider().getPaymentMethods();
				var selectedPaymentMethod = element.getAsString();
				typePayment = selectedPaymentMethod;
				if(paymentMethods.stream().noneMatch(paymentMethod -> paymentMethod.name().equalsIgnoreCase(selectedPaymentMethod))) {
					businessParameters.add("ERR_FORMAT_PAYMENT_TYPE");
				}
			}

			if ("DIRECTDEBIT".equalsIgnoreCase(typePayment)) { //"DIRECTDEBIT" = PaymentMethodEnum.DIRECTDEBIT
				JsonElement directdebit = jsonPayment.get("directdebit");
				if (directdebit == null || directdebit.isJsonNull()) {
					// Throwing here instead of adding the code stops every remaining payment,
					// co-holder and line check; verifyMissingParameters catches it and adds the
					// code to the missing list.
					throw new MissingParameterException("ERR_NO_PAYMENT_DIRECTDEBIT");
				}

				element = directdebit.getAsJsonObject().get("iban");
				if (isNullOrBlank(element)) {
					missingParameters.add("ERR_NO_PAYMENT_IBAN");
				} else if (!validateIban(element.getAsString())) {
					businessParameters.add("ERR_FORMAT_PAYMENT_IBAN");
				}

				element = directdebit.getAsJsonObject().get("mandate_date");
				if (isNullOrBlank(element)) {
					missingParameters.add("ERR_NO_PAYMENT_MANDATE_DATE");
				} else {		
					// The default mandate-date rule is four, two and two digits joined by hyphens;
					// it checks the layout, not whether the date exists.
					String pattern = param.getProperty("payment.mandateDatePattern","^[0-9]{4}-[0-9]{2}-[0-9]{2}$");
					if(!matchesPattern(element.getAsString(),pattern)) {
						businessParameters.add("ERR_FORMAT_PAYMENT_MANDATE_DATE");
					}
				}

				element = directdebit.getAsJsonObject().get("mandate_reference");
				if (isNullOrBlank(element)) {
					missingParameters.add("ERR_NO_PAYMENT_MANDATE_REFERENCE");
				}

			} else if ("CARD".equalsIgnoreCase(typePayment)) {
				JsonElement card = jsonPayment.get("creditcard");
				if (card == null || card.isJsonNull()) {
					// As with directdebit, a CARD payment without its creditcard object stops all
					// remaining checks.
					throw new MissingParameterException("ERR_NO_PAYMENT_CARD");
				}

				element = card.getAsJsonObject().get("card_number");
				if (isNullOrBlank(element)) {
					missingParameters.add("ERR_NO_PAYMENT_CARD_NUMBER");
				} else {
					// The default accepts exactly 16 digits; card type, expiry year and expiry
					// month each have their own setting, with the defaults shown.
					String pattern = param.getProperty("payment.cardNumberPattern","^[0-9]{16}$");
					if(!matchesPattern(element.getAsString(),pattern)) {
						businessParameters.add("ERR_FORMAT_PAYMENT_CARD_NUMBER");
					}
				}

				element = card.getAsJsonObject().get("card_type");
				if (isNullOrBlank(element)) {
					missingParameters.add("ERR_NO_PAYMENT_CARD_TYPE");
				} else {
					String pattern = param.getProperty("payment.cardTypePattern","^(AMERICAN_EXPRESS|VISA|CB|MASTERCARD)$");
					if(!matchesPattern(element.getAsString(), pattern )) {
						businessParameters.add("ERR_FORMAT_PAYMENT_CARD_TYPE (payment.cardTypePattern : "+pattern+")");
					}
			
				}

				element = card.getAsJsonObject().get("year_expiration");
				if (isNullOrBlank(element)) {
					missingParameters.add("ERR_NO_PAYMENT_CARD_YEAR_EXPIRATION");
				} else {
					// Year and month default to exactly two digits each, so 7 fails and 07 passes;
					// the values are not checked as a real month or year.
					String pattern = param.getProperty("payment.cardYearExpirationPattern","^[0-9]{2}$");
					if(!matchesPattern(element.getAsString(), pattern)) {
						businessParameters.add("ERR_FORMAT_PAYMENT_CARD_YEAR_EXPIRATION (payment.cardYearExpirationPattern : "+pattern+")");
					}
				}

				element = card.getAsJsonObject().get("month_expiration");
				if (isNullOrBlank(element)) {
					missingParameters.add("ERR_NO_PAYMENT_CARD_MONTH_EXPIRATION");
				} else {
					String pattern = param.getProperty("payment.cardMonthExpirationPattern","^[0-9]{2}$");
					if(!matchesPattern(element.getAsString(), pattern)) {
						businessParameters.add("ERR_FORMAT_PAYMENT_CARD_MONTH_EXPIRATION");					
					}
				}


			}

			element = jsonPayment.get("ownername");
			// The account owner name is required only for direct debit.
			if ("DIRECTDEBIT".equalsIgnoreCase(typePayment) // "DIRECTDEBIT" = PaymentMethodEnum.DIRECTDEBIT
					&& isNullOrBlank(element)) {
				missingParameters.add("ERR_NO_PAYMENT_OWNERNAME");
			}

		} else {
			missingParameters.add("ERR_NO_PAYMENT");
		}
	}

	/**
	 * The billing section must contain an address object with address1, zipCode and city; country
	 * is optional but must exist when given.
	 */
	private void verifyBillingData(JsonObject jsonBilling, List<String> missingParameters, List<String> businessParameters) {
		if (jsonBilling != null && !jsonBilling.isJsonNull()) {
			JsonObject jsonAddress = jsonBilling.getAsJsonObject("address");
		

			JsonElement element = jsonAddress.get("address1");
			if (isNullOrBlank(element)) {
				missingParameters.add("ERR_NO_BILLING_ADDRESS");
			}

			element = jsonAddress.get("zipCode");
			if (isNullOrBlank(element)) {
				missingParameters.add("ERR_NO_BILLING_ZIP");
			}

			element = jsonAddress.get("city");
			if (isNullOrBlank(element)) {
				missingParameters.add("ERR_NO_BILLING_CITY");
			}
			
			element = jsonAddress.get("country");
			if (element != null && !element.isJsonNull() && !element.getAsString().isBlank()) {
				Country country = countryService.findByCode(element.getAsString());
				if (country == null) {
					businessParameters.add("ERR_FORMAT_COUNTRY");
				}
			}

		} else {
			missingParameters.add("ERR_NO_BILLING");
		}

	}

	private void verifyCustomerData(JsonObject jsonCustomer, List<String> missingParameters, List<String> businessParameters, ParamBean param) {
		// Read before the customer check; the default EXTERNAL_ID makes the customer ref
		// mandatory.
		String pkeyGenerationPolicy = param.getProperty("pkey_generation_policy", "EXTERNAL_ID");
		if (jsonCustomer != null && !jsonCustomer.isJsonNull()) {
			JsonElement element = jsonCustomer.get("ref");
			// Any other policy value is reported as a business error, and then no ref rule
			// applies, since both ref checks below test for EXTERNAL_ID.
			if (!Arrays.asList("EXTERNAL_ID", "OC_DB_ID").contains(pkeyGenerationPolicy)) {
				businessParameters.add("System setting pkey_generation_policy should be either EXTERNAL_ID or OC_DB_ID");
			}
			// Under EXTERNAL_ID, a ref that is present but blank is a format error and a ref key
			// that is absent is missing; a ref given as JSON null matches neither branch.
			if ("EXTERNAL_ID".equals(pkeyGenerationPolicy) && element != null && !element.isJsonNull() && element.getAsString().isBlank()) {
				businessParameters.add("ERR_FORMAT_CUST_REF");
			} else if ("EXTERNAL_ID".equals(pkeyGenerationPolicy) && element == null) {
				missingParameters.add("ERR_NO_CUST_REF");
			}

			JsonObject jsonContactInfo = jsonCustomer.getAsJsonObject("contactInformation");
			if (jsonContactInfo != null && !jsonContactInfo.isJsonNull()) {

				element = jsonContactInfo.get("email");
				if (isNullOrBlank(element)) {
					missingParameters.add("ERR_NO_CONTACT_INFO_MAIL");
				} else if (!isValidEmailAddress(element.getAsString())) {
					businessParameters.add("ERR_FORMAT_CONTACT_INFO_MAIL");
				}

				element = jsonContactInfo.get("mobile");
				if (element != null && !element.isJsonNull() && !element.getAsString().isBlank() && (!isNumPhone(element.getAsString()))) {
					businessParameters.add("ERR_CUSTOMER_FORMAT_MOBILE");
				}

				element = jsonContactInfo.get("phone");
				if (element != null && !element.isJsonNull() && !element.getAsString().isBlank() && (!isNumPhone(element.getAsString()))) {
					businessParameters.add("ERR_CUSTOMER_FORMAT_PHONE");
				}

				// category is a customer field, but it is read inside the contact-information
				// branch, so it is checked only when contactInformation is present.
				element = jsonCustomer.get("category");
				// The setting key is spelled customer.categoryPatern, so that is the key that
				// changes the category rule.
				String pattern = param.getProperty("customer.categoryPatern","^(B2C||B2B||B2G)");
				if (isNullOrBlank(element)) {
					missingParameters.add("ERR_CUSTOMER_NO_CATEGORY");
				} else if (!matchesPattern(element.getAsString(),pattern)) {
					businessParameters.add("ERR_CUSTOMER_FORMAT_CATEGORY (customer.categoryPatern : " + pattern + ")");
				}
			} else {
				missingParameters.add("ERR_NO_CONTACT_INFO");
			}

			JsonObject jsonName = jsonCustomer.getAsJsonObject("name");
			boolean isCompany = false;
			if (jsonName != null && !jsonName.isJsonNull()) {
				element = jsonName.get("title");
				if (isNullOrBlank(element)) {
					missingParameters.add("ERR_NO_CIVILITE");
				} else {
					Title title = titleService.findByCode(element.getAsString());
					if (title == null) {
						businessParameters.add("ERR_FORMAT_CIVILITE");
					}
				}
				
				// isCompany must be present when a name is given; text is read with
				// Boolean.parseBoolean, so any text other than true, in any case, counts as false.
				// Without a name object it stays false, so the company rules and the
				// registration-number rule do not apply.
				element = jsonCustomer.get("isCompany");

				if (element == null) {
					missingParameters.add("ERR_NO_ISCOMPANY");
				} else {
					isCompany = element.getAsBoolean();
				}

				// A person needs a first and a last name; a company needs only companyName.
				element = jsonName.get("firstName");
				if (!isCompany && isNullOrBlank(element)) {
					missingParameters.add("ERR_NO_FIRSTNAME");
				}

				element = jsonName.get("lastName");
				if (!isCompany && isNullOrBlank(element)) {
					missingParameters.add("ERR_NO_LASTNAME");
				}

				element = jsonName.get("companyName");
				if (isCompany && isNullOrBlank(element)) {
					missingParameters.add("ERR_NO_COMPANYNAME");
				}

			} else {
				missingParameters.add("ERR_NO_NAME");
			}

			// The seller code is required and must name an existing seller.
			element = jsonCustomer.get("codeSeller");
			if (isNullOrBlank(element)) {
				missingParameters.add("ERR_NO_SELLER");
			} else {
				Seller seller = sellerService.findByCode(element.getAsString());
				if (seller == null) {
					businessParameters.add("ERR_FORMAT_SELLER");
				}
			}

			// Currency and language are optional, but when given they must match a known trading
			// currency or trading language code.
			element = jsonCustomer.get("tradingCurrencyId");
			if (element != null && !element.isJsonNull() && !element.getAsString().isBlank()) {
				TradingCurrency tradingCurrency = tradingCurrencyService.findByTradingCurrencyCode(element.getAsString());
				if (tradingCurrency == null) {
					businessParameters.add("ERR_CUSTOMER_FORMAT_TRADING_CURRENCY_ID");
				}
			}

			element = jsonCustomer.get("tradingLanguage");
			if (element != null && !element.isJsonNull() && !element.getAsString().isBlank()) {
				TradingLanguage tradingLanguage = tradingLanguageService.findByTradingLanguageCode(element.getAsString());
				if (tradingLanguage == null) {
					businessParameters.add("ERR_CUSTOMER_FORMAT_TRADING_LANGUAGE");
				}
			}
			
			// exoneration, when given, must be an object; its certificate is optional and only its
			// dates are checked.
			element = jsonCustomer.get("exoneration");
			if (element != null && !element.isJsonNull()) {
				var jsonExoneration = element.getAsJsonObject();
				var certificate = jsonExoneration.getAsJsonObject("certificate");
				verifyExemptionCertificateData(businessParameters, certificate);
			}

			JsonObject jsonAddress = jsonCustomer.getAsJsonObject("address");
			if (jsonAddress != null && !jsonAddress.isJsonNull()) {

				element = jsonAddress.get("address1");
				if (isNullOrBlank(element)) {
					missingParameters.add("ERR_NO_CUSTOMER_ADDRESS1");
				}

				element = jsonAddress.get("city");
				if (isNullOrBlank(element)) {
					missingParameters.add("ERR_NO_CUSTOMER_CITY");
				}

				element = jsonAddress.get("zipCode");
				if (isNullOrBlank(element)) {
					missingParameters.add("ERR_NO_CUSTOMER_ZIPCODE");
				}
				
				// The customer address uses its own country code, ERR_FORMAT_CUSTOMER_COUNTRY,
				// unlike the billing and pod addresses.
				element = jsonAddress.get("country");
				if (element != null && !element.isJsonNull() && !element.getAsString().isBlank()) {
					Country country = countryService.findByCode(element.getAsString());
					if (country == null) {
						businessParameters.add("ERR_FORMAT_CUSTOMER_COUNTRY");
					}
				}

			} else {
				missingParameters.add("ERR_NO_CUSTOMER_ADDRESS");
			}

			logger.info("verification registration number ");
			element = jsonCustomer.get(REGISTRATION_NO);

			// For a company, a blank or absent registration number is reported as a business
			// error, not as a missing value.
			if(isCompany && isNullOrBlank(element)) {
				businessParameters.add("ERR_FORMAT_CUSTOMER_REGISTRATION_NO");
			}

		} else {
			missingParameters.add("ERR_NO_CUSTOMER");
		}

	}
	
	/**
	 * Both certificate dates are optional; each one that is non-blank must parse with isDate, and
	 * no order between them is checked.
	 */
	private void verifyExemptionCertificateData(List<String> businessParameters, JsonObject certificate) {
		if (certificate != null && !certificate.isJsonNull()) {
			var element = certificate.get("startDate");
			if (element != null && !element.isJsonNull() && !element.getAsString().isBlank() && !isDate(element.getAsString())) {
				businessParameters.add("ERR_FORMAT_EXONERATION_START_DATE");
			}
			element = certificate.get("endDate");
			if (element != null && !element.isJsonNull() && !element.getAsString().isBlank() && !isDate(element.getAsString())) {
				businessParameters.add("ERR_FORMAT_EXONERATION_END_DATE");
			}
		}
	}

	/**
	 * Each custom field needs customFieldObjectLevel, customFieldObjectCode and customFieldName
	 * keys with non-null values; only the level is matched against a pattern, and the code and
	 * name may be blank.
	 */
	private void verifyCFData(JsonObject jsonCF, List<String> missingParameters, List<String> businessParameters, ParamBean param) {
		JsonElement element = jsonCF.get("customFieldObjectLevel");
		String pattern = param.getProperty("customField.customFieldObjectLevelPattern","^(PRODUCT||CHARGE||OFFER||CONTRACT||SUBSCRIPTION||CUSTOMER||CUSTOMERACCOUNT||BILLINGACCOUNT||ORDEROFFER)");
		
		// Unlike most checks, a blank level is not treated as missing; it is matched against the
		// pattern.
		if (element !=  null && !element.isJsonNull()) {
			if (!matchesPattern(element.getAsString(),pattern)) {
				businessParameters.add("ERR_FORMAT_CUSTOM_FIELD_OBJECT_LEVEL (customField.customFieldObjectLevelPattern : "+pattern+")");
			}
		} else {
			missingParameters.add("ERR_NO_CUSTOM_FIELD_OBJECT_LEVEL");
		}
		
		element = jsonCF.get("customFieldObjectCode");
		if (element == null || element.isJsonNull()) {
			missingParameters.add("ERR_NO_CUSTOM_FIELD_OBJECT_CODE");
		}
		element = jsonCF.get("customFieldName");
		if (element == null || element.isJsonNull()) {
			missingParameters.add("ERR_NO_CUSTOM_FIELD_NAME");
		}
	}
	
	/**
	 * Counts distinct values and stops at two: [ELEC, ELEC] gives 1 and passes, [ELEC, GAZ] gives
	 * 2 and fails, and a null from a pod without energyType counts as a value of its own, so
	 * [null, ELEC] fails too. An empty list gives 0 and passes.
	 */
	private void verifyEnergyTypeUniqueness(ArrayList<String> energyTypes, List<String> businessParameters) {
		boolean allEqual = energyTypes.stream().distinct().limit(2).count() <= 1;
		
		if(!allEqual) {
			businessParameters.add("ERR_POD_ENERGY_TYPE_NOT_UNIQUE");
		}	
	}
	
    /**
     * Returns true only when the request names no customer account code, no billing account code
     * and no user account code on any line; a code counts as given when it is a non-empty string,
     * so a single space counts as given.
     */
    public boolean verifyUsingHierarchyType(JsonObject jsonParams) {
        boolean customerAccountCodeExist = false;
        boolean billingAccountCodeExist = false;
        boolean userAccountCodeExist = false;

        // customer.customerAccount is read without a null test, so the caller must supply it;
        // billing.billingAccount may be absent, and then it counts as no code.
        JsonElement customerAccountCode = jsonParams.getAsJsonObject(PARAM_JSON_CUSTOMER).getAsJsonObject("customerAccount").get("code");
        if (customerAccountCode != null && !customerAccountCode.isJsonNull() && !customerAccountCode.getAsString().isEmpty()) {
            customerAccountCodeExist = true;
        }

        JsonElement billingAccountCode = jsonParams.getAsJsonObject(PARAM_JSON_BILLING).getAsJsonObject(PARAM_BILLING_ACCOUNT) != null ? jsonParams.getAsJsonObject(PARAM_JSON_BILLING).getAsJsonObject(PARAM_BILLING_ACCOUNT).get("code") : null;
        if (billingAccountCode != null && !billingAccountCode.isJsonNull() && !billingAccountCode.getAsString().isEmpty()) {
            billingAccountCodeExist = true;
        }

        JsonArray jsonLines = jsonParams.getAsJsonArray(PARAM_JSON_LINES);
        for (int i = 0; i < jsonLines.size(); i++) {
            // Each line's contrat.userAccount object is read without a null test; the loop stops
            // at the first non-empty code.
            JsonElement userAccountCode = jsonLines.get(i).getAsJsonObject().getAsJsonObject(PARAM_JSON_CONTRAT).getAsJsonObject("userAccount").get("code");
            if (userAccountCode != null && !userAccountCode.isJsonNull() && !userAccountCode.getAsString().isEmpty()) {
                userAccountCodeExist = true;
                break;
            }
        }

        return !customerAccountCodeExist && !billingAccountCodeExist && !userAccountCodeExist;
    }
	
	/**
	 * Checks the user accounts named on the lines against the rest of the request. When
	 * billing.billingAccount has a code, each user account found must belong to that billing
	 * account; otherwise each one found must belong to the given customer account and customer,
	 * and all of them must share one billing account. User-account codes that find no record are
	 * skipped.
	 */
	public void verifyUserAccount(JsonObject jsonParams, JsonArray jsonLines, List<String> businessParameters ) {
		
		try {
        	JsonElement billingAccountCode = jsonParams.getAsJsonObject(PARAM_JSON_BILLING).getAsJsonObject(PARAM_BILLING_ACCOUNT) != null ? jsonParams.getAsJsonObject(PARAM_JSON_BILLING).getAsJsonObject(PARAM_BILLING_ACCOUNT).get("code") : null;
        	JsonObject customerJsonObject = jsonParams.getAsJsonObject(PARAM_JSON_CUSTOMER);
        	JsonElement customerAccountCode = customerJsonObject.getAsJsonObject("customerAccount").get("code");
			JsonElement customerCode = customerJsonObject.get("ref");
			List<String> billingAccountCodes = new ArrayList<>();
			            
        	for (int i = 0; i < jsonLines.size(); i++) {
        		JsonObject contrat = jsonLines.get(i).getAsJsonObject().get(PARAM_JSON_CONTRAT).getAsJsonObject();
        		JsonElement userAccountCode = contrat.getAsJsonObject("userAccount").get("code");

        		if (userAccountCode != null && !userAccountCode.isJsonNull() && !userAccountCode.getAsString().isEmpty()) {
        			UserAccount userAccount = userAccountService.findByCode(userAccountCode.getAsString());

        			// With a billing account code present only that match is checked and no
        			// billing account codes are collected, so the multiple-billing-account rule
        			// cannot add a code.
        			if (billingAccountCode != null && !billingAccountCode.isJsonNull() && !billingAccountCode.getAsString().isEmpty()) {
        				if (userAccount != null && !userAccount.getBillingAccount().getCode().equals(billingAccountCode.getAsString())) {
        					businessParameters.add("User account " + userAccountCode.getAsString() + " is not associated to billing account " + billingAccountCode.getAsString());
        				}
        			} else if (userAccount != null) {
						// The customer-account and customer codes are each compared only when
						// given, by following the user account's billing account to its customer
						// account and then to its customer.
						if (!customerAccountCode.isJsonNull() && !customerAccountCode.getAsString().isEmpty()) {
        					if (!customerAccountCode.getAsString().equals(userAccount.getBillingAccount().getCustomerAccount().getCode())) {
        						businessParameters.add("User account " + userAccountCode.getAsString() + " is not associated to customer account " + customerAccountCode.getAsString());
        					}
        				}

						if(!customerCode.isJsonNull() && ! customerCode.getAsString().isEmpty()) {
							if(! customerCode.getAsString().equals(userAccount.getBillingAccount().getCustomerAccount().getCustomer().getCode())) {
								businessParameters.add("User account " + userAccountCode.getAsString() + " is not associated to customer " + customerCode.getAsString());
							}
						}
						// Collected for the shared-billing-account test after the loop.
						billingAccountCodes.add(userAccount.getBillingAccount().getCode());
        			}

        		}
        	}
			
			// The same distinct-count test as verifyEnergyTypeUniqueness: user accounts under two
			// billing accounts, say BA1 and BA2, give a count of 2 and add ERR_USING_MULTIPLE_BA.
			boolean allEqual = billingAccountCodes.stream().distinct().limit(2).count() <= 1;
			if(!allEqual) {
				businessParameters.add("ERR_USING_MULTIPLE_BA");
			}
        } catch (Exception e) {
            // Any failure, such as absent customerAccount or userAccount objects, is reported as
            // the bare code "ERR".
            businessParameters.add("ERR");
        } finally {
        	// Throws BusinessException when the list holds anything, including entries the caller
        	// added before this call.
        	handleBusinessParameters(businessParameters);
        }
		
		
		
	}

	/**
	 * The text is trimmed and lowercased, then the whole string is matched. One alternative
	 * accepts any run of digits; another accepts 7 to 15 digits where each digit but the last may
	 * be followed by one space, so 01 23 45 67 89 matches. A null argument makes trim throw inside
	 * the try, which gives false.
	 */
	private boolean isNumPhone(String s) {
		String myPatterns = "|^[0-9]*$" + "|(?:[0-9]\\ ?){6,14}[0-9]$";
		Matcher matcher;
		try {
			Pattern pattern = Pattern.compile(myPatterns);
			matcher = pattern.matcher(s.trim().toLowerCase());
		} catch (Exception e) {
			return false;
		}

		return matcher.matches();
	}

	/**
	 * Limited to the int range: 2147483647 passes and 2147483648 fails.
	 */
	private boolean isInteger(String s) {
		try {
			Integer.parseInt(s);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Double.parseDouble also accepts forms such as 1e3, and leading or trailing whitespace.
	 */
	private boolean isDouble(String s) {
		try {
			Double.parseDouble(s);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Limited to the long range and to whole numbers, so 12.0 fails because of the decimal point.
	 */
	private boolean isLong(String s) {
		try {
			Long.parseLong(s);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Every value is tested, even after one fails, and an empty object passes; a value that is not
	 * a JSON primitive makes getAsString throw, which verifyMissingParameters reports as
	 * ERR_PARAMS_FORMAT.
	 */
	private boolean areAllPuissancesLong(JsonObject jsonObject) {
		boolean areAllPuissancesLong = true;
		Set<String> keys = jsonObject.keySet();
		for (String key : keys) {
			if (!isLong(jsonObject.get(key).getAsString())) {
				areAllPuissancesLong = false;
			}
		}
		return areAllPuissancesLong;
	}

	/**
	 * Trimmed and lowercased first, so TRUE and False pass; the whole string must match.
	 */
	private boolean isBoolean(String s) {
		Matcher matcher;
		try {
			Pattern pattern = Pattern.compile("^(true||false)");
			matcher = pattern.matcher(s.trim().toLowerCase());
		} catch (Exception e) {
			return false;
		}

		return matcher.matches();
	}

	/**
	 * A new SimpleDateFormat on each call, so no instance is shared between threads; parse reads
	 * from the start of the text with the yyyy-MM-dd layout and throws ParseException when it
	 * cannot.
	 */
	private boolean isDate(String s) {
		try {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			df.parse(s);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Matches the whole string by layout only: two capital letters, two digits, then 1 to 30
	 * letters or digits, so lowercase country letters or spaces between groups fail. No check
	 * digits are computed.
	 */
	private boolean validateIban(String iban) {
		String ibanPattern = "[A-Z]{2,2}[0-9]{2,2}[a-zA-Z0-9]{1,30}";
		Pattern pattern = Pattern.compile(ibanPattern);
		Matcher matcher = pattern.matcher(iban);
		return matcher.matches();
	}

	/**
	 * Checks whether the whole given string matches the given regular expression
	 *
	 * @param value   the string value
	 * @param pattern of param
	 * 
	 */
	private boolean matchesPattern(String value, String pattern) {
		// Compiled on each call from the settings text; an invalid expression in the settings
		// throws PatternSyntaxException, and a null value throws too, and both end as
		// ERR_PARAMS_FORMAT.
		Pattern compiledPattern = Pattern.compile(pattern);
		Matcher matcher = compiledPattern.matcher(value);
		return matcher.matches();
	}

	/**
	 * Throws with the full list, so the caller gets every missing code at once.
	 */
	private void handleMissingParameters(List<String> missingParameters) throws MissingParameterException {
		if (!missingParameters.isEmpty()) {
			throw new MissingParameterException(missingParameters);
		}
	}

	/**
	 * Protected, so a subclass can change how business errors are reported; verifyUserAccount also
	 * reports through it.
	 */
	protected void handleBusinessParameters(List<String> businessParameters) throws BusinessException {
		if (!businessParameters.isEmpty()) {
			throw new BusinessException(composeMessage(businessParameters));
		}
	}

	/**
	 * Example: [A, B] gives "The following parameters contain invalid values A, B." and [A] gives
	 * "The following parameters contain invalid values A."; it is only called with a non-empty
	 * list.
	 */
	private String composeMessage(List<String> invalidFields) {
		StringBuilder sb = new StringBuilder("The following parameters contain invalid values ");
		if (!invalidFields.isEmpty()) {
			if (invalidFields.size() > 1) {
				sb.append(StringUtils.join(invalidFields.toArray(), ", "));
			} else {
				sb.append(invalidFields.get(0));
			}
			sb.append(".");
		}

		return sb.toString();
	}

	/**
	 * getAsString on an object or array throws, so a section given where text is expected ends as
	 * ERR_PARAMS_FORMAT instead of a missing code.
	 */
	private static boolean isNullOrBlank(JsonElement element) {
		return element == null || element.isJsonNull() || element.getAsString().isBlank();
	}

}
