/*
 * Holds serializable targeting values that createHTTPrequest appends as parameters after the base
 * string from BaseRequest. Package code such as the AdMob adapter fills gender, keywords,
 * birthday, age and location through package-level accessors. The nested enums map each choice to
 * the short code that is sent. Enum fields and the birthday are appended only when set. Plain
 * fields and joined sets are passed to BaseRequest.appendParameter as they are, null included.
 */
package com.mad.ad;

import android.content.Context;
import android.location.Location;
import android.os.Build;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import unnamed.AdSizes;

public final class AdRequest implements Serializable {

    public static final String VERSION = "5197";

    private static final String KEY_CATEGORY_PRIMARY = "Category_primary";

    private static final String KEY_CATEGORY_SECONDARY = "Category_secondary";

    private static final String KEY_KEYWORDS = "keywords";

    private static final String KEY_AGE = "age";

    private static final String KEY_DOB = "dob";

    private static final String KEY_GENDER = "gen";

    private static final String KEY_INCOME = "income";

    private static final String KEY_ETHNICITY = "ethnicity";

    private static final String KEY_EDUCATION = "education";

    private static final String KEY_GENDER_SOUGHT = "gendersought";

    private static final String KEY_MARITAL_STATUS = "maritalstatus";

    private static final String KEY_QS = "qs";

    private static final String KEY_CITY = "city";

    private static final String KEY_GPS = "gps";

    private static final String KEY_REGION = "region";

    private static final String KEY_ZIP = "zip";

    private static final String KEY_JAVASCRIPT_ENABLED = "javascriptenabled";

    private static final String KEY_DEVICE_MODEL = "devicemodel";

    private static final String KEY_DEVICE_MAKE = "devicemake";

    Gender gender;

    Income income;

    Education education;

    Ethnicity ethnicity;

    MaritalStatus maritalStatus;

    GenderInterest genderSought;

    /**
     * Raw set whose elements must be Strings, because joinValues casts each one and throws
     * ClassCastException otherwise.
     */
    Set keywords;

    Date birthday;

    String primaryCategory;

    String secondaryCategory;

    String zip;

    String city;

    String region;

    String areaCode;

    Boolean javascriptEnabled;

    /**
     * Raw set of Strings, joined by joinValues like keywords.
     */
    Set queryStrings;

    Integer age;

    Location location;

    /**
     * Defaults to true and is changed only by enableLocation and disableLocation.
     */
    private boolean locationEnabled = true;

    private static final String KEY_AREA_CODE = "areacode";

    /**
     * Instances come from AdRequest.Builder, as the adapter's requestBannerAd does.
     */
    protected AdRequest() {
    }

