/*
 * Wraps one record of arbitrary named values in a map, which Jackson writes out through getLine as
 * a single line property.
 */
package com.obroto.api.dto;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;
import java.util.Map;

@JsonSerialize
public class CustomUnitGenericApiDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, Object> line;

    public CustomUnitGenericApiDto() {
        super();
    }

    /**
     * The map is stored as given, not copied, so the caller's later changes to it show through.
     */
    public CustomUnitGenericApiDto(Map<String, Object> line) {
        super();
        this.line = line;

    }

    public Map<String, Object> getLine() {
        return line;
    }

    public void setLine(Map<String, Object> line) {
        this.line = line;
    }

}
