// Stand-in of the platform's advanced settings service.
package org.cyberix.service.settings.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import org.cyberix.model.settings.AdvancedSettings;
import org.cyberix.service.base.BusinessService;

public class AdvancedSettingsService extends BusinessService<AdvancedSettings> {

    /** The settings of a group, by code, each value read as its type. */
    public <T> Map<String, T> getAdvancedSettingsMapByGroup(String group, Class<T> clazz) {
        Map<String, T> settings = new LinkedHashMap<>();
        for (AdvancedSettings s : getEntityManager().createQuery("select s from AdvancedSettings s where s.category = :group", AdvancedSettings.class)
                .setParameter("group", group).getResultList()) {
            settings.put(s.getCode(), clazz.cast(parse(s.getValue(), s.getType())));
        }
        return settings;
    }

    private static Object parse(String value, String type) {
        if (value == null || type == null) {
            return value;
        }
        return switch (type) {
        case "java.lang.Boolean" -> Boolean.valueOf(value);
        case "java.lang.Integer" -> Integer.valueOf(value);
        case "java.lang.Long" -> Long.valueOf(value);
        case "java.lang.Double" -> Double.valueOf(value);
        default -> value;
        };
    }
}
