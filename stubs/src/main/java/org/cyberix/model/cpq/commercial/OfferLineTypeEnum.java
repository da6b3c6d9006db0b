// Stand-in of the platform's kind of order line: what the line does to the offer.
package org.cyberix.model.cpq.commercial;

public enum OfferLineTypeEnum {
    CREATE, AMEND, TERMINATE
}
