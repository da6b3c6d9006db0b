// Stand-in of the platform's job category type.
package org.cyberix.model.jobs;

public interface JobCategoryEnum {
    String getName();
}
