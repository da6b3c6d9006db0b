// Stand-in of the platform's base interface of the first-version REST resources.
package org.cyberix.apiv0.base.rest;

public interface IBaseRs {
}
