package com.alibaba.lindorm.client.core.utils;

/**
 * A utility class for constants used working with a Solr SOLR.
 */
public class SearchQueryConstants {

    /** Query terms of normal lucene style, with keyword AND as the default. */
    public static final String Q                     = "q";

    /** filter query, multi-value, applied to the query after the main query but before facets */
    public static final String FQ                    = "fq";

    /** sorting of the query by a single-valued field, followed by asc or desc */
    public static final String SORT                  = "sort";

    /** default field, overrides default specified in the schema. */
    public static final String DF                    = "df";

    /** Generic debug param */
    public static final String DEBUG_QUERY           = "debugQuery";

    /** Debugging */
    public static final String DEBUG                 = "debug";

    /* Timing information */
    public static String       TIMING                = "timing";

    /** Whether to return results in the response, giving the total document list. */
    public static String       RESULTS               = "results";

    /**
     * Produces a response with only the queried data, as opposed to merged data (the default) for non-stored fields only
     */
    public static String       QUERY                 = "query";

    /**
     * track offset/limit and total number of rows qualifying for a paged query
     */
    public static String       TRACK                 = "track";

    public static String       TZ                    = "TZ";

    /**
     * true/false, indicating whether faceting is enabled. False by default.
     */
    public static String       FACET                 = "facet";

    // Range faceting.
    public static String       FACET_RANGE           = "range";

    public static String       FACET_RANGE_START     = FACET_RANGE + ".start";

    public static String       FACET_RANGE_END       = FACET_RANGE + ".end";

    public static String       FACET_RANGE_GAP       = FACET_RANGE + ".gap";

    public static String       FACET_RANGE_HARDEND   = FACET_RANGE + ".hardend";

    public static String       FACET_RANGE_INCLUDE   = FACET_RANGE + ".include";

    public static String       FACET_RANGE_OTHER     = FACET_RANGE + ".other";

    /** (enum or fc - fc is better if most facet.range.other limits aren't used, enum otherwise) **/
    public static String       FACET_RANGE_METHOD    = FACET_RANGE + ".method";

    public static String       RANGE_FACET           = "facet_ranges";

    /**
     * The Interval Faceting range specifies the start and end of the interval using a comma delimited syntax In its simplest
     * form, a start, comma and end, enclosed in parenthesis like: <code>(start,end)</code>. You may also use brackets to enable the
     * end point to be inclusive like <code>[start, end]</code>
     */
    public static String       FACET_INTERVAL        = "interval";

    /**
     * You may set up multiple interval ranges per field by using a local params syntax, for example <code>{!key=foo}(1.0,2.0]</code>
     * specifies the key foo for the interval range 1 to 2 where 1 is excluded and 2 is included
     */
    public static String       FACET_INTERVAL_SET    = FACET_INTERVAL + ".set";

    public static String       INTERVAL_FACET        = "facet_intervals";
    // Pivot (ie Decision Tree) faceting
    /**
     * Multi-valued, and supports comma delimited. list of fields to pivot
     */
    public static String       FACET_PIVOT           = "pivot";

    public static String       FACET_PIVOT_MINCOUNT  = FACET_PIVOT + ".mincount";

    public static String       PIVOT_FACET           = "facet_pivot";

    public static String       FACET_QUERIES         = "facet_queries";

    public static String       FACET_FIELDS          = "facet_fields";

    public static String       V3_QUERY              = "query";

}
