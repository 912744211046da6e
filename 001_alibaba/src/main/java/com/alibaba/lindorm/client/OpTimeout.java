package com.alibaba.lindorm.client;

/**
 * The operation timeout setting
 */
public interface OpTimeout {

    /**
     * Get the operation timeout (ms)
     *
     * @return the timeout
     */
    public int getOperationTimeout();

    /**
     * Set the operation timeout (ms)
     *
     * @param timeoutMS the timeout
     */
    public void setOperationTimeout(int timeoutMS);

    /**
     * Get the glitch timeout (ms)
     *
     * @return the timeout
     */
    public int getGlitchTimeout();

    /**
     * Set the glitch timeout (ms)
     *
     * @param timeoutMS the timeout
     */
    public void setGlitchTimeout(int timeoutMS);

    /**
     * Get the rpc timeout(ms)
     *
     * @return the timeout
     */
    public int getRpcTimeout();

    /**
     * Set the rpc timeout(ms)
     *
     * @param timeoutMS the timeout
     */
    public void setRpcTimeout(int timeoutMS);

}
