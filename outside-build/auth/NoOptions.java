/*
 * Stateless singleton implementation of e_2 whose hash code is the same fixed value for every
 * instance.
 */
package auth;

import com.google.android.gms.common.api.e_2;
import com.google.android.gms.common.internal.F_2;

import java.util.Arrays;

public final class NoOptions implements e_2 {
    public static final NoOptions INSTANCE;

    static {
        INSTANCE = new NoOptions();
    }

    @Override
    public final boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        // Any object that is not a NoOptions, including null, is unequal.
        if (!(object instanceof NoOptions)) {
            return false;
        }
        // For a different NoOptions instance, the answer is the conjunction of five F_2.j calls on
        // null pairs.
        return F_2.j(null, null) && F_2.j(null, null) && F_2.j(null, null) && F_2.j(null, null) && F_2.j(null, null);
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(new Object[]{Boolean.FALSE, Boolean.FALSE, null, Boolean.FALSE, Boolean.FALSE, null, null, null, null});
    }
}
