/*
 * Generates the subscription report CSV by listing matching rows of the SLM_FILE custom table,
 * reading the JSON file behind each row, and turning every sale in it into one row enriched from
 * the subscription's user account. The rows are sorted and written under the provider's root
 * directory. execute drives this sequence. The column order is shared by extractData, sortRows and
 * writeCsvHeader, so the three must change together. Any failure ends up as an error registered on
 * the job result instead of propagating.
 */
package org.cyberix.admin.job.subscriptionreport;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.job.BaseJobBean;
import org.cyberix.api.TerminalReportApi;
import org.cyberix.api.custom.CustomTableApi;
import org.cyberix.api.dto.custom.CustomTableRecordDto;
import org.cyberix.api.dto.response.PagingAndFiltering;
import org.cyberix.commons.utils.ParamBean;
import org.cyberix.commons.utils.ParamBeanFactory;
import org.cyberix.dto.terminalreport.PostSapDTO;
import org.cyberix.dto.terminalreport.ReportRequestDTO_V2;
import org.cyberix.dto.terminalreport.ReportSalesRequestDTO_V2;
import org.cyberix.exception.IngenicoBusinessException;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.Country;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.UserAccount;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.model.shared.Address;
import org.cyberix.service.billing.impl.SubscriptionService;

@Stateless
public class SubscriptionReportJobBean extends BaseJobBean {
    @Inject
    private CustomTableApi customTableApi;

    @Inject
    private TerminalReportApi terminalReportApi;

    @Inject
    protected ParamBeanFactory paramBeanFactory;

    @Inject
    private SubscriptionService subscriptionService;



    /**
     * Runs in a new transaction of its own. The output file is created before any source file is
     * read, so an error after that point leaves the freshly created file in place. Rows from every
     * record are gathered in memory and written in one pass after sorting.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void execute(JobExecutionResultImpl result, JobInstance jobInstance) {
        try {
            List<CustomTableRecordDto> customTable = searchSlmReportFiles(jobInstance);
            // A null list skips the file entirely, while an empty list still produces a file
            // holding only the header.
            if(customTable != null){
                File file = createCsvFile(getCSVFileOutputPath());
                List<String[]> allRows = new ArrayList<>();
                for (CustomTableRecordDto customTableRecordDto : customTable) {
                    // Record values are keyed by lowercase column names, unlike the uppercase keys
                    // used in the search filters.
                    String customerId = safeToString(customTableRecordDto.getValues().get("billing_account_code"));
                    String fileName = safeToString(customTableRecordDto.getValues().get("filename"));
                    String selfDeclaration = safeToString(customTableRecordDto.getValues().get("SELF_DECLARATION".toLowerCase(Locale.ROOT)));
                    String status = safeToString(customTableRecordDto.getValues().get("STATUS".toLowerCase(Locale.ROOT)));
                    // The record's billing account code and filename locate the JSON document that
                    // the terminal report API reads.
                    String json = terminalReportApi.readDataFromFile(customerId, fileName);
                    List<String[]> rowDataList = extractData(json, selfDeclaration, fileName, status);
                    allRows.addAll(rowDataList);
                }
                sortRows(allRows);
                writeCsvFile(file, allRows);
            }

        }catch (Exception e){
            // Every exception stops here and is reported on the job's result.
            e.printStackTrace();
            result.registerError(e.getMessage());
        }


    }

    /**
     * Keeps null as null, so a missing column yields a null cell rather than the text null.
     */
    private String safeToString(Object obj) {
        return obj != null ? obj.toString() : null;
    }



    /**
     * Builds the SLM_FILE search from the job's parameters or custom fields and returns the record
     * values the API gives back. Any exception, including a failed cast of a field value, is
     * rethrown as IngenicoBusinessException naming the job template.
     */
    private List<CustomTableRecordDto> searchSlmReportFiles(JobInstance jobInstance) {
        PagingAndFiltering pagingAndFiltering = new PagingAndFiltering();
        String status = null;
        try {
            Map<String, Object> filters = new HashMap<>();
            // The field is optional: an unset value reads as false.
            boolean isSelfDeclaration = (boolean) getParamOrCFValue(jobInstance, "subscriptionReportSelfDeclaration", false);
            Date createdDate = (Date) getParamOrCFValue(jobInstance, "subscriptionReportCreatedDate");
            Object value = getParamOrCFValue(jobInstance, "subscriptionReportStatus");
            // Only a String status becomes a filter; a Boolean logs both warnings and, like null,
            // leaves the search unfiltered by status.
            if (value instanceof String) {
                status = (String) value;
            } else if (value instanceof Boolean) {
                log.warn("Expected a String but found a Boolean for customField: subscriptionReportStatus");
            }
            if (status != null) {
                filters.put("STATUS", status);
            } else {
                log.warn("Status is null or a non-String type for customField: subscriptionReportStatus");
            }

            // SELF_DECLARATION is always filtered, so an instance without the field searches only
            // records where it is false.
            filters.put("SELF_DECLARATION", isSelfDeclaration);
            if(createdDate != null){
                filters.put("CREATED", createdDate);
            }
            pagingAndFiltering.setFilters(filters);
            return customTableApi
                    .list("SLM_FILE", pagingAndFiltering)
                    .getCustomTableData().getValues();

        } catch (Exception e) {
            log.warn("Can't get customFields for " + jobInstance.getJobTemplate(), e.getMessage());
            throw new IngenicoBusinessException("Cant get customFields for {} .",
                    new String[]{jobInstance.getJobTemplate(), e.getMessage()});
        }

    }

