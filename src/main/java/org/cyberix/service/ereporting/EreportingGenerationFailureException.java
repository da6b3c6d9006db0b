package org.cyberix.service.ereporting;

import java.util.Date;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.model.ereporting.EreportingGenerationStageEnum;

import lombok.Getter;

/**
 * A generation that failed at a stage, thrown so that the caller's transaction rolls back; the caller records it on the
 * period afterwards.
 */
@Getter
public class EreportingGenerationFailureException extends BusinessException {

    private static final long serialVersionUID = 1L;

    /**
     * The seller, flux and period bounds are carried so that the caller can find or re-create the
     * period row after its own transaction has rolled back.
     */
    private final String sellerCode;

    private final String fluxCode;

    private final Date periodStart;

    private final Date periodEnd;

    /** The failed stage; null when the failure is tied to none. */
    private final EreportingGenerationStageEnum stage;

    private final String reason;

    /** Who triggered the generation. */
    private final String origin;

    /**
     * The reason is also the exception message. The origin is stored as given, including any
     * forced suffix.
     */
    public EreportingGenerationFailureException(String sellerCode, String fluxCode, Date periodStart, Date periodEnd,
            EreportingGenerationStageEnum stage, String reason, String origin) {
        super(reason);
        this.sellerCode = sellerCode;
        this.fluxCode = fluxCode;
        this.periodStart = periodStart;
        this.periodEnd = periodEnd;
        this.stage = stage;
        this.reason = reason;
        this.origin = origin;
    }
}
