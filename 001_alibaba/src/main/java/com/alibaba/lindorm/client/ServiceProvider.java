package com.alibaba.lindorm.client;

import com.alibaba.lindorm.client.exception.LindormException;

/**
 * The provider of services
 */
public interface ServiceProvider {

    /**
     * Create a {@link TableService}
     *
     * @param properties the configure
     * @return the {@link TableService} instance
     * @throws LindormException if fail to create {@link TableService} instance
     */
    public TableService createTableService(LindormClientConfig properties) throws LindormException;

    /**
     * Create a {@link TableService}
     *
     * @param properties the configure
     * @param id         the id
     * @return the {@link TableService} instance
     * @throws LindormException if fail to create {@link TableService} instance
     * @see #createTableService(LindormClientConfig)
     */
    public TableService createTableService(LindormClientConfig properties, String id) throws LindormException;

    /**
     * Create a {@link WideColumnService}
     *
     * @param properties the configure
     * @return the {@link WideColumnService} instance
     * @throws LindormException if fail to create {@link WideColumnService} instance
     */
    public WideColumnService createWideColumnService(LindormClientConfig properties) throws LindormException;

    /**
     * Create a {@link WideColumnService}
     *
     * @param properties the configure
     * @param id         the id
     * @return the {@link WideColumnService} instance
     * @throws LindormException if fail to create {@link WideColumnService} instance
     * @see #createWideColumnService(LindormClientConfig)
     */
    public WideColumnService createWideColumnService(LindormClientConfig properties, String id) throws LindormException;

    /**
     * Create a {@link FeedStreamService}
     *
     * @param properties the configure
     * @return the {@link FeedStreamService} instance
     * @throws LindormException if fail to create {@link FeedStreamService} instance
     */
    public FeedStreamService createFeedStreamService(LindormClientConfig properties) throws LindormException;

    /**
     * Create a {@link FeedStreamService}
     *
     * @param properties the configure
     * @param id         the id
     * @return the {@link FeedStreamService} instance
     * @throws LindormException if fail to create {@link FeedStreamService} instance
     * @see #createFeedStreamService(LindormClientConfig)
     */
    public FeedStreamService createFeedStreamService(LindormClientConfig properties, String id) throws LindormException;

    /**
     * Create a {@link AdminService}
     *
     * @param properties the configure
     * @return the {@link AdminService} instance
     * @throws LindormException if fail to create {@link AdminService} instance
     */
    public AdminService createAdminService(LindormClientConfig properties) throws LindormException;

    /**
     * Create a {@link AdminService}
     *
     * @param properties the configure
     * @param id         the id
     * @return the {@link AdminService} instance
     * @throws LindormException if fail to create {@link AdminService} instance
     * @see #createAdminService(LindormClientConfig)
     */
    public AdminService createAdminService(LindormClientConfig properties, String id) throws LindormException;

    /**
     * Create a {@link ExporterService}
     *
     * @param properties the configure
     * @return the {@link ExporterService} instance
     * @throws LindormException if fail to create {@link ExporterService} instance
     */
    public ExporterService createExporterService(LindormClientConfig properties) throws LindormException;

    /**
     * Create a {@link ExporterService}
     *
     * @param properties the configure
     * @param id         the id
     * @return the {@link ExporterService} instance
     * @throws LindormException if fail to create {@link ExporterService} instance
     * @see #createExporterService(LindormClientConfig)
     */
    public ExporterService createExporterService(LindormClientConfig properties, String id) throws LindormException;

    /**
     * Create a {@link SystemService}
     *
     * @param properties the configure
     * @return the {@link SystemService} instance
     * @throws LindormException if fail to create {@link SystemService} instance
     */
    public SystemService createSystemService(LindormClientConfig properties) throws LindormException;

    /**
     * Create a {@link SystemService}
     *
     * @param properties the configure
     * @param id         the id
     * @return the {@link SystemService} instance
     * @throws LindormException if fail to create {@link SystemService} instance
     * @see #createSystemService(LindormClientConfig)
     */
    public SystemService createSystemService(LindormClientConfig properties, String id) throws LindormException;

    /**
     * Create a {@link SearchAdminService}
     *
     * @param properties the configure
     * @return the {@link SearchAdminService} instance
     * @throws LindormException if fail to create {@link SearchAdminService} instance
     */
    public SearchAdminService createSearchAdminService(LindormClientConfig properties) throws LindormException;

    /**
     * Create a {@link SearchAdminService}
     *
     * @param properties the configure
     * @param id         the id
     * @return the {@link SearchAdminService} instance
     * @throws LindormException if fail to create {@link SearchAdminService} instance
     * @see #createSearchAdminService(LindormClientConfig)
     */
    public SearchAdminService createSearchAdminService(LindormClientConfig properties, String id) throws LindormException;
}
