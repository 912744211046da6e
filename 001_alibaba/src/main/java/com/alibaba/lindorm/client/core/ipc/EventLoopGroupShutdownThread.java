package com.alibaba.lindorm.client.core.ipc;

import com.alibaba.lindorm.thirdparty.netty.channel.EventLoopGroup;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Shuts a netty event loop group down from a thread of its own, so that a connection can release
 * its group even when the close starts on one of that group's event loop threads.
 */
public class EventLoopGroupShutdownThread extends Thread {
    private static final Log LOG = LogFactory.getLog(EventLoopGroupShutdownThread.class.getName());

    private final EventLoopGroup group;

    public EventLoopGroupShutdownThread(EventLoopGroup group) {
        this.group = group;
        setName("EventLoopGroupShutdownThread");
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            group.shutdownGracefully().syncUninterruptibly();
        } catch (Throwable t) {
            LOG.warn("Error happened when shutting down event loop group " + group, t);
        }
    }
}
