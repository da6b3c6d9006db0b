// Stand-in of the platform's custom table service: rows of the ct_* tables as maps, in SQL with parameters.
package org.cyberix.service.custom;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import jakarta.persistence.EntityManager;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.util.pagination.PaginationConfiguration;
import org.cyberix.host.Host;
import org.hibernate.Session;

public class CustomTableService {

    private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    public EntityManager getEntityManager() {
        return Host.em();
    }

    public List<Map<String, Object>> list(String table) {
        return list(table, new PaginationConfiguration(null));
    }

    /**
     * The rows of a table matching the filters: a key "inList field" with a collection is field IN (…), "fromRange
     * field" and "toRange field" bound a value, a plain key is equality.
     */
    public List<Map<String, Object>> list(String table, PaginationConfiguration config) {
        StringBuilder sql = new StringBuilder("select * from ").append(name(table)).append(" where 1=1");
        List<Object> params = new ArrayList<>();
        for (Map.Entry<String, Object> filter : config.getFilters().entrySet()) {
            String key = filter.getKey().trim();
            Object value = filter.getValue();
            if (key.startsWith("inList ")) {
                Collection<?> values = (Collection<?>) value;
                if (values.isEmpty()) {
                    sql.append(" and 1=0");
                    continue;
                }
                sql.append(" and ").append(name(key.substring(7))).append(" in (").append(String.join(",", values.stream().map(v -> "?").toList())).append(")");
                params.addAll(values);
            } else if (key.startsWith("fromRange ")) {
                sql.append(" and ").append(name(key.substring(10))).append(" >= ?");
                params.add(value);
            } else if (key.startsWith("toRange ")) {
                sql.append(" and ").append(name(key.substring(8))).append(" <= ?");
                params.add(value);
            } else if (value == null) {
                sql.append(" and ").append(name(key)).append(" is null");
            } else {
                sql.append(" and ").append(name(key)).append(" = ?");
                params.add(value);
            }
        }
        sql.append(" order by ").append(config.getSortField() == null ? "id" : name(config.getSortField())).append(config.isAscending() ? "" : " desc");
        if (config.getNumberOfRows() != null) {
            sql.append(" limit ").append(config.getNumberOfRows().intValue());
        }
        if (config.getFirstRow() != null) {
            sql.append(" offset ").append(config.getFirstRow().intValue());
        }
        return query(sql.toString(), params);
    }

    /** Inserts a row and returns its id. */
    public Long create(String table, Map<String, Object> values) {
        List<String> columns = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        values.forEach((k, v) -> {
            if (!k.equalsIgnoreCase("id")) {
                columns.add(name(k));
                params.add(v);
            }
        });
        String sql = "insert into " + name(table) + " (" + String.join(",", columns) + ") values ("
                + String.join(",", columns.stream().map(c -> "?").toList()) + ") returning id";
        return ((Number) query(sql, params).get(0).get("id")).longValue();
    }

    /** Updates the fields of the row whose id is the map's "id". */
    public void update(String table, Map<String, Object> values) {
        Object id = values.get("id");
        if (id == null) {
            throw new BusinessException("No id to update a row of " + table);
        }
        List<String> sets = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        values.forEach((k, v) -> {
            if (!k.equalsIgnoreCase("id")) {
                sets.add(name(k) + " = ?");
                params.add(v);
            }
        });
        if (sets.isEmpty()) {
            return;
        }
        params.add(((Number) id).longValue());
        execute("update " + name(table) + " set " + String.join(",", sets) + " where id = ?", params);
    }

    public void updateValue(String table, Long id, String field, Object value) {
        execute("update " + name(table) + " set " + name(field) + " = ? where id = ?", List.of(value == null ? "" : value, id));
    }

    public void remove(String table, Long id) {
        execute("delete from " + name(table) + " where id = ?", List.of(id));
    }

    private static String name(String name) {
        if (!NAME.matcher(name.trim()).matches()) {
            throw new BusinessException("Not a table or field name: " + name);
        }
        return name.trim().toLowerCase();
    }

    private List<Map<String, Object>> query(String sql, List<Object> params) {
        return work(c -> {
            try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
                List<Map<String, Object>> rows = new ArrayList<>();
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        row.put(md.getColumnLabel(i), rs.getObject(i));
                    }
                    rows.add(row);
                }
                return rows;
            }
        });
    }

    private void execute(String sql, List<Object> params) {
        work(c -> {
            try (PreparedStatement ps = prepare(c, sql, params)) {
                return ps.executeUpdate();
            }
        });
    }

    private static PreparedStatement prepare(Connection c, String sql, List<Object> params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            Object p = params.get(i);
            ps.setObject(i + 1, p instanceof Date d && !(p instanceof java.sql.Timestamp) ? new java.sql.Timestamp(d.getTime()) : p);
        }
        return ps;
    }

    private <T> T work(org.hibernate.jdbc.ReturningWork<T> work) {
        EntityManager em = getEntityManager();
        if (em.getTransaction().isActive()) {
            em.flush();
        }
        return em.unwrap(Session.class).doReturningWork(work);
    }
}
