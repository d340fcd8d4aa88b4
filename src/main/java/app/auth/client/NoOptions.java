/*
 * Options object for an Api that takes no settings, with INSTANCE as a shared instance. equals
 * checks the type and then compares only fixed null values, and hashCode hashes a fixed array, so
 * no NoOptions state affects either result.
 */
package app.auth.client;

import com.google.android.gms.common.api.Api;

import internal.ObjectUtil;

import java.util.Arrays;

public final class NoOptions implements Api.ApiOptions {
    public static final NoOptions INSTANCE = new NoOptions();

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof NoOptions)) return false;
        return ObjectUtil.equal(null, null)
                && ObjectUtil.equal(null, null)
                && ObjectUtil.equal(null, null)
                && ObjectUtil.equal(null, null)
                && ObjectUtil.equal(null, null);
    }

    @Override
    public final int hashCode() {
        // The array contents never change, so every instance gets the same hash, which keeps
        // hashCode consistent with equals.
        return Arrays.hashCode(new Object[]{Boolean.FALSE, Boolean.FALSE, null, Boolean.FALSE, Boolean.FALSE, null, null, null, null});
    }
}
