/*
 * Answers a cheque energie check request. The caller must hold the APIChqNRJAccess role, the DTO's
 * reference must equal the configured ce.reference property, and the DTO must carry between 1 and
 * 1000 couples. Each couple's champ1 and champ2 are bound into one reused JPQL query as the
 * subscription code and the customer code. Couples that do not match are gathered and returned
 * with status 400, and caught exceptions become a FAILED status carrying an error message.
 */
package org.cyberix.api;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import jakarta.persistence.NoResultException;
import jakarta.persistence.NonUniqueResultException;
import jakarta.persistence.Query;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.admin.exception.BusinessException;
import org.cyberix.api.dto.chequeEnergie.ChequeEnergieActionStatus;
import org.cyberix.api.dto.chequeEnergie.ChequeEnergieActionStatusCheque;
import org.cyberix.api.dto.chequeEnergie.ChequeEnergieActionStatusChequeResult;
import org.cyberix.api.dto.chequeEnergie.ChequeEnergieDto;
import org.cyberix.api.dto.chequeEnergie.ChequeEnergieStatusEnum;
import org.cyberix.api.dto.chequeEnergie.CoupleDTO;
import org.cyberix.commons.utils.ExceptionUtils;
import org.cyberix.commons.utils.ParamBean;
import org.cyberix.commons.utils.ParamBeanFactory;
import org.cyberix.security.CurrentUser;
import org.cyberix.security.CyberixUser;
import org.cyberix.service.billing.impl.SubscriptionService;

/**
 * Validates cheque energie couples (contract code, customer code) against active subscriptions.
 *
 */

public class ObrotoChequeEnergieApi extends BaseApi {

	public static final String PARAM_JSON_PARAM = "params";

	public static final Integer HTTP_SUCCESS_CODE = 200;
	public static final Integer TECHNICAL_HTTP_ERROR_CODE = 400;

	@Inject
	private SubscriptionService subscriptionService ;

	@Inject
	private ParamBeanFactory paramBeanFactory;

	@Inject
	@CurrentUser
	protected CyberixUser currentUser;

	public Response getChequeEnergie(ChequeEnergieDto chequeEnergieDto) {
		Response response;
		ParamBean param = paramBeanFactory.getInstance();
		// The empty default can never match, because a blank reference is rejected before the
		// comparison, so without the property every request fails.
		String referenceEnv = param.getProperty("ce.reference", "");
		// Unmatched couples are collected rather than returned one at a time, so a single call
		// reports every couple that fails the lookup.
		Set invalides = new HashSet();
		List<CoupleDTO> couplesDtoInvalides = new ArrayList<CoupleDTO>();
		// This runs outside the try block, so an exception here is not turned into a FAILED
		// response. Like every other refusal, it is answered with 400.
		if (!currentUser.hasRole("APIChqNRJAccess"))
			return Response.status(Status.BAD_REQUEST)
					.entity(new ChequeEnergieActionStatus(ChequeEnergieStatusEnum.FAILED, "User does not have required role"))
					.build();
		try {
			if (chequeEnergieDto == null)
				return Response.status(Status.BAD_REQUEST)
						.entity(new ChequeEnergieActionStatus(ChequeEnergieStatusEnum.FAILED,
								"Missing Parameter chequeEnergieDto"))
						.build();
			String reference = chequeEnergieDto.getReference();
			if (StringUtils.isBlank(reference))
				return Response.status(Status.BAD_REQUEST)
						.entity(new ChequeEnergieActionStatus(ChequeEnergieStatusEnum.FAILED, "Missing Parameter reference"))
						.build();
			if (!reference.equals(referenceEnv))
				return Response.status(Status.BAD_REQUEST)
						.entity(new ChequeEnergieActionStatus(ChequeEnergieStatusEnum.FAILED, "la valeur de la reference n'est pas valide"))
						.build();

			List<CoupleDTO> couples = chequeEnergieDto.getCouples();
			if (couples == null || couples.size() == 0)
				return Response.status(Status.BAD_REQUEST)
						.entity(new ChequeEnergieActionStatus(ChequeEnergieStatusEnum.FAILED, "Missing Parameter bloc couples"))
						.build();
			if (couples.size() > 1000)
				return Response.status(Status.BAD_REQUEST)
						.entity(new ChequeEnergieActionStatusChequeResult("0"))
						.build();

			// The customer code is reached through userAccount, billingAccount, customerAccount
			// and customer. A null terminationDate limits the match to subscriptions that are not
			// terminated, and select 1 returns only a constant, so only the number of rows
			// matters.
			String jpqlQuery = "select 1 from Subscription where code=:subCode and userAccount.billingAccount.customerAccount.customer.code=:codeCust and terminationDate is null ";
			// The query is built once and its two parameters are rebound for each couple before it
			// runs.
			Query query = subscriptionService.getEntityManager().createQuery(jpqlQuery);
			for (CoupleDTO couple : couples) {
				// One couple with a blank field aborts the whole request, discarding any invalid
				// couples already collected.
				if (StringUtils.isBlank(couple.getChamp1()) || couple.getChamp1() == null || StringUtils.isBlank(couple.getChamp2()) || couple.getChamp2() == null)
					return Response.status(Status.BAD_REQUEST)
							.entity(new ChequeEnergieActionStatus(ChequeEnergieStatusEnum.FAILED,
									"Missing Parameter champ1 et/ou champ2"))
							.build();
				String codeContrat = couple.getChamp1();
				String codeClient = couple.getChamp2();
				System.out.println("codeContrat: " + codeContrat);
				System.out.println("codeClient: " + codeClient);
				query.setParameter("subCode", codeContrat).setParameter("codeCust", codeClient);
				try
				{
					// No row or several matching rows count the couple as invalid; any other
					// failure is answered as a failure below.
					query.getSingleResult();
				}
				catch(NoResultException | NonUniqueResultException e) {
				
				invalides.add(couple);
			}
			}
			if (invalides.size() > 0)
				return Response.status(Status.BAD_REQUEST)
						.entity(new ChequeEnergieActionStatusCheque("1", invalides))
						.build();
			else response = Response.status(Status.OK).entity(new ChequeEnergieActionStatus(ChequeEnergieStatusEnum.SUCCESS, "Les données sont valides")).build();
		}
		catch (Exception e) {
			// Also catches persistence failures and a null element in couples, so each of these
			// reaches the caller as FAILED with status 400.
			response = Response.status(Status.BAD_REQUEST)
					.entity(new ChequeEnergieActionStatus(ChequeEnergieStatusEnum.FAILED, getMessageError(e))).build();
		}

		return response;
	}


	/**
	 * When a cause exists, the message comes from the exception that ExceptionUtils.getRootCause
	 * returns. Otherwise it is the exception's own localized message, which may be null.
	 */
	private String getMessageError(Exception e) {
		if (e.getCause() != null) {
			return ExceptionUtils.getRootCause(e).getLocalizedMessage();
		} else {
			return e.getLocalizedMessage();
		}
	}

	/**
	 * Runs the query once and returns false only on BusinessException. Any other exception from
	 * getSingleResult propagates to the caller.
	 */
	private boolean isValidSubscription(Query query) {
		try {
			Object result = query.getSingleResult();
			System.out.println("result: " + result);
		}
		catch (BusinessException e) {
			return false;
		}
		return true;
	}
}
