/*
 * Builds the client's service objects from a configuration. Each nested holder class has two
 * static create methods, one plain and one taking a service name. Both first get a ServiceProvider
 * through getServiceProvider and then pass the same arguments to the matching create method on it.
 * getServiceProvider reads an implementation class name from the configuration and builds that
 * class by reflection, so callers never name a concrete provider. Nothing is kept between calls:
 * every create builds a new provider, and any failure while finding or building it reaches the
 * caller as a LindormException.
 */
package com.alibaba.lindorm.client;

import com.alibaba.lindorm.client.exception.LindormException;

import java.lang.reflect.Constructor;

/**
 * 此类的主要功能为定位指定的{@link ServiceProvider}具体实现，获取并创建{@link TableService}、{@link SystemService}等
 */
public class LindormServiceProvider {

    /**
     * The service provider of {@link TableService}
     */
    public static class TableServiceProvider {

        /**
         * Create a {@link TableService} with configuration
         *
         * @param config the configuration
         * @return a {@link TableService} instance
         * @throws LindormException lindorm exception
         */
        public static TableService create(LindormClientConfig config) throws LindormException {
            // The provider is resolved again on every call, not cached, so the implementation
            // class always comes from the config passed to this call. The cost is one reflective
            // construction per service created.
            ServiceProvider provider = getServiceProvider(config);
            // The same config object supplies both the provider class key and the service
            // settings. A LindormException thrown by the provider itself passes through here
            // unwrapped, because this method has no try block.
            return provider.createTableService(config);
        }

        /**
         * Create a {@link TableService} with configuration
         *
         * @param config      the configuration
         * @param serviceName service name
         * @return a {@link TableService} instance
         * @throws LindormException lindorm exception
         * @see #create(LindormClientConfig)
         */
        public static TableService create(LindormClientConfig config, String serviceName) throws LindormException {
            // The provider is chosen exactly as in the one-argument form; serviceName plays no
            // part in that choice.
            ServiceProvider provider = getServiceProvider(config);
            // serviceName arrives at the provider as its id parameter, and its meaning is left to
            // that provider.
            return provider.createTableService(config, serviceName);
        }
    }

    /**
     * The service provider of {@link WideColumnService}
     */
    public static class WideColumnServiceProvider {

        /**
         * Create a {@link WideColumnService} with configuration
         *
         * @param config the configuration
         * @return a {@link WideColumnService} instance
         * @throws LindormException lindorm exception
         */
        public static WideColumnService create(LindormClientConfig config) throws LindormException {
            // Each holder resolves its own provider, so a WideColumnService and a TableService
            // built from one config come from two separate provider instances.
            ServiceProvider provider = getServiceProvider(config);
            // The result is returned unchecked, so whatever the provider gives back, null
            // included, reaches the caller as is.
            return provider.createWideColumnService(config);
        }

        /**
         * Create a {@link WideColumnService} with configuration
         *
         * @param config      the configuration
         * @param serviceName service name
         * @return a {@link WideColumnService} instance
         * @throws LindormException lindorm exception
         * @see #create(LindormClientConfig)
         */
        public static WideColumnService create(LindormClientConfig config, String serviceName) throws LindormException {
            // A null config already fails inside getServiceProvider, before serviceName is looked
            // at, and surfaces as a LindormException.
            ServiceProvider provider = getServiceProvider(config);
            return provider.createWideColumnService(config, serviceName);
        }
    }

    /**
     * The service provider of {@link FeedStreamService}
     */
    public static class FeedStreamServiceProvider {

        /**
         * Create a {@link FeedStreamService} with configuration
         *
         * @param config the configuration
         * @return a {@link FeedStreamService} instance
         * @throws LindormException lindorm exception
         */
        public static FeedStreamService create(LindormClientConfig config) throws LindormException {
            // Same two steps, a provider lookup and then delegation, with no extra handling of the
            // provider's own exceptions.
            ServiceProvider provider = getServiceProvider(config);
            return provider.createFeedStreamService(config);
        }

        /**
         * Create a {@link FeedStreamService} with configuration
         *
         * @param config      the configuration
         * @param serviceName service name
         * @return a {@link FeedStreamService} instance
         * @throws LindormException lindorm exception
         * @see #create(LindormClientConfig)
         */
        public static FeedStreamService create(LindormClientConfig config, String serviceName) throws LindormException {
            // As in every other holder, the requested service type has no influence on which
            // provider class is loaded.
            ServiceProvider provider = getServiceProvider(config);
            return provider.createFeedStreamService(config, serviceName);
        }
    }

    /**
     * The service provider of {@link AdminService}
     */
    public static class AdminServiceProvider {

        /**
         * Create a {@link AdminService} with configuration
         *
         * @param config the configuration
         * @return a {@link AdminService} instance
         * @throws LindormException lindorm exception
         */
        public static AdminService create(LindormClientConfig config) throws LindormException {
            // Admin services are built by the same configured provider class as all other service
            // types.
            ServiceProvider provider = getServiceProvider(config);
            return provider.createAdminService(config);
        }

