/*
 * Partition description that names its router and round-trips through JSON.
 */
package com.alibaba.lindorm.search.client.searchj.partition;

import org.noggit.JSONWriter;

public abstract class Partition implements JSONWriter.Writable {
    public abstract String getRouterName();
    public abstract void read(String json);
}
