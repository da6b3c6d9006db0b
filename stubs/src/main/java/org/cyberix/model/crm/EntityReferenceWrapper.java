// Stand-in of the platform's reference to an entity held in a custom field: class name and code.
package org.cyberix.model.crm;

import java.io.Serializable;
import java.util.Objects;

import org.cyberix.model.BusinessEntity;

public class EntityReferenceWrapper implements Serializable {

    private static final long serialVersionUID = 1L;

    private String classname;
    private String classnameCode;
    private String code;

    public EntityReferenceWrapper() {
    }

    public EntityReferenceWrapper(String classname, String classnameCode, String code) {
        this.classname = classname;
        this.classnameCode = classnameCode;
        this.code = code;
    }

    public EntityReferenceWrapper(BusinessEntity entity) {
        this(org.hibernate.Hibernate.getClass(entity).getName(), null, entity.getCode());
    }

    public String getClassname() {
        return classname;
    }

    public String getClassnameCode() {
        return classnameCode;
    }

    public String getCode() {
        return code;
    }

    public boolean isEmpty() {
        return code == null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EntityReferenceWrapper w && Objects.equals(classname, w.classname) && Objects.equals(classnameCode, w.classnameCode)
                && Objects.equals(code, w.code);
    }

    @Override
    public int hashCode() {
        return Objects.hash(classname, classnameCode, code);
    }
}
