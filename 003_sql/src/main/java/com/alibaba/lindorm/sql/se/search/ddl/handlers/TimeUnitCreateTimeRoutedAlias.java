/*
 * Builds the Collections API request that creates a time-routed alias, adding the router field's
 * time unit to the parameters the parent request produces. getParams reads the unit each time it
 * is called, so the unit must be set before the request is sent.
 */
package com.alibaba.lindorm.sql.se.search.ddl.handlers;

import com.alibaba.lindorm.search.common.cloud.RouterFieldTimeUnit;
import org.apache.solr.client.solrj.request.CollectionAdminRequest;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.params.SolrParams;

/**
 * Stock solrj's CreateTimeRoutedAlias has no time unit setter: it goes as the
 * router.fieldTimeUnit parameter.
 */
class TimeUnitCreateTimeRoutedAlias extends CollectionAdminRequest.CreateTimeRoutedAlias {
    /**
     * Null until set, and while null the parameter is left out.
     */
    private RouterFieldTimeUnit unit;

    TimeUnitCreateTimeRoutedAlias(String aliasName, String routerField, String start, String interval,
                                  CollectionAdminRequest.Create createCollTemplate) {
        super(aliasName, routerField, start, interval, createCollTemplate);
    }

    void setRouterFieldTimeUnit(RouterFieldTimeUnit unit) {
        this.unit = unit;
    }

    @Override
    public SolrParams getParams() {
        // Wraps the parent's parameters in a modifiable set so that one more can be added.
        ModifiableSolrParams params = new ModifiableSolrParams(super.getParams());
        if (unit != null) {
            params.set("router.fieldTimeUnit", unit.getUnit());
        }
        return params;
    }
}
