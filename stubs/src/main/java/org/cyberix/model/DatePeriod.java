// Stand-in of the platform's date period (embeddable: columns valid_from, valid_to): from (inclusive) and to (exclusive); null is open.
package org.cyberix.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

@Embeddable
public class DatePeriod implements Comparable<DatePeriod>, Serializable {

    private static final long serialVersionUID = 1L;

    @Column(name = "valid_from")
    private Date from;

    @Column(name = "valid_to")
    private Date to;

    public DatePeriod() {
    }

    public DatePeriod(Date from, Date to) {
        this.from = from;
        this.to = to;
    }

    /** A period given as text read with a pattern (see DateUtils.parseDateWithPattern). */
    public DatePeriod(String from, String to, String pattern) {
        this(org.cyberix.model.shared.DateUtils.parseDateWithPattern(from, pattern), org.cyberix.model.shared.DateUtils.parseDateWithPattern(to, pattern));
    }

    public Date getFrom() {
        return from;
    }

    public void setFrom(Date from) {
        this.from = from;
    }

    public Date getTo() {
        return to;
    }

    public void setTo(Date to) {
        this.to = to;
    }

    /** Whether no bound is set. */
    public boolean isEmpty() {
        return from == null && to == null;
    }

    /** Whether a date falls in the period. */
    public boolean isCorrespondsToPeriod(Date date) {
        return (from == null || !date.before(from)) && (to == null || date.before(to));
    }

    /** Whether the period overlaps another. */
    public boolean isOverlapping(DatePeriod other) {
        return (other.to == null || from == null || from.before(other.to)) && (to == null || other.from == null || other.from.before(to));
    }

    @Override
    public int compareTo(DatePeriod o) {
        int c = compare(from, o.from, false);
        return c != 0 ? c : compare(to, o.to, true);
    }

    private static int compare(Date a, Date b, boolean nullIsLast) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null) == nullIsLast ? 1 : -1;
        }
        return a.compareTo(b);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DatePeriod p && Objects.equals(from, p.from) && Objects.equals(to, p.to);
    }

    @Override
    public int hashCode() {
        return Objects.hash(from, to);
    }

    @Override
    public String toString() {
        return from + " - " + to;
    }
}
