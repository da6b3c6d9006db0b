// Stand-in of the platform's service of any business entity class, found by code.
package org.cyberix.service.base;

import java.util.List;

import org.cyberix.model.BusinessEntity;

public class BusinessEntityService extends BusinessService<BusinessEntity> {

    /** Finds the entity of a class by its code. */
    public <T extends BusinessEntity> T findByEntityClassAndCode(Class<T> clazz, String code) {
        List<T> found = getEntityManager().createQuery("select e from " + clazz.getName() + " e where e.code = :code", clazz).setParameter("code", code)
                .setMaxResults(1).getResultList();
        return found.isEmpty() ? null : found.get(0);
    }
}
