package org.cyberix.api.dto.rfp;

import javax.ws.rs.core.Response;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The answer of an RFP change: the HTTP status and a message.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RfpResponseDto {

	/**
	 * A JAX-RS status enum, so only standard HTTP statuses fit here.
	 */
	private Response.Status status;

	private String message;
}
