/*
 * Static helpers for building strings, inflating layouts and making small view updates;
 * SessionListAdapter uses the inflate and concatenation helpers.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.xmlpull.v1.XmlPullParser;

public class ViewUtils2 {
    /**
     * Returns (f - f2) * f3 + f4, which shifts by f2, scales by f3 and offsets by f4; for example
     * (5, 1, 2, 3) gives 11.
     */
    public static float mapRange(float f, float f2, float f3, float f4) {
        return (f - f2) * f3 + f4;
    }

    /**
     * Length after Kotlin trim, which drops leading and trailing whitespace: "  ab " gives 2.
     */
    public static int measureTrimmedLength(String str) {
        return StringsKt.trim((CharSequence) str).toString().length();
    }

    /**
     * The inflater comes from viewGroup's context; viewGroup2 is the parent, and z decides whether
     * the view is attached to it.
     */
    public static View inflateLayout(ViewGroup viewGroup, int i, ViewGroup viewGroup2, boolean z) {
        return LayoutInflater.from(viewGroup.getContext()).inflate(i, viewGroup2, z);
    }

    public static String appendViewLabel(RecyclerView recyclerView, StringBuilder sb) {
        // The label RecyclerView.exceptionLabel() builds, from its public getters.
        sb.append(" " + recyclerView + ", adapter:" + recyclerView.getAdapter()
                + ", layout:" + recyclerView.getLayoutManager() + ", context:" + recyclerView.getContext());
        return sb.toString();
    }

    public static String formatFragmentLabel(String str, Fragment fragment, String str2) {
        return str + fragment + str2;
    }

    public static String concat(String str, String str2) {
        return str + str2;
    }

    public static String concatThree(String str, String str2, String str3) {
        return str + str2 + str3;
    }

    /**
     * Appends the parser's position description and then str, and returns the builder's full text,
     * including anything it held before.
     */
    public static String appendParserPosition(XmlPullParser xmlPullParser, StringBuilder sb, String str) {
        sb.append(xmlPullParser.getPositionDescription());
        sb.append(str);
        return sb.toString();
    }

    /**
     * Shows string resource i as the text view's error, using the fragment's context;
     * requireContext throws when the fragment is not attached.
     */
    public static void showErrorFromResource(Fragment editConnectionFragment, int i, TextView textView) {
        textView.setError(editConnectionFragment.requireContext().getString(i));
    }

    /**
     * Checked only when bool is non-null and equal to z, so a null bool leaves the box unchecked
     * for either value of z.
     */
    public static void setCheckedFromBoolean(boolean z, Boolean bool, CheckBox checkBox) {
        checkBox.setChecked(Intrinsics.areEqual(bool, Boolean.valueOf(z)));
    }

    public static StringBuilder newBuilder(String str) {
        return new StringBuilder().append(str);
    }

    public static StringBuilder newBuilderConcat(String str, String str2) {
        return new StringBuilder().append(str).append(str2);
    }
}
