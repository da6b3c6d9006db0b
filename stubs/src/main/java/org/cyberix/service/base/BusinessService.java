// Stand-in of the platform's service of business entities (entities with a code).
package org.cyberix.service.base;

import org.cyberix.model.BaseEntity;

public abstract class BusinessService<E extends BaseEntity> extends PersistenceService<E> {
}
