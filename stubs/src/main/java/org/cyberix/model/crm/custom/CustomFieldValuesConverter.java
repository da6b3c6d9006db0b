// Stand-in of the platform's storage of custom field values as JSON text: {"CODE":[{"string":"x"}]}.
package org.cyberix.model.crm.custom;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import org.cyberix.model.DatePeriod;
import org.cyberix.model.crm.EntityReferenceWrapper;
import org.hibernate.type.descriptor.java.MutableMutabilityPlan;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

@Converter
public class CustomFieldValuesConverter implements AttributeConverter<CustomFieldValues, String> {

    @Override
    public String convertToDatabaseColumn(CustomFieldValues values) {
        return values == null || values.getValuesByCode().isEmpty() ? null : toJson(values);
    }

    @Override
    public CustomFieldValues convertToEntityAttribute(String json) {
        return json == null ? null : fromJson(json);
    }

    public static String toJson(CustomFieldValues values) {
        JsonObject root = new JsonObject();
        for (Map.Entry<String, List<CustomFieldValue>> e : values.getValuesByCode().entrySet()) {
            JsonArray array = new JsonArray();
            for (CustomFieldValue v : e.getValue()) {
                JsonObject o = new JsonObject();
                if (v.getPeriod() != null) {
                    JsonObject p = new JsonObject();
                    if (v.getPeriod().getFrom() != null) {
                        p.addProperty("from", v.getPeriod().getFrom().toInstant().toString());
                    }
                    if (v.getPeriod().getTo() != null) {
                        p.addProperty("to", v.getPeriod().getTo().toInstant().toString());
                    }
                    o.add("period", p);
                    o.addProperty("priority", v.getPriority());
                }
                addValue(o, v.getValue());
                array.add(o);
            }
            root.add(e.getKey(), array);
        }
        return root.toString();
    }

    private static void addValue(JsonObject o, Object value) {
        if (value == null) {
            return;
        }
        if (value instanceof String s) {
            o.addProperty("string", s);
        } else if (value instanceof Long || value instanceof Integer || value instanceof Short) {
            o.addProperty("long", ((Number) value).longValue());
        } else if (value instanceof Number n) {
            o.addProperty("double", n.doubleValue());
        } else if (value instanceof Boolean b) {
            o.addProperty("boolean", b);
        } else if (value instanceof Date d) {
            o.addProperty("date", Instant.ofEpochMilli(d.getTime()).toString());
        } else if (value instanceof EntityReferenceWrapper w) {
            JsonObject entity = new JsonObject();
            entity.addProperty("code", w.getCode());
            entity.addProperty("classname", w.getClassname());
            if (w.getClassnameCode() != null) {
                entity.addProperty("classnameCode", w.getClassnameCode());
            }
            o.add("entity", entity);
        } else if (value instanceof List<?> list) {
            JsonArray array = new JsonArray();
            for (Object item : list) {
                JsonObject wrapper = new JsonObject();
                addValue(wrapper, item);
                array.add(wrapper);
            }
            o.add("list", array);
        } else if (value instanceof Map<?, ?> map) {
            JsonObject m = new JsonObject();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                JsonObject wrapper = new JsonObject();
                addValue(wrapper, entry.getValue());
                m.add(String.valueOf(entry.getKey()), wrapper);
            }
            o.add("map", m);
        } else {
            o.addProperty("string", value.toString());
        }
    }

    public static CustomFieldValues fromJson(String json) {
        CustomFieldValues values = new CustomFieldValues();
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        for (String code : root.keySet()) {
            List<CustomFieldValue> list = new ArrayList<>();
            for (JsonElement item : root.getAsJsonArray(code)) {
                JsonObject o = item.getAsJsonObject();
                DatePeriod period = null;
                if (o.has("period")) {
                    JsonObject p = o.getAsJsonObject("period");
                    period = new DatePeriod(p.has("from") ? Date.from(Instant.parse(p.get("from").getAsString())) : null,
                            p.has("to") ? Date.from(Instant.parse(p.get("to").getAsString())) : null);
                }
                list.add(new CustomFieldValue(period, o.has("priority") ? o.get("priority").getAsInt() : 0, readValue(o)));
            }
            values.getValuesByCode().put(code, list);
        }
        return values;
    }

    private static Object readValue(JsonObject o) {
        if (o.has("string")) {
            return o.get("string").getAsString();
        } else if (o.has("long")) {
            return o.get("long").getAsLong();
        } else if (o.has("double")) {
            return o.get("double").getAsDouble();
        } else if (o.has("boolean")) {
            return o.get("boolean").getAsBoolean();
        } else if (o.has("date")) {
            return Date.from(Instant.parse(o.get("date").getAsString()));
        } else if (o.has("entity")) {
            JsonObject e = o.getAsJsonObject("entity");
            return new EntityReferenceWrapper(text(e, "classname"), text(e, "classnameCode"), text(e, "code"));
        } else if (o.has("list")) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : o.getAsJsonArray("list")) {
                list.add(readValue(item.getAsJsonObject()));
            }
            return list;
        } else if (o.has("map")) {
            Map<String, Object> map = new LinkedHashMap<>();
            JsonObject m = o.getAsJsonObject("map");
            for (String key : m.keySet()) {
                map.put(key, readValue(m.getAsJsonObject(key)));
            }
            return map;
        }
        return null;
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** Hibernate's copy of the values, so that a change made in place is seen at flush. */
    public static class Plan extends MutableMutabilityPlan<CustomFieldValues> {

        private static final long serialVersionUID = 1L;

        @Override
        protected CustomFieldValues deepCopyNotNull(CustomFieldValues value) {
            return fromJson(toJson(value));
        }
    }

}
