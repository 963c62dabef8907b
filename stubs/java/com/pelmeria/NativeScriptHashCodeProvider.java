// Stand-in for the JavaScript runtime's interface that gives script the base hashCode and equals.
package com.pelmeria;

public interface NativeScriptHashCodeProvider {
    int hashCode__super();

    boolean equals__super(Object other);
}
