/*
 * Takes terminal sales reports in two DTO versions, validates each one, serializes it to JSON with
 * Jackson and writes the JSON to a file under the provider's chroot directory. It then records
 * that file in the SLM_FILE custom table with status RECEIVED, and readDataFromFile reads such a
 * file back. Both versions run the same steps in the same order: validate, serialize, name the
 * file, save it, create the record. The tracker entry point fills sale fields and then hands the
 * report to the v1 path, while addTerminals delegates terminal creation to TerminalService and
 * writes history for runs that are not simulations.
 */
package org.cyberix.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.cyberix.api.custom.CustomTableApi;
import org.cyberix.api.dto.custom.CustomTableRecordDto;
import org.cyberix.api.dto.custom.UnitaryCustomTableDataDto;
import org.cyberix.api.validator.TerminalReportValidator;
import org.cyberix.commons.utils.ParamBean;
import org.cyberix.dto.terminal.action.TerminalActionRequestDTO;
import org.cyberix.dto.terminal.action.TerminalActionResponseDTO;
import org.cyberix.dto.terminalreport.ReportRequestDTO;
import org.cyberix.dto.terminalreport.ReportRequestDTO_V2;
import org.cyberix.exception.IngenicoBusinessException;
import org.cyberix.service.subscription.SubscriptionServiceIngenico;
import org.cyberix.service.terminal.TerminalService;
import org.cyberix.service.utils.DateUtils;
import org.cyberix.type.terminal.action.impl.Creation;

@Stateless
public class TerminalReportApi extends BaseApi {
    private static final Logger logger = Logger.getLogger(TerminalReportApi.class.getName());
    @Inject
    private CustomTableApi customTableApi;
    @Inject
    private TerminalService terminalService;
    @Inject
    private HistoryApi historyApi;
    @Inject
    private SubscriptionServiceIngenico subscriptionServiceIngenico;

    /**
     * Validation runs before anything is written, so a rejected request leaves neither a file nor
     * a record. selfDeclaration is unboxed into createSLMFile's boolean parameter, so it must be
     * non-null by then. Blank or null JSON skips both steps, and the method returns without error.
     */
    public void integrateSLMReport(ReportRequestDTO reportRequestDTO, Boolean selfDeclaration) throws IngenicoBusinessException {
        TerminalReportValidator.validateReportRequestDTO(reportRequestDTO, selfDeclaration);
        String reportRequestDTOString = generateString(reportRequestDTO);
        if (!StringUtils.isBlank(reportRequestDTOString)) {
            // The name is the customer id, or the sales org when the id is blank, then an
            // underscore and the current time; customer C42 gives C42_ followed by the timestamp.
            String filename = (StringUtils.isBlank(reportRequestDTO.getCustomerId()) ? reportRequestDTO.getSalesOrg() : reportRequestDTO.getCustomerId()) + "_" + DateUtils.formatDateWithPattern(new Date(), DateUtils.DATE_TIME_PATTERN);
            // The directory always comes from the raw customerId, even when the name came from the
            // sales org.
            saveDataToFile(reportRequestDTOString, reportRequestDTO.getCustomerId(), filename);
            createSLMFile(reportRequestDTO, filename, selfDeclaration);
        }
    }

    /**
     * Same flow as integrateSLMReport for the V2 DTO, with its own validator and serializer.
     */
    public void integrateSLMReportV2(ReportRequestDTO_V2 reportRequestDTO, Boolean selfDeclaration) throws IngenicoBusinessException {
        TerminalReportValidator.validateReportRequestDTO_V2(reportRequestDTO, selfDeclaration);
        String reportRequestDTOString = generateStringV2(reportRequestDTO);
        if (!StringUtils.isBlank(reportRequestDTOString)) {
            String filename = (StringUtils.isBlank(reportRequestDTO.getCustomerId()) ? reportRequestDTO.getSalesOrg() : reportRequestDTO.getCustomerId()) + "_" + DateUtils.formatDateWithPattern(new Date(), DateUtils.DATE_TIME_PATTERN);
            saveDataToFile(reportRequestDTOString, reportRequestDTO.getCustomerId(), filename);
            createSLMFileV2(reportRequestDTO, filename, selfDeclaration);
        }
    }

