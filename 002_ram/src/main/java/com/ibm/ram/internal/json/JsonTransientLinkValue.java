package com.ibm.ram.internal.json;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field holding a Link (or a collection of Links) whose linked values JaxbSerializer
 * clears before writing JSON, so only href and title are written. Used on back references that
 * would otherwise write their owner again.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JsonTransientLinkValue {

}
