/*
 * Updates and archives RFP records identified by an id passed as a string. Both public methods
 * follow the same steps: an id that is not all digits gets 400, and an id with no record gets 404.
 * Otherwise they change fields and save through RfpService.update, turning a BusinessException
 * from it into a 500 whose text comes from getMessageError.
 */
package org.cyberix.api;

import javax.inject.Inject;
import javax.ws.rs.core.Response;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.api.dto.rfp.RfpDto;
import org.cyberix.api.dto.rfp.RfpResponseDto;
import org.cyberix.commons.utils.ExceptionUtils;
import org.cyberix.model.rfp.Rfp;
import org.cyberix.service.rfp.RfpService;

public class RfpApi extends BaseApi {
	
	public static final String PARAM_JSON_PARAM = "params";
	public static final Integer HTTP_SUCCESS_CODE = 200;
	public static final Integer TECHNICAL_HTTP_ERROR_CODE = 400;
	
	@Inject
	private RfpService rfpService;
	
	public Response updateRfp(String strId, RfpDto rfpDto) {
		// The pattern accepts only one or more ASCII digits, so signs, spaces and the empty string
		// are refused; a digit string too large for a long still passes and makes Long.valueOf
		// throw outside any catch.
		if (!strId.matches("^\\d+$")) {
			return Response.status(Response.Status.BAD_REQUEST)
					
					.entity(new RfpResponseDto(Response.Status.BAD_REQUEST,"The id should be a Long")).build();
		}
		Long id = Long.valueOf(strId);
		// The lookup sits outside the try, so only errors from update are turned into a 500.
		Rfp rfp = rfpService.findById(id);
		if (rfp == null) {
			return Response.status(Response.Status.NOT_FOUND)
					.entity(new RfpResponseDto(Response.Status.NOT_FOUND, "Rfp not found")).build();
		}
		try {
			// Both values are copied as given, so a null in the DTO overwrites the stored value;
			// all other fields keep their values.
			rfp.setProspectName(rfpDto.getProspectName());
			rfp.setSupplyYear(rfpDto.getSupplyYear());
			rfpService.update(rfp);
			return Response.status(Response.Status.OK)
					.entity(new RfpResponseDto(Response.Status.OK,"Rfp updated successfully")).build();
		} catch (BusinessException e) {
			log.error(e.getLocalizedMessage(), e);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.entity(new RfpResponseDto(Response.Status.INTERNAL_SERVER_ERROR,getMessageError(e))).build();
		}
	}
	public Response archiveRfp(String strId,boolean archive) {
		if (!strId.matches("^\\d+$")) {
			return Response.status(Response.Status.BAD_REQUEST)
					
					.entity(new RfpResponseDto(Response.Status.BAD_REQUEST,"The id should be a Long")).build();
		}
		Long id = Long.valueOf(strId);
		Rfp rfp = rfpService.findById(id);
		if (rfp == null) {
			return Response.status(Response.Status.NOT_FOUND)
					.entity(new RfpResponseDto(Response.Status.NOT_FOUND, "Rfp not found")).build();
		}
		try {
			// The archive argument decides whether the flag is set or cleared, and both cases
			// return the same success text.
			rfp.setArchived(archive);
			rfpService.update(rfp);
			return Response.status(Response.Status.OK)
					.entity(new RfpResponseDto(Response.Status.OK,"Rfp updated successfully")).build();
		} catch (BusinessException e) {
			log.error(e.getLocalizedMessage(), e);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.entity(new RfpResponseDto(Response.Status.INTERNAL_SERVER_ERROR,getMessageError(e))).build();
		}
	}
	
	/**
	 * Falls back to the exception's own message when it has no cause.
	 */
	private String getMessageError(Exception e) {
		if (e.getCause()!=null) {
			return ExceptionUtils.getRootCause(e).getLocalizedMessage();
		}
		return e.getLocalizedMessage();
	}
}
