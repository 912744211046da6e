package com.alibaba.lindorm.lql.ast;

import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The partition clauses of CREATE TABLE: "PARTITION BY HASH (k1[(salt_factor=n)], ...)",
 * "PARTITION BY RANGE_TIME (col)" and "PARTITIONS n". The range-time settings come from the WITH
 * clause:
 * <ul>
 * <li>range_time_partition_start (required): epoch milliseconds, "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss"
 * (UTC), an ISO-8601 instant, or Solr date math starting with NOW</li>
 * <li>range_time_partition_interval (required): a length such as "1d", "6h", "1M"</li>
 * <li>range_time_partition_ttl: a length such as "30d"; older partitions are deleted</li>
 * <li>range_time_partition_max_overlap: how far ahead of the newest partition a document may be,
 * a length in d/h/m/s or plain milliseconds</li>
 * <li>range_time_partition_field_timeunit: "s" or "ms"</li>
 * </ul>
 * A length is a positive number followed by y (years), M (months), d (days), h (hours),
 * m (minutes) or s (seconds).
 */
public class PartitionTableInfo {
    public static final String RANGE_TIME_PARTITION_START = "range_time_partition_start";
    public static final String RANGE_TIME_PARTITION_INTERVAL = "range_time_partition_interval";
    public static final String RANGE_TIME_PARTITION_TTL = "range_time_partition_ttl";
    public static final String RANGE_TIME_PARTITION_MAX_OVERLAP = "range_time_partition_max_overlap";
    public static final String RANGE_TIME_PARTITION_FIELD_TIMEUNIT = "range_time_partition_field_timeunit";

    private static final Set<String> RANGE_TIME_PARTITION_KEYS = new HashSet<>(Arrays.asList(
            RANGE_TIME_PARTITION_START, RANGE_TIME_PARTITION_INTERVAL, RANGE_TIME_PARTITION_TTL,
            RANGE_TIME_PARTITION_MAX_OVERLAP, RANGE_TIME_PARTITION_FIELD_TIMEUNIT));

    private static final Pattern LENGTH = Pattern.compile("(\\d+)\\s*([yMdhms])");

    private final List<HashPartitionKey> hashPartitionKeys;
    private final Optional<Identifier> timePartitionKey;
    private final Optional<Integer> numPartitions;

    public PartitionTableInfo(List<HashPartitionKey> hashPartitionKeys, Optional<Identifier> timePartitionKey,
                              Optional<Integer> numPartitions) {
        this.hashPartitionKeys = hashPartitionKeys;
        this.timePartitionKey = timePartitionKey;
        this.numPartitions = numPartitions;
    }

    public List<HashPartitionKey> getHashPartitionKeys() {
        return hashPartitionKeys;
    }

    public Optional<Identifier> getTimePartitionKey() {
        return timePartitionKey;
    }

    public Optional<Integer> getNumPartitions() {
        return numPartitions;
    }

    public boolean hasNumPartitions() {
        return numPartitions.isPresent();
    }

    public boolean isHashPartitionTable() {
        return !hashPartitionKeys.isEmpty();
    }

    public boolean isRangeTimePartitionTable() {
        return timePartitionKey.isPresent();
    }

    /**
     * The options of a hash key by lower-case name, e.g. {salt_factor=8}; empty when it has none.
     */
    public static Map<String, String> getHashPartitionMap(HashPartitionKey key) {
        return toMap(key.getOptions());
    }

    /**
     * The WITH properties of a range-time table by lower-case name.
     */
    public static Map<String, String> getRangeTimePartitionMap(List<Property> properties) {
        return toMap(properties);
    }

    private static Map<String, String> toMap(List<Property> properties) {
        Map<String, String> map = new LinkedHashMap<>();
        for (Property property : properties) {
            map.put(property.getName().getValue().toLowerCase(Locale.ROOT), property.getValue());
        }
        return map;
    }

    /**
     * Rejects unknown names, a missing start or interval, and values that do not convert.
     */
    public static void rangeTimePartitionParamsCheck(Map<String, String> params) throws SQLException {
        for (String key : params.keySet()) {
            if (!RANGE_TIME_PARTITION_KEYS.contains(key)) {
                throw new SQLException("unknown range time partition parameter: " + key);
            }
        }
        if (params.get(RANGE_TIME_PARTITION_START) == null) {
            throw new SQLException("missing range time partition parameter: " + RANGE_TIME_PARTITION_START);
        }
        if (params.get(RANGE_TIME_PARTITION_INTERVAL) == null) {
            throw new SQLException("missing range time partition parameter: " + RANGE_TIME_PARTITION_INTERVAL);
        }
        getPartitionStart(params.get(RANGE_TIME_PARTITION_START));
        getPartitionInterval(params.get(RANGE_TIME_PARTITION_INTERVAL));
        if (params.get(RANGE_TIME_PARTITION_TTL) != null) {
            getPartitionTtl(params.get(RANGE_TIME_PARTITION_TTL));
        }
        if (params.get(RANGE_TIME_PARTITION_MAX_OVERLAP) != null) {
            getPartitionMaxOverlap(params.get(RANGE_TIME_PARTITION_MAX_OVERLAP));
        }
    }

