// Stand-in of the platform's base interface of REST resources.
package org.cyberix.api.rest;

public interface IBaseRs {
}