    /**
     * mkdirs returns false when the directories already exist, which is why only their creation is
     * logged. An existing file is deleted first, and if createNewFile still returns false the file
     * is only logged and returned anyway.
     */
    private File createCsvFile(String csvFilePath) {
        File file = new File(csvFilePath);

        try {
            // Create the directories if they do not exist
            if (file.getParentFile().mkdirs()) {
                log.info("Directories created: {}", file.getParentFile());
            }

            // Delete the file if it already exists
            if (file.exists()) {
                if (file.delete()) {
                    log.info("Existing CSV file deleted: {}", file);
                }
            }

            // Create the new CSV file
            if (file.createNewFile()) {
                log.info("New CSV file created: {}", file);
            } else {
                log.warn("Unable to create new CSV file: {}", file);
            }
        } catch (IOException e) {
            log.error("Error creating CSV file: {}", file, e);
            throw new IngenicoBusinessException("Error creating CSV file {}.", new String[]{file.getName(), e.getMessage()});
        }

        return file;
    }

    /**
     * Sorts by country code, then billing account, then sales doc, with nulls first at each level;
     * for example, rows with country codes null, FR and DE come out as null, DE, FR.
     */
    private void sortRows(List<String[]> allRows) {
        // Country code, billing account and sales doc may be null
        allRows.sort(Comparator
                .comparing((String[] row) -> row[0], Comparator.nullsFirst(Comparator.<String>naturalOrder()))
                .thenComparing(row -> row[1], Comparator.nullsFirst(Comparator.<String>naturalOrder()))
                .thenComparing(row -> row[2], Comparator.nullsFirst(Comparator.<String>naturalOrder())));
    }

    private void writeCsvFile(File file, List<String[]> allRows) {
        // Try-with-resources closes the writer, flushing the rows. The header goes first so the
        // columns line up with extractData's row layout.
        try (CSVWriter writer = new CSVWriter(new FileWriter(file))) {
            writeCsvHeader(writer);
            for (String[] rowData : allRows) {
                writer.writeNext(rowData);
            }
        } catch (IOException e) {
            log.error("Error while writing CSV file.", e);
            throw new IngenicoBusinessException("Error while writing CSV file.", new String[]{e.getMessage()});
        }
    }

    private void writeCsvHeader(CSVWriter writer) {
        String[] header = {"CountryCode", "BillingAccount", "SalesDoc", "SelfDeclaration", "TotalTerminales", "CustomerId", "FileName", "FileStatus"};
        writer.writeNext(header);
    }

    /**
     * Parses one report JSON and returns one row per sale, laid out as the header lists. A sales
     * doc with no matching subscription raises an error instead of giving a row. An IOException
     * while parsing yields an empty list, so that file contributes nothing.
     */
    private List<String[]> extractData(String json, String selfDeclaration, String fileName, String status) {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            ReportRequestDTO_V2 reportRequestDTO = objectMapper.readValue(json, ReportRequestDTO_V2.class);
            String customerId = reportRequestDTO.getCustomerId();
            List<String[]> result = new ArrayList<>();
            for (ReportSalesRequestDTO_V2 salesRequestDTO : reportRequestDTO.getSales()) {
                String salesDoc = salesRequestDTO.getSalesDoc();
                Subscription subscription = subscriptionService.findByCode(salesDoc);

                if (subscription == null) {
                    throw new BusinessException(String.format("Subscription code %s not found", salesDoc));
                }

                String countryCode = null;
                String billingAccount = null;

                // Country and billing account stay null when the user account or any step of the
                // chain below it is missing.
                UserAccount userAccount = subscription.getUserAccount();
                if (userAccount != null) {
                    Address address = userAccount.getAddress();
                    if (address != null) {
                        Country country = address.getCountry();
                        if (country != null) {
                            countryCode = country.getCode();
                        }
                    }

                    BillingAccount billingAccountObj = userAccount.getBillingAccount();
                    if (billingAccountObj != null) {
                        billingAccount = billingAccountObj.getCode();
                    }
                }


                // Sums the terminals of every post-SAP entry of the sale; two entries with 3 and 2
                // terminals give 5.
                int totalTerminals = 0;
                for (PostSapDTO postSapDTO : salesRequestDTO.getPostSap()) {
                    totalTerminals += postSapDTO.getTerminals().size();
                }
                String[] rowData = {countryCode, billingAccount, salesDoc, selfDeclaration, String.valueOf(totalTerminals), customerId, fileName, status};
                result.add(rowData);
            }
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public String getCSVFileOutputPath() {
        ParamBean parambean = paramBeanFactory.getInstance();
        // The report goes under the directory getChrootDir returns for the current user's
        // provider.
        String providerRoot = parambean.getChrootDir(currentUser.getProviderCode());

        // Format the current date and time in ISO format
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss");
        String isoDateTime = dateFormat.format(new Date());

        // Construct the file name
        String fileName = "Subscription_report_" + isoDateTime + ".csv";

        return providerRoot + "/SLM/" + fileName;
    }
}
