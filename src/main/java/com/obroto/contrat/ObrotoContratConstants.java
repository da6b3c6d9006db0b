/*
 * Holds shared string keys, table names, code values and two HTTP status numbers as public static
 * final constants, so all code that reads or writes these names spells each one in a single place.
 * The class declares no methods; callers read the fields directly. Several constants hold exactly
 * the same text under different names, so they are interchangeable wherever only the string value
 * matters.
 */
package com.obroto.contrat;

/**
 * The String fields here are initialised with literals, so they are compile-time constants that
 * javac copies into each calling class; after changing a value, recompile the callers or they keep
 * the old text.
 */
public class ObrotoContratConstants {


	public static final String CF_CA_CODE_PARRAIN = "cf_ca_code_parrain";

	public static final String TAB_SUIVI_CREDIT_PARRAINAGE = "ct_suivi_credit_parrainage";

	/**
	 * The parrain and filleul keys come in matched pairs whose values differ only in the final
	 * word, for example cf_scp_id_parrain and cf_scp_id_filleul.
	 */
	public static final String CF_SCP_ID_PARRAIN="cf_scp_id_parrain";
	public static final String CF_SCP_ID_FILLEUL ="cf_scp_id_filleul";

	public static final String CF_SCP_CODE_CA_PARRAIN="cf_scp_code_ca_parrain";
	public static final String CF_SCP_CODE_CA_FILLEUL="cf_scp_code_ca_filleul";

	public static final String CF_SCP_MONTANT_PARRAIN="cf_scp_montant_parrain";
	/**
	 * Unlike the other CF_SCP_ keys, these four values carry no cf_scp_ prefix and are the bare
	 * names creator, created, updator and updated.
	 */
	public static final String CF_SCP_CREATOR="creator";
	public static final String CF_SCP_CREATED="created";
	public static final String CF_SCP_UPDATOR="updator";
	public static final String CF_SCP_UPDATED="updated";
	public static final String CF_SCP_MONTANT_FILLEUL="cf_scp_montant_filleul";


	public static final String CF_SCP_VALIDATION_PARRAIN="cf_scp_validation_parrain";
	public static final String CF_SCP_VALIDATION_FILLEUL="cf_scp_validation_filleul";

	public static final String CF_SCP_MOTIF_REFUS_PARRAIN="cf_scp_motif_refus_parrain";
	public static final String CF_SCP_MOTIF_REFUS_FILLEUL="cf_scp_motif_refus_filleul";

	/**
	 * These values keep the capitals in Id_Account, so a comparison with String.equals matches
	 * only that exact case; an all-lowercase spelling would not be equal.
	 */
	public static final String CF_SCP_ID_ACCOUNT_OPERATION_PARRAIN="cf_scp_Id_Account_operation_parrain";
	public static final String CF_SCP_ID_ACCOUNT_OPERATION_FILLEUL="cf_scp_Id_Account_operation_filleul";

	public static final String CF_SCP_ID_CHARGE_PARRAIN="cf_scp_id_charge_parrain";
	public static final String CF_SCP_ID_CHARGE_FILLEUL="cf_scp_id_charge_filleul";


	public static final String CF_ORDERIT_PARRAINAGE_ID = "cf_orderit_parrainage_id";
	public static final String CF_ORDERIT_SCRIPT_RESULT ="cf_orderit_script_result";
	public static  final String CF_PRV_MONTANT_PARRAIN="cf_prv_montant_parrain";
	public static  final String CF_PRV_MONTANT_FILLEUL="cf_prv_montant_filleul";

	public static  final String CF_ORDERIT_RETRY_COUNT="cf_orderit_retry_count";
	/**
	 * Holds the same text as CF_ORDERIT_TIMESTAMP_DEMANDE further down, so both names point at one
	 * key; editing only one of them would split that key in two.
	 */
	public static  final String CF_ORDERIT_DEMANDE_CMD_SOUS = "cf_orderit_timestamp_demande";

	public static  final String CF_ORDERIT_PLANNED_DATE = "cf_orderit_planned_date";

	public static  final String CF_ORDERIT_REQUEST_DATE = "cf_orderit_request_date";

	public static  final String CF_ORDERIT_REQUESTED_DATE = "cf_orderit_requested_date";
	public static  final String CF_ORDERIT_POD_ID = "cf_orderit_pod_id";
	public static  final String CF_ORDERIT_PODEVENT = "cf_orderit_podevent";
	public static  final String CF_ORDERIT_LINKED_ORDERID = "cf_orderit_linked_orderid";
	public static  final String CF_ORDERIT_SCRIPT_ERROR_CODE = "cf_orderit_script_error_code";
	
	public static  final String CF_ORDERIT_REQUESTED_OPTION_TARIFAIRE = "cf_orderit_requested_option_tarifaire";
	
