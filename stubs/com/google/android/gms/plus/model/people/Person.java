// Stand-in for Google+ in Google Play services: the local account, with no gender or birthday given.
package com.google.android.gms.plus.model.people;

public class Person {

    private final String id;

    public Person(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return "Player " + id.substring(0, 6);
    }

    /** 0 male, 1 female, 2 other. */
    public int getGender() {
        return 2;
    }

    /** "yyyy-MM-dd", or null when private. */
    public String getBirthday() {
        return null;
    }
}
