/*
 * Tests CustomizedServiceLoader by compiling a small Supplier class at run time, packaging it with
 * its service registration into a jar, and loading it through JarPluginClassLoaderImpl alongside
 * stub ServiceProviders. Providers are registered through static methods, so that state outlives
 * each test; every test that adds one removes it in a finally block.
 */
package cn.zalvalix.service;

import cn.zalvalix.service.plugin.JarPluginClassLoaderImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

public class CustomizedServiceLoaderTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Compiles a Supplier named className and jars it, with its META-INF/services file, into dir.
     */
    private void writePluginJar(File dir, String className) throws Exception {
        // With no output option, the compiler writes the class file next to its source, which is
        // where the jar step reads it from.
        File src = temp.newFolder();
        File java = new File(src, className + ".java");
        Files.writeString(java.toPath(), "public class " + className
                + " implements java.util.function.Supplier<String> { public String get() { return null; } }");
        // A null stream argument means the compiler uses the standard streams; a result of 0 means
        // it compiled.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, java.getPath()));
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(new File(dir, className + ".jar")))) {
            out.putNextEntry(new JarEntry(className + ".class"));
            out.write(Files.readAllBytes(new File(src, className + ".class").toPath()));
            out.putNextEntry(new JarEntry("META-INF/services/java.util.function.Supplier"));
            // The services file names the provider class, which is in the default package, so the
            // bare class name is its binary name.
            out.write(className.getBytes());
        }
    }

    private static ServiceProvider provider(Object... services) {
        return new ServiceProvider() {
            @Override
            @SuppressWarnings("unchecked")
            public <S> Collection<S> load(Class<S> serviceClass) {
                // The requested service class is ignored, so this stub returns the same objects
                // for any service type.
                return (Collection<S>) List.of(services);
            }
        };
    }

    private static List<String> names(Iterable<?> services) {
        List<String> names = new ArrayList<>();
        // Comparing by class name lets the assertions match jar-loaded services without holding
        // their instances.
        services.forEach(service -> names.add(service.getClass().getName()));
        return names;
    }

    @Test
    public void loadsServicesFromPluginJars() throws Exception {
        File dir = temp.newFolder();
        writePluginJar(dir, "Plugin");
        assertEquals(List.of("Plugin"), names(CustomizedServiceLoader.load(Supplier.class, new JarPluginClassLoaderImpl(dir))));
    }

    @Test
    public void providersComeFirstAndWinTheirClass() throws Exception {
        File dir = temp.newFolder();
        writePluginJar(dir, "Plugin");
        JarPluginClassLoaderImpl plugins = new JarPluginClassLoaderImpl(dir);
        // The instance comes from the same plugin loader passed to load, so it shares the class
        // the jar would supply.
        Object plugin = plugins.loadClass("Plugin").getConstructor().newInstance();
        Supplier<String> own = () -> "own";
        Supplier<String> other = () -> "other";
        ServiceProvider first = provider(own, plugin);
        ServiceProvider second = provider(other);
        CustomizedServiceLoader.addProvider(first);
        CustomizedServiceLoader.addProvider(second);
        // Registering first again is expected to add nothing, since own and plugin each appear
        // once below.
        CustomizedServiceLoader.addProvider(first);
        try {
            CustomizedServiceLoader<Supplier> services = CustomizedServiceLoader.load(Supplier.class, plugins);
            List<Object> loaded = new ArrayList<>();
            services.forEach(loaded::add);
            assertEquals(List.of(own, plugin, other), loaded);

            CustomizedServiceLoader.removeProvider(first);
            services.reload();
            // With first gone, Plugin is expected to come from the jar instead, after the
            // remaining provider's service.
            assertEquals(List.of(other.getClass().getName(), "Plugin"), names(services));
        } finally {
            // first is removed again here so the static registry is left empty even when an
            // assertion above fails.
            CustomizedServiceLoader.removeProvider(first);
            CustomizedServiceLoader.removeProvider(second);
        }
    }

    @Test
    public void reloadFindsJarsAndProvidersAddedSince() throws Exception {
        File dir = temp.newFolder();
        CustomizedServiceLoader<Supplier> services = CustomizedServiceLoader.load(Supplier.class, new JarPluginClassLoaderImpl(dir));
        assertEquals(List.of(), names(services));

        Supplier<String> own = () -> "own";
        ServiceProvider provider = provider(own);
        CustomizedServiceLoader.addProvider(provider);
        try {
            writePluginJar(dir, "Plugin");
            // Neither the new provider nor the new jar is expected to show until reload is called.
            assertEquals(List.of(), names(services));

            services.reload();
            assertEquals(List.of(own.getClass().getName(), "Plugin"), names(services));
        } finally {
            CustomizedServiceLoader.removeProvider(provider);
        }
    }
}
