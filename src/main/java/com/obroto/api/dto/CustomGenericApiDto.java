/*
 * Holds the reply of a generic data query as a Serializable bean that Jackson writes out: either a
 * page of rows with its counters, or only a message through the one-argument constructor.
 */
package com.obroto.api.dto;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;
import java.util.List;

/**
 * The answer of a generic data query: the rows found with the page asked, or a message alone.
 */
@JsonSerialize
public class CustomGenericApiDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Number of rows returned.
     */
    private int total;

    /**
     * Together with limit, the page that was asked: the number of rows skipped before the first
     * one returned.
     */
    private int offset;

    /**
     * The page size that was asked, kept as sent.
     */
    private int limit;

    private List<CustomUnitGenericApiDto> data;

    private String message;

    public CustomGenericApiDto() {
        super();
    }

    /**
     * A message-only reply: total, offset and limit stay at 0 and data stays null.
     */
    public CustomGenericApiDto(String message) {
        super();
        this.message = message;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public List<CustomUnitGenericApiDto> getData() {
        return data;
    }

    public void setData(List<CustomUnitGenericApiDto> data) {
        this.data = data;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

}
