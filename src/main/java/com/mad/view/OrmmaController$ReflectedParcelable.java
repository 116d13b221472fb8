/*
 * Parcels subclasses by reflection. writeToParcel and the parcel constructor both walk
 * getClass().getDeclaredFields(), so they must see the fields in the same order. Non-enum values
 * go through writeValue and readValue, and the two known enum types travel as their string values.
 */
package com.mad.view;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Field;

import com.ormma.NavigationStringEnum;
import com.ormma.TransitionStringEnum;

public class OrmmaController$ReflectedParcelable implements Parcelable {
    public OrmmaController$ReflectedParcelable() {
    }

    public OrmmaController$ReflectedParcelable(Parcel parcel) {
        // getClass() is the runtime subclass, so only that class's own declared fields are
        // restored; this runs inside super(parcel), before the subclass's own field initializers,
        // which would overwrite any field they assign.
        Field[] fields = getClass().getDeclaredFields();
        try {
            for (Field field : fields) {
                // Non-enum fields whose value is a Creator, such as a static CREATOR, are skipped
                // on both sides; enum fields of any other type are neither read nor written.
                if (!field.getType().isEnum()) {
                    Object obj = field.get(this);
                    if (!(obj instanceof Creator)) {
                        field.set(this, parcel.readValue(null));
                    }
                } else if (field.getType().toString().equals("class com.ormma.NavigationStringEnum")) {
                    field.set(this, NavigationStringEnum.fromValue(parcel.readString()));
                } else if (field.getType().toString().equals("class com.ormma.TransitionStringEnum")) {
                    field.set(this, TransitionStringEnum.fromValue(parcel.readString()));
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        Field[] fields = getClass().getDeclaredFields();
        try {
            for (Field field : fields) {
                if (!field.getType().isEnum()) {
                    Object obj = field.get(this);
                    if (!(obj instanceof Creator)) {
                        parcel.writeValue(obj);
                    }
                } else if (field.getType().toString().equals("class com.ormma.NavigationStringEnum")) {
                    // Enums are written as their getValue string and restored through fromValue on
                    // the read side.
                    parcel.writeString(((NavigationStringEnum) field.get(this)).getValue());
                } else if (field.getType().toString().equals("class com.ormma.TransitionStringEnum")) {
                    parcel.writeString(((TransitionStringEnum) field.get(this)).getValue());
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
