// Stand-in of the platform's generic persistence service of an entity class, in JPQL with parameters.
package org.cyberix.service.base;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;
import jakarta.persistence.FlushModeType;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.host.Host;
import org.cyberix.model.BaseEntity;
import org.cyberix.model.crm.Provider;
import org.cyberix.security.CurrentUser;
import org.cyberix.security.CyberixUser;
import org.hibernate.Hibernate;
import org.hibernate.engine.spi.EntityEntry;
import org.hibernate.engine.spi.SessionImplementor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PersistenceService<E extends BaseEntity> {

    protected Logger log = LoggerFactory.getLogger(getClass());

    /** The provider (tenant) of the calls. */
    @Inject
    protected Provider appProvider;

    @Inject
    @CurrentUser
    protected CyberixUser currentUser;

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

    /** Finds an entity by its code, its listed relations loaded. */
    public E findByCode(String code, List<String> fetchFields) {
        E entity = findByCode(code);
        return entity == null ? null : findById(entity.getId(), fetchFields);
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

    /**
     * Whether a persistent field of an entity (of any class) differs from its stored value: the value loaded in
     * the persistence context for a managed entity, else the row's. An entity not yet stored is dirty.
     */
    public boolean isFieldDirty(Object entity, String fieldName) {
        Object id = ((BaseEntity) entity).getId();
        if (id == null) {
            return true;
        }
        SessionImplementor session = getEntityManager().unwrap(SessionImplementor.class);
        Object current = session.getEntityPersister(null, entity).getPropertyValue(entity, fieldName);
        EntityEntry entry = session.getPersistenceContext().getEntry(entity);
        Object stored = entry != null ? entry.getLoadedValue(fieldName)
                : getEntityManager().createQuery("select e." + fieldName + " from " + Hibernate.getClass(entity).getName() + " e where e.id = :id")
                        .setParameter("id", id).setFlushMode(FlushModeType.COMMIT).getResultList().stream().findFirst().orElse(null);
        if (current instanceof Date c && stored instanceof Date s) {
            return c.getTime() != s.getTime();
        }
        return !Objects.equals(current, stored);
    }

    public E refreshOrRetrieve(E entity) {
        return entity == null || getEntityManager().contains(entity) ? entity : findById(entity.getId());
    }

    public E retrieveIfNotManaged(E entity) {
        return refreshOrRetrieve(entity);
    }
}
