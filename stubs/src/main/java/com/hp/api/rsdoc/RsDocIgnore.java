// Stand-in for the SDN controller SDK: com.hp.api.rsdoc.RsDocIgnore.
package com.hp.api.rsdoc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a REST resource class or method that the RS-doc generator leaves out.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface RsDocIgnore {
}
