/*
 * Runs a caller-supplied native SQL query and returns its rows as maps from field name to value
 * inside a response DTO. findData checks the request and has buildNativeSqlQuery assemble the SQL
 * text from the fields, query body, sort and paging values. It runs the query through the order
 * item service's entity manager, then passes the rows to buildResultData, which pairs each column
 * with a field name by position. Any exception thrown while building, running or mapping becomes a
 * 400 response carrying the exception's message.
 */
package com.obroto.api;

import com.obroto.api.dto.CustomGenericApiDto;
import com.obroto.api.dto.CustomGenericApiRequestDto;
import com.obroto.api.dto.CustomUnitGenericApiDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.core.Response;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.cyberix.api.BaseApi;
import org.cyberix.security.CurrentUser;
import org.cyberix.security.CyberixUser;
import org.cyberix.service.order.OrderItemService;

public class CustomGenericApi extends BaseApi {
	

    @Inject
    @CurrentUser
    private CyberixUser currentUser;
    
    @Inject
    private OrderItemService orderItemService;

	public Response findData(CustomGenericApiRequestDto requestDto) {
        if (StringUtils.isBlank(requestDto.getNativeSqlQuery())) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new CustomGenericApiDto("Missing Mandatory Parameter nativeSqlQuery")).build();
        }
        
        if (StringUtils.isBlank(requestDto.getFields())) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new CustomGenericApiDto("Missing Mandatory Parameter fields")).build();
        }
        
        try {
        	// With a single selected column the list may hold plain values instead of arrays;
        	// buildResultData accepts both shapes.
        	List<Object[]> resultList = orderItemService.getEntityManager().createNativeQuery(buildNativeSqlQuery(requestDto)).getResultList();
        	// No rows is still a 200, carrying only a message and no data or paging values.
        	if (CollectionUtils.isEmpty(resultList)) {
                return Response.status(Response.Status.OK)
                        .entity(new CustomGenericApiDto("Pas de données trouveés pour cette requête")).build();
        	}
        	CustomGenericApiDto customGenericApiDto = new CustomGenericApiDto();
        	// The offset and limit are already in the SQL, so total is the size of this page, not
        	// the count of all matching rows.
        	customGenericApiDto.setTotal(resultList.size());
        	customGenericApiDto.setOffset(requestDto.getOffset());
        	customGenericApiDto.setLimit(requestDto.getLimit());
        	customGenericApiDto.setData(buildResultData(requestDto, resultList));
        	customGenericApiDto.setMessage("SUCCESS");
        	return Response.status(Response.Status.OK).entity(customGenericApiDto).build();
        }catch (Exception e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new CustomGenericApiDto(e.getLocalizedMessage())).build();
        }
	}
	
	/**
	 * Joins the pieces verbatim; for example fields "id,code", body "from t", sort "code"/"desc",
	 * offset 20 and limit 10 give "select id,code from t order by code desc offset 20 limit 10".
	 */
	private String buildNativeSqlQuery(CustomGenericApiRequestDto requestDto) {
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append("select ");
		queryBuilder.append(requestDto.getFields());
		queryBuilder.append(" ").append(requestDto.getNativeSqlQuery());
		//order by
		if (StringUtils.isNoneBlank(requestDto.getSortBy(),requestDto.getSortOrder())) {
			// Sorting is added only when both sort field and sort order are non-blank; either one
			// alone is ignored.
			queryBuilder.append( " order by ").append(requestDto.getSortBy());
			queryBuilder.append( " ").append(requestDto.getSortOrder());
		}
		//offset
		if (requestDto.getOffset() > 0) {
			// A zero or negative offset adds no clause.
			queryBuilder.append( " offset ").append(requestDto.getOffset());
		}
		//limit
		if (requestDto.getLimit() > 0) {
			// A zero or negative limit adds no clause, so every row after the offset is returned.
			queryBuilder.append( " limit ").append(requestDto.getLimit());
		}
		return queryBuilder.toString();
	}
	
	private List<CustomUnitGenericApiDto> buildResultData(CustomGenericApiRequestDto requestDto, List<Object[]> resultList){
		List<CustomUnitGenericApiDto> data = new ArrayList<>();
		String fields = requestDto.getFields();
		// Keys come from a comma split with no trimming, so "id, code" yields keys "id" and "
		// code"; the i-th piece names the i-th column.
		String[] splittedFields = fields.split(",");
		CustomUnitGenericApiDto lineDto = null;
		Map<String,Object> lineMap = null;
		for (Object row:(List<?>) resultList) {
			// Wraps a single-column value in a one-element array so the positional loop below
			// treats every row alike.
			Object[] lineObj = row instanceof Object[] ? (Object[]) row : new Object[] {row};
			lineDto = new CustomUnitGenericApiDto();
			lineMap = new HashMap<>();
			int i = 0;
			for (String field:splittedFields) {
				// If there are more field pieces than columns in the row, this index throws, and
				// findData turns that into a 400.
				lineMap.put(field, lineObj[i]);
				i++;
			}
			lineDto.setLine(lineMap);
			data.add(lineDto);
		}
		return data;
	}

}
