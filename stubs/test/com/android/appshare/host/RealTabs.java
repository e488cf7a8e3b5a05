/*
 * Host stand-in (Robolectric): Robolectric's own shadows of TabActivity, ActivityGroup, TabHost and
 * TabSpec only record the tabs, and its activity thread cannot launch an embedded activity. The
 * empty shadows below let the platform's real tab code run; the LocalActivityManager shadow starts
 * each tab's activity through Robolectric, as the platform would, and hands its window to the tab.
 * Robolectric's showDialog also skips onCreateDialog(int, Bundle) and onPrepareDialog(int, Dialog,
 * Bundle): RealDialogs runs the platform's own.
 */
package com.android.appshare.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.HashMap;
import java.util.Map;

public class RealTabs {
    @Implements(Activity.class)
    public static class RealDialogs extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(DirectActivity.class, activity).showDialog(id, args);
        }

        @Implementation
        protected void showDialog(int id) {
            reflector(DirectActivity.class, activity).showDialog(id);
        }
    }

    @ForType(Activity.class)
    interface DirectActivity {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void showDialog(int id);
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends RealDialogs {
    }

    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends RealDialogs {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(LocalActivityManager.class)
    public static class RobolectricLocalActivityManager {
        private final Map<String, ActivityController<? extends Activity>> mStarted =
                new HashMap<String, ActivityController<? extends Activity>>();
        private ActivityController<? extends Activity> mCurrent;

        /** Starts the activity once and resumes it; the one shown before is paused. */
        @Implementation
        protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
            ActivityController<? extends Activity> controller = mStarted.get(id);
            if (mCurrent != null && mCurrent != controller) {
                mCurrent.pause();
            }
            if (controller == null) {
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class);
                controller = Robolectric.buildActivity(cls, intent).create().start().postCreate(null);
                mStarted.put(id, controller);
            }
            if (mCurrent != controller) {
                controller.resume();
            }
            mCurrent = controller;
            return controller.get().getWindow();
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return mCurrent == null ? null : mCurrent.get();
        }

        @Implementation
        protected Activity getActivity(String id) {
            ActivityController<? extends Activity> controller = mStarted.get(id);
            return controller == null ? null : controller.get();
        }
    }
}
