/*
 * Pairs an Interval with an optional list of QueryFilterInfo entries; toString prints the entries
 * joined by OR. The class is immutable apart from a lazily cached hash, and equality compares the
 * interval and the whole filter list by value.
 */
package com.alibaba.lindorm.client.core.compile;

import java.util.Collections;
import java.util.List;

public class IntervalQuery {
    private final Interval interval;
    private final List<QueryFilterInfo> filters;
    private int hashCode = 0;

    public IntervalQuery(Interval interval) {
        this.interval = interval;
        // No filters here: filters stays null, which toString prints as "[]".
        this.filters = null;
    }

    public IntervalQuery(Interval interval, QueryFilterInfo filterInfo) {
        this.interval = interval;
        // A filter that is null or has no column slots is dropped, so filters stays null instead
        // of holding a useless entry.
        this.filters = (filterInfo == null || filterInfo.getColumnSlots() == null) ? null : Collections
                .singletonList(filterInfo);
    }

    public IntervalQuery(Interval interval, List<QueryFilterInfo> filter) {
        this.interval = interval;
        // The list is stored as given, without a copy.
        this.filters = filter;
    }

    public Interval getInterval() {
        return interval;
    }

    public List<QueryFilterInfo> getFilters() {
        return filters;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("interval: ");
        builder.append(interval);
        builder.append(" - filter: ");
        if (filters == null) {
            builder.append("[]");
        } else {
            builder.append("[");
            for (int i = 0; i < filters.size(); i++) {
                if (i != 0) {
                    builder.append(" OR ");
                }
                builder.append(filters.get(i));
            }
            builder.append("]");
        }
        return builder.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof IntervalQuery)) {
            return false;
        }
        IntervalQuery other = (IntervalQuery) obj;
        // Either field may be null; two nulls count as equal.
        if (interval == null ? other.interval != null : !interval
                .equals(other.interval)) {
            return false;
        }
        return filters == null ? other.filters == null : filters
                .equals(other.filters);
    }

    @Override
    public int hashCode() {
        // Computed at most once and cached; 0 means "not yet computed". When both fields are null
        // no work is done and 0 is returned. The filter hashes are folded in list order, so order
        // matters.
        if (hashCode == 0 && (interval != null || filters != null)) {
            int result = 0;
            if (interval != null) {
                result = 31 * result + interval.hashCode();
            }
            if (filters != null) {
                for (QueryFilterInfo filter : filters) {
                    result = 31 * result + filter.hashCode();
                }
            }
            hashCode = result;
        }
        return hashCode;
    }
}