    public final String createHTTPrequest(final Context context, final Dimension dim, final String spaceId, final String partnerId,
                                          final int sdk, final String doNotTrack, final boolean testMode, final boolean debugMode) {
        // The base string comes first; each targeting parameter is appended after it in a fixed
        // order.
        String baseStr = BaseRequest.createBaseRequest(context, dim, spaceId, partnerId, sdk, doNotTrack, testMode, debugMode);
        StringBuilder sb = new StringBuilder(baseStr);
        String position = null;
        if (location != null) {
            // Latitude and longitude joined by a comma, for example "55.75,37.61".
            position = location.getLatitude() + "," + location.getLongitude();
        }
        BaseRequest.appendParameter(sb, KEY_AGE, age);
        BaseRequest.appendParameter(sb, KEY_AREA_CODE, areaCode);
        BaseRequest.appendParameter(sb, KEY_CITY, city);
        BaseRequest.appendParameter(sb, KEY_GPS, position);
        BaseRequest.appendParameter(sb, KEY_JAVASCRIPT_ENABLED, javascriptEnabled);
        BaseRequest.appendParameter(sb, KEY_CATEGORY_PRIMARY, primaryCategory);
        BaseRequest.appendParameter(sb, KEY_CATEGORY_SECONDARY, secondaryCategory);
        BaseRequest.appendParameter(sb, KEY_ZIP, zip);

        // Device make and model come from the platform, not from fields, so they are sent on every
        // request.
        BaseRequest.appendParameter(sb, KEY_DEVICE_MAKE, AdSizes.getDeviceMake());
        BaseRequest.appendParameter(sb, KEY_DEVICE_MODEL, Build.MODEL);
        BaseRequest.appendParameter(sb, KEY_REGION, region);

        // A null set gives a null value and an empty set gives an empty string.
        BaseRequest.appendParameter(sb, KEY_KEYWORDS, joinValues(keywords));
        BaseRequest.appendParameter(sb, KEY_QS, joinValues(queryStrings));
        if (education != null) {
            BaseRequest.appendParameter(sb, KEY_EDUCATION, education.getValue());
        }
        if (ethnicity != null) {
            BaseRequest.appendParameter(sb, KEY_ETHNICITY, ethnicity.getValue());
        }
        if (maritalStatus != null) {
            BaseRequest.appendParameter(sb, KEY_MARITAL_STATUS, maritalStatus.getValue());
        }
        if (gender != null) {
            BaseRequest.appendParameter(sb, KEY_GENDER, gender.getValue());
        }
        if (genderSought != null) {
            BaseRequest.appendParameter(sb, KEY_GENDER_SOUGHT, genderSought.getValue());
        }
        if (income != null) {
            BaseRequest.appendParameter(sb, KEY_INCOME, income.getValue());
        }
        if (birthday != null) {
            // The birthday is sent as eight digits, year then month then day, each zero-padded.
            final DateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");
            BaseRequest.appendParameter(sb, KEY_DOB, dateFormatter.format(birthday));
        }

        return sb.toString();
    }

    /**
     * Appends the same parameters in the same order as createHTTPrequest, but returns the builder
     * instead of a string.
     */
    private StringBuilder buildParams(String baseStr) {
        StringBuilder sb = new StringBuilder(baseStr);
        String position = null;
        if (location != null) {
            position = location.getLatitude() + "," + location.getLongitude();
        }
        BaseRequest.appendParameter(sb, KEY_AGE, age);
        BaseRequest.appendParameter(sb, KEY_AREA_CODE, areaCode);
        BaseRequest.appendParameter(sb, KEY_CITY, city);
        BaseRequest.appendParameter(sb, KEY_GPS, position);
        BaseRequest.appendParameter(sb, KEY_JAVASCRIPT_ENABLED, javascriptEnabled);
        BaseRequest.appendParameter(sb, KEY_CATEGORY_PRIMARY, primaryCategory);
        BaseRequest.appendParameter(sb, KEY_CATEGORY_SECONDARY, secondaryCategory);
        BaseRequest.appendParameter(sb, KEY_ZIP, zip);

        BaseRequest.appendParameter(sb, KEY_DEVICE_MAKE, AdSizes.getDeviceMake());
        BaseRequest.appendParameter(sb, KEY_DEVICE_MODEL, Build.MODEL);
        BaseRequest.appendParameter(sb, KEY_REGION, region);

        BaseRequest.appendParameter(sb, KEY_KEYWORDS, joinValues(keywords));
        BaseRequest.appendParameter(sb, KEY_QS, joinValues(queryStrings));
        if (education != null) {
            BaseRequest.appendParameter(sb, KEY_EDUCATION, education.getValue());
        }
        if (ethnicity != null) {
            BaseRequest.appendParameter(sb, KEY_ETHNICITY, ethnicity.getValue());
        }
        if (maritalStatus != null) {
            BaseRequest.appendParameter(sb, KEY_MARITAL_STATUS, maritalStatus.getValue());
        }
        if (gender != null) {
            BaseRequest.appendParameter(sb, KEY_GENDER, gender.getValue());
        }
        if (genderSought != null) {
            BaseRequest.appendParameter(sb, KEY_GENDER_SOUGHT, genderSought.getValue());
        }
        if (income != null) {
            BaseRequest.appendParameter(sb, KEY_INCOME, income.getValue());
        }
        if (birthday != null) {
            final DateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");
            BaseRequest.appendParameter(sb, KEY_DOB, dateFormatter.format(birthday));
        }
        return sb;
    }

