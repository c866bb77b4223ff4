/*
 * Two-argument function whose apply may throw any checked exception, so throwing calls can be
 * passed as lambdas.
 */
package com.lanbelor.hl7v3.util;

/**
 * A two-argument function that may throw (e.g. a client call sending a message).
 */
@FunctionalInterface
public interface CheckedBiFunction<T, U, R> {

    R apply(T t, U u) throws Exception;
}
