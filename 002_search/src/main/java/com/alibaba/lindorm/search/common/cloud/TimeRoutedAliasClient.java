/*
 * Reads a time-routed alias's metadata and maps times to the alias's collections. The constructor
 * requires router type "time" and a router field. It takes the collection-name suffix format
 * (default DATE) and the numeric time unit (default milliseconds) from optional properties. Each
 * collection name ends in its start time, which parseInstantFromCollectionName reads either as
 * epoch milliseconds or as a UTC date with an optional hour, minute and second. parseCollections
 * sorts collections by those start instants, and findCollection filters them by a time range.
 */
package com.alibaba.lindorm.search.common.cloud;

import com.alibaba.lindorm.search.common.util.TimeRoutedCollectionSuffix;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.solr.client.solrj.RoutedAliasTypes;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.cloud.Aliases;
import org.apache.solr.common.params.MapSolrParams;
import org.apache.solr.common.params.RequiredSolrParams;

public class TimeRoutedAliasClient {

  public static final RoutedAliasTypes TYPE = RoutedAliasTypes.TIME;
  public static final String ROUTER_PREFIX = "router.";
  public static final String ROUTER_TYPE_NAME = ROUTER_PREFIX + "name";
  public static final String ROUTER_FIELD = ROUTER_PREFIX + "field";
  public static final String ROUTER_COLLECTION_SUFFIX = ROUTER_PREFIX + "collectionSuffix";
  public static final String ROUTER_FIELD_TIME_UNIT = ROUTER_PREFIX + "fieldTimeUnit";

  /**
   * Equal to the epoch seconds of Instant.MIN and Instant.MAX.
   */
  public static final long MIN_SECOND = -31557014167219200L;
  public static final long MAX_SECOND = 31556889864403199L;

