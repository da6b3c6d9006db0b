/*
 * The two outcomes a cheque energie answer can carry as its status.
 */
package org.cyberix.api.dto.chequeEnergie;

public enum ChequeEnergieStatusEnum {
	SUCCESS, FAILED
}
