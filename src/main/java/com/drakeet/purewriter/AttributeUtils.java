/*
 * Reads values from a TypedArray only when the raw XML element actually declares the attribute in
 * the Android namespace, and otherwise returns the caller's default. The parser-checked getters
 * pair an XmlPullParser with the TypedArray built from the same element. The fallback getters read
 * a primary index and use a second index when the primary is unset. Helpers also obtain the
 * TypedArray with or without a theme, and test whether a theme attribute resolves to a resource.
 */
package com.drakeet.purewriter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;

import org.xmlpull.v1.XmlPullParser;

public class AttributeUtils {

    /**
     * @return {@code true} if an attribute with the given name exists, {@code
     * false} otherwise.
     */
    public static boolean hasAttribute(XmlPullParser parser, String name) {
        // Only the Android namespace is searched, so an attribute written under any other prefix
        // reports as absent.
        String attributeValue =
                parser.getAttributeValue("http://schemas.android.com/apk/res/android", name);
        return attributeValue != null;
    }

    @SuppressWarnings("SameParameterValue")
    public static float getFloatAttribute(
            TypedArray array,
            XmlPullParser parser,
            String name,
            int index,
            float defaultValue) {

        // The parser is checked before the array, so a value the array would supply from a theme
        // or style is ignored when the element itself omits the attribute.
        if (!hasAttribute(parser, name)) {
            return defaultValue;
        }

        return array.getFloat(index, defaultValue);
    }

    public static boolean getBooleanAttribute(
            TypedArray array,
            XmlPullParser parser,
            String name,
            int index,
            boolean defaultValue) {

        if (!hasAttribute(parser, name)) {
            return defaultValue;
        }

        return array.getBoolean(index, defaultValue);
    }

    public static int getIntAttribute(
            TypedArray array,
            XmlPullParser parser,
            String name,
            int index,
            int defaultValue) {

        if (!hasAttribute(parser, name)) {
            return defaultValue;
        }

        return array.getInt(index, defaultValue);
    }

    public static int getColorAttribute(
            TypedArray array,
            XmlPullParser parser,
            String name,
            int index,
            int defaultValue) {

        if (!hasAttribute(parser, name)) {
            return defaultValue;
        }

        return array.getColor(index, defaultValue);
    }

    public static int getResourceIdAttribute(
            TypedArray array,
            XmlPullParser parser,
            String name,
            int index,
            int defaultValue) {

        if (!hasAttribute(parser, name)) {
            return defaultValue;
        }

        return array.getResourceId(index, defaultValue);
    }

    public static String getStringAttribute(
            TypedArray array, XmlPullParser parser, String name, int index) {

        // Unlike the primitive getters there is no default parameter; an attribute missing from
        // the XML yields null.
        if (!hasAttribute(parser, name)) {
            return null;
        }

        return array.getString(index);
    }

    public static TypedValue getTypedValueAttribute(
            TypedArray array, XmlPullParser parser, String name, int index) {

        // Returns null when the attribute is absent from the XML; otherwise it returns whatever
        // TypedValue the array holds at that index.
        if (!hasAttribute(parser, name)) {
            return null;
        }

        return array.peekValue(index);
    }

    /**
     * Obtains styled attributes from the theme, if available, or unstyled
     * resources if the theme is null.
     */
    @SuppressLint("Recycle")
    public static TypedArray obtainStyledAttributes(
            Resources res, Resources.Theme theme, AttributeSet set, int[] attrs) {
        // A null theme falls back to Resources.obtainAttributes, which cannot resolve theme
        // attributes; with a theme, defStyleAttr and defStyleRes are both 0, so no default style
        // is applied. The caller owns the returned array and must recycle it.
        return theme == null
                ? res.obtainAttributes(set, attrs)
                : theme.obtainStyledAttributes(set, attrs, 0, 0);
    }

    public static boolean getBooleanWithFallback(
            TypedArray array, int index, int fallbackIndex, boolean defaultValue) {
        // The fallback index is read first and passed as the default for the primary index, so the
        // primary wins whenever it is set. For example, with the primary unset and the fallback
        // true, the result is true; with both unset, it is defaultValue.
        boolean fallbackValue = array.getBoolean(fallbackIndex, defaultValue);
        return array.getBoolean(index, fallbackValue);
    }

    public static Drawable getDrawableWithFallback(
            TypedArray array, int index, int fallbackIndex) {
        Drawable drawable = array.getDrawable(index);
        // For object values, null from the primary index means unset, so the fallback index is
        // read instead; this also holds for the string, text and text-array variants below. The
        // result is null if both are unset.
        return drawable == null ? array.getDrawable(fallbackIndex) : drawable;
    }

    public static int getIntWithFallback(
            TypedArray array, int index, int fallbackIndex, int defaultValue) {
        int fallbackValue = array.getInt(fallbackIndex, defaultValue);
        return array.getInt(index, fallbackValue);
    }

    public static int getResourceIdWithFallback(
            TypedArray array, int index, int fallbackIndex, int defaultValue) {
        // Same two-step default chain as the boolean and int variants.
        int fallbackValue = array.getResourceId(fallbackIndex, defaultValue);
        return array.getResourceId(index, fallbackValue);
    }

    public static String getStringWithFallback(TypedArray array, int index, int fallbackIndex) {
        String str = array.getString(index);
        return str == null ? array.getString(fallbackIndex) : str;
    }

    public static java.lang.CharSequence getTextWithFallback(
            TypedArray array, int index, int fallbackIndex) {
        java.lang.CharSequence text = array.getText(index);
        return text == null ? array.getText(fallbackIndex) : text;
    }

    public static java.lang.CharSequence[] getTextArrayWithFallback(
            TypedArray array, int index, int fallbackIndex) {
        java.lang.CharSequence[] textArray = array.getTextArray(index);
        return textArray == null ? array.getTextArray(fallbackIndex) : textArray;
    }

    /**
     * Returns {@code attr} if it resolves to a resource in the context's theme,
     * otherwise {@code defValue}.
     */
    @SuppressWarnings("SameParameterValue")
    public static int resolveResourceId(Context context, int attr, int defValue) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(attr, typedValue, true);
        // Returns the attribute id itself, not the resolved resource id. A zero resourceId covers
        // both an attribute missing from the theme and one that resolves to plain data rather than
        // a resource reference.
        return typedValue.resourceId != 0 ? attr : defValue;
    }

}
