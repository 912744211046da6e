/*
 * Measures the delay to a server as the time taken to open a TCP connection to its host and port.
 * The connect timeout comes from config in onConfigChange, 3000 ms by default. Any connect
 * failure, including a timeout, returns Long.MAX_VALUE instead of throwing.
 */
package com.alibaba.lindorm.client.core.ipc.locator;

import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.LindormClientConstants;
import com.alibaba.lindorm.client.core.ipc.LDServerAddress;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * Telnet-based DelayMeasurer
 */
public class TelnetDelayMeasurer extends DelayMeasurer {

    public TelnetDelayMeasurer(LindormClientConfig config) {
        super(config);
        onConfigChange(config);
    }

    @Override
    public long getProbeDelay(LDServerAddress address) throws IOException {
        Socket socket = null;
        // The clock starts before the InetSocketAddress is built, so resolving the host name
        // counts toward the delay.
        long start = System.nanoTime();
        try {
            socket = new Socket();
            SocketAddress endpoint = new InetSocketAddress(address.getHostname(), address.getPort());
            socket.connect(endpoint, probeTimeout);
            return System.nanoTime() - start;
        } catch (IOException e) {
            return Long.MAX_VALUE;
        } finally {
            if (socket != null) {
                // close can still throw IOException out of the method after a successful connect.
                socket.close();
            }
        }
    }

    @Override
    public void onConfigChange(LindormClientConfig config) {
        this.config = config;
        this.probeTimeout = config.getInt("lindorm.rpc.idc.telnet.timeout", LindormClientConstants.RPC_IDC_TELNET_TIMEOUT_DEFAULT);
    }
}
