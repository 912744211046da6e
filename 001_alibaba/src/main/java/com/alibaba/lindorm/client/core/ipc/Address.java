/*
 * Network endpoint exposed as hostname, port and a combined host-and-port string.
 */
package com.alibaba.lindorm.client.core.ipc;

public interface Address {

    String getHostname();

    int getPort();

    public String getHostAndPort();

}
