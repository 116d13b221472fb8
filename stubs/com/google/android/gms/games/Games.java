// Stand-in for Google Play game services: the scope and API a client asks for.
package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Games {

    public static final Scope SCOPE_GAMES = new Scope();
    public static final Api API = new Api();
}
