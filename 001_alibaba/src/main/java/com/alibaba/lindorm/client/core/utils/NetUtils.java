package com.alibaba.lindorm.client.core.utils;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.Map;

public class NetUtils {

    /**
     * Removes the cached entry of the host from the InetAddress cache before
     * resolving it, so the addresses are looked up again on every call.
     * @param name hostname
     * @return return new InetAddresses every time
     * @throws Exception
     */
    @SuppressWarnings("rawtypes")
    public static InetAddress[] getAllAddressByName(String name) throws Exception {
        Class<InetAddress> klass = InetAddress.class;
        // Delete the host's InetAddresses from the cache
        Field addressCacheField = klass.getDeclaredField("addressCache");
        addressCacheField.setAccessible(true);
        Object addressCache = addressCacheField.get(null);
        Class cacheKlass = addressCache.getClass();
        Field cf = cacheKlass.getDeclaredField("cache");
        cf.setAccessible(true);
        Map<String, Object> cache = (Map<String, Object>) cf.get(addressCache);
        synchronized (addressCache) {
            cache.remove(name);
        }
        InetAddress.getByName(name);
        Object cacheEntry = cache.get(name);

        if (cacheEntry == null) {
            return null;
        }

        // Fall back to the field name "address" if "addresses" is missing.
        Class cacheEntryKlass = cacheEntry.getClass();
        Field addressField = null;
        try {
            addressField = cacheEntryKlass.getDeclaredField("addresses");
        } catch (Exception e) {
            addressField = cacheEntryKlass.getDeclaredField("address");
        }
        addressField.setAccessible(true);
        InetAddress[] addresses = (InetAddress[]) addressField.get(cacheEntry);

        return addresses;
    }
}
