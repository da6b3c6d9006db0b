// Stand-in of the platform's interceptor binding asking a new transaction (interceptors are not applied by the Host).
package org.cyberix.jpa;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.TYPE })
public @interface JpaAmpNewTx {
}
