package org.cyberix.service.ereporting;

import jakarta.ejb.Stateless;
import jakarta.inject.Inject;
import jakarta.persistence.TypedQuery;

import java.io.File;
import java.util.List;
import java.util.function.Function;

import org.cyberix.commons.utils.ParamBean;
import org.cyberix.model.admin.Seller;
import org.cyberix.model.ereporting.EreportingSetting;
import org.cyberix.security.CurrentUser;
import org.cyberix.security.CyberixUser;
import org.cyberix.service.base.PersistenceService;

/**
 * E-reporting settings: the sellers generated for, and the setting that applies to each.
 */
@Stateless
public class EreportingSettingService extends PersistenceService<EreportingSetting> {

    /** Folder of the generated files when no setting gives one, under the provider's files. */
    private static final String DEFAULT_OUTPUT_PATH = "ereporting";

    @Inject
    @CurrentUser
    private CyberixUser currentUser;

    /**
     * The sellers whose e-reporting setting is enabled.
     *
     * @return the enabled sellers, by id
     */
    public List<Seller> listEnabledSellers() {
        // Only settings that name a seller are listed, so the default setting alone enables no
        // one. A seller with two enabled settings appears twice.
        return getEntityManager()
                .createQuery("select s.seller from EreportingSetting s where s.enabled = true and s.seller is not null order by s.seller.id", Seller.class)
                .getResultList();
    }

    /**
     * The setting that applies to a seller: each value of its own setting, else of the default setting (the one that
     * names no seller).
     *
     * @param seller the seller
     * @return the effective setting; its VAT regime is null when neither setting gives one
     */
    public EffectiveEreportingSetting resolveEffectiveSetting(Seller seller) {
        EreportingSetting own = findSetting(seller);
        EreportingSetting defaults = findSetting(null);
        // A debit option of false on the seller's own setting wins over true on the default. The
        // default is used only when the own value is null, and null on both sides gives false.
        Boolean debitOption = pick(own, defaults, EreportingSetting::getDebitOption);
        return new EffectiveEreportingSetting(pick(own, defaults, EreportingSetting::getVatRegime), Boolean.TRUE.equals(debitOption),
                pick(own, defaults, EreportingSetting::getOutputPath), pick(own, defaults, EreportingSetting::getFileNameEL),
                pick(own, defaults, EreportingSetting::getGenerationScript));
    }

    /**
     * The folder of the generated files: an absolute path as it is, a relative one under the provider's files.
     *
     * @param outputPath the output path of the setting, may be null
     * @return the absolute folder
     */
    public String expandOutputPath(String outputPath) {
        // A null or blank path falls back to the default folder, so a relative setting and no
        // setting both resolve under the provider's files.
        String path = outputPath == null || outputPath.isBlank() ? DEFAULT_OUTPUT_PATH : outputPath;
        if (new File(path).isAbsolute()) {
            return path;
        }
        // A relative path depends on the provider of the current user, so the same setting
        // resolves to different folders for different providers.
        return new File(ParamBean.getInstance().getChrootDir(currentUser.getProviderCode()), path).getAbsolutePath();
    }

    private EreportingSetting findSetting(Seller seller) {
        TypedQuery<EreportingSetting> query = getEntityManager().createQuery(
                "select s from EreportingSetting s where " + (seller == null ? "s.seller is null" : "s.seller = :seller"), EreportingSetting.class);
        if (seller != null) {
            query.setParameter("seller", seller);
        }
        // If several settings match, the query sets no order, so which one is taken is not fixed.
        List<EreportingSetting> found = query.setMaxResults(1).getResultList();
        return found.isEmpty() ? null : found.get(0);
    }

    private static <T> T pick(EreportingSetting own, EreportingSetting defaults, Function<EreportingSetting, T> field) {
        T value = own == null ? null : field.apply(own);
        // Values are picked field by field, so the effective setting can mix the seller's values
        // with the default's. Any non-null own value is kept, including false or an empty string.
        return value != null || defaults == null ? value : field.apply(defaults);
    }
}
