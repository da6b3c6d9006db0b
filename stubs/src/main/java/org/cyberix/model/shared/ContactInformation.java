// Stand-in of the platform's contact information: email and phone numbers.
package org.cyberix.model.shared;

import java.io.Serializable;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import lombok.Getter;
import lombok.Setter;

@Embeddable
@Getter
@Setter
public class ContactInformation implements Serializable {

    private static final long serialVersionUID = 1L;

    @Column(name = "email")
    private String email;

    @Column(name = "mobile")
    private String mobile;

    @Column(name = "phone")
    private String phone;
}
