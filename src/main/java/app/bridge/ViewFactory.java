/*
 * Builds a view for a type name and an argument string. The type "mygo.native" is handed to Native
 * with a numeric handle read from the arguments. For other types the arguments are parsed as a
 * JSON object, and empty or unparsable text becomes an empty object. Then typeRegistry is checked
 * for the type.
 */
package app.bridge;

import android.content.Intent;
import android.content.MutableContextWrapper;
import android.view.View;

import dev.mygo.Native;

import java.util.HashMap;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class ViewFactory {

    public static final HashMap nameRegistry = new HashMap();

    public static int flags = 28672;

    public static View createView(final String type, MutableContextWrapper mutableContextWrapper, String args) {
        Intrinsics.checkNotNullParameter(type, "type");
        Intrinsics.checkNotNullParameter(mutableContextWrapper, "context");
        Intrinsics.checkNotNullParameter(args, "args");
        if (type.equals("mygo.native")) {
            Native l = Native.INSTANCE;
            // When the argument text is no number, handle 0 is used.
            Long args2 = StringsKt.toLongOrNull(args);
            return l.view(args2 != null ? args2.longValue() : 0L);
        }
        JSONObject objectOrNull;
        // Empty arguments skip parsing and become an empty object.
        if (args.length() == 0) {
            objectOrNull = null;
        } else {
            Object obj;
            Object objectOrNull2;
            try {
                Object nextValue = new JSONTokener(args).nextValue();
                // Valid JSON that is not an object, such as "[1]" or "5", counts as missing.
                if (nextValue instanceof JSONObject) {
                    obj = (JSONObject) nextValue;
                } else {
                    obj = null;
                }
                objectOrNull2 = obj;
            } catch (Throwable error) {
                // A parse failure is wrapped and then turned into null right below, so bad JSON
                // never escapes as an exception.
                objectOrNull2 = ResultKt.createFailure(error);
            }
            if (objectOrNull2 instanceof Result.Failure) {
                objectOrNull2 = null;
            }
            objectOrNull = (JSONObject)objectOrNull2;
        }
        if (objectOrNull == null) {
            objectOrNull = new JSONObject();
        }
        if (typeRegistry.get(type) != null) {
            throw new ClassCastException();
        } else return null;
    }

    public static final HashMap<Integer, Function2<Integer, Intent, ?>> classRegistry = new HashMap<>();

    public static final HashMap<Integer, Function1<Boolean, ?>> viewRegistry = new HashMap<>();

    public static final HashMap typeRegistry = new HashMap();
}
