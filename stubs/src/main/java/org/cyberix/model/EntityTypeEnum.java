// Stand-in of the platform's kind of account holder.
package org.cyberix.model;

public enum EntityTypeEnum {
    INDIVIDUAL, COMPANY, GOVERNMENT
}
