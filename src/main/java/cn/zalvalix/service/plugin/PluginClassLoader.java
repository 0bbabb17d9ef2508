/*
 * A class loader whose reload() is triggered by CustomizedServiceLoader.reload().
 */
package cn.zalvalix.service.plugin;

public abstract class PluginClassLoader extends ClassLoader {
    public abstract void reload();

}
