/*
 * Wraps an HTTP payment API behind a short-lived work token. The constructor runs a two-step
 * handshake. A POST to hello/ with the public key yields a security token. A POST to verify/ with
 * the Base64 of that token followed by the private key then yields the work token, which is
 * treated as valid for nine minutes. getToken renews the token once that time is reached, and
 * createLinkPayment posts a form to links/ with the current token, returning the reply's code,
 * message, order_id and url. Each request opens and closes its own HTTP client, and each failure
 * is appended to report and rethrown as a BusinessException.
 */
package com.obroto.relance;

import com.obroto.contrat.webservice.neworder.NewOrderUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.cyberix.admin.exception.BusinessException;
import org.cyberix.model.payments.AccountOperation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PaytweakUtils {

	public Logger log = LoggerFactory.getLogger(PaytweakUtils.class);
	
	private String endPoint;
	private String privateKey;
	private String publicKey;
	private String token;
	/**
	 * Set to nine minutes after the last successful handshake; getToken compares the current time
	 * against it.
	 */
	private Date validityDate;
	private StringBuilder report;


	/**
	 * Both handshake calls run inside the constructor, so a failure there throws a
	 * BusinessException and no instance is created. endPoint is used as a plain prefix, so a base
	 * ending in "/" gives ".../hello/".
	 */
	public PaytweakUtils(String endPoint, String publicKey, String privateKey) {
		this.endPoint = endPoint;
		this.publicKey = publicKey;
		this.privateKey = privateKey;
		this.report = new StringBuilder();
		initToken();
	}

	private void initToken() {
		try {
			String paytweakSecurityToken = getPaytweakSecurityToken();
			this.token = getPaytweakWorkToken(paytweakSecurityToken);
			// The expiry is set only after both calls succeed, so a failed renewal leaves the
			// previous token and expiry in place.
			this.validityDate = addMinuteToDate(new Date(), 9);
		} catch (Exception e) {
			report.append("initToken: error:" + e.getMessage());
			throw new BusinessException("initToken: error:" + e.getMessage());
		}

	}

	private String getPaytweakWorkToken(String paytweakSecurityToken) throws Exception {

		String res;

		final CloseableHttpClient httpClient = HttpClients.createDefault();

		try {
			final HttpPost request = new HttpPost(endPoint + "verify/");

			// The user token is the Base64 of the security token directly followed by the private
			// key, with no separator between them and with the platform default charset used for
			// the bytes.
			String userToken = Base64.getEncoder().encodeToString((paytweakSecurityToken + privateKey).getBytes());
			request.addHeader("Paytweak-USER-TOKEN", userToken);
			request.addHeader("Content-Type", "application/x-www-form-urlencoded");
			final HttpResponse response = httpClient.execute(request);
			res = traitedReponseVerify(response);

		} catch (Exception e) {
			report.append("getPaytweakWorkToken: error:" + e.getMessage());
			throw new BusinessException("getPaytweakWorkToken: error:" + e.getMessage());
		} finally {
			// Closed in finally so the client is released whether the call returned or threw.
			httpClient.close();
		}
		return res;
	}

	/**
	 * The request declares form-urlencoded content, so params is sent as that body. The token
	 * header comes from getToken, which may renew the token first.
	 */
	public Map<String, String> createLinkPayment(StringEntity params) throws Exception {

		Map<String, String> res;
		final CloseableHttpClient httpClient = HttpClients.createDefault();
		try {

			final HttpPost request = new HttpPost(endPoint + "links/");
			request.addHeader("Content-Type", "application/x-www-form-urlencoded");
			request.addHeader("Paytweak-Token", getToken());
			request.setEntity(params);

			final HttpResponse response = httpClient.execute(request);

			res = traitedReponseWS(response);

		} catch (Exception e) {
			report.append("createLinkPayment: error:" + e.getMessage());
			throw new BusinessException("createLinkPayment: error:" + e.getMessage());
		} finally {
			httpClient.close();
		}
		return res;
	}

	/**
	 * Copies only the code, message, order_id and url fields that are present and not blank, so
	 * absent fields are simply missing from the map. A reply with no body yields code KO and a
	 * message instead of an exception, while a body that is not a JSON object raises a
	 * BusinessException.
	 */
	private Map<String, String> traitedReponseWS(HttpResponse response) throws Exception {

		Map<String, String> res = new HashMap<String, String>();
		final HttpEntity entity = response.getEntity();

		if (entity != null) {
			try {
				log.info("pt entity : {}", entity);
				String result = EntityUtils.toString(entity);
				log.info("pt result : {}", result);
				JsonObject jsonResultat = new JsonParser().parse(result).getAsJsonObject();

				log.info("pt jsonResultat : {}", jsonResultat);

				JsonElement element = jsonResultat.get("code");
				if (NewOrderUtils.isNotBlankJson(element)) {
					res.put("code", element.getAsString());
				}

				element = jsonResultat.get("message");
				if (NewOrderUtils.isNotBlankJson(element)) {
					res.put("message", element.getAsString());
				}
				element = jsonResultat.get("order_id");
				if (NewOrderUtils.isNotBlankJson(element)) {
					res.put("order_id", element.getAsString());
				}

				element = jsonResultat.get("url");
				if (NewOrderUtils.isNotBlankJson(element)) {
					res.put("url", element.getAsString());
				}
			} catch (Exception e) {				
				log.error(e.getLocalizedMessage(), e);
				throw new BusinessException(e.getLocalizedMessage(), e);
			}
		} else {
			report.append(" probleme lors de l'appel du Ws paytweak ereponse null");
			res.put("code", "KO");
			res.put("message", "probleme lors de l'appel du Ws paytweak reponse null");
		}

		return res;
	}

	/**
	 * Reads the work token from the reply's Paytweak-Work-Token field; a reply with no body gives
	 * an empty string.
	 */
	private String traitedReponseVerify(HttpResponse response) throws Exception {

		String result = "";
		JsonElement element = null;
		JsonObject jsonResultat;
		final HttpEntity entity = response.getEntity();

		if (entity != null) {

			result = EntityUtils.toString(entity);
			jsonResultat = new JsonParser().parse(result).getAsJsonObject();

			element = jsonResultat.get("Paytweak-Work-Token");
			if (NewOrderUtils.isNotBlankJson(element)) {
				result = element.getAsString();
			}
		}

		return result;
	}

	private String getPaytweakSecurityToken() throws Exception {

		final CloseableHttpClient httpClient = HttpClients.createDefault();
		String res = null;
		try {

			final HttpPost request = new HttpPost(endPoint + "hello/");

			request.addHeader("Paytweak-API-KEY", publicKey);
			request.addHeader("Content-Type", "application/x-www-form-urlencoded");
			final HttpResponse response = httpClient.execute(request);
			res = traitedReponseHello(response);

		} catch (Exception e) {
			report.append("getPaytweakSecurityToken: error:" + e.getMessage());
			throw new BusinessException("getPaytweakSecurityToken: error:" + e.getMessage());
		} finally {
			httpClient.close();
		}
		return res;
	}

	/**
	 * Reads the security token from the reply's Paytweak-Security-Token field; a reply with no
	 * body gives an empty string.
	 */
	private String traitedReponseHello(HttpResponse response) throws Exception {

		String result = "";
		JsonElement element;
		JsonObject jsonResultat;

		final HttpEntity entity = response.getEntity();

		if (entity != null) {

			result = EntityUtils.toString(entity);
			jsonResultat = new JsonParser().parse(result).getAsJsonObject();

			element = jsonResultat.get("Paytweak-Security-Token");
			if (NewOrderUtils.isNotBlankJson(element)) {
				result = element.getAsString();
			}
		}

		return result;
	}

	/**
	 * Returns null for a null date, and a negative count moves the time back. For example, 10:55
	 * plus 9 gives 11:04, because Calendar carries into the next hour or day.
	 */
	public Date addMinuteToDate(Date date, Integer minute) {
		Date result = null;
		if (date != null) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			calendar.add(Calendar.MINUTE, minute);
			result = calendar.getTime();
		}
		return result;
	}

	/**
	 * Renews the token when the current time is at or past validityDate. With a token taken at
	 * 10:00, a call at 10:08 returns the cached token and a call at 10:09 runs initToken, which
	 * throws if renewal fails.
	 */
	public String getToken() {
		Date currentDate = new Date();
		if (currentDate.compareTo(validityDate) >= 0) {
			initToken();
		}
		return this.token;
	}

	/**
	 * Posts to quit/ with the given token. A failure is only appended to report along with the
	 * account operation id, never rethrown, and the client is closed in every case.
	 */
	private void quitPayweak(String paytweakToken, AccountOperation ao) throws IOException {

		final CloseableHttpClient httpClient = HttpClients.createDefault();
		try {

			final HttpPost request = new HttpPost(endPoint + "quit/");
			request.addHeader("Content-Type", "application/x-www-form-urlencoded");
			request.addHeader("Paytweak-Token", paytweakToken);
			httpClient.execute(request);

		} catch (Exception ex) {
			report.append("ID AO " + ao.getId() + " probleme lors de fermeture connexion paytweak creattion " + ex.getMessage());
		} finally {
			httpClient.close();
		} 
	}
}
