// Stand-in for the Chromium annotation that the native engine ships (not served by any registry):
// it marks the Java members that the engine calls by name, so none of them may be renamed.
package org.chromium.base.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a method or constructor that native code calls. */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface CalledByNative {
    /** The inner class name the native side looks the member up in; empty for the outer class. */
    String value() default "";
}
