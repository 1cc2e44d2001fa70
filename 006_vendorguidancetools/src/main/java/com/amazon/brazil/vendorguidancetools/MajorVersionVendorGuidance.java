/*
 * Resolves the vendor guidance for one package major version from the records held by
 * VendorGuidanceCache and exposes it through getters. Each public constructor asks the cache for
 * the package's JSON records and takes the first whose majorVersion matches. If none matches, it
 * falls back to NONE guidance with no reason, deadline or setter. The guidance values are ranked
 * by declaration order, worst first, and both getBetterGuidanceForPackage and the comparator rely
 * on that ranking. JSON problems surface as the unchecked VendorGuidanceLoadException, and the
 * first lookup may trigger a cache load and refresh.
 */
package com.amazon.brazil.vendorguidancetools;

import com.amazon.brazil.common.PackageNameMajorVersion;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents major version vendor guidance
 * information for a package/major version.
 */
public class MajorVersionVendorGuidance
{
    /**
     * Declaration order is the ranking: compareTo puts RECALLED lowest and RECOMMENDED highest, so
     * reordering the constants changes which guidance counts as better. Only RECALLED and
     * DEPRECATED are flagged negative.
     */
    private enum GuidanceValue
    {
        RECALLED(true),
        DEPRECATED(true),
        EXPERIMENTAL(false),
        NONE(false),
        APPROVED(false),
        RECOMMENDED(false);

        private boolean negative;

        private GuidanceValue(boolean negative)
        {
            this.negative = negative;
        }

        public boolean isNegative()
        {
            return negative;
        }
    }

    /**
     * Orders guidance according to their {@link GuidanceValue}, best first.
     * If two guidances have the same value, order according to
     * their major versions, lowest first.
     */
    private static class GuidanceComparator implements Comparator<MajorVersionVendorGuidance>, Serializable
    {
        @Override
        public int compare(MajorVersionVendorGuidance first, MajorVersionVendorGuidance second) {
            // compare guidance values. if equal, compare major versions
            int valueComparison = second.value.compareTo(first.value);
            if (valueComparison != 0) {
                return valueComparison;
            }

            // Ties fall back to plain String order of the major versions, not numeric order.
            return first.getMajorVersion().compareTo(second.getMajorVersion());
        }
    }

    private String packageName;
    private String majorVersion;
    private GuidanceValue value;
    private boolean upgradeable;
    private String reason;
    private String deadline;
    private String setByUser;

    public MajorVersionVendorGuidance(String pkgNameMajorVersion) {
        this(new PackageNameMajorVersion(pkgNameMajorVersion));
    }

    public MajorVersionVendorGuidance(String packageName, String majorVersion) {
        this(new PackageNameMajorVersion(packageName, majorVersion));
    }

    /**
     * Uses the first cached record whose majorVersion equals the requested one. A package with no
     * records, or no matching record, gets default NONE guidance rather than an error.
     */
    public MajorVersionVendorGuidance(PackageNameMajorVersion pkgNameMajorVersion) {
        try {
            List<JSONObject> packageGuidance = VendorGuidanceCache.getGuidance(pkgNameMajorVersion.getName());
            if (packageGuidance != null) {
                for (JSONObject guidance : packageGuidance) {
                    if (pkgNameMajorVersion.getMajorVersion().equals(guidance.getString("majorVersion"))) {
                        initialize(guidance);
                        return;
                    }
                }
            }
            defaultGuidance(pkgNameMajorVersion.getName(), pkgNameMajorVersion.getMajorVersion());
        } catch (JSONException e) {
            throw new VendorGuidanceLoadException(e);
        }
    }

    /**
     * Builds directly from a record already taken from the cache and skips the lookup;
     * getBetterGuidanceForPackage uses it for sibling records.
     */
    private MajorVersionVendorGuidance(JSONObject cacheObject) {
        initialize(cacheObject);
    }

    /**
     * Leaves upgradeable false and reason, deadline and setByUser null, which are the field
     * defaults.
     */
    private void defaultGuidance(String packageName, String majorVersion) {
        this.packageName = packageName;
        this.majorVersion = majorVersion;
        value = GuidanceValue.NONE;
    }

