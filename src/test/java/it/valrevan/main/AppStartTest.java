package it.valrevan.main;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.valrevan.sstpvpnclient.App;
import unnamed.ConfigStore;
import unnamed.R;
import unnamed.SstpProfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The app starts as Android starts it: the Application from the manifest, then the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof App);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static RecyclerView layOut(MainActivity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        return activity.findViewById(R.id.rv_session_list);
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void startsOnTheEmptyProfileList() {
        RecyclerView list = layOut(launch());
        assertTrue(list.isShown());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void aProfileSavedThroughConfigStoreIsListedAfterTheStart() {
        SstpProfile profile = new SstpProfile();
        profile.setProfileName("Office");
        ConfigStore.Companion.instance().save(profile);

        RecyclerView list = layOut(launch());
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(shows(list, "Office"));
    }
}
