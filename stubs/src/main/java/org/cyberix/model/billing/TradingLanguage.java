// Stand-in of the platform's trading language (table billing_trading_language), with the fields the parts use.
package org.cyberix.model.billing;

import jakarta.persistence.*;

import org.cyberix.model.BaseEntity;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "billing_trading_language")
@Getter
@Setter
public class TradingLanguage extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "language_code")
    private String languageCode;
}