	public static  final String CF_ORDERIT_REQUESTED_PUISSANCE_SOUSCRITE = "cf_orderit_requested_puissance_souscrite";

	public static  final String CF_ORDERIT_REQUESTED_FTA = "cf_orderit_requested_fta";

	public static  final String CF_ORDERIT_REQUESTED_CALENDRIER_FOURNISSEUR = "cf_orderit_requested_calendrier_fournisseur";

	public static  final String CF_ORDERIT_CUSTOMER_CATEGORY = "cf_orderit_customer_category";
	public static  final String CF_ORDERIT_XML_RESULT_GRID_OPERATOR = "cf_orderit_xml_result_grid_operator";
	public static  final String CF_ORDERIT_XML_CALL_GRID_OPERATOR = "cf_orderit_xml_call_grid_operator";
	public static  final String CF_ORDERIT_REQUEST_CODE = "cf_orderit_request_code";
	/**
	 * Equal in value to CF_ORDERIT_DEMANDE_CMD_SOUS, declared earlier under another name.
	 */
	public static  final String CF_ORDERIT_TIMESTAMP_DEMANDE="cf_orderit_timestamp_demande";

	public static  final String CF_ORDERIT_REQUESTED_DATE_CMD_SOUS="cf_orderit_requested_date_cmd_sous";

	public static  final String CF_ORDERIT_CONTRACTUAL_STATE="cf_orderit_contractual_state";

	public static  final String CF_ORDERIT_CUSTOMER_RETRACTS="cf_orderit_customer_retracts";

	public static  final String CF_ORDERIT_MANUAL_ACTIVATION="cf_orderit_manual_activation";

	public static  final String CF_ORDERIT_RENOUNCE_WITHDRAWAL_PERIOD="cf_orderit_renounce_withdrawal_period";

	public static  final String CF_ORDERIT_B2B_TYPO="cf_orderit_b2b_typo";


	public static  final String CF_ORDERIT_GRID_OPERATOR="cf_orderit_grid_operator";
	public static  final String CF_ORDERIT_ENERGY_TYPE="cf_orderit_energy_type";
	public static  final String CF_ORDERIT_EFFECTIVE_DATE="cf_orderit_effective_date";

	public static final String CF_BA_BILLING_TYPE= "cf_ba_billing_type";
	public static final String CF_BA_BILLING_REFERENCE_MONTH="cf_ba_billing_reference_month";
	public static final String CF_BA_BILLING_PERIOD_DETERMINATION="cf_ba_billing_period_determination";
	public static final String CF_BA_SELECTED_DIRECTDEBIT_DAY="cf_ba_selected_directdebit_day";

	public static final String CODE_REDUCTION="codeReduction";
	/**
	 * These two are boxed Integer objects rather than int, and 200 and 400 lie outside the -128 to
	 * 127 range that Integer.valueOf caches, so comparing two separately boxed values with == can
	 * give false; compare with equals or intValue instead.
	 */
	public static final Integer HTTP_SUCCESS_CODE=200;
	public static final Integer TECHNICAL_HTTP_ERROR_CODE=400;
	public static final String ERROR_STATUS = "error";
	public static final String PARAM_PATH_PDF="pathPdf";
	public static final String PARAM_PATH_XML="pathXml";
	public static final String PARAM_PATH_JASPER_TEMPLATE="pathJasperTemplate";
	/**
	 * Upper case with an underscore, unlike the camelCase parameter names around it, so it must be
	 * looked up exactly as DIR_IMG.
	 */
	public static final String PARAM_DIR_IMG="DIR_IMG";
	public static final String PARAM_WS_TEMPORAIRE="isWsTemporaire";

	public static final String CUSTOMER_ACCOUNT_CODE = "customerAccountCode";
	public static final String CUSTOMER_ID = "customerId";

	public static final String CF_PRV_ENEDIS_CONTRACT="cf_prv_enedis_contract";
	public static final String CF_PRV_ENEDIS_LOGIN="cf_prv_enedis_login";


	public static  final String CF_PRV_CHOICE_CMD_SOUS = "cf_prv_choice_cmd_sous";
	/**
	 * Holds exactly the same text as the contract key declared a few lines above, so the two
	 * constants are interchangeable as strings.
	 */
	public static  final String CF_PRV_ENDIS_CONTRACT = "cf_prv_enedis_contract";

	public static final String ENEDIS_CODE_RETOUR_SUCCEES = "SGT200";

	public static final String  TAB_CT_CONSOMMATIONS_HISTORISEES_ENEDIS ="ct_consommations_historisees_enedis";

	public static final String TAB_CT_CAMPAGNE_OPTIMISATION_FTA="ct_campagne_optimisation_fta";

