/*
 * Launches whichever activity the package resolves for a MAIN/LAUNCHER intent and prints its
 * visible view tree as indented text. Before launching, it registers PhoneProviders under the
 * contacts, call log and media authorities. print walks the window's decor view depth-first.
 * Checkable buttons print as "(x)" or "( )" with their label, other text views in brackets, and
 * spinners with their selected item; other containers are recursed into.
 */
package com.telvivik.exportmanager;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvivik.stubs.PhoneProviders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric the way the launcher does: installs the stand-in providers,
 * opens the activity that the manifest's launcher intent names and prints what its screen shows.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        for (String authority : new String[] { "com.android.contacts", "call_log", "media" }) {
            Robolectric.setupContentProvider(PhoneProviders.class, authority);
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first matching activity; if the package declares none, the list is
        // empty and this throws.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0).get(0);
        Class<? extends Activity> cls = Class.forName(info.activityInfo.name)
                .asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume, so its layout is inflated
        // and shown before printing.
        Activity activity = Robolectric.buildActivity(cls, launcher).setup().get();
        System.out.println("== " + cls.getName());
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // CompoundButton is tested before TextView because it extends TextView; in the other order
        // every checkbox would print as a bracketed label. Spinner is tested before ViewGroup for
        // the same reason.
        if (view instanceof CompoundButton) {
            CompoundButton button = (CompoundButton) view;
            System.out.println(indent + (button.isChecked() ? "(x) " : "( ) ") + button.getText()
                    + (button.isEnabled() ? "" : " [disabled]"));
        } else if (view instanceof TextView) {
            System.out.println(indent + "[" + ((TextView) view).getText() + "]");
        } else if (view instanceof Spinner) {
            System.out.println(indent + "<" + ((Spinner) view).getSelectedItem() + " v>");
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children get two more spaces only when their container has more than one child,
                // so chains of single-child wrappers don't push the text to the right.
                print(group.getChildAt(i), indent + (group.getChildCount() > 1 ? "  " : ""));
            }
        }
    }
}