    /**
     * The set {"a", "b"} gives "a,b", with no trailing comma. The order is whatever the set's
     * iterator yields.
     */
    private static String joinValues(final Iterable values) {
        String value = null;
        if (values != null) {
            StringBuilder sb = new StringBuilder();
            Iterator iter = values.iterator();
            while (iter.hasNext()) {
                sb.append((String) iter.next());
                if (iter.hasNext()) {
                    sb.append(",");
                }
            }
            value = sb.toString();
        }
        return value;
    }

    /**
     * A null location is ignored, so this method cannot clear a location once it is set.
     */
    public final void setGps(final Location location) {
        if (location != null) {
            this.location = location;
        }
    }

    final Location getLocation() {
        return location;
    }

    public final boolean isLocationEnabled() {
        return locationEnabled;
    }

    public final void disableLocation() {
        this.locationEnabled = false;
    }

    public final void enableLocation() {
        this.locationEnabled = true;
    }

    public static enum Gender {

        UNKNOWN("u"), FEMALE("f"), MALE("m");

        private String value;

        private Gender(final String val) {
            value = val;
        }

        private String getValue() {
            return value;
        }
    }

    public static enum GenderInterest {

        /**
         * BOTH is sent as "mf", the two single-letter codes combined.
         */
        FEMALE("f"), MALE("m"), BOTH("mf");

        private String value;

        private GenderInterest(final String val) {
            value = val;
        }

        private String getValue() {
            return value;
        }
    }

    public static enum Education {

        HIGH_SCHOOL("HS"), SOME_COLLEGE("SC"), BACHEOR("BD"), GRADUATE("GD");

        private String value;

        private Education(final String val) {
            value = val;
        }

        private String getValue() {
            return value;
        }
    }

    public static enum Ethnicity {

        CAUCASIAN("White"), AFRICAN("Black"), HISPANIC("Hispanic"), ASIAN("Asian/Pacific");

        private String value;

        private Ethnicity(final String val) {
            value = val;
        }

        private String getValue() {
            return value;
        }
    }

    public static enum MaritalStatus {

        MARRIED("m"), SINGLE("s");

        private String value;

        private MaritalStatus(final String val) {
            value = val;
        }

        private String getValue() {
            return value;
        }
    }

    public static enum Income {

        LESS_10k("$<10k"), MORE_10k_LESS_20k("$10k-<20k"), MORE_20k_LESS_30k("$20k-<30k"),
        MORE_30k_LESS_40k("$30k-<40k"), MORE_40k_LESS_50k("$40k-<50k"), MORE_50k_LESS_60k("$50k-<60k"),
        MORE_60k_LESS_75k("$60k-<75k"), MORE_75k_LESS_100k("$75k-<100k"), MORE_100k_LESS_150k("$100k-<150k"),
        MORE_150k("$+150k");

        private String value;

        private Income(final String val) {
            value = val;
        }

        private String getValue() {
            return value;
        }
    }

    /**
     * These package-level accessors let the adapter check which targeting values are still unset
     * before it fills them.
     */
    final Gender getGender() {
        return gender;
    }

    final void setGender(final Gender gender) {
        this.gender = gender;
    }

    final Set getKeywords() {
        return keywords;
    }

    final void setKeywords(final Set keywords) {
        this.keywords = keywords;
    }

    final Date getBirthday() {
        return birthday;
    }

    final void setBirthday(final Date birthday) {
        this.birthday = birthday;
    }

    /**
     * Public so callers can read the age, but only package code can set it.
     */
    public final Integer getAge() {
        return age;
    }

    final void setAge(final Integer age) {
        this.age = age;
    }

}
