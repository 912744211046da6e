package com.alibaba.lindorm.client.acl;

import java.util.ArrayList;
import java.util.List;

/**
 * A permission that can be granted to a user on a namespace or table. The server receives the
 * permissions as their names.
 */
public enum Action {
    READ, WRITE, ADMIN;

    /**
     * The names of the actions, in the order given.
     */
    public static List<String> getStringFromActions(Action... actions) {
        List<String> result = new ArrayList<String>(actions.length);
        for (Action action : actions) {
            result.add(action.name());
        }
        return result;
    }
}
