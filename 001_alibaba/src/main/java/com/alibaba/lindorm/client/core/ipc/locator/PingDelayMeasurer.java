/*
 * Measures the round-trip delay to a server host, in nanoseconds, and falls back to the system
 * ping command when ICMP reachability fails. getProbeDelay first tries InetAddress.isReachable. On
 * Linux, Mac or SunOS a failed attempt is handed to getDelayByCMD, which runs the command and
 * parses the reported time. On other systems a failed attempt returns Long.MAX_VALUE. The
 * probeTimeout field and the config field are inherited from DelayMeasurer and are set in
 * onConfigChange, which the constructor calls before any probe can run.
 */
package com.alibaba.lindorm.client.core.ipc.locator;

import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.LindormClientConstants;
import com.alibaba.lindorm.client.core.ipc.LDServerAddress;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Ping -based DelayMeasurer.
 * If we are running on linux-like system, we will execute system's ping tool while icmp is not reachable.
 */
public class PingDelayMeasurer extends DelayMeasurer {
    private static final Log         LOG                 = LogFactory.getLog(PingDelayMeasurer.class.getName());

    private static final String      OS                  = System.getProperty("os.name");

    /**
     * Evaluated once at class load from os.name; only these name prefixes get the command-line
     * fallback.
     */
    private static final boolean     PING_TOOL_AVAILABLE = OS.startsWith("Linux") || OS.startsWith("Mac")
                                                           || OS.startsWith("SunOS");

    // Pattern of output of Unix/Linux
    private static final Pattern     UNIX_PING_TIME_PATTERN = Pattern.compile(".*?([\\d.]+)\\s?ms.*");

    public PingDelayMeasurer(LindormClientConfig config) {
        super(config);
        // probeTimeout must be set before the first probe, so the constructor applies the config
        // right away.
        onConfigChange(config);
    }

    /**
     * measure the delay with ICMP protocol, use ping tool if running on linux or unix
     */
    @Override
    public long getProbeDelay(LDServerAddress address) throws IOException {
        // The name is resolved before the clock starts, so lookup time is not counted; an unknown
        // host throws UnknownHostException, which is an IOException, out of this method.
        InetAddress inetAddress = InetAddress.getByName(address.getHostname());
        long start = System.nanoTime();
        // probeTimeout is in milliseconds, the unit isReachable expects.
        if (!inetAddress.isReachable(probeTimeout)) {
            if (PING_TOOL_AVAILABLE) {
                // The time already spent in isReachable is discarded; the delay comes only from
                // the ping command.
                return getDelayByCMD(inetAddress);
            } else {
                return Long.MAX_VALUE;
            }
        }
        // The result includes the whole isReachable call.
        return System.nanoTime() - start;
    }

    @Override
    public void onConfigChange(LindormClientConfig config) {
        this.config = config;
        // Timeout in milliseconds, 1000 if the key is absent.
        this.probeTimeout = config.getInt("lindorm.rpc.idc.ping.timeout", LindormClientConstants.RPC_IDC_PING_TIMEOUT_DEFAULT);
    }

    /**
     * measure the delay by system ping command
     */
    public long getDelayByCMD(InetAddress inetAddress) throws IOException {
        // Use the system ping command in case the InetAddress failed to detect the reachability.
        int timeoutInSeconds = Math.max((int) Math.ceil(probeTimeout / 1000.0F), 1);
        // The -W value is whole seconds, rounded up and at least 1: a probeTimeout of 1500 gives
        // 2, 200 gives 1, and 0 gives 0 raised to 1.
        StringBuilder cmd = new StringBuilder("ping -c 1 ");
        cmd.append("-W ").append(" ").append(timeoutInSeconds).append(" ").append(inetAddress.getHostName());

        long start = System.nanoTime();
        // Runtime.exec(String) splits the command on whitespace, so repeated spaces produce no
        // empty arguments.
        Process process = Runtime.getRuntime().exec(cmd.toString());
        try {
            // waitFor blocks until ping exits, and an exit code of 0 means a reply arrived.
            if (process.waitFor() == 0) {
                // Measured from just before exec, so process start-up is included; this is used
                // only when no output line matches.
                long costInNano = System.nanoTime() - start;

                BufferedReader inputStream = new BufferedReader(new InputStreamReader(process.getInputStream()));

                String line;
                while ((line = inputStream.readLine()) != null) {
                    // The first line whose text matches wins, which is normally the reply line
                    // ahead of the summary lines.
                    final Matcher matcher = UNIX_PING_TIME_PATTERN.matcher(line);
                    if (!matcher.matches()) {
                        continue;
                    }
                    // For a line ending in "time=0.512 ms" the captured text is "0.512", which
                    // becomes 512000 ns.
                    final float ms = Float.parseFloat(matcher.group(1));
                    // Converts to nanos.
                    return (long) (ms * 1000.0f * 1000.0f);
                }
                return costInNano;
            } else {
                // On a nonzero exit, stdout lines are concatenated without separators into the
                // exception message.
                BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                throw new IOException(inetAddress.getHostName() + " is not reachable by unix ping, " + sb);
            }
        } catch (InterruptedException e) {
            // An interrupt while waiting surfaces as an IOException naming the host.
            throw new IOException("Interrupted when pinging " + inetAddress.getHostName());
        } finally {
            // Ends the process and closes its pipes.
            process.destroy();
        }
    }
}
