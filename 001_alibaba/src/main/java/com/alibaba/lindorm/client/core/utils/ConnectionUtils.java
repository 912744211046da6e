/*
 * Helpers for the client's connection layer. getPauseTime computes a retry delay by scaling a base
 * pause with the constant RETRY_BACKOFF multiplier table. The two isServerlessMode checks decide
 * serverless mode by comparing server ports with the port configured under
 * lindorm.rpc.serverless.port, falling back to the library default.
 */
package com.alibaba.lindorm.client.core.utils;

import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.LindormClientConstants;
import com.alibaba.lindorm.client.core.ipc.LDServerAddress;

import java.util.List;

public class ConnectionUtils {

    /**
     * Multiplies the base pause by the RETRY_BACKOFF entry for this attempt; a tries value at or
     * past the end of the table reuses the last entry, so the delay stops growing. For example,
     * with a five-entry table and tries=9, index 4 is used.
     */
    public static long getPauseTime(long pause, int tries) {
        int ntries = tries;
        if (ntries >= LindormClientConstants.RETRY_BACKOFF.length)
            ntries = LindormClientConstants.RETRY_BACKOFF.length - 1;

        return pause * LindormClientConstants.RETRY_BACKOFF[ntries];
    }

    /**
     * judge is serverless mode by checking that every ServerAddress in the list uses the serverless port
     */
    public static boolean isServerlessMode(LindormClientConfig config, List<LDServerAddress> serverAddresses) {
        // A null or empty list never counts as serverless.
        if (serverAddresses == null || serverAddresses.size() == 0) {
            return false;
        }

        int serverlessPort = config.getInt("lindorm.rpc.serverless.port", LindormClientConstants.DEFAULT_LINDOM_RPC_SERVERLESS_PORT);
        // One address on a different port makes the whole list non-serverless, so the result is
        // true only when every port matches.
        for (LDServerAddress address : serverAddresses) {
            if (address.getPort() != serverlessPort) {
                return false;
            }
        }
        return true;
    }

    /**
     * judge is serverless mode by checking ServerAddress's port
     */
    public static boolean isServerlessMode(LindormClientConfig config, LDServerAddress serverAddresses) {
        // The address must be non-null because its port is read directly.
        int serverlessPort = config.getInt("lindorm.rpc.serverless.port", LindormClientConstants.DEFAULT_LINDOM_RPC_SERVERLESS_PORT);
        if (serverAddresses.getPort() != serverlessPort) {
            return false;
        }
        return true;
    }

}
