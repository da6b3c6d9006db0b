// Stand-in of the platform's reference price of a contract for indexation: the first or the last price version.
package org.cyberix.model.cpq.contract;

public enum ReferencePriceEnum {
    INITIAL, LAST
}
