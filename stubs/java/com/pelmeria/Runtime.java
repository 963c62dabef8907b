// Stand-in for the JavaScript runtime (no engine): it records the objects bound to
// script counterparts and every call handed to script, for a run to read.
package com.pelmeria;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

public class Runtime {
    /** One call handed to script: the bound object, the method name and its arguments. */
    public static final class Call {
        public final Object self;
        public final String method;
        public final Object[] args;

        Call(Object self, String method, Object[] args) {
            this.self = self;
            this.method = method;
            this.args = args;
        }
    }

    private static final Set<Object> instances = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    private static final List<Call> calls = Collections.synchronizedList(new ArrayList<>());
    private static volatile boolean initialized;

    Runtime() {
    }

    public void run() {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void initInstance(Object instance) {
        instances.add(instance);
    }

    public static boolean isBound(Object instance) {
        return instances.contains(instance);
    }

    /** The calls handed to script for one object, oldest first. */
    public static List<Call> callsOn(Object self) {
        List<Call> result = new ArrayList<>();
        synchronized (calls) {
            for (Call call : calls) {
                if (call.self == self) {
                    result.add(call);
                }
            }
        }
        return result;
    }

    /** Records the call; with no engine there is no script result, so it returns null. */
    public static Object callJSMethod(Object self, String method, Class<?> returnType, Object... args) {
        calls.add(new Call(self, method, args));
        return null;
    }
}
