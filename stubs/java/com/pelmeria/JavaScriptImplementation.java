// Stand-in for the JavaScript runtime's annotation naming the script file that implements a class.
package com.pelmeria;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JavaScriptImplementation {
    String javaScriptFile();
}
