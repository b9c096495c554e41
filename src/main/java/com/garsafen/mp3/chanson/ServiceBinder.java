/*
 * Adds only a type parameter; reference still holds an Object, so clients cast what they get.
 */
package com.garsafen.mp3.chanson;

/**
 * A LocalBinder for a service of type T.
 */
public class ServiceBinder<T> extends LocalBinder {
    public ServiceBinder(T service) {
        super(service);
    }
}
