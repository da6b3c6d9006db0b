// Stand-in of the platform's service of price versions: copy of a version, the last published version of a price plan.
package org.cyberix.service.catalog.impl;

import java.util.List;

import org.cyberix.model.DatePeriod;
import org.cyberix.model.catalog.PricePlanMatrix;
import org.cyberix.model.catalog.PricePlanMatrixLine;
import org.cyberix.model.catalog.PricePlanMatrixVersion;
import org.cyberix.model.catalog.TradingPricePlanVersion;
import org.cyberix.model.cpq.enums.PriceVersionTypeEnum;
import org.cyberix.model.cpq.enums.VersionStatusEnum;
import org.cyberix.service.base.PersistenceService;

public class PricePlanMatrixVersionService extends PersistenceService<PricePlanMatrixVersion> {

    /**
     * Stores a copy of a version (its price, lines and trading prices) on a price plan, with the given validity,
     * status and type (versions carry no number here, so setNewVersion changes nothing).
     */
    public PricePlanMatrixVersion duplicate(PricePlanMatrixVersion source, PricePlanMatrix pricePlanMatrix, DatePeriod validity,
            VersionStatusEnum status, PriceVersionTypeEnum priceVersionType, boolean setNewVersion) {
        PricePlanMatrixVersion copy = new PricePlanMatrixVersion();
        copy.setPricePlanMatrix(pricePlanMatrix);
        copy.setValidity(validity);
        copy.setStatus(status);
        copy.setPriceVersionType(priceVersionType);
        copy.setPrice(source.getPrice());
        for (PricePlanMatrixLine line : source.getLines()) {
            PricePlanMatrixLine l = new PricePlanMatrixLine();
            l.setPricePlanMatrixVersion(copy);
            l.setValue(line.getValue());
            copy.getLines().add(l);
        }
        for (TradingPricePlanVersion trading : source.getTradingPricePlanVersions()) {
            TradingPricePlanVersion t = new TradingPricePlanVersion();
            t.setPricePlanMatrixVersion(copy);
            t.setTradingPrice(trading.getTradingPrice());
            t.setRate(trading.getRate());
            copy.getTradingPricePlanVersions().add(t);
        }
        create(copy);
        return copy;
    }

    /** The published version of the price plan of that code that starts last, or null. */
    public PricePlanMatrixVersion getLastPublishedVersion(String pricePlanMatrixCode) {
        List<PricePlanMatrixVersion> versions = getEntityManager()
                .createQuery("select v from PricePlanMatrixVersion v where v.pricePlanMatrix.code = :code and v.status = :status"
                        + " order by v.validity.from desc nulls last, v.id desc", PricePlanMatrixVersion.class)
                .setParameter("code", pricePlanMatrixCode).setParameter("status", VersionStatusEnum.PUBLISHED).setMaxResults(1).getResultList();
        return versions.isEmpty() ? null : versions.get(0);
    }
}
