package org.zennoren.plugins.license.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A REST class or method that answers only when its subject has a valid license; otherwise the
 * request is refused with the message.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface RequiresLicense {
    String message();

    String subject();
}