    /**
     * The start as Solr's router.start: an ISO-8601 instant in UTC, or the NOW date math as given.
     */
    public static String getPartitionStart(String start) throws SQLException {
        String value = start.trim();
        if (value.startsWith("NOW")) {
            return value;
        }
        Instant instant;
        try {
            if (value.matches("\\d+")) {
                instant = Instant.ofEpochMilli(Long.parseLong(value));
            } else if (value.matches("\\d{4}-\\d{2}-\\d{2}")) {
                instant = LocalDate.parse(value).atStartOfDay().toInstant(ZoneOffset.UTC);
            } else if (value.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
                instant = LocalDateTime.parse(value.replace(' ', 'T')).toInstant(ZoneOffset.UTC);
            } else {
                instant = Instant.parse(value);
            }
        } catch (DateTimeParseException | NumberFormatException e) {
            throw new SQLException("invalid " + RANGE_TIME_PARTITION_START + ": " + start);
        }
        return DateTimeFormatter.ISO_INSTANT.format(instant);
    }

    /**
     * The interval as Solr's router.interval, e.g. "7d" gives "+7DAYS".
     */
    public static String getPartitionInterval(String interval) throws SQLException {
        Matcher m = length(RANGE_TIME_PARTITION_INTERVAL, interval);
        return "+" + m.group(1) + dateMathUnit(m.group(2));
    }

    /**
     * The ttl as Solr's router.autoDeleteAge, e.g. "30d" gives "/DAY-30DAYS".
     */
    public static String getPartitionTtl(String ttl) throws SQLException {
        Matcher m = length(RANGE_TIME_PARTITION_TTL, ttl);
        String unit = dateMathUnit(m.group(2));
        return "/" + unit.substring(0, unit.length() - 1) + "-" + m.group(1) + unit;
    }

    /**
     * The overlap in milliseconds, as Solr's router.maxFutureMs.
     */
    public static int getPartitionMaxOverlap(String maxOverlap) throws SQLException {
        String value = maxOverlap.trim();
        long ms;
        try {
            if (value.matches("\\d+")) {
                ms = Long.parseLong(value);
            } else {
                Matcher m = length(RANGE_TIME_PARTITION_MAX_OVERLAP, value);
                long n = Long.parseLong(m.group(1));
                switch (m.group(2)) {
                    case "d":
                        ms = TimeUnit.DAYS.toMillis(n);
                        break;
                    case "h":
                        ms = TimeUnit.HOURS.toMillis(n);
                        break;
                    case "m":
                        ms = TimeUnit.MINUTES.toMillis(n);
                        break;
                    case "s":
                        ms = TimeUnit.SECONDS.toMillis(n);
                        break;
                    default:
                        throw new SQLException("invalid " + RANGE_TIME_PARTITION_MAX_OVERLAP + " unit, use d, h, m or s: "
                                + maxOverlap);
                }
            }
        } catch (NumberFormatException e) {
            ms = Long.MAX_VALUE;
        }
        if (ms > Integer.MAX_VALUE) {
            throw new SQLException(RANGE_TIME_PARTITION_MAX_OVERLAP + " is too large: " + maxOverlap);
        }
        return (int) ms;
    }

    private static Matcher length(String name, String value) throws SQLException {
        Matcher m = LENGTH.matcher(value.trim());
        if (!m.matches() || m.group(1).matches("0+")) {
            throw new SQLException("invalid " + name + ", expected a number and a unit (y, M, d, h, m, s): " + value);
        }
        return m;
    }

    private static String dateMathUnit(String unit) {
        switch (unit) {
            case "y":
                return "YEARS";
            case "M":
                return "MONTHS";
            case "d":
                return "DAYS";
            case "h":
                return "HOURS";
            case "m":
                return "MINUTES";
            default:
                return "SECONDS";
        }
    }

    @Override
    public String toString() {
        return "PartitionTableInfo{hash=" + hashPartitionKeys + ", rangeTime=" + timePartitionKey.orElse(null)
                + ", partitions=" + numPartitions.orElse(null) + "}";
    }
}
