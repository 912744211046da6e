/*
 * Runs server-sent commands on a dedicated thread. It blocks on the shared queue, parses each
 * entry, runs it against the connection, and hands any result to the connection's config updater,
 * whose single result slot holds one pending result at a time. When that slot is busy it waits and
 * prompts the updater to send the earlier result; failures become UNKNOWN-typed error results.
 * close sets the stop flag and interrupts, so a blocked take or sleep ends the loop.
 */
package com.alibaba.lindorm.client.core.command;

import com.alibaba.lindorm.client.core.ipc.LConnection;
import com.alibaba.lindorm.client.core.utils.StringUtils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Execute queued command
 *
 */
public class CommandExecutor extends Thread {
    private static final Log LOG = LogFactory.getLog(CommandExecutor.class.getName());

    /**
     * Shared by all instances so each executor thread gets a distinct name, the first being
     * ClientCommandExecutor:1.
     */
    private static final AtomicLong COMMAND_EXECUTOR_ID = new AtomicLong();

    private LConnection lConnection;

    private LinkedBlockingQueue<CommandExecuteInfo> commandQueue;

    /**
     * Volatile so that a close call from another thread is seen by this loop.
     */
    private volatile boolean isStopped = false;

    // 最大尝试次数
    private int retyNum = 120;

    public CommandExecutor(LConnection lConnection, LinkedBlockingQueue<CommandExecuteInfo> commandQueue) {
        setName("ClientCommandExecutor:" + COMMAND_EXECUTOR_ID.incrementAndGet());
        this.lConnection = lConnection;
        this.commandQueue = commandQueue;
    }

    public void close() {
        this.isStopped = true;
        interrupt();
    }

    @Override
    public void run() {
        while (!this.isStopped) {
            CommandExecuteInfo executeInfo = null;
            try {
                executeInfo = this.commandQueue.take();
                Command command = executeInfo.getCommand();
                CommandResult result = command.run(this.lConnection);
                LOG.info("Finished execute command " + command + " with result " + result);

                if (result != null) {
                    boolean isSent = false;
                    // The slot frees up only after the previous result has been taken; with 120
                    // tries and a 1 s sleep each, a result waits about two minutes at most before
                    // it is dropped.
                    for (int i = 0; i < retyNum; i++) {
                        if (this.lConnection.getConfigUpdater().getCommandResult() == null) {
                            this.lConnection.getConfigUpdater().setCommandResult(result);
                            isSent = true;
                            break;
                        } else {
                            // The first busy check only sleeps; later ones also prompt the
                            // updater, because the earlier result may still be waiting to go out.
                            if (i > 0) {
                                // Notify config updater again
                                this.lConnection.getConfigUpdater().updateNow();
                            }

                            // Wait for last result to be sent
                            Thread.sleep(1000);
                        }
                    }

                    if (!isSent) {
                        LOG.debug("dropped command result " + result);
                    } else {
                        // Notify config updater to send result
                        this.lConnection.getConfigUpdater().updateNow();
                    }
                }
            } catch (InterruptedException ie) {
                // Raised from take or sleep once close interrupts the thread; the loop exits here
                // even if isStopped was never set.
                LOG.debug("CommandExecutor is interrupted!");
                break;
            } catch (Throwable t) {
                // executeInfo stays null when take itself failed, and then there is no command id
                // to attach an error result to.
                if (executeInfo != null) {
                    LOG.debug("Error happened when executing " + executeInfo, t);
                    // The error result is stored only when the slot is empty, otherwise it is
                    // lost; unlike the success path, no updateNow follows.
                    if (this.lConnection.getConfigUpdater().getCommandResult() == null) {
                        // Command id is not retrieved from command object
                        CommandResult result = new CommandResult(
                            StringUtils.stringifyException(t), Command.Type.UNKNOWN,
                            executeInfo.getCommandID());
                        this.lConnection.getConfigUpdater().setCommandResult(result);
                    }
                }
            }
        }

        LOG.info(getName() + " exits");
    }
}
