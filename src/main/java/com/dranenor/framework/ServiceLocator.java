/*
 * Looks up a service by name and returns it typed as whatever the caller expects.
 */
package com.dranenor.framework;

public interface ServiceLocator {

    <T> T get(String serviceName);

}
