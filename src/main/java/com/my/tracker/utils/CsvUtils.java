package com.my.tracker.utils;

import java.util.ArrayList;
import java.util.List;

import com.my.tracker.providers.entries.ProviderEntry;

/**
 * Работа со значениями, разделёнными запятой.
 */
public final class CsvUtils {
    /**
     * Объединить список провайдеров в строку с запятыми.
     * @param list Список провайдеров.
     * @return Строка с запятыми.
     */
    public static String joinNames(List<ProviderEntry> list) {
        StringBuilder sb = new StringBuilder();
        // Commas go only between names; an empty list yields "".
        boolean afterFirst = false;
        for(ProviderEntry item : list) {
            if(afterFirst) {
                sb.append(",");
            } else {
                afterFirst = true;
            }
            // Names are appended as they are, so a name holding a comma cannot be told apart after
            // joining.
            sb.append(item.name);
        }
        return sb.toString();
    }

    /**
     * Объединить список смещений в строку с запятыми.
     * @param list Список смещений.
     * @param initialOffset Начальное смещение, от которого идёт отсчёт.
     * @return Строка с запятыми.
     */
    public static String joinOffsets(List<Long> list, long initialOffset) {
        StringBuilder sb = new StringBuilder();
        boolean afterFirst = false;
        for(Long item : list) {
            if(afterFirst) {
                sb.append(",");
            } else {
                afterFirst = true;
            }
            // Each value is written relative to initialOffset, e.g. offsets 1000 and 1005 with
            // initialOffset 1000 give "0,5".
            sb.append(item - initialOffset);
        }
        return sb.toString();
    }

    /**
     * Извлекает список целочисленных значений с запятыми.
     * @param value Значения с запятыми.
     * @return Список целочисленных значений.
     */
    public static List<Long> parseLongs(String value) {
        List<Long> list = new ArrayList<Long>();
        // Null or empty input gives an empty, modifiable list rather than null.
        if(value == null || value.equals("")) return list;
        String[] items = value.split(",");
        for(String item : items) {
            try {
                // Items that fail to parse, such as the empty item in "1,,3", are dropped, so the
                // result may be shorter than the item count.
                long numericValue = Long.parseLong(item);
                list.add(numericValue);
            } catch (NumberFormatException e) {
                // Silently
            }
        }
        return list;
    }
}