    /**
     * Builds one SLM_FILE row that points at a stored report, with the customer id as
     * billing_account_code; the LinkedHashMap keeps the values in insertion order.
     */
    public void createSLMFile(ReportRequestDTO reportRequestDTO, String filename, boolean selfDeclation) {
        UnitaryCustomTableDataDto unitaryCustomTableDataDto = new UnitaryCustomTableDataDto();
        Date createdDate = new Date();
        CustomTableRecordDto customTableRecordDto = new CustomTableRecordDto();
        LinkedHashMap<String, Object> properties = new LinkedHashMap<>();
        properties.put("FILENAME", filename);
        properties.put("STATUS", "RECEIVED");
        properties.put("CREATED", createdDate);
        properties.put("SELF_DECLARATION", selfDeclation);
        properties.put("billing_account_code", reportRequestDTO.getCustomerId());

        customTableRecordDto.setValues(properties);
        unitaryCustomTableDataDto.setValue(customTableRecordDto);
        unitaryCustomTableDataDto.setCustomTableCode("SLM_FILE");
        customTableApi.create(unitaryCustomTableDataDto);
    }

    public void createSLMFileV2(ReportRequestDTO_V2 reportRequestDTO, String filename, boolean isSelfDeclation) {
        UnitaryCustomTableDataDto unitaryCustomTableDataDto = new UnitaryCustomTableDataDto();
        Date createdDate = new Date();
        CustomTableRecordDto customTableRecordDto = new CustomTableRecordDto();
        LinkedHashMap<String, Object> properties = new LinkedHashMap<>();
        properties.put("FILENAME", filename);
        properties.put("STATUS", "RECEIVED");
        properties.put("CREATED", createdDate);
        properties.put("SELF_DECLARATION", isSelfDeclation);
        properties.put("billing_account_code", reportRequestDTO.getCustomerId());

        customTableRecordDto.setValues(properties);
        unitaryCustomTableDataDto.setValue(customTableRecordDto);
        unitaryCustomTableDataDto.setCustomTableCode("SLM_FILE");
        customTableApi.create(unitaryCustomTableDataDto);
    }

