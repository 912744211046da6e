/*
 * Wraps an S3-compatible client built from LindormClientConfig, pointed at the configured blob
 * endpoint with path-style access and static access-key credentials. The constructor also keeps
 * the username, password, pause and retry count for callers to read, and it tags every request
 * with a header naming the local process and host. A plain int reference count with increment,
 * decrement and zero checks supports sharing one instance, and close shuts down the underlying S3
 * client.
 */
package com.alibaba.lindorm.client.core.ipc;

import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.LindormClientConstants;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Random;

public class BlobClient {

    private String userName;
    private String password;
    private int pause;
    private int numRetries;
    private AmazonS3 client;
    public static final String INTERNAL_BLOB_ACCESS_HEADER = "x-lindorm-blob-internal-client";

    public BlobClient(LindormClientConfig config) {
        this.userName = config.get("lindorm.client.username");
        this.password = config.get("lindorm.client.password");
        this.pause = config.getInt("lindorm.rpc.pause.time", LindormClientConstants.RPC_PAUSE_TIME_DEFAULT);
        // Missing keys fall back to a pause of 100 and 5 retries.
        this.numRetries = config.getInt("lindorm.client.retries.number", LindormClientConstants.RETRIES_NUMBER_DEFAULT);
        String header;
        try {
            // Takes the runtime name up to the first '@' and appends '@' and the local host
            // address; if the local host cannot be resolved, only that first part is sent.
            header = ManagementFactory.getRuntimeMXBean().getName().split("@")[0] + '@' + InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            header = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
        }

        // A null signing region is passed with the endpoint, so the endpoint URL alone decides
        // where requests go.
        this.client = AmazonS3ClientBuilder.standard().withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(config.getBlobEndpoint(), null)).withPathStyleAccessEnabled(true).withClientConfiguration(buildClientConfig(config).withHeader("x-lindorm-blob-internal-client", header)).withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(config.getBlobAccessKey(), config.getBlobsecretKey()))).build();
    }

    public void close() {
        if (this.client != null) {
            this.client.shutdown();
        }

    }

    /**
     * Copies the blob connection, socket, request, execution and idle timeouts and the connection
     * cap from the config into the SDK settings.
     */
    private static ClientConfiguration buildClientConfig(LindormClientConfig config) {
        ClientConfiguration configuration = new ClientConfiguration();
        configuration.setConnectionTimeout(config.getBlobConnectionTimeout());
        configuration.setMaxConnections(config.getBlobMaxConnections());
        configuration.setSocketTimeout(config.getBlobSocketTimeout());
        configuration.setRequestTimeout(config.getBlobRequestTimeout());
        configuration.setClientExecutionTimeout(config.getBlobExecuteTimeout());
        configuration.setConnectionMaxIdleMillis(config.getBlobMaxIdleInMills());
        return configuration;
    }

    public String getUserName() {
        return this.userName;
    }

    public String getPassword() {
        return this.password;
    }

    public int getPause() {
        return this.pause;
    }

    public int getNumRetries() {
        return this.numRetries;
    }

    public AmazonS3 getClient() {
        return this.client;
    }

    /**
     * Plain int updates with no locking; concurrent incrCount and desCount calls need outside
     * coordination.
     */
    public void incrCount() {
        ++this.refCount;
    }

    public void desCount() {
        --this.refCount;
    }

    public boolean isZeroRef() {
        return this.refCount == 0;
    }

    /**
     * Adds random ints to the identity hash until the sum is nonzero, then takes the absolute
     * value. Math.abs leaves Integer.MIN_VALUE negative.
     */
    private int generateHashcode() {
        Random random = new Random();

        int hashcode = super.hashCode();
        do {
            hashcode += random.nextInt();
        } while (hashcode == 0);

        return Math.abs(hashcode);
    }

    public int hashCode() {
        return this.hashcode;
    }

    private int refCount;
    /**
     * Field initializers run before the constructor body, so each instance draws its hash once and
     * hashCode never changes afterwards.
     */
    private int hashcode = this.generateHashcode();
}