	/**
	 * CF_CTE_PDL and CF_CTE_DATE_CAMPAGNE carry the same text as PDL and DATE_CAMPAGNE declared
	 * further down, namely pdl and date_campagne.
	 */
	public static final String CF_CTE_PDL="pdl";
	public static final String CF_CTE_AFFAIRE="affaire";
	public static final String CF_CTE_DATE_CAMPAGNE="date_campagne";
	public static final String CF_CTE_FTA="fta";
	public static final String CF_CTE_DATE_DEBUT = "date_debut";
	public static final String CF_CTE_DATE_FIN = "date_fin";
	public static final String CF_CTE_STATUT = "statut";
	/**
	 * Each consumption key is conso_ followed by a lower-cased CAR_ code: CAR_HCH is HCH,
	 * lower-cased to hch, giving conso_hch, the value of CF_CTE_CONSO_HCH.
	 */
	public static final String CF_CTE_CONSO_BASE = "conso_base";
	public static final String CF_CTE_CONSO_HC = "conso_hc";
	public static final String CF_CTE_CONSO_HP = "conso_hp";
	public static final String CF_CTE_CONSO_HCH = "conso_hch";
	public static final String CF_CTE_CONSO_HCB = "conso_hcb";
	public static final String CF_CTE_CONSO_HPB = "conso_hpb";
	public static final String CF_CTE_CONSO_HPH = "conso_hph";

	/**
	 * Each of these five codes has a TURPE_ partner whose value is turpe_ followed by the code in
	 * lower case, for example BTINFMU4 pairs with turpe_btinfmu4.
	 */
	public static final String  FTA_BTINFCUST ="BTINFCUST";
	public static final String  FTA_BTINFMUDT ="BTINFMUDT";
	public static final String  FTA_BTINFMU4="BTINFMU4";
	public static final String  FTA_BTINFCU4="BTINFCU4";
	public static final String  FTA_BTINFLU="BTINFLU";

	public static final String  TURPE_BTINFCUST="turpe_btinfcust";
	public static final String  TURPE_BTINFMUDT="turpe_btinfmudt";
	public static final String  TURPE_BTINFMU4="turpe_btinfmu4";
	public static final String  TURPE_BTINFCU4="turpe_btinfcu4";
	public static final String  TURPE_BTINFLU="turpe_btinflu";

	public static final String  TURPE_ACTUELLE="turpe_actuelle";
	public static final String  TURPE_OPTIM="turpe_optim";
	public static final String  FTA_OPTIM="fta_optim";
	public static final String  GAIN_OPTIM="gain_optim";

	/**
	 * Seven upper-case codes, one for each CF_CTE_CONSO_ key above, matched by the lower-cased
	 * suffix.
	 */
	public static final String  CAR_BASE= "BASE";
	public static final String  CAR_HC= "HC";
	public static final String  CAR_HP= "HP";
	public static final String  CAR_HCH= "HCH";
	public static final String  CAR_HCB= "HCB";
	public static final String  CAR_HPB= "HPB";
	public static final String  CAR_HPH= "HPH";


	public static final String FTA_ACTUELLE="fta_actuelle";
	public static final  String  DATE_RAPPORT ="date_rapport";
	public static final String  PDL ="pdl";
	public static final String  DATE_CAMPAGNE = "date_campagne";
	public static final String  SUBSCRIPTION_ID = "subscription_id";
	public static final String NUM_RAPPORT ="num_rapport";

	public static  final String CF_ORDERIT_CASE_NUMBER = "cf_orderit_case_number";

	public static final String POINT_OF_DELIVERY ="pointOfDelivery";
	public static final String CUSTOMER_ACCOUNT = "customerAccount";

	public static final String CF_ACCESS_POD_ID = "cf_access_pod_id";
	public static final String CF_HOMEINFO_BUDGET_CALCULATED = "cf_homeinfo_budget_calculated";
	public static final String CUSTOMER_CATEGORY_B2B = "B2B";


	/**
	 * Both typology values are all upper case, so they match only text spelled the same way under
	 * String.equals.
	 */
	public static final String CUSTOMER_TYPOLOGY_MULTISITE = "MULTISITE";
	public static final String CUSTOMER_TYPOLOGY_PETITPRO = "PETITPRO";
	/**
	 * Mixed case with underscores, kept exactly as written for any case-sensitive comparison.
	 */
	public static final String WF_ACTIVATION_PP = "WF_Activation_PP";

	/**
	 * This is the far-future date written as text in the pattern yyyy-MM-dd and a time. Parse it
	 * with FORMAT_YYYY_MM_DD_HH_MM_SS, where "HH" is the 0-23 hour field of SimpleDateFormat.
	 */
	public static final String DATE_9999_12_31_23_59_59 = "9999-12-31 23:59:59";
	/**
	 * In this pattern MM is the month and mm the minute, and HH is the 0-23 hour; swapping MM and
	 * mm would read the minutes as the month. Both the pattern and DATE_9999_12_31_23_59_59 are 19
	 * characters long, so the date text fills every field exactly.
	 */
	public static final String FORMAT_YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";

}
