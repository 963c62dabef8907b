package org.fenberex.dialmyapp.util;

import android.text.TextUtils;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.company.CompanyPhone;

/**
 * Runs the interception rules that profiles carry, with Mozilla Rhino.
 */
public class RhinoHelper {
    private static final String RULE = "intercept-rule";

    /**
     * Evaluates the phone's "intercept-rule", else its profile's: a JavaScript expression over
     * number (as dialled), profile (its name) and phone (its JSON). No rule, or a rule that fails,
     * lets the call be intercepted.
     */
    public static boolean shouldDoInterception(BaseApplication application, String number, CompanyPhone phone) {
        // A phone that has the key, even with an empty value, hides the profile's rule, and an
        // empty rule intercepts.
        String rule = phone.getJSON().optString(RULE, phone.companyProfile.getJSON().optString(RULE));
        if (TextUtils.isEmpty(rule)) {
            return true;
        }
        Context cx = Context.enter();
        try {
            // interpreted: no bytecode can be generated on Android
            cx.setOptimizationLevel(-1);
            // Standard JavaScript objects, without access to Java packages or classes.
            Scriptable scope = cx.initSafeStandardObjects();
            ScriptableObject.putProperty(scope, "number", number);
            ScriptableObject.putProperty(scope, "profile", phone.companyProfile.getName());
            // The phone JSON is evaluated as an object literal; the parentheses keep "{" from
            // being read as a block.
            ScriptableObject.putProperty(scope, "phone", cx.evaluateString(scope, "(" + phone.getJSON() + ")", "phone", 1, null));
            // Follows JavaScript truthiness: 0, "", null and undefined give false.
            return Context.toBoolean(cx.evaluateString(scope, rule, RULE, 1, null));
        } catch (RuntimeException e) {
            application.e("intercept-rule of " + phone.companyProfile.getName() + " failed", e);
            return true;
        } finally {
            // Every enter needs an exit on the same thread, also after a failure.
            Context.exit();
        }
    }
}
