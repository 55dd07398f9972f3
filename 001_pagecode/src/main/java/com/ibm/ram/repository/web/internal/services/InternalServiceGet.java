package com.ibm.ram.repository.web.internal.services;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of an {@link InternalService} that answers a GET request. The method takes the
 * user and the request's parameters (IUser, Map).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface InternalServiceGet {
}