  /**
   * Missing time fields default to zero and the result is read as UTC, so a bare date means
   * midnight of that day.
   */
  private static final DateTimeFormatter DATE_TIME_FORMATTER = new DateTimeFormatterBuilder()
          .append(DateTimeFormatter.ISO_LOCAL_DATE) // yyyy-MM-dd
          .appendPattern("[_HH[_mm[_ss]]]") // optional; underscore in leading position
          .parseDefaulting(ChronoField.HOUR_OF_DAY, 0)
          .parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0)
          .parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0)
          .toFormatter(Locale.ROOT).withZone(ZoneOffset.UTC); // all times are explicitly assigned a zone

  private final String aliasName;
  private final String routeField; // Solr doc field
  private final TimeRoutedCollectionSuffix cs;
  private final String fieldTimeUnit;

  public TimeRoutedAliasClient(String aliasName, Map<String, String> aliasMetadata) {
    this.aliasName = aliasName;
    MapSolrParams params = new MapSolrParams(aliasMetadata);
    final RequiredSolrParams required = params.required();

    String typeName = required.get(ROUTER_TYPE_NAME);
    if (!"time".equals(typeName)) {
      throw new SolrException(SolrException.ErrorCode.BAD_REQUEST, "Only 'time' routed aliases is supported right now.");
    }
    this.routeField = required.get(ROUTER_FIELD);
    this.cs = TimeRoutedCollectionSuffix.valueOf(
            params.get(ROUTER_COLLECTION_SUFFIX, TimeRoutedCollectionSuffix.DATE.name()));
    // longToInstant treats any value other than the seconds unit text as milliseconds.
    this.fieldTimeUnit = params.get(ROUTER_FIELD_TIME_UNIT, RouterFieldTimeUnit.MILLISECOND.getUnit());
  }

  /** Return a list of collection start instants and collection names. The newest is first. */
  public List<Map.Entry<Instant, String>> parseCollections(
          Aliases aliases, Supplier<SolrException> aliasNotExist) {
    List<String> collections = aliases.getCollectionAliasListMap().get(aliasName);
    if (collections == null) {
      // An alias with no collection list is reported through the exception the caller supplies.
      throw aliasNotExist.get();
    }
    List<Map.Entry<Instant, String>> result = new ArrayList<>(collections.size());
    for (String collection : collections) {
      Instant colStartTime = TimeRoutedAliasClient.parseInstantFromCollectionName(aliasName, collection, cs);
      result.add(new AbstractMap.SimpleImmutableEntry<>(colStartTime, collection));
    }
    // reverse-sort (newest first)
    result.sort((e1, e2) -> e2.getKey().compareTo(e1.getKey()));
    return result;
  }

  public Instant longToInstant(long time){
    if (fieldTimeUnit.equals(RouterFieldTimeUnit.SECOND.getUnit())) {
      return Instant.ofEpochSecond(time);
    } else {
      // default MILLISECOND
      return Instant.ofEpochMilli(time);
    }
  }

  /**
   * Strings must be ISO-8601 instants, since Instant.parse throws on other text. Long values
   * follow the configured unit, and any other type, including Integer, yields null.
   */
  public Instant parseRouteKey(Object routeKey) {
    final Instant docTimestamp;
    if (routeKey instanceof Instant) {
      docTimestamp = (Instant) routeKey;
    } else if (routeKey instanceof java.util.Date) {
      docTimestamp = ((Date) routeKey).toInstant();
    } else if (routeKey instanceof CharSequence) {
      docTimestamp = Instant.parse((CharSequence) routeKey);
    } else if (routeKey instanceof Long) {

      docTimestamp = longToInstant((Long)routeKey);
    } else {
      docTimestamp = null;
    }
    return docTimestamp;
  }

  /**
   * Any alias that has a router.name property counts as routed, whatever its type.
   */
  public static boolean isRoutedAlias(String aliasName, Aliases aliases) {
    Map<String, String> aliasProperties = aliases.getCollectionAliasProperties(aliasName);
    if (aliasProperties.containsKey("router.name")) {
      return true;
    }
    return false;
  }

  public static Instant parseInstantFromCollectionName(String aliasName, String collection,TimeRoutedCollectionSuffix cs) {
    final String prefix = TYPE.getSeparatorPrefix();
    String dateTimePart = null;
    final boolean isSeparatorPrefix = collection.contains(prefix);
    // When the routed-alias separator prefix occurs, the time text follows its last occurrence.
    // Otherwise the name is taken as the alias name plus one separator character, and the time
    // text follows that.
    if (isSeparatorPrefix) {
      dateTimePart = collection.substring(collection.lastIndexOf(prefix) + prefix.length());
    } else {
      dateTimePart = collection.substring(aliasName.length() + 1);
    }

    // MS suffixes are epoch milliseconds; every other suffix type goes through the date formatter.
    switch(cs) {
      case MS:
        return Instant.ofEpochMilli(Long.parseLong(dateTimePart));
      default:
        return DATE_TIME_FORMATTER.parse(dateTimePart, Instant::from);
    }
  }

  public TimeRoutedCollectionSuffix getCollectionSuffix() {
    return cs;
  }

  /**
   * Returns the collections that can hold times in the inclusive range from start to end, given in
   * the alias's time unit. The list is empty when start exceeds end, and holds just the name
   * itself when the alias is not routed.
   */
  public static List<String> findCollection(Aliases aliases, String name, long start, long end){
    List<String> collections = new ArrayList<>();
    if (start > end) {
      return collections;
    }

    if (aliases.isRoutedAlias(name)) {
      TimeRoutedAliasClient timeRoutedAlias= new TimeRoutedAliasClient(name, aliases.getCollectionAliasProperties(name));
      List<String> aliasedCollections = aliases.getCollectionAliasListMap().get(name);
      List<Map.Entry<Instant, String>> collectionsInstant = new ArrayList<>(aliasedCollections.size());
      for (String collectionName : aliasedCollections) {
        Instant instant = TimeRoutedAliasClient.parseInstantFromCollectionName(name, collectionName,timeRoutedAlias.getCollectionSuffix());
        collectionsInstant.add(new AbstractMap.SimpleImmutableEntry<>(instant, collectionName));
      }

      // Both bounds are converted with this alias's unit, so start and end must use the same unit
      // as the router field.
      final Instant startI = timeRoutedAlias.longToInstant(start);
      final Instant endI = timeRoutedAlias.longToInstant(end);

      // Each collection that starts at or before end is added, and the scan stops at the first one
      // that also starts at or before start. For example, with collections starting at 30, 20 and
      // 10 and a range from 15 to 25, the result is the collections starting at 20 and 10.
      for (Map.Entry<Instant, String> entry : collectionsInstant) {
        Instant colStartTime = entry.getKey();
        // skip collections starting after the end of the range
        if (!endI.isBefore(colStartTime)) {
          collections.add(entry.getValue());
          // this collection already covers the start of the range
          if (!startI.isBefore(colStartTime)) {
            return collections;
          }
        }
      }
    } else {
      //not time route
      collections.add(name);
    }
    return collections;
  }

  public String getAliasName(){
    return aliasName;
  }

  public String getRouteField(){
    return routeField;
  }

  @Override
  public String toString() {
    StringBuilder stringBuilder = new StringBuilder();
    return stringBuilder.append("aliasName:"+ aliasName)
            .append("routeField:"+routeField)
            .toString();
  }
}
