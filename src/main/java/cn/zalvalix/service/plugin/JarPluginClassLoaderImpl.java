package cn.zalvalix.service.plugin;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves classes and resources from every jar directly in one folder, after its parent. A folder
 * that does not exist means no plugins.
 */
public class JarPluginClassLoaderImpl extends PluginClassLoader {
    private static final Logger log = LoggerFactory.getLogger(JarPluginClassLoaderImpl.class);

    private final File directory;
    private URLClassLoader jarLoader;

    public JarPluginClassLoaderImpl(File directory) {
        this.directory = directory;
        reload();
    }

    /**
     * Rescans the folder, so jars added since are served from then on.
     */
    @Override
    public void reload() {
        File[] jars = directory.listFiles((dir, name) -> name.endsWith(".jar"));
        URL[] urls = new URL[jars == null ? 0 : jars.length];
        try {
            for (int i = 0; i < urls.length; i++) {
                urls[i] = jars[i].toURI().toURL();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        jarLoader = new URLClassLoader(urls, getParent());
        log.debug("Loading {} plugin jars from {}", urls.length, directory);
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        return jarLoader.loadClass(name);
    }

    @Override
    protected URL findResource(String name) {
        return jarLoader.findResource(name);
    }

    @Override
    protected Enumeration<URL> findResources(String name) throws IOException {
        return jarLoader.findResources(name);
    }
}
