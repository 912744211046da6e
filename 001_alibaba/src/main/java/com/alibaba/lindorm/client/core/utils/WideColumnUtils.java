package com.alibaba.lindorm.client.core.utils;

import com.alibaba.lindorm.client.core.widecolumnservice.WPartialResult;
import com.alibaba.lindorm.client.core.widecolumnservice.WResult;
import com.alibaba.lindorm.client.core.widecolumnservice.WScan;

import java.util.List;

/**
 * WideColumnUtils is the utils for wide column according to some particular logic or requirement.
 *
 */
public class WideColumnUtils {

    /**
     * The public interface loadLimitResultsAndUpdateLimitOfWScan is designed to handle wScan for some results more than
     * wScan.getLimit after scan a threshold - times, update wScan to the right limit for next scan, temporary save
     * existing scan results {@link WResult} of a {@link WPartialResult} into memory, keeping at most wScan.getLimit()
     * of them, and reduce the limit of the {@link WScan} by the number of results retrieved.
     *
     * @param loadedResults      list of wResults in memory, will not load data with more than limit threshold.
     * @param wScan              wScan to scan wide column data
     * @param retrievedResults   list of results retrieved from wScan.
     *
     * @return A boolean value to indicate whether retrievedResults reach the limit of existed wScan
     */
    public static boolean loadLimitResultsAndUpdateLimitOfWScan(List<WResult> loadedResults, WScan wScan, WPartialResult retrievedResults) {
        // A null partial result or result list adds nothing and does not count as reaching the
        // limit.
        if (retrievedResults != null && retrievedResults.getResults() != null) {

            boolean reachLimit = false;

            List<WResult> wResultList = retrievedResults.getResults();
            // A negative limit means unlimited: every result is kept and the limit is left as it
            // is.
            if (wScan.getLimit() >= 0) {
                // Example: limit 10 with 4 results gives 6 for the next scan; limit 3 with 5
                // results gives -2, so 2 rows are dropped.
                int nextScanLimit = wScan.getLimit() - wResultList.size();

                if (nextScanLimit == 0) {

                    loadedResults.addAll(wResultList);
                    reachLimit = true;
                }
                else if (nextScanLimit < 0) {
                    // Overflow rows are trimmed from the tail, keeping the first results in scan
                    // order.
                    int overflowRowCount = -nextScanLimit;

                    loadedResults.addAll(wResultList.subList(0, wResultList.size() - overflowRowCount));
                    reachLimit = true;
                }
                else {
                    loadedResults.addAll(wResultList);
                }

                // Also stored when zero or negative; a negative value would later be treated as
                // unlimited by this method, so callers should stop once reachLimit is true.
                wScan.setLimit(nextScanLimit);
            }
            else {
                loadedResults.addAll(retrievedResults.getResults());
            }

            return reachLimit;
        }
        return false;
    }

}
