/*
 * Boots the app in Robolectric the way a phone launcher would. host() registers the stub contacts
 * provider and creates the external storage directory. start() then resolves the launcher activity
 * from the manifest, drives it through its lifecycle and prints its title. print() walks the
 * visible view tree from the content root and writes one indented line per view.
 */
package com.weltatra.TalkingCallerIDPro;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import contacts.ContactsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app the way the phone does, with Robolectric as the phone: the host's part only,
 * then the launcher activity from the manifest, and prints its screen.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** What the phone has that Robolectric lacks: the contacts provider and external storage. */
    static Application host() {
        // Registers the stub under the contacts authority so that ContentResolver calls on contact
        // URIs reach it.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // mkdirs returns false without error when the directory already exists, so calling host()
        // again is harmless.
        Environment.getExternalStorageDirectory().mkdirs();
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void start() throws Exception {
        Application app = host();
        // Picks the activity the manifest declares for MAIN/LAUNCHER, and gives null when none is
        // declared.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate and resume, then makes the window visible, so the
        // printed views are those of the resumed screen.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println(activity.getTitle() + " (" + launcher.getSimpleName() + ")");
        print(activity.findViewById(android.R.id.content), "");
    }

    static void print(View view, String indent) {
        // Skips views that are invisible or gone, along with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            line.append(" id=").append(view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof TextView) {
            line.append(" text=\"").append(((TextView) view).getText()).append('"');
        }
        if (view instanceof Checkable) {
            line.append(" checked=").append(((Checkable) view).isChecked());
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Each level of depth adds two spaces of indentation.
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
