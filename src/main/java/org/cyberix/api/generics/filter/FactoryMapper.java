package org.cyberix.api.generics.filter;

/**
 * Marker of the filter mappers built by a factory.
 */
public interface FactoryMapper {
}
