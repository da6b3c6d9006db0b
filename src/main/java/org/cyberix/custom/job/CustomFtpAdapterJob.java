/*
 * Runs a file-transfer job between a local directory and a remote server by gathering its settings
 * and handing them all to CustomFtpAdapterJobBean in a single call. The per-instance settings are
 * the directories, extension, archive flag and protocol. They are read through getParamOrCFValue
 * under the codes that getCustomFields declares. Server address, port, user and SSH values come
 * from the application properties instead. Any failure while reading or transferring is rethrown
 * as a BusinessException, and the job is listed under the mediation category.
 */
package org.cyberix.custom.job;

import java.util.HashMap;
import java.util.Map;

import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.job.logging.JobLoggingInterceptor;
import org.cyberix.commons.utils.ParamBeanFactory;
import org.cyberix.interceptor.PerformanceInterceptor;
import org.cyberix.model.crm.CustomFieldTemplate;
import org.cyberix.model.crm.custom.CustomFieldTypeEnum;
import org.cyberix.model.jobs.JobCategoryEnum;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.model.jobs.CyberixJobCategoryEnum;
import org.cyberix.service.job.Job;

@Stateless
public class CustomFtpAdapterJob extends Job {

	@Inject
	private CustomFtpAdapterJobBean customFtpAdapterJobBean;

	@Inject
	private ParamBeanFactory paramBeanFactory;

	/**
	 * Each run passes through the job-logging and performance interceptors, and the same result
	 * object passed in is returned once the bean has worked on it.
	 */
	@Interceptors({ JobLoggingInterceptor.class, PerformanceInterceptor.class })
	protected JobExecutionResultImpl execute(JobExecutionResultImpl result, JobInstance jobInstance) throws BusinessException {
		try {
			// These codes must match the keys built in getCustomFields, or the value configured on
			// the instance will not be found.
			String localDirectory = (String) getParamOrCFValue(jobInstance, "CustomFtpAdapterJob_localDirectory");
			String remoteDirectory = (String) getParamOrCFValue(jobInstance, "CustomFtpAdapterJob_remoteDirectory");
			String ftpExtension = (String) getParamOrCFValue(jobInstance, "CustomFtpAdapterJob_ftpFileExtension");
			String moveOriginalFile = (String) getParamOrCFValue(jobInstance, "CustomFtpAdapterJob_moveOriginalFile");
			String ftpProtocol = (String) getParamOrCFValue(jobInstance, "CustomFtpAdapterJob_ftpProtocol");
			// The server URI, user and both SSH values default to null when the property is unset,
			// and they are passed on without a check here.
			String remoteServer = paramBeanFactory.getInstance().getProperty("axepta.remote.ftp.server.uri", null);
			// The port falls back to 22 when the property is absent. A non-numeric value makes
			// Integer.valueOf throw NumberFormatException, which the catch below turns into a
			// BusinessException.
			int remotePort = Integer.valueOf(paramBeanFactory.getInstance().getProperty("axepta.remote.ftp.server.port", "22"));
			String ftpUsername = paramBeanFactory.getInstance().getProperty("axepta.remote.ftp.user", null);
			String sshKeyLocation = paramBeanFactory.getInstance().getProperty("axepta.remote.ftp.ssh.pass", null);
			String sshPassphrase = paramBeanFactory.getInstance().getProperty("axepta.remote.ftp.ssh.passphrase", null);
			// For the archive flag, the list key "TRUE" matches case-insensitively and becomes
			// true. "FALSE", a null value or any other text becomes false.
			customFtpAdapterJobBean.execute(result, jobInstance, 
			        localDirectory, remoteServer,
					remotePort, "true".equalsIgnoreCase(moveOriginalFile), 
					remoteDirectory, ftpExtension,
					ftpUsername, ftpProtocol, sshKeyLocation, sshPassphrase);
		} catch (Exception e) {
			// Catching Exception also wraps runtime errors, such as a failed String cast of a
			// parameter value, so callers only ever see a BusinessException carrying the original
			// as its cause.
			throw new BusinessException(e.getLocalizedMessage(), e);
		}
		return result;
	}

	@Override
	public JobCategoryEnum getJobCategory() {
		return CyberixJobCategoryEnum.MEDIATION;		
	}
	