    private void initialize(JSONObject cacheObject) {
        try {
            packageName = cacheObject.getString("packageName");
            majorVersion = cacheObject.getString("majorVersion");
            // valueOf needs an exact constant name; an unknown name throws
            // IllegalArgumentException, which is not wrapped here.
            value = GuidanceValue.valueOf(cacheObject.getString("value"));

            // packageName, majorVersion, value and upgradeable must all be present, because a
            // missing key makes the JSON getter throw.
            upgradeable = cacheObject.getBoolean("upgradeable");

            reason = getNullableString(cacheObject, "reason");
            deadline = getNullableString(cacheObject, "deadline");
            setByUser = getNullableString(cacheObject, "setByUser");
        } catch (JSONException e) {
            throw new VendorGuidanceLoadException(e);
        }
    }

    /**
     * The key must exist even when its value is JSON null, since get throws JSONException on a
     * missing key. A non-null value that is not a String fails the cast.
     */
    private String getNullableString(JSONObject cacheObject, String fieldName) throws JSONException {
        Object field = cacheObject.get(fieldName);
        if (field == JSONObject.NULL) {
            return null;
        } else {
            return (String)field;
        }
    }

    public String getPackageName() {
        return packageName;
    }

    public String getMajorVersion() {
        return majorVersion;
    }

    public String getValue() {
        return value.name();
    }

    public boolean isUpgradeable() {
        return upgradeable;
    }

    public String getReason() {
        return reason;
    }

    public String getDeadline() {
        return deadline;
    }

    public String getSetByUser() {
        return setByUser;
    }

    public boolean isNegative() {
        return value.isNegative();
    }

    /**
     * Gets a list of major version guidance records for this package
     * that have a <code>GuidanceValue</code> better than
     * this <code>GuidanceValue</code>.  The list is sorted according to
     * <code>GuidanceValue</code>, best first. If two guidance records
     * have the same <code>GuidanceValue</code>, these records will
     * be sorted according to major version in ascending order.
     *
     * @return List of <code>MajorVersionVendorGuidance</code> that have
     * a value better than this.
     */
    public List<MajorVersionVendorGuidance> getBetterGuidanceForPackage() {
        // Example: if this guidance is DEPRECATED and the package has records APPROVED 2.0, NONE
        // 1.0 and RECALLED 3.0, the result is APPROVED 2.0 then NONE 1.0. Records whose value
        // equals this one, including this record's own entry, are left out because the test is
        // strictly greater.
        try {
            List<JSONObject> packageGuidance = VendorGuidanceCache.getGuidance(packageName);
            if (packageGuidance == null) {
                return Collections.emptyList();
            } else {
                List<MajorVersionVendorGuidance> otherGuidance = new ArrayList<MajorVersionVendorGuidance>(packageGuidance.size());
                for (JSONObject guidance : packageGuidance) {
                    GuidanceValue otherValue = GuidanceValue.valueOf(guidance.getString("value"));
                    if (otherValue.compareTo(value) > 0) {
                        otherGuidance.add(new MajorVersionVendorGuidance(guidance));
                    }
                }
                Collections.sort(otherGuidance, new GuidanceComparator());
                return otherGuidance;
            }
        } catch (JSONException e) {
            throw new VendorGuidanceLoadException(e);
        }
    }

    @Override
    public int hashCode() {
        // Hashes only the package name and major version; equal objects share both, so the hash
        // agrees with equals.
        return Arrays.hashCode(new Object[] { getPackageName(), getMajorVersion() });
    }

    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        } else if (MajorVersionVendorGuidance.class.isAssignableFrom(object.getClass()) == false) {
            return false;
        } else {
            MajorVersionVendorGuidance other = (MajorVersionVendorGuidance)object;
            // Equal only when every field matches. A null reason, deadline or setter matches only
            // null.
            return getPackageName().equals(other.getPackageName()) &&
                getMajorVersion().equals(other.getMajorVersion()) &&
                isUpgradeable() == other.isUpgradeable() &&
                getValue().equals(other.getValue()) &&
                nullableEquals(getReason(), other.getReason()) &&
                nullableEquals(getDeadline(), other.getDeadline()) &&
                nullableEquals(getSetByUser(), other.getSetByUser());
        }
    }

    @Override
    public String toString() {
        // Example with default guidance for package foo, major version 1.0:
        // foo-1.0={value=NONE;upgradeable=false;reason=null;deadline=null;setByUser=null}.
        return getPackageName() + "-" + getMajorVersion() + "={" +
            "value=" + getValue() + ";" +
            "upgradeable=" + isUpgradeable() + ";" +
            "reason=" + getReason() + ";" +
            "deadline=" + getDeadline() + ";" +
            "setByUser=" +getSetByUser() + "}";
    }

    private boolean nullableEquals(Object first, Object second) {
        return (first == null && second == null) || (first != null && second != null && first.equals(second));
    }
}
