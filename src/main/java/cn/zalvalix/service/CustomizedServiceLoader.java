/*
 * Collects implementations of a service type from the registered providers first and then from a
 * java.util.ServiceLoader, keeping one instance per implementation class name. The provider list
 * and the default plugin loader are static, so every instance shares them. The merged list is
 * built on the first iterator() call and cached until reload() refreshes the plugin loader and the
 * ServiceLoader.
 */
package cn.zalvalix.service;

import cn.zalvalix.service.plugin.JarPluginClassLoaderImpl;
import cn.zalvalix.service.plugin.PluginClassLoader;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @param <S> Service
 */
public final class CustomizedServiceLoader<S> implements Iterable<S>, Serializable {
    /**
     * Shared across all service types; registration order is the order in which iterator()
     * consults providers.
     */
    private static final List<ServiceProvider> providerList = new ArrayList<>();

    private static final Logger log = LoggerFactory.getLogger(CustomizedServiceLoader.class);
    /**
     * The default is read when an instance is constructed, so setLoader only affects loaders
     * created afterwards.
     */
    private static PluginClassLoader loader = new JarPluginClassLoaderImpl(new File("plugins"));

    private final ServiceLoader<S> serviceLoader;
    private final Class<S> serviceClass;
    /**
     * A null value means the next iterator() call rebuilds the merged list.
     */
    private List<S> cachedServices;
    /**
     * Rescanned by reload(); the default at construction unless a loader is given.
     */
    private PluginClassLoader pluginClassLoader = loader;

    /**
     * The ServiceLoader is used as given, and pluginClassLoader keeps the static default read at
     * construction, so reload() refreshes that loader.
     */
    public CustomizedServiceLoader(ServiceLoader<S> serviceLoader, Class<S> serviceClass) {
        this.serviceLoader = serviceLoader;
        this.serviceClass = serviceClass;
    }

    public CustomizedServiceLoader(Class<S> serviceClass, PluginClassLoader pluginClassLoader) {
        this(ServiceLoader.load(serviceClass, pluginClassLoader), serviceClass);
        this.pluginClassLoader = pluginClassLoader;
    }

    public CustomizedServiceLoader(Class<S> serviceClass) {
        this(serviceClass, loader);
    }

    public static PluginClassLoader getLoader() {
        return loader;
    }

    public static void setLoader(PluginClassLoader loader) {
        CustomizedServiceLoader.loader = loader;
    }

    public static <S> CustomizedServiceLoader<S> load(Class<S> serviceClass) {
        return new CustomizedServiceLoader<>(serviceClass);
    }

    public static <S> CustomizedServiceLoader<S> load(Class<S> serviceClass, PluginClassLoader loader) {
        return new CustomizedServiceLoader<>(serviceClass, loader);
    }

    public static void addProvider(ServiceProvider serviceProvider) {
        // Checked with equals, so a provider registered twice is still consulted only once.
        if (providerList.contains(serviceProvider)) {
            return;
        }

        providerList.add(serviceProvider);
    }

    public static void removeProvider(ServiceProvider serviceProvider) {
        providerList.remove(serviceProvider);
    }

    public void reload() {
        // The plugin loader reloads before the ServiceLoader, and clearing the cache forces a
        // rebuild on the next iteration.
        pluginClassLoader.reload();
        serviceLoader.reload();
        cachedServices = null;
    }

    @NotNull
    @Override
    public Iterator<S> iterator() {
        if (cachedServices == null) {
            List<S> serviceList = new ArrayList<>();
            List<String> serviceNameList = new ArrayList<>();
            for (ServiceProvider serviceProvider : providerList) {
                for (S service : serviceProvider.load(serviceClass)) {
                    // Deduplicates by class name: if two providers both yield com.x.Impl, only the
                    // first provider's instance is kept.
                    if (!serviceNameList.contains(service.getClass().getName())) {
                        serviceList.add(service);
                        serviceNameList.add(service.getClass().getName());

                        log.debug("Loading {}@{} by provider {}", service.getClass().getName(), Integer.toHexString(System.identityHashCode(service)), serviceProvider.getClass().getName());
                    }
                }
            }
            // Runs after all providers, so a provider's instance wins over a discovered class with
            // the same name.
            for (S service : serviceLoader) {
                if (!serviceNameList.contains(service.getClass().getName())) {
                    serviceList.add(service);
                    serviceNameList.add(service.getClass().getName());
                }
            }

            cachedServices = serviceList;
        }
        // Repeated calls return the same instances until reload() clears the cache.
        return cachedServices.iterator();
    }
}
