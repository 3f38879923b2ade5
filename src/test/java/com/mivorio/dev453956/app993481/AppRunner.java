package com.mivorio.dev453956.app993481;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The app's start here, where Robolectric stands in for Android: not a test of a job, and not run by
 * a plain {@code mvn test}. It does the launcher's part: starts the activity named by -Dactivity (a
 * class name in the app's package, by default the manifest's MAIN/LAUNCHER activity), lets the main
 * looper and the services it starts run for -DrunMillis (3 s), and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String name = System.getProperty("activity", "");
        Intent intent;
        if (name.isEmpty()) {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        } else {
            intent = new Intent(Intent.ACTION_MAIN).setClassName(context, context.getPackageName() + "." + name);
        }
        Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // The device: its storage is mounted, its player plays any source (a minute long), and the
        // services the screens bind to answer.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ServiceHost host = new ServiceHost()
                .bindable(AudioCacheService.class, "com.mivorio.dev453956.app993481.AudioCache.action.START")
                .bindable(AudioService.class, "com.mivorio.dev453956.app993481.audio.action.START",
                        "com.mivorio.dev453956.app993481.audio.action.PLAY");
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        host.runFor(Long.getLong("runMillis", 3000));
        System.out.println("== " + activityClass.getSimpleName());
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof Toolbar) {
            System.out.println(indent + "[toolbar] " + ((Toolbar) view).getTitle());
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                System.out.println(indent + text);
            }
        } else if (view instanceof RecyclerView) {
            // Every row of the list, also those scrolled out of sight.
            RecyclerView list = (RecyclerView) view;
            RecyclerView.Adapter adapter = list.getAdapter();
            for (int i = 0; (adapter != null) && (i < adapter.getItemCount()); i++) {
                RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
                adapter.bindViewHolder(holder, i);
                System.out.println(indent + "- row " + i);
                print(holder.itemView, indent + "    ");
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
