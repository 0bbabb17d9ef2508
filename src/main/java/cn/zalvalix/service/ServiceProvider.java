/*
 * Supplies instances that CustomizedServiceLoader merges ahead of its ServiceLoader results.
 */
package cn.zalvalix.service;

import java.util.Collection;

public interface ServiceProvider {
    <S> Collection<S> load(Class<S> serviceClass);
}
