/*
 * Common base for activities, giving subclasses content-view setup, lazy navigation, main-thread
 * task posting, deferred work and simple dialogs. onResume marks the activity resumed, records it
 * as current in AppUtils and runs the tasks queued by postWhenResumed; onPause clears the flag so
 * later tasks wait again. All of this state is in plain fields, so it is meant to be used from the
 * main thread.
 */
package org.belrito.iris.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.broadcloudpbx.connect.R;

import org.belrito.iris.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's activities: content view, status bar colour, navigation, tasks that wait
 * until the activity is resumed, and error and info dialogs.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Bound to the main looper, so postTask runs tasks on the main thread whichever thread posts
     * them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Not synchronized; add to it and drain it only from the main thread.
     */
    private final List<Runnable> whenResumed = new ArrayList<>();
    private FragmentNavigator navigator;
    private boolean resumed;

    /**
     * Looks up the views of the screen; null means the activity's own content.
     */
    public abstract void getUiControls(View view);

    /**
     * The activity's creation: the activity is created with its saved state, then shows the
     * layout. Subclasses call it from onCreate in place of super.onCreate.
     */
    protected void initContentView(int layoutRes, Bundle savedInstanceState) {
        // super here is AppCompatActivity.onCreate, so a subclass that calls this instead of
        // super.onCreate still gets the framework's creation before its layout is set.
        super.onCreate(savedInstanceState);
        setContentView(layoutRes);
    }

    public void applyStatusBarColor(int colorRes) {
        getWindow().setStatusBarColor(ContextCompat.getColor(this, colorRes));
    }

    public FragmentNavigator getNavigator() {
        // Created on first use; the same navigator is returned after that.
        if (navigator == null) {
            navigator = FragmentNavigator.from(this);
        }
        return navigator;
    }

    /**
     * Runs the task now when the activity is resumed, else once it is.
     */
    public void postWhenResumed(Runnable task) {
        if (resumed) {
            task.run();
        } else {
            whenResumed.add(task);
        }
    }

    public void postTask(Runnable task) {
        handler.post(task);
    }

    public void removeTask(Runnable task) {
        // Removes only pending posts of this same Runnable instance from the handler; tasks
        // waiting in whenResumed are not affected.
        handler.removeCallbacks(task);
    }

    public void showErrorDialog(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(R.string.ok, null).show();
    }

    public void showInfoDialog(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(R.string.ok, null).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        AppUtils.setCurrentActivity(this);
        // The list is copied and cleared before the tasks run, so tasks that post more work do not
        // change the list being walked, and each queued task runs once.
        List<Runnable> tasks = new ArrayList<>(whenResumed);
        whenResumed.clear();
        for (Runnable task : tasks) {
            task.run();
        }
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so work posted from this point on waits for the next
        // onResume.
        resumed = false;
        super.onPause();
    }
}
