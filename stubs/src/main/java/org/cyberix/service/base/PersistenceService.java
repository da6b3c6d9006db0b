// Stand-in of the platform's generic persistence service of an entity class, in JPQL with parameters.
package org.cyberix.service.base;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

import jakarta.persistence.EntityManager;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.host.Host;
import org.cyberix.model.BaseEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PersistenceService<E extends BaseEntity> {

    protected Logger log = LoggerFactory.getLogger(getClass());

    private Class<E> entityClass;

    /** The entity class named by the subclass's type argument. */
    @SuppressWarnings("unchecked")
    public Class<E> getEntityClass() {
        if (entityClass == null) {
            Type t = getClass().getGenericSuperclass();
            while (!(t instanceof ParameterizedType p && p.getRawType() instanceof Class<?> raw && PersistenceService.class.isAssignableFrom(raw))) {
                t = ((Class<?>) (t instanceof ParameterizedType pt ? pt.getRawType() : t)).getGenericSuperclass();
            }
            Type arg = ((ParameterizedType) t).getActualTypeArguments()[0];
            entityClass = (Class<E>) (arg instanceof ParameterizedType pa ? pa.getRawType() : arg);
        }
        return entityClass;
    }

    public EntityManager getEntityManager() {
        return Host.em();
    }

    public E findById(Long id) {
        return id == null ? null : getEntityManager().find(getEntityClass(), id);
    }

    /** Finds an entity, its listed relations loaded. */
    public E findById(Long id, List<String> fetchFields) {
        E entity = findById(id);
        if (entity != null && fetchFields != null) {
            for (String field : fetchFields) {
                for (Class<?> c = entity.getClass(); c != Object.class; c = c.getSuperclass()) {
                    try {
                        java.lang.reflect.Field f = c.getDeclaredField(field);
                        f.setAccessible(true);
                        org.hibernate.Hibernate.initialize(f.get(entity));
                        break;
                    } catch (ReflectiveOperationException e) {
                        // not declared at this level
                    }
                }
            }
        }
        return entity;
    }

    /** Finds an entity, read again from the database when refresh is asked. */
    public E findById(Long id, boolean refresh) {
        E entity = findById(id);
        if (entity != null && refresh) {
            getEntityManager().refresh(entity);
        }
        return entity;
    }

    public E findByCode(String code) {
        if (code == null) {
            return null;
        }
        List<E> found = getEntityManager().createQuery("select e from " + getEntityClass().getName() + " e where e.code = :code", getEntityClass())
                .setParameter("code", code).setMaxResults(1).getResultList();
        return found.isEmpty() ? null : found.get(0);
    }

    public void create(E entity) throws BusinessException {
        getEntityManager().persist(entity);
    }

    public E update(E entity) throws BusinessException {
        if (entity.isTransient()) {
            getEntityManager().persist(entity);
            return entity;
        }
        return getEntityManager().merge(entity);
    }

    public E updateNoCheck(E entity) throws BusinessException {
        return update(entity);
    }

    public void remove(E entity) throws BusinessException {
        EntityManager em = getEntityManager();
        em.remove(em.contains(entity) ? entity : em.merge(entity));
    }

    public void remove(Long id) throws BusinessException {
        E entity = findById(id);
        if (entity != null) {
            remove(entity);
        }
    }

    public List<E> list() {
        return getEntityManager().createQuery("select e from " + getEntityClass().getName() + " e order by e.id", getEntityClass()).getResultList();
    }

    /** Writes the pending changes to the database. */
    public void commit() {
        getEntityManager().flush();
    }

    public void flush() {
        getEntityManager().flush();
    }

    public E refreshOrRetrieve(E entity) {
        return entity == null || getEntityManager().contains(entity) ? entity : findById(entity.getId());
    }

    public E retrieveIfNotManaged(E entity) {
        return refreshOrRetrieve(entity);
    }
}
