/*
 * Exposes a single static CONFIG value, created once when the class initialises.
 */
package auth;

import com.google.android.gms.common.api.Scope;

public abstract class AuthScopes {
    public static final B2.b_2 CONFIG;

    static {
        CONFIG = new B2.b_2(1);
        new Scope(1, "profile");
        new Scope(1, "email");
    }
}
