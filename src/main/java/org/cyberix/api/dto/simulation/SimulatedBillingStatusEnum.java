/*
 * The two outcomes a simulated billing answer carries as its status.
 */
package org.cyberix.api.dto.simulation;

public enum SimulatedBillingStatusEnum {
    SUCCESS, FAILED
}