    // Writes the report under <provider root>/SLM/<customerId>/<filename>
    private void saveDataToFile(String data, String customerId, String filename) throws IngenicoBusinessException {
        try {
            ParamBean parambean = paramBeanFactory.getInstance();
            // The root depends on the current user's provider code, so each provider's reports go
            // under its own root.
            String providerRoot = parambean.getChrootDir(currentUser.getProviderCode());
            String dir = providerRoot + "/SLM";
            File directory = new File(dir);
            // mkdir creates only the last path element, so the provider root must already exist;
            // if creation fails, the write below throws and becomes a business exception.
            if (!directory.exists()) {
                directory.mkdir();
            }
            String dirCust = dir + "/" + customerId;
            File directoryCustomer = new File(dirCust);
            // The customer id comes from the request, so its resolved directory must stay inside
            // SLM: an id such as ../other is rejected, while an empty id resolves to SLM itself
            // and passes through allowSame.
            if (!isWithin(directory, directoryCustomer, true)) {
                throw new IOException("Customer directory is outside of the SLM directory");
            }
            if (!directoryCustomer.exists()) {
                directoryCustomer.mkdir();
            }
            // From here on, the warning in the catch block logs the full path instead of the bare
            // name.
            filename = dirCust + "/" + filename;
            if (!isWithin(directoryCustomer, new File(filename), false)) {
                throw new IOException("Report file is outside of the customer directory");
            }

            // FileWriter uses the platform default charset and replaces an existing file with the
            // same name.
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(filename))) {
                writer.write(data);
            }
        } catch (IOException e) {
            logger.log(Level.WARNING, "Unable to create file based on Billing Account : {0}", filename);
            e.printStackTrace();
            // No SLM_FILE record is created for a report that was not written
            throw new IngenicoBusinessException("Unable to create file based on Billing Account : " + customerId);
        }
    }

    /**
     * Reads back a report that saveDataToFile wrote under <provider root>/SLM/<customerId>/<fileName>; null when it
     * can't be read.
     */
    public String readDataFromFile(String customerId, String fileName) {
        String providerRoot = paramBeanFactory.getInstance().getChrootDir(currentUser.getProviderCode());
        // String.valueOf turns a null customerId into null, the same directory name that
        // saveDataToFile's string concatenation gives it.
        Path path = Path.of(providerRoot, "SLM", String.valueOf(customerId), fileName);
        try {
            return Files.readString(path, StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.log(Level.WARNING, "Unable to read the report file {0}", path);
            return null;
        }
    }

    /**
     * Canonical paths resolve . and .. segments, and the appended separator stops a sibling that
     * shares a prefix: with base /r/SLM/ab, /r/SLM/ab/x is within but /r/SLM/abc is not.
     */
    private static boolean isWithin(File base, File child, boolean allowSame) throws IOException {
        String basePath = base.getCanonicalPath();
        String childPath = child.getCanonicalPath();
        return (allowSame && childPath.equals(basePath)) || childPath.startsWith(basePath + File.separator);
    }

    /**
     * Builds a fresh ObjectMapper per call; on failure it logs and returns null, and
     * integrateSLMReport then skips saving.
     */
    private String generateString(ReportRequestDTO reportRequestDTO) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writeValueAsString(reportRequestDTO);
        } catch (JsonProcessingException e) {
            logger.log(Level.SEVERE, "Unable to convert ReportRequestDTO with Billing Account : {0} to string", reportRequestDTO.getCustomerId());
            e.printStackTrace();
            return null;
        }
    }

    private String generateStringV2(ReportRequestDTO_V2 reportRequestDTO) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writeValueAsString(reportRequestDTO);
        } catch (JsonProcessingException e) {
            logger.log(Level.SEVERE, "Unable to convert ReportRequestDTO with Billing Account : {0} to string", reportRequestDTO.getCustomerId());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Each required field is rejected only when null; an empty serial-number list or empty codes
     * still reach TerminalService.
     */
    public List<TerminalActionResponseDTO> addTerminals(TerminalActionRequestDTO terminalCreationRequestDTO) throws IngenicoBusinessException {
        if (terminalCreationRequestDTO.getTerminalSerialNumberList() == null) {
            throw new IngenicoBusinessException("The terminal list is empty");
        }
        if (terminalCreationRequestDTO.getBillingSubscriptionCode() == null) {
            throw new IngenicoBusinessException("The subscription code is empty");
        }
        if (terminalCreationRequestDTO.getBillingAccountCode() == null) {
            throw new IngenicoBusinessException("The account code is empty");
        }
        if (terminalCreationRequestDTO.getIsSimulation() == null) {
            throw new IngenicoBusinessException("The simulation variable is empty");
        }
        List<TerminalActionResponseDTO> list = terminalService.addTerminals(terminalCreationRequestDTO);
        String billingAccountCode = terminalCreationRequestDTO.getBillingAccountCode();
        // Only the text true, in any letter case, counts as a simulation; yes or 1 count as a real
        // run. Locale.ROOT keeps lower-casing independent of the server locale.
        boolean isSimulation = terminalCreationRequestDTO.getIsSimulation().toLowerCase(Locale.ROOT).equals("true");
        if (!isSimulation) {
            historyApi.create(list, billingAccountCode, new Creation());
        }
        return list;
    }

    /**
     * Changes each sale of postData in place before serialization, so the saved JSON carries the
     * tracker name and any resolved subscription code. A sale keeps its salesDoc when the lookup
     * returns null, and the report is stored as not self-declared.
     */
    public void integrateSLMReportWithTrackerName(String trackerName, ReportRequestDTO postData) throws IngenicoBusinessException {
        postData.getSales().stream().forEach(reportSalesRequestDTO -> {
            reportSalesRequestDTO.setTracker(trackerName);
            String salesDoc = subscriptionServiceIngenico.findSubscriptionCodeByTrackerNameAndExternalReference(trackerName, reportSalesRequestDTO.getExternalReference());
            if(salesDoc!=null){
                reportSalesRequestDTO.setSalesDoc(salesDoc);
            }
        });
        integrateSLMReport(postData, false);
    }

}
