// Stand-in of the platform's postal address.
package org.cyberix.model.shared;

import java.io.Serializable;

import jakarta.persistence.*;

import org.cyberix.model.billing.Country;

import lombok.Getter;
import lombok.Setter;

@Embeddable
@Getter
@Setter
public class Address implements Serializable {

    private static final long serialVersionUID = 1L;

    @Column(name = "address_1")
    private String address1;

    @Column(name = "address_2")
    private String address2;

    @Column(name = "address_3")
    private String address3;

    @Column(name = "address_4")
    private String address4;

    @Column(name = "address_5")
    private String address5;

    @Column(name = "address_zipcode")
    private String zipCode;

    @Column(name = "address_city")
    private String city;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "address_country_id")
    private Country country;
}
