/*
 * Checks a batch of contract and customer code pairs against active subscriptions and reports the
 * pairs that fail. getChequeEnergie checks the caller's role, then the request body, a reference
 * that must equal the "ce.reference" configuration property, and the batch size. Only then does it
 * run one reusable JPQL query per pair. Pairs whose lookup does not return exactly one row are
 * collected into a set and returned in a 400 response; if none fail, the response is 200.
 * Unexpected exceptions become a 500 whose message comes from getMessageError.
 */
package com.obroto.api;

import java.util.HashSet;
import java.util.List;

import javax.inject.Inject;
import jakarta.persistence.Query;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.api.BaseApi;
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

public class ObrotoChequeEnergieApi extends BaseApi {
	
	/**
	 * Role the current user must hold; it is checked before anything in the request is read.
	 */
	private static final String API_CHQ_NRJ_ACCESS_ROLE = "APIChqNRJAccess";
	
	public static final String PARAM_JSON_PARAM = "params";
	public static final Integer HTTP_SUCCESS_CODE = 200;
	public static final Integer TECHNICAL_HTTP_ERROR_CODE = 400;
	
	@Inject
	private SubscriptionService subscriptionService;

    @Inject
    private ParamBeanFactory paramBeanFactory;

    @Inject
    @CurrentUser
    protected CyberixUser currentUser;

	public Response getChequeEnergie(ChequeEnergieDto chequeEnergieDto) {

        ParamBean param = paramBeanFactory.getInstance();
        // Read on every call, so a change to the property applies from the next request.
        String REFERENCE_ENV = param.getProperty("ce.reference", "");
        HashSet<CoupleDTO> invalides = new HashSet<>();
        String codeContrat = null;
        String codeClient = null;

        // Because the role check comes first, a caller without the role gets 401 even with a null
        // body.
        if( ! currentUser.hasRole(API_CHQ_NRJ_ACCESS_ROLE)) {
            return Response.status(Response.Status.UNAUTHORIZED)
                    .entity(new ChequeEnergieActionStatus(ChequeEnergieStatusEnum.FAILED, "User does not have required role")).build();
        }

        try {

            if (chequeEnergieDto == null) {
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity(new ChequeEnergieActionStatus(ChequeEnergieStatusEnum.FAILED, "Missing Parameter chequeEnergieDto")).build();
            }

            String reference = chequeEnergieDto.getReference();
            if (StringUtils.isBlank(reference)) {
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity(new ChequeEnergieActionStatus(ChequeEnergieStatusEnum.FAILED, "Missing Parameter reference")).build();
            } else if (!reference.equals(REFERENCE_ENV)) {
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity(new ChequeEnergieActionStatus(ChequeEnergieStatusEnum.FAILED, "la valeur de la reference n'est pas valide")).build();
            }

            List<CoupleDTO> couples = chequeEnergieDto.getCouples();
            if (couples == null || couples.size() == 0) {
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity(new ChequeEnergieActionStatus(ChequeEnergieStatusEnum.FAILED, "Missing Parameter bloc couples")).build();
            } else if (couples.size() > 1000) {
                // Batches of more than 1000 pairs are refused with a result-code body instead of
                // the usual status body; exactly 1000 is accepted.
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity(new ChequeEnergieActionStatusChequeResult("0")).build();
            }

            // Selects a constant only to test existence: the subscription code must match, the
            // customer code reached through user account, billing account and customer account
            // must match, and the subscription must not be terminated.
            String jpqlQuery = "select 1 from Subscription where code=:subCode and userAccount.billingAccount.customerAccount.customer.code=:codeCust and terminationDate is null ";
            // Created once and reused; each pass overwrites both parameters before running it.
            Query query = subscriptionService.getEntityManager().createQuery(jpqlQuery);

            for (CoupleDTO couple : couples) {

                if (StringUtils.isBlank(couple.getChamp1()) || couple.getChamp1() == null ||
                        StringUtils.isBlank(couple.getChamp2()) || couple.getChamp2() == null) {
                    // A single pair with a blank field ends the whole request with 400 and
                    // discards the results already gathered for earlier pairs.
                    return Response.status(Response.Status.BAD_REQUEST)
                            .entity(new ChequeEnergieActionStatus(ChequeEnergieStatusEnum.FAILED, "Missing Parameter champ1 et/ou champ2")).build();
                }

                codeContrat = couple.getChamp1();
                codeClient = couple.getChamp2();

                System.out.println("codeContrat: " + codeContrat);
                System.out.println("codeClient: " + codeClient);

                query.setParameter("subCode", codeContrat)
                        .setParameter("codeCust", codeClient);

                // no active subscription for this couple: it is invalid
                try {
                    // getSingleResult throws when no row or more than one row matches, so a pair
                    // with several active subscriptions also counts as invalid, as does any other
                    // failure of this call.
                    query.getSingleResult();
                } catch (Exception e) {
                    // Because this is a set, a duplicated pair is reported once only if CoupleDTO
                    // defines equality over its fields.
                    invalides.add(couple);
                }

            }

            if (invalides.size() > 0) {
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity(new ChequeEnergieActionStatusCheque("1", invalides))
                        .build();
            } else {
                return Response.status(Response.Status.OK)
                        .entity(new ChequeEnergieActionStatus(ChequeEnergieStatusEnum.SUCCESS, "Les données sont valides"))
                        .build();
            }
            

        } catch (Exception e) {
        	log.error(e.getLocalizedMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(new ChequeEnergieActionStatus(ChequeEnergieStatusEnum.FAILED, getMessageError(e)))
                    .build();

        }
	}
	
	/**
	 * Prefers the deepest cause's message when the exception wraps another; a persistence
	 * exception wrapping a database error reports the database error's text, otherwise the
	 * exception's own message is used.
	 */
	private String getMessageError(Exception e) {
		if (e.getCause()!=null) {
			return ExceptionUtils.getRootCause(e).getLocalizedMessage();
		}
		return e.getLocalizedMessage();
	}
}
