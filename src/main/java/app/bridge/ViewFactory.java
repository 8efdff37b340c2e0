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

    public static int nextRequestCode = 28672;

    public static View createView(final String type, MutableContextWrapper context, String args) {
        Intrinsics.checkNotNullParameter(type, "type");
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(args, "args");
        if (type.equals("mygo.native")) {
            // When the argument text is no number, handle 0 is used.
            Long handle = StringsKt.toLongOrNull(args);
            return Native.INSTANCE.view(handle != null ? handle.longValue() : 0L);
        }
        JSONObject objectOrNull;
        // Empty arguments skip parsing and become an empty object.
        if (args.length() == 0) {
            objectOrNull = null;
        } else {
            Object jsonObject;
            Object result;
            try {
                Object nextValue = new JSONTokener(args).nextValue();
                // Valid JSON that is not an object, such as "[1]" or "5", counts as missing.
                if (nextValue instanceof JSONObject) {
                    jsonObject = nextValue;
                } else {
                    jsonObject = null;
                }
                result = jsonObject;
            } catch (Throwable error) {
                // A parse failure is wrapped and then turned into null right below, so bad JSON
                // never escapes as an exception.
                result = ResultKt.createFailure(error);
            }
            if (result instanceof Result.Failure) {
                result = null;
            }
            objectOrNull = (JSONObject)result;
        }
        if (objectOrNull == null) {
            objectOrNull = new JSONObject();
        }
        if (typeRegistry.get(type) != null) {
            throw new ClassCastException();
        } else return null;
    }

    public static final HashMap<Integer, Function2<Integer, Intent, ?>> resultCallbacks = new HashMap<>();

    public static final HashMap<Integer, Function1<Boolean, ?>> permissionCallbacks = new HashMap<>();

    public static final HashMap typeRegistry = new HashMap();
}