    /**
     * Builds a new map on every call holding five templates, each keyed by its own code and
     * applied to JobInstance_CustomFtpAdapterJob. Their guiPosition field indexes 0 to 4 set their
     * order on the Configuration tab.
     */
    @Override
    public Map<String, CustomFieldTemplate> getCustomFields() {
        Map<String, CustomFieldTemplate> result = new HashMap<String, CustomFieldTemplate>();
        CustomFieldTemplate localDirectory = new CustomFieldTemplate();
        localDirectory.setCode("CustomFtpAdapterJob_localDirectory");
        localDirectory.setAppliesTo("JobInstance_CustomFtpAdapterJob");
        localDirectory.setActive(true);
        localDirectory.setDescription("Dossier local");
        localDirectory.setFieldType(CustomFieldTypeEnum.STRING);
        localDirectory.setValueRequired(true);
        // Both directory fields carry a maxValue of 255, against 50 for the extension field.
        localDirectory.setMaxValue(255L);
        localDirectory.setGuiPosition("tab:Configuration:0;field:0");
        result.put("CustomFtpAdapterJob_localDirectory", localDirectory);
        
        CustomFieldTemplate remoteDirectory = new CustomFieldTemplate();
        remoteDirectory.setCode("CustomFtpAdapterJob_remoteDirectory");
        remoteDirectory.setAppliesTo("JobInstance_CustomFtpAdapterJob");
        remoteDirectory.setActive(true);
        remoteDirectory.setDescription("Répertoire du FTP");
        remoteDirectory.setFieldType(CustomFieldTypeEnum.STRING);
        remoteDirectory.setValueRequired(true);
        remoteDirectory.setMaxValue(255L);
        remoteDirectory.setGuiPosition("tab:Configuration:0;field:1");
        result.put("CustomFtpAdapterJob_remoteDirectory", remoteDirectory);
        
        CustomFieldTemplate ftpExtension = new CustomFieldTemplate();
        ftpExtension.setCode("CustomFtpAdapterJob_ftpFileExtension");
        ftpExtension.setAppliesTo("JobInstance_CustomFtpAdapterJob");
        ftpExtension.setActive(true);
        ftpExtension.setDescription("Extention du fichier");
        ftpExtension.setFieldType(CustomFieldTypeEnum.STRING);
        // The extension is the only optional field, and the other four are marked as required.
        ftpExtension.setValueRequired(false);
        ftpExtension.setMaxValue(50L);
        ftpExtension.setGuiPosition("tab:Configuration:0;field:2");
        result.put("CustomFtpAdapterJob_ftpFileExtension", ftpExtension);
        
        CustomFieldTemplate moveOriginalFile = new CustomFieldTemplate();
        moveOriginalFile.setCode("CustomFtpAdapterJob_moveOriginalFile");
        moveOriginalFile.setAppliesTo("JobInstance_CustomFtpAdapterJob");
        moveOriginalFile.setActive(true);
        moveOriginalFile.setDescription("Archiver le fichier d'origine distant ?");
        // The archive flag and the protocol are LIST fields, whose maps pair each stored key with
        // the label shown for it.
        moveOriginalFile.setFieldType(CustomFieldTypeEnum.LIST);
        Map<String, String> moveOriginalFileListValues = new HashMap<String, String>();
        moveOriginalFileListValues.put("TRUE", "True");
        moveOriginalFileListValues.put("FALSE", "False");
        moveOriginalFile.setListValues(moveOriginalFileListValues);
        moveOriginalFile.setValueRequired(true);
        moveOriginalFile.setGuiPosition("tab:Configuration:0;field:3");
        result.put("CustomFtpAdapterJob_moveOriginalFile", moveOriginalFile);
        
        CustomFieldTemplate ftpProtocol = new CustomFieldTemplate();
        ftpProtocol.setCode("CustomFtpAdapterJob_ftpProtocol");
        ftpProtocol.setAppliesTo("JobInstance_CustomFtpAdapterJob");
        ftpProtocol.setActive(true);
        ftpProtocol.setDescription("Protocole FTP");
        ftpProtocol.setFieldType(CustomFieldTypeEnum.LIST);
        Map<String, String> ftpProtocolListValues = new HashMap<String, String>();
        ftpProtocolListValues.put("FTP", "FTP");
        ftpProtocolListValues.put("SFTP", "SFTP");
        ftpProtocol.setListValues(ftpProtocolListValues);
        ftpProtocol.setValueRequired(true);
        ftpProtocol.setGuiPosition("tab:Configuration:0;field:4");
        result.put("CustomFtpAdapterJob_ftpProtocol", ftpProtocol);
        
        return result;
    }

}
