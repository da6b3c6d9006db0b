/*
 * Collects the shared string keys, column labels, file-name parts, date patterns and lookup tables
 * used across the program. Everything is static, so the class is only read through its fields and
 * the nested enum. The static block at the end runs once, when the class is first loaded, after
 * every constant above it is set. It fills the offer-to-product-to-price-attribute map and builds
 * the offer list and the product-label map.
 */
package org.cyberix.dto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Constantes {	
	
	/**
	 * Keeps a trailing space so text appended to it stays separated from the word.
	 */
	public static final String THE_TERMINAL = "The terminal ";
	public static final String RECEIVED = "RECEIVED";
	public static final String FILENAME_UPPER = "FILENAME";
	public static final String FILENAME_LOWER = "filename";
	public static final String STATUS = "STATUS";
	public static final String REJECTED = "REJECTED";
	public static final String PARTIAL = "PARTIAL";
	public static final String SELF = "SELF";
	public static final String SLM = "SLM";
	public static final String CT_SLM_FILE = "SLM_FILE";
	public static final String CT_GEMS_FILE = "GEMS_FILE";
	public static final String EVENT_DATE = "event_date";
	public static final String CREATED = "CREATED";
	public static final String DONE = "DONE";
	public static final String BC_ANDROID_MONTHLY_25TH = "BC_ANDROID_MONTHLY_25TH";
	public static final String SELF_DECLARATION = "SELF_DECLARATION";

	// Axium constants
	public static final String OS_CH_SELF_DECLARATION = "OS_CH_SELF_DECLARATION";
	public static final String PR_SELF_DECLARATION = "PR_SELF_DECLARATION";
	public static final String PR_SLM_SERVER = "PR_SLM_SERVER";
	public static final String PR_CAPEX = "PRODUCT_005";
	public static final String PR_OPEX = "PRODUCT_002";
	public static final String OF_AXIUM_OS_CODE = "000";
	public static final String OFFER_TAAS_UK_CAPEX = "005";
	public static final String OFFER_TAAS_UK_OPEX = "002";
	public static final String BILLING_ACCOUNT_CODE = "billing_account_code";


	public static final String EXPORT_RECOGNIZE_REVENUE_DIR = "export_recognize_revenue";
	/**
	 * Unlike the export directory name, this value starts with a slash, so it can be appended
	 * straight after a directory path without adding SLASH.
	 */
	public static final String EXPORT_RAPPORT_COMPTABLE = "/rapport_comptable";
	public static final String UNDERSCORE = "_";
	public static final String SLASH = "/";
	public static final String CSV = ".csv";
	/**
	 * Held as a char, not a String, because a CSV separator is a single character; files written
	 * with it use semicolons between fields.
	 */
	public static final char CSV_SEPARATOR = ';';
	public static final String SHIP_TO = "Ship-To (Code-Name)";
	/**
	 * Together with the next four labels, these are column headings for a period report: A, B, C
	 * and D feed the closing column E.
	 */
	public static final String PREVIOUS_AMOUNT = "Opening of the period (A)";
	public static final String RECOGNIZE = "New orders (B)";
	public static final String RECOGNIZED = "Billed (C)";
	public static final String DECOMMISSIONED = "Decommissioned (D)";
	/**
	 * The heading states the rule E = A + B - C - D, so an opening of 100 with 40 new, 30 billed
	 * and 10 decommissioned closes at 100.
	 */
	public static final String NEW_AMOUNT = "Closing of the period (E = A + B - C - D)";
	public static final String CURRENCY = "Currency";
	public static final String COUNTRY = "Country";
	public static final String BIZTALK_SEND_STATUS = "BIZTALK_SEND_STATUS";
	public static final String SENT = "SENT";
	public static final String ERROR = "ERROR";
	public static final String BIZTALK_ID = "BIZTALK_ID";
	public static final String BIZTALK_ERROR_MESSAGE = "BIZTALK_ERROR_MESSAGE";
	public static final String BIZTALK_DTO_PAYLOAD = "BIZTALK_DTO_PAYLOAD";
	public static final String UPDATED = "UPDATED";
	public static final String EXECUTION_COUNT = "EXECUTION_COUNT";
	public static final String ERROR_HISTORY = "ERROR_HISTORY";
	public static final String COMMAND_POST = "COMMAND_POST";
	public static final String CF_OS_COMMAND_POST = "CF_OS_COMMAND_POST";
	public static final String CF_OS_END_OF_PERIOD = "CF_OS_END_OF_PERIOD";

	// software/hardware split constants
	public static final String HARDWARE_SPLIT = "HARDWARE";
	public static final String SOFTWARE_DEFAULT_SPLIT = "SOFTWARE";
	public static final String SAP_ARTICLE_DEFAULT_CODE = "DEFAULT";
	public static final String SAP_ARTICLE_GLOBAL_PARAMETER = "ing_sap_default_material";
	public static final String PRICE_ZA01 = "ZA01";
	public static final String PRICE_ZT1A = "ZT1A";
	public static final String PRICE_ZT2A = "ZT2A";
	public static final String PRICE_ZT1B = "ZT1B";
	public static final String PRICE_ZT2B = "ZT2B";
	public static final String PRICE_ZTL1 = "ZTL1";
	/**
	 * Two-level lookup: offer code, then product code, then the price attribute codes for that
	 * product. It is filled only in the static block. For example, offer "002" then product
	 * "PRODUCT_002" gives five codes, and an offer code that is not a key returns null.
	 */
	public static final Map<String, Map<String, String[]>> OFFERS_PRODUCTS_AND_PRICE_ATTRIBUTES_MAPPING = new HashMap<>();
	/**
	 * A blank final that the static block assigns exactly once.
	 */
	public static final List<String> TAAS_OFFERS;

	// report invoice attribute names
	public static final String HWCODE = "HWCODE";
	public static final String REFUSE_STATUS = "REFUSE_STATUS";

	//date pattern
	public static final String DATE_PATTERN_EN = "yyyy-MM-dd";
	public static final String DATE_PATTERN_FR = "dd/MM/yyyy";
	

	public static final String RC_CH_SLM_SERVER = "RC_CH_SLM_SERVER";
	
	
	/**
	 * A JNDI lookup name in the application server's java: namespace.
	 */
	public static final String CYBERIX_DS = "java:jboss/datasources/CyberixAdminDatasource";
	
	// CF names list
	
	public enum CF_BA {
		CF_BA_BILL_TO,
		CF_BA_PAYER,
		CF_BA_SOLD_TO,
		CF_BA_COMPANY_CODE,
		CF_BA_INVOICE_SPLIT,
		CF_BA_VENDOR,
		CF_BA_DESCRIPTION_VENDOR,
		CF_BA_IS_SELF
	}

	// usage data attributes
	public static final String CF_SI_INITIAL_QUANTITY = "CF_SI_INITIAL_QUANTITY";
	public static final String CF_SI_PRICE_COND_MATRIX = "CF_SI_PRICE_COND_MATRIX";
	public static final String CF_SI_IS_SELF_DECLARATION = "CF_SI_IS_SELF_DECLARATION";
	public static final String CF_SI_SALES_PRICE_HW = "CF_SI_SALES_PRICE_HW";
	public static final String CF_SI_CURRENCY_SALES_PRICE_HW = "CF_SI_CURRENCY_SALES_PRICE_HW";

	public static final String CF_SUB_CONTRACT_CODE = "CF_SUB_CONTRACT_CODE";
	public static final String CF_SUB_INVOICE_SPLIT = "CF_SUB_INVOICE_SPLIT";
	public static final String CF_SUB_EXTERNAL_REFERENCE = "CF_SUB_EXTERNAL_REFERENCE";
	public static final String CF_SUB_TRACKER_NAME = "CF_SUB_TRACKER_NAME";
	public static final String CF_MASS_SUB_IMPORT_CONFIG = "CF_MASS_SUB_IMPORT_CONFIG";
	/**
	 * The stored key drops the SUB part of the constant name, and the next constant does the same,
	 * so search for the value, not the identifier.
	 */
	public static final String CF_SUB_CONTRACT_DURATION = "CF_CONTRACT_DURATION";
	public static final String CF_SUB_REMAINING_DURATION = "CF_REMAINING_DURATION";
	public static final String CF_SUB_INITIALIZED = "CF_SUB_INITIALIZED";
	public static final String CF_SUB_REMAINING_OPENING_OF_THE_PERIOD = "CF_SUB_REMAINING_OPENING_OF_THE_PERIOD";
	public static final String CF_SUB_FIRST_RECOGNIZING_DATE = "CF_SUB_FIRST_RECOGNIZING_DATE";

	public static final String CF_DATE = "CF_date";

	public static final String CF_SELLER_LIST = "CF_SELLER_LIST";
	public static final String CF_SELLER_PRICECOND_ARTICLE = "CF_SELLER_PRICECOND_ARTICLE";
	
	//custom fields names
	public static final String EXPORT_RECOGNIZE_REVENUE_JOB_LAST_TRANSACTION_DATE = "ExportRecognizeRevenueJob_lastTransactionDate";
	public static final String EXPORT_RECOGNIZE_REVENUE_JOB_SELLER = "ExportRecognizeRevenueJob_seller";
	public static final String TERMINAL_REPORT_JOB_V2_IS_SELF_DECLARATION = "TerminalReportJobV2_isSelfDeclaration";
	
	
	public static final String MY_SCRIPTING_JOB_SCRIPT = "MyScriptingJob_script";

	public static final String SUBSCRIPTION_REPORT_CREATED_CF = "subscriptionReportCreatedDate";
	public static final String SUBSCRIPTION_REPORT_SELF_DECLARATION_CF = "subscriptionReportSelfDeclaration";
	public static final String SUBSCRIPTION_REPORT_STATUS_CF = "subscriptionReportStatus";

	// country codes
	public static final String POLAND_COUNTRY_CODE = "PL";


	public static final String CF_INVOICE_LINE_SPLIT_MAP_KEY = "CF_INVOICE_LINE_SPLIT_MAP_KEY";
	/**
	 * Assigned once in the static block from Map.of. That map is unmodifiable and returns null for
	 * any product code outside its five keys.
	 */
	public static Map<String, String> BIZTALK_PAYLOAD_SERVICELABEL_MAP;

	static {
		// Under offer "000", both products map to one attribute, ZA01.
		Map<String, String[]> androidOffer = new HashMap<>();
		androidOffer.put(PR_SELF_DECLARATION, new String[]{PRICE_ZA01});
		androidOffer.put(PR_SLM_SERVER, new String[]{PRICE_ZA01});
		OFFERS_PRODUCTS_AND_PRICE_ATTRIBUTES_MAPPING.put(OF_AXIUM_OS_CODE, androidOffer);

		Map<String, String[]> taasCapexOffer = new HashMap<>();
		// The capex product carries two attribute codes, in this order.
		taasCapexOffer.put(PR_CAPEX, new String[]{PRICE_ZT1A, PRICE_ZT2A});
		OFFERS_PRODUCTS_AND_PRICE_ATTRIBUTES_MAPPING.put(OFFER_TAAS_UK_CAPEX, taasCapexOffer);

		Map<String, String[]> taasOpexOffer = new HashMap<>();
		// The opex product carries the same first two codes as capex plus three more, and the
		// array keeps this order.
		taasOpexOffer.put(PR_OPEX, new String[]{PRICE_ZT1A, PRICE_ZT2A,PRICE_ZT1B,PRICE_ZT2B, PRICE_ZTL1});
		OFFERS_PRODUCTS_AND_PRICE_ATTRIBUTES_MAPPING.put(OFFER_TAAS_UK_OPEX, taasOpexOffer);

		// List.of makes an unmodifiable list, ordered opex then capex.
		TAAS_OFFERS = List.of(OFFER_TAAS_UK_OPEX, OFFER_TAAS_UK_CAPEX);

		// Map.of throws if any two keys are equal, which would stop the class from loading. The
		// DEFAULT article code is the key that yields the "Unknown" label.
		BIZTALK_PAYLOAD_SERVICELABEL_MAP = Map.of(SAP_ARTICLE_DEFAULT_CODE, "Service label : Unknown",
				PR_SELF_DECLARATION, "Service label : SELF DECLARATION",
				PR_SLM_SERVER, "Service label : SLM",
				PR_OPEX, "Service label : TAAS 002",
				PR_CAPEX, "Service label : TAAS 005");
	}
}
