/*
 * Outcome of a function-condition rewrite. isRewriteSuccess is true for SUCCESS and REPLACE, while
 * isReserveExpression is true only for SUCCESS, so REPLACE means the rewrite worked but the
 * original expression is not kept.
 */
package com.alibaba.lindorm.client.core.function;

public enum RewriteStatus {
    SUCCESS, REPLACE, FAILED;

    /**
     * Switching on a null status throws NullPointerException.
     */
    public static boolean isReserveExpression(RewriteStatus status) {
        switch(status) {
        case SUCCESS:
            return true;
        case REPLACE:
            return false;
        default:
            return false;
        }
    }

    public static boolean isRewriteSuccess(RewriteStatus status) {
        switch(status) {
        case SUCCESS:
        case REPLACE:
            return true;
        case FAILED:
            return false;
        default:
            return false;
        }
    }
}
