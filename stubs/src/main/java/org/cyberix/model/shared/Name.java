// Stand-in of the platform's name of an account holder: title, first and last name.
package org.cyberix.model.shared;

import java.io.Serializable;

import jakarta.persistence.*;

import lombok.Getter;
import lombok.Setter;

@Embeddable
@Getter
@Setter
public class Name implements Serializable {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "title_id")
    private Title title;

    @Column(name = "firstname")
    private String firstName;

    @Column(name = "lastname")
    private String lastName;

    /** First and last name, the title's code before them when there is one. */
    public String getFullName() {
        StringBuilder sb = new StringBuilder();
        for (String part : new String[] { title == null ? null : title.getCode(), firstName, lastName }) {
            if (part != null && !part.isBlank()) {
                sb.append(sb.length() > 0 ? " " : "").append(part);
            }
        }
        return sb.toString();
    }
}
