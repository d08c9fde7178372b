package com.my.tracker.providers.entries;

/**
 * Запись о провайдере данных трекера.
 */
public class ProviderEntry {
    /**
     * Names are joined comma-separated by CsvUtils.joinNames, as the test shows.
     */
    public String name;

    public ProviderEntry(String name) {
        this.name = name;
    }
}
