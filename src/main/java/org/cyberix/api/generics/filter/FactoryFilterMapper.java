/*
 * Declares a concrete FactoryMapper type that adds no members of its own.
 */
package org.cyberix.api.generics.filter;

public class FactoryFilterMapper implements FactoryMapper {
}
