// Stand-in for Google+ in Google Play services: the current person is the one local account.
package com.google.android.gms.plus;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

import java.util.UUID;

public final class Plus {

    public static final Scope SCOPE_PLUS_LOGIN = new Scope();
    public static final Scope SCOPE_PLUS_PROFILE = new Scope();
    public static final Api API = new Api();

    public static final class PeopleApi {

        /** Null while not signed in. The person id is made once per install and kept. */
        public static Person getCurrentPerson(GoogleApiClient client) {
            if (!client.isConnected()) {
                return null;
            }
            SharedPreferences prefs = client.getContext().getSharedPreferences("local_account", Context.MODE_PRIVATE);
            String id = prefs.getString("person_id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString("person_id", id).commit();
            }
            return new Person(id);
        }
    }
}
