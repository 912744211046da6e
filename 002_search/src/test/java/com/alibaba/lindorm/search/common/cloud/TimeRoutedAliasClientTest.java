/*
 * Tests findCollection, which picks the collections of a time-routed alias whose spans overlap a
 * query range. Aliases are built from the JSON Solr stores, with collections listed newest first.
 * Each suffix gives a collection's start time, and the next newer collection's start ends its
 * span.
 */
package com.alibaba.lindorm.search.common.cloud;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;

import org.apache.solr.common.cloud.Aliases;
import org.junit.Test;

public class TimeRoutedAliasClientTest {

    /** The alias as Solr keeps it in ZooKeeper: its collections newest first, and its router settings. */
    private static Aliases aliases(String suffix, String unit, String collections) {
        // Builds two aliases. logs is time-routed on ts, with suffix and field time unit set only
        // when given. plain maps to plain_1 with no router metadata.
        String json = "{\"collection\":{\"logs\":\"" + collections + "\",\"plain\":\"plain_1\"},"
                + "\"collection_metadata\":{\"logs\":{\"router.name\":\"time\",\"router.field\":\"ts\""
                + (suffix == null ? "" : ",\"router.collectionSuffix\":\"" + suffix + "\"")
                + (unit == null ? "" : ",\"router.fieldTimeUnit\":\"" + unit + "\"") + "}}}";
        return Aliases.fromJSON(json.getBytes(StandardCharsets.UTF_8), 1);
    }

    private static long ms(String instant) {
        return Instant.parse(instant).toEpochMilli();
    }

    @Test
    public void findsTheCollectionsOfATimeRange() {
        Aliases aliases = aliases(null, null,
                "logs__TRA__2020-01-03,logs__TRA__2020-01-02,logs__TRA__2020-01-01");
        // A range from 05:00 of one day to 05:00 of the next touches two daily collections,
        // returned newest first. The newest collection has no end, so a range running weeks past
        // it still finds only that one.
        assertEquals(Arrays.asList("logs__TRA__2020-01-02", "logs__TRA__2020-01-01"),
                TimeRoutedAliasClient.findCollection(aliases, "logs",
                        ms("2020-01-01T05:00:00Z"), ms("2020-01-02T05:00:00Z")));
        assertEquals(Collections.singletonList("logs__TRA__2020-01-03"),
                TimeRoutedAliasClient.findCollection(aliases, "logs",
                        ms("2020-01-03T01:00:00Z"), ms("2020-02-01T00:00:00Z")));
        // a range that ends before the first collection starts finds none
        assertEquals(Collections.emptyList(), TimeRoutedAliasClient.findCollection(aliases, "logs",
                ms("2019-01-01T00:00:00Z"), ms("2019-02-01T00:00:00Z")));
        assertEquals(Collections.emptyList(), TimeRoutedAliasClient.findCollection(aliases, "logs", 2, 1));
        // an alias that is not routed by time is its own collection
        assertEquals(Collections.singletonList("plain"),
                TimeRoutedAliasClient.findCollection(aliases, "plain", 0, 1));
    }

    @Test
    public void readsMillisecondSuffixesAndSecondUnits() {
        long day2 = ms("2020-01-02T00:00:00Z");
        Aliases aliases = aliases("MS", "s", "logs__TRA__" + day2 + ",logs__TRA__" + ms("2020-01-01T00:00:00Z"));
        assertEquals(Collections.singletonList("logs__TRA__" + day2),
                TimeRoutedAliasClient.findCollection(aliases, "logs", day2 / 1000 + 60, day2 / 1000 + 120));
    }
}
