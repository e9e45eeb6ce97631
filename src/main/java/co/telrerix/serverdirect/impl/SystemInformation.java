/*
 * Looks up StandardField values against the one Context given at construction, and each field's
 * isCacheable decides whether its value is kept in the map or read afresh on every get.
 */
package co.telrerix.serverdirect.impl;

import android.content.Context;

import co.telrerix.serverdirect.api.StandardField;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Values standard fields; a cacheable field is read once and kept, the others at each call.
 */
public class SystemInformation {

    private final Context context;
    private final Map<StandardField, String> cache = new EnumMap<>(StandardField.class);

    public SystemInformation(Context aContext) {
        context = aContext;
    }

    @Nullable
    public synchronized String get(StandardField aField) {
        if (!aField.isCacheable()) {
            return aField.getValue(context);
        }

        // The test is containsKey rather than a null check on get, so a cacheable field whose
        // value is null is still read only once and then answers null from the map. The method is
        // synchronized because EnumMap does no locking of its own.
        if (!cache.containsKey(aField)) {
            cache.put(aField, aField.getValue(context));
        }
        return cache.get(aField);
    }
}
