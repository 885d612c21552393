/*
 * Static helpers: message and error dialogs that all end in one alert ConfirmDialog shown under
 * the tag "MDF", theme attribute look-ups, the breadcrumb title for automation screens, and two
 * pull-parser steps. readText and skip both expect the parser on a START_TAG and leave it on the
 * matching END_TAG, so a reading loop can call either one and then continue with next().
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;

import androidx.appcompat.content.res.AppCompatResources;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/**
 * Message dialogs and theme look-ups shared by the screens.
 */
public final class DialogUtils {
    /**
     * Extra of the automation app holding the path of screens that led to this one.
     */
    public static final String EXTRA_BREADCRUMB = "com.twofortyfouram.locale.intent.extra.BREADCRUMB";

    private DialogUtils() {
    }

    private static void show(FragmentManager manager, String title, String message) {
        // Every helper ends here, so all messages share the alert layout and the tag "MDF".
        ConfirmDialog.createAlert(title, message, null).show(manager, "MDF");
    }

    public static void showMessage(FragmentActivity activity, String title, String message) {
        show(activity.getSupportFragmentManager(), title, message);
    }

    /**
     * The int overloads take string resource ids and resolve them before delegating.
     */
    public static void showMessage(FragmentActivity activity, int title, int message) {
        showMessage(activity, activity.getString(title), activity.getString(message));
    }

    public static void showMessage(Fragment fragment, String title, String message) {
        show(fragment.getParentFragmentManager(), title, message);
    }

    public static void showMessage(Fragment fragment, int title, int message) {
        showMessage(fragment, fragment.getString(title), fragment.getString(message));
    }

    /**
     * Errors look the same as messages; only the method name differs for the caller.
     */
    public static void showError(FragmentActivity activity, String title, String message) {
        showMessage(activity, title, message);
    }

    public static void showError(FragmentActivity activity, int title, int message) {
        showMessage(activity, title, message);
    }

    public static void showError(Fragment fragment, String title, String message) {
        showMessage(fragment, title, message);
    }

    public static void showError(Fragment fragment, int title, int message) {
        showMessage(fragment, title, message);
    }

    /**
     * Resolves a theme attribute to the resource id it points at, 0 when the theme lacks it.
     */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The final true follows references, so an attribute that points at another attribute
        // still gives the final resource id.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The drawable a theme attribute points at, or null.
     */
    public static Drawable getDrawable(Context context, int attr) {
        int resId = resolveAttribute(context, attr);
        // Zero means absent, since 0 is never a valid resource id.
        return resId != 0 ? AppCompatResources.getDrawable(context, resId) : null;
    }

    /**
     * The automation app's breadcrumb of the calling screens followed by this screen's label, or
     * the label alone when the intent carries none.
     */
    public static CharSequence breadcrumb(Context context, Intent intent, String label) {
        String crumb = intent != null ? intent.getStringExtra(EXTRA_BREADCRUMB) : null;
        // isEmpty covers both a missing extra and an empty string, so either gives the bare label.
        if (TextUtils.isEmpty(crumb)) {
            return label;
        }
        // For example, crumb "A > B" and label "VPN" give "A > B > VPN".
        return crumb + " > " + label;
    }

    /**
     * The text of the element the parser stands on (its START_TAG); leaves the parser on the
     * element's END_TAG. An element without text gives "".
     */
    public static String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        String result = "";
        // next() moves off the START_TAG; on text it reads the text and steps on with nextTag,
        // while an immediate END_TAG already leaves the parser where it should be.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            // nextTag skips whitespace and stops on the next tag, which is the END_TAG for an
            // element that holds only text.
            parser.nextTag();
        }
        return result;
    }

    /**
     * Skips the element the parser stands on (its START_TAG) with everything inside it; leaves the
     * parser on the element's END_TAG.
     */
    public static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            // From any event other than a START_TAG the depth count would be off, so it refuses.
            throw new IllegalStateException();
        }
        // depth counts open elements, this one included; for <a><b/></a> started on <a> it goes 2
        // on <b>, 1 on </b>, 0 on </a>, and stops there.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