        /**
         * Create a {@link AdminService} with configuration
         *
         * @param config      the configuration
         * @param serviceName service name
         * @return a {@link AdminService} instance
         * @throws LindormException lindorm exception
         * @see #create(LindormClientConfig)
         */
        public static AdminService create(LindormClientConfig config, String serviceName) throws LindormException {
            // Building an admin service with a name still builds a fresh provider first.
            ServiceProvider provider = getServiceProvider(config);
            return provider.createAdminService(config, serviceName);
        }
    }

    /**
     * The service provider of {@link ExporterService}
     */
    public static class ExporterServiceProvider {

        /**
         * Create a {@link ExporterService} with configuration
         *
         * @param config the configuration
         * @return a {@link ExporterService} instance
         * @throws LindormException lindorm exception
         */
        public static ExporterService create(LindormClientConfig config) throws LindormException {
            // Exporter services follow the same lookup; a bad provider class fails here before any
            // exporter code runs.
            ServiceProvider provider = getServiceProvider(config);
            return provider.createExporterService(config);
        }

        /**
         * Create a {@link ExporterService} with configuration
         *
         * @param config      the configuration
         * @param serviceName service name
         * @return a {@link ExporterService} instance
         * @throws LindormException lindorm exception
         * @see #create(LindormClientConfig)
         */
        public static ExporterService create(LindormClientConfig config, String serviceName) throws LindormException {
            ServiceProvider provider = getServiceProvider(config);
            return provider.createExporterService(config, serviceName);
        }
    }

    /**
     * The service provider of {@link SystemService}
     */
    public static class SystemServiceProvider {

        /**
         * Create a {@link SystemService} with configuration
         *
         * @param config the configuration
         * @return a {@link SystemService} instance
         * @throws LindormException lindorm exception
         */
        public static SystemService create(LindormClientConfig config) throws LindormException {
            // System services resolve the provider the same way; no state from earlier create
            // calls is reused.
            ServiceProvider provider = getServiceProvider(config);
            return provider.createSystemService(config);
        }

        /**
         * Create a {@link SystemService} with configuration
         *
         * @param config      the configuration
         * @param serviceName service name
         * @return a {@link SystemService} instance
         * @throws LindormException lindorm exception
         * @see #create(LindormClientConfig)
         */
        public static SystemService create(LindormClientConfig config, String serviceName) throws LindormException {
            ServiceProvider provider = getServiceProvider(config);
            return provider.createSystemService(config, serviceName);
        }
    }

    /**
     * The service provider of {@link SearchAdminService}
     */
    public static class SearchAdminServiceProvider {

        /**
         * Create a {@link SearchAdminService} with configuration
         *
         * @param config the configuration
         * @return a {@link SearchAdminService} instance
         * @throws LindormException lindorm exception
         */
        public static SearchAdminService create(LindormClientConfig config) throws LindormException {
            // Search admin services use the same configured provider as the table services.
            ServiceProvider provider = getServiceProvider(config);
            return provider.createSearchAdminService(config);
        }

        /**
         * Create a {@link SearchAdminService} with configuration
         *
         * @param config      the configuration
         * @param serviceName service name
         * @return a {@link SearchAdminService} instance
         * @throws LindormException lindorm exception
         * @see #create(LindormClientConfig)
         */
        public static SearchAdminService create(LindormClientConfig config, String serviceName) throws LindormException {
            // The two-argument form differs only in passing serviceName on as the id.
            ServiceProvider provider = getServiceProvider(config);
            return provider.createSearchAdminService(config, serviceName);
        }
    }

    /**
     * Instantiate the {@link ServiceProvider} implementation named in the configuration,
     * falling back to the default implementation.
     */
    public static ServiceProvider getServiceProvider(LindormClientConfig config) throws LindormException {
        try {
            // The class is looked up under the key lindorm.service.provider.impl, with
            // DefaultServiceProviderImpl as the fallback. A null config throws
            // NullPointerException here, and the catch below turns it into a LindormException.
            Class<?> serviceProviderClass = config.getClass("lindorm.service.provider.impl",
                    "com.alibaba.lindorm.client.DefaultServiceProviderImpl");
            // getDeclaredConstructor() finds only a no-argument constructor declared by the class
            // itself. A class that has only constructors with parameters fails here with
            // NoSuchMethodException.
            Constructor<?> meth = serviceProviderClass.getDeclaredConstructor();
            // This makes a private or package-private no-argument constructor usable, so an
            // implementation need not expose a public one.
            meth.setAccessible(true);
            // The cast throws ClassCastException when the configured class does not implement
            // ServiceProvider; as a RuntimeException it is still caught below. Exceptions thrown
            // by the constructor itself arrive wrapped in InvocationTargetException.
            return (ServiceProvider) meth.newInstance();
        } catch (Exception e) {
            // Every failure, checked or unchecked, reaches the caller as one LindormException
            // built from the caught exception, which is why the create methods declare only that
            // type.
            throw new LindormException(e);
        }
    }
}
