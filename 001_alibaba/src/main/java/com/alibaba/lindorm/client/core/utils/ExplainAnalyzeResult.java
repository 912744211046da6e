/*
 * Holds explain-analyze statistics as module, then item, then a string value. It combines partial
 * results by summing numeric items and appending query-process text, and renders a text report
 * with advice. Data comes in through addQueryProcess, addResult, merge or decoding from bytes, and
 * mergeThat is the shared step that stores a new item or sums an existing one by its known type.
 * The byte writer and reader share one layout: module count, then for each module its item count,
 * name and key/value string pairs.
 */
package com.alibaba.lindorm.client.core.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ExplainAnalyzeResult {
    // key: module
    // value: key: item, value: item value
    //        for module "Query" the item "QueryProcess" holds the query process message
    private Map<String, Map<String, String>> result = new HashMap<>();

    /**
     * Query text lives under module Query, item QueryProcess, and each later call appends on a new
     * line. A null value is rejected before anything is stored.
     */
    public void addQueryProcess(String value) {
        Preconditions.checkArgument(value != null, "query str is null");
        if(result.get("Query") == null) {
            result.put("Query", new HashMap<>());
            result.get("Query").put("QueryProcess", value);
        }else {
            String queryStr = result.get("Query").get("QueryProcess");
            queryStr += "\n";
            queryStr += value;
            result.get("Query").put("QueryProcess", queryStr);
        }
    }

    /**
     * Only the CPU item is summed as a double. The sum is formatted with two decimals in
     * Locale.ROOT, so the separator is always a dot; for example, 1.5 plus 2.25 is stored as 3.75.
     * Any other key returns false with the map untouched, and the module and key must already
     * exist because the old value is parsed first.
     */
    public boolean addDoubleValues(String module, String key, String value) {
        if(!validateDoubleType(key, "CPU")) {
            return false;
        }
        double old = Double.parseDouble(result.get(module).get(key));
        double cur = Double.parseDouble(value);
        result.get(module).put(key, String.format(Locale.ROOT, "%.2f", old+cur));
        return true;
    }

    private boolean validateDoubleType(String key, String ... expected) {
        for(String val : expected) {
            if(key.equals(val)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sums QueueTime, ProcessTime and TransferTime as int, so 12 plus 30 is stored as 42. A value
     * outside int range fails to parse with NumberFormatException, and a sum past the int range
     * wraps around.
     */
    public boolean addIntValues(String module, String key, String value) {

        if(!validateIntType(key, "QueueTime", "ProcessTime", "TransferTime")) {
            return false;
        }

        int old = Integer.parseInt(result.get(module).get(key));
        int cur = Integer.parseInt(value);
        result.get(module).put(key, String.valueOf(old+cur));
        return true;
    }

    private boolean validateIntType(String key, String ... expected) {
        for(String val : expected) {
            if(key.equals(val)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counters and sizes are summed as long. mergeThat tries this list first, so a key in it never
     * reaches the int or double checks.
     */
    public boolean addLongValues(String module, String key, String value) {
        if(!validateLongType(key, "CompileTime", "RequestSize", "ResponseSize", "DeleteMarker",
                "ReturnedKVs", "ScannedKVs", "dataBlockHitCnt", "dataBlockMissCnt")) {
            return false;
        }
        long old = Long.parseLong(result.get(module).get(key));
        long cur = Long.parseLong(value);
        result.get(module).put(key, String.valueOf(old+cur));
        return true;
    }

    private boolean validateLongType(String key, String ... expected) {
        for(String val : expected) {
            if(key.equals(val)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each pair goes through addResult, so items that already exist are summed rather than
     * replaced.
     */
    public void addResult(String module, Map<String, String> value) {
        for(Map.Entry<String, String> entry: value.entrySet()) {
            addResult(module, entry.getKey(), entry.getValue());
        }
    }

    /**
     * Creates the module map on first use, then hands the item to mergeThat.
     */
    public void addResult(String module, String key, String value) {
        if(result.get(module) == null) {
            result.put(module, new HashMap<String, String>());
        }
        mergeThat(module, key, value);
    }

    /**
     * Query text from the other result is appended, not summed. Every other module is either
     * copied or merged item by item.
     */
    public void merge(ExplainAnalyzeResult that) {
        for(Map.Entry<String, Map<String, String>> val: that.result.entrySet()) {
            if(val.getKey().equals("Query")) {
                mergeQueryProcess(val.getValue().get("QueryProcess"));
                continue;
            }
            if(result.get(val.getKey()) == null) {
                // A module missing here takes a copy of the other result's map, so later merges
                // change only this object.
                result.put(val.getKey(), new HashMap<String, String>(val.getValue()));
            } else {
                for(Map.Entry<String, String> tmp: val.getValue().entrySet()) {
                    mergeThat(val.getKey(), tmp.getKey(), tmp.getValue());
                }
            }
        }
    }

    /**
     * Null, empty or literal "null" values are dropped, so they never overwrite an item or join a
     * sum. A new key is stored as it is with no type check. Only when the key already exists must
     * it be a known numeric item; otherwise IllegalArgumentException is thrown. For example,
     * QueueTime 5 and then 7 gives 12, but a second value for an unlisted key throws.
     */
    private void mergeThat(String module, String key, String value) {
        if(value == null || value.isEmpty() || value.equals("null")) {
            return;
        }
        if(!result.get(module).containsKey(key)) {
            result.get(module).put(key, value);
            return;
        }

        // sum up with the existing value according to the item's type
        if(!addLongValues(module, key, value) && !addIntValues(module, key, value)
                && !addDoubleValues(module, key, value)) {
            throw new IllegalArgumentException("Not deal with data type: " + key);
        }
    }

    /**
     * Unlike addQueryProcess, this checks whether the module exists, not the item.
     */
    private void mergeQueryProcess(String that) {
        if(result.containsKey("Query")) {
            String vals = result.get("Query").get("QueryProcess");
            result.get("Query").put("QueryProcess", vals + "\n" + that);
        }else {
            result.put("Query", new HashMap<String, String>());
            result.get("Query").put("QueryProcess", that);
        }
    }

    /**
     * Returns only the advice report; the raw map is printed by toString.
     */
    public String analyzeExplainResultToString() {
        StringBuilder str = new StringBuilder();
        str.append(generateAdvice());
        return str.toString();
    }

    /**
     * The section order is fixed: query, time, KV reads, then CPU, and each section is followed by
     * an extra newline.
     */
    private String generateAdvice() {
        List<String> advice = new LinkedList<>();
        advice.add(analyzeQueryPlan());
        advice.add(analyzeTimeCost());
        advice.add(analyzeResourceCost());
        advice.add(analyzeSystemCost());
        
        StringBuilder str = new StringBuilder();
        for(String adviceStr: advice) {
            str.append(adviceStr);
            str.append("\n");
        }
        return str.toString();
    }

    public String analyzeQueryPlan() {
        StringBuilder str = new StringBuilder();
        str.append(" ------------------ QUERY ---------------- \n");
        // Without a Query module the section holds only its header and a newline.
        if(result.containsKey("Query")) {
            String vals = result.get("Query").get("QueryProcess");
            str.append(vals);
        }
        str.append("\n");
        return  str.toString();
    }

    public String analyzeSystemCost() {
        StringBuilder str = new StringBuilder();
        str.append(" ------------------ CPU ---------------- \n");
        // Prints every System item, then warns when CPU is above 10.0. Once a System module exists
        // it must contain CPU, because that value is parsed without a null check.
        if(result.containsKey("System")) {
            Map<String, String> systemModule = result.get("System");

            for(Map.Entry<String, String> entry: systemModule.entrySet()) {
                str.append(entry.getKey());
                str.append(":");
                str.append(entry.getValue());
                str.append("\n");
            }

            double cpu = Double.parseDouble(systemModule.get("CPU"));
            if(cpu > 10.0) {
                str.append("* cpu usage is too high, please check your query\n");
            }
        }

        return str.toString();
    }

    public String analyzeTimeCost() {
        long totalTimeCost = 0L;
        // Sorts by cost descending and breaks ties by name ascending, so each name appears once
        // even when two costs are equal.
        Set<Pair<String, Long>> timeCost = new TreeSet<Pair<String, Long>>(new Comparator<Pair<String, Long>>() {
            @Override
            public int compare(Pair<String, Long> o1, Pair<String, Long> o2) {
                return o2.getSecond().compareTo(o1.getSecond()) == 0
                        ? o1.getFirst().compareTo(o2.getFirst())
                        : o2.getSecond().compareTo(o1.getSecond());
            }
        });

        if(result.containsKey("TimeConsume")) {
            Map<String, String> timeModule = result.get("TimeConsume");

            // compile cost
            long compileCost = timeModule.get("CompileTime")==null ? -1 : Long.parseLong(timeModule.get("CompileTime"));
            // CompileTime is listed but kept out of the total, which sums only queue, process and
            // transfer time. A missing item is shown as -1.
            timeCost.add(Pair.newPair("CompileTime", compileCost));

            // cost for server process a region request
            // 1. the cost with a queue
            // 2. cost for process
            // 3. cost for return the result back to client
            long serverQueueTime = timeModule.get("QueueTime")==null ? -1 :
                    Long.parseLong(timeModule.get("QueueTime"));
            timeCost.add(Pair.newPair("QueueTime", serverQueueTime));
            // -1 marks a missing item, so it is not added to the total.
            if(serverQueueTime != -1) {
                totalTimeCost += serverQueueTime;
            }

            long serverProcessTime = timeModule.get("ProcessTime")==null ? -1 :
                    Long.parseLong(timeModule.get("ProcessTime"));
            timeCost.add(Pair.newPair("ProcessTime", serverProcessTime));
            if(serverProcessTime != -1) {
                totalTimeCost += serverProcessTime;
            }

            long transferTime = timeModule.get("TransferTime")==null ? -1 :
                    Long.parseLong(timeModule.get("TransferTime"));
            timeCost.add(Pair.newPair("TransferTime", transferTime));
            if(transferTime != -1) {
                totalTimeCost += transferTime;
            }
        }


        StringBuilder str = new StringBuilder();
        str.append(" ------------------ TIME_CONSUMING ---------------- \n");
        // For example, queue 10, process 30 and transfer 10 give a total of 50, and ProcessTime
        // prints 30ms (60.00%). A CompileTime of 5ms still prints (10.00%) even though it is not
        // part of the total.
        str.append("Total time cost: " + (totalTimeCost < 0 ? -1 : totalTimeCost) + "ms.\n");
        for(Pair<String, Long> pair : timeCost){
            str.append(pair.getFirst());
            str.append(":");
            str.append(pair.getSecond() + "ms");
            if(pair.getSecond() != -1) {
                // A zero total prints 0.00% instead of dividing by zero. This String.format uses
                // the default locale, unlike the Locale.ROOT sum, so the decimal separator can
                // differ.
                double total = totalTimeCost == 0 ? 0 : (double) pair.getSecond() / totalTimeCost * 100;
                str.append(String.format(" (%.2f", total));
                str.append("%)");
            }
            str.append("\n");
        }
        return str.toString();
    }

    public String analyzeResourceCost() {
        StringBuilder str = new StringBuilder();
        str.append(" ------------------ READ KV ---------------- \n");
        // Prints every Scanner item and then applies the ratio checks; any missing count is read
        // as -1.
        if(result.containsKey("Scanner")) {
            Map<String, String> scannerModule = result.get("Scanner");

            for(Map.Entry<String, String> entry: scannerModule.entrySet()) {
                str.append(entry.getKey());
                str.append(":");
                str.append(entry.getValue());
                str.append("\n");
            }

            long deleteMarker = scannerModule.get("DeleteMarker")==null ? -1 :
                    Long.parseLong(scannerModule.get("DeleteMarker"));
            long returnKvs = scannerModule.get("ReturnedKVs")==null ? -1 :
                    Long.parseLong(scannerModule.get("ReturnedKVs"));
            long scannedKvs = scannerModule.get("ScannedKVs")==null ? -1 :
                    Long.parseLong(scannerModule.get("ScannedKVs"));
            long responseSize = scannerModule.get("ResponseSize")==null ? -1 :
                    Long.parseLong(scannerModule.get("ResponseSize"));

            // More than 0.5 delete markers per returned KV triggers a warning, for example 60
            // markers for 100 returned KVs (0.6). Zero returned KVs gives a ratio of 0, so no
            // warning.
            double deleteMarkerRatio = returnKvs == 0 ? 0 : (double)deleteMarker / returnKvs;
            if(deleteMarker != -1 && deleteMarkerRatio > 0.5) {
                str.append("* scanned range may has too many delete marker, please check\n");
            }

            // A scanned-to-returned ratio above 1.5 triggers a warning, for example 200 scanned
            // for 100 returned (2.0).
            double scanKvsRatio = returnKvs == 0 ? 0 : (double)scannedKvs / returnKvs;
            if(scannedKvs != -1 && scanKvsRatio > 1.5) {
                str.append("* this scan may filter too many data, please check your query\n");
            }

            // A missing ResponseSize, read as -1, never exceeds this limit.
            if(responseSize > 1048576) {
                str.append("* response size may too large, please check your query\n");
            }
        }

        return str.toString();
    }

    /**
     * For each module the item count is written first, then the module name, then the key/value
     * pairs, and the reader depends on this exact order. The stream is closed before toByteArray
     * so all data is flushed. out is then set to null so the finally block does not close it a
     * second time, while a failure earlier still closes it there.
     */
    public byte[] explainAnalyzeResultToBytes() throws IOException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteStream);
        try {
            // write all module info, e.g. Scanner, System, ...
            WritableUtils.writeVInt(out, result.size());
            for(Map.Entry<String, Map<String, String>> entry: result.entrySet()) {
                // write item size in each module
                WritableUtils.writeVInt(out, entry.getValue().size());

                // write module name, e.g. Scanner, System, ...
                WritableUtils.writeString(out, entry.getKey());

                // write item info in the module
                for(Map.Entry<String, String> value : entry.getValue().entrySet()) {
                    // write item key, e.g. DeleteMarker, CPU, ...
                    WritableUtils.writeString(out, value.getKey());
                    // write item value
                    WritableUtils.writeString(out, value.getValue());
                }
            }
            out.close();
            byte[] ret = byteStream.toByteArray();

            out = null;
            return ret;
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Replaces the whole map with the decoded one instead of merging into it. It reads the layout
     * written by explainAnalyzeResultToBytes, where a module's item count comes before its name,
     * and a null array fails when its length is read.
     */
    public void explainAnalyzeResultFromBytes(byte[] mapBytes) throws IOException {
        DataInputBuffer in = new DataInputBuffer();
        try {
            in.reset(mapBytes, 0, mapBytes.length);
            // read total module size
            int size = WritableUtils.readVInt(in);
            result = new HashMap<>(size);

            // read module info one by one
            for(int i=0; i<size; i++) {
                // read item size in the module
                int elemSize = WritableUtils.readVInt(in);

                // read module name
                String module = WritableUtils.readString(in);

                // The module map is put into the result before it is filled, so a read error
                // partway through a module leaves a partly filled map behind.
                Map<String, String> tmp = new HashMap<>(elemSize);

                result.put(module, tmp);

                for(int j=0; j<elemSize; j++) {
                    String key = WritableUtils.readString(in);
                    String value = WritableUtils.readString(in);
                    tmp.put(key, value);
                }
            }
        } finally {
            in.close();
        }
    }

    /**
     * Prints each module name on its own line followed by key:value lines, in the maps' iteration
     * order.
     */
    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        for(Map.Entry<String, Map<String, String>> entry: result.entrySet()) {
            str.append(entry.getKey() + "\n");
            Map<String, String> val = entry.getValue();
            for(Map.Entry<String, String> valueEntr : val.entrySet()) {
                str.append(valueEntr.getKey() + ":" + valueEntr.getValue() + "\n");
            }
        }
        return str.toString();
    }
}
