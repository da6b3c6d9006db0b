/*
 * Holds the settings of one financial report line: identifiers and accounting codes, an article
 * flag, a group, a list of periodicities and a price condition. It can be built from typed values,
 * from separate strings, or from one semicolon-separated line. The string forms parse the flag
 * with Boolean.parseBoolean and parse the group and periodicities with enum valueOf. Lombok's
 * @Data supplies the accessors, equals, hashCode and toString.
 */
package org.cyberix.service.financialReport;

import java.util.ArrayList;
import java.util.List;

import org.apache.tika.utils.StringUtils;

import lombok.Data;

@Data
public class FinancialReportLineProperties {

        String id;
        String PostingKey;
        String GLAccount;
        String CodeSgl;
        String Customer;
        boolean article;
        eGroup group;
        /**
         * The string-based constructors leave this null only for a blank line or one with fewer
         * than eight fields. Otherwise they give a list, which is empty when the field is blank.
         */
        List<ePeriodicity> periodicities;
        String priceCond;


        public FinancialReportLineProperties(String id, String PostingKey, String GLAccount, String CodeSgl, String Customer, boolean article, eGroup group, List<ePeriodicity> periodicities, String priceCond) {
                this.id = id;
                this.PostingKey = PostingKey;
                this.GLAccount = GLAccount;
                this.CodeSgl = CodeSgl;
                this.Customer = Customer;
                this.article = article;
                this.group = group;
                this.periodicities = periodicities;
                this.priceCond = priceCond;
        }

        /**
         * Parses string inputs. Article is true only for "true" in any case. Group must name an
         * eGroup constant exactly; otherwise valueOf throws IllegalArgumentException, or
         * NullPointerException for null.
         */
        public FinancialReportLineProperties(String id, String PostingKey, String GLAccount, String CodeSgl, String Customer, String article, String group, String periodicities, String priceCond) {

                this.id = id;
                this.PostingKey = PostingKey;
                this.GLAccount = GLAccount;
                this.CodeSgl = CodeSgl;
                this.Customer = Customer;
                this.article = Boolean.parseBoolean(article);
                this.group = eGroup.valueOf(group);

                this.periodicities = new ArrayList<>();
                // Periodicities are split on commas without trimming. FIRST_MONTH,AFTER_CONTRACT
                // gives two entries, while a space after the comma makes valueOf throw. A blank
                // value gives an empty list.
                if (!StringUtils.isBlank(periodicities)) {
                        String[] periods = periodicities.split(",");
                        for (String period : periods) {
                                this.periodicities.add(ePeriodicity.valueOf(period));
                        }
                }
                this.priceCond = priceCond;
        }

        /**
         * Builds the properties from a semicolon-separated line; periodicities are comma-separated.
         */
        public FinancialReportLineProperties(String line) {

                // A blank line leaves every field at its default: null references, false for
                // article.
                if(!org.cyberix.commons.utils.StringUtils.isBlank(line)) {
                        // Fields are assigned by position, e.g.
                        // id1;pk;gl;sgl;cust;true;SALESORDER;FIRST_MONTH,AFTER_CONTRACT;pc fills
                        // all nine. String.split drops trailing empty fields, so a line ending in
                        // empty fields leaves the later fields null. Fields past the ninth are
                        // ignored.
                        String[] fields = line.split(";");
                        int i = 0;
                        for (String field : fields) {
                                switch (i) {
                                        case 0:
                                                this.id = field;
                                                break;
                                        case 1:
                                                this.PostingKey = field;
                                                break;
                                        case 2:
                                                this.GLAccount = field;
                                                break;
                                        case 3:
                                                this.CodeSgl = field;
                                                break;
                                        case 4:
                                                this.Customer = field;
                                                break;
                                        case 5:
                                                this.article = Boolean.parseBoolean(field);
                                                break;
                                        case 6:
                                                // Same rule as the string constructor: an unknown or
                                                // empty group name throws IllegalArgumentException
                                                // and aborts construction.
                                                this.group = eGroup.valueOf(field);
                                                break;
                                        case 7:
                                                this.periodicities = new ArrayList<>();
                                                if (!StringUtils.isBlank(field)) {
                                                        String[] periods = field.split(",");
                                                        for (String period : periods) {
                                                                this.periodicities.add(ePeriodicity.valueOf(period));
                                                        }
                                                }
                                                break;
                                        case 8:
                                                this.priceCond = field;
                                                break;
                                }
                                i = i + 1;
                        }
                }
        }

        /**
         * Text input must spell one of these names exactly, including case, for valueOf to accept
         * it.
         */
        public enum eGroup {
                SALESORDER,
                SALESORDER_ARTICLE,
        }

        public enum ePeriodicity{
                FIRST_MONTH,
                DURING_CONTRACT,
                AFTER_CONTRACT
        }

}
