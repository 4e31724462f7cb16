/*
 * Runs the app from its launcher screen as a scripted user and reports each screen as text and as
 * a PNG. Screens live on a stack of ActivityControllers whose top is the one in front. start seeds
 * permissions and one saved camera, opens the launcher, then calls tap and show once for each
 * entry of the taps property. tap acts on the top window, waits for it to settle, pushes any
 * screen it started and pops those that finished, passing their results down and bringing the
 * screen below back. show reads whichever window is on top, a showing dialog first.
 */
package com.telvirix.thermalcameramanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.function.Predicate;

/**
 * The app's start on this host: the launcher, SelectCameraActivity, with one saved camera (the
 * camera stand-in's). Each screen's texts (and a new toast) are printed and its picture written to
 * target/. The
 * property taps, a comma-separated list, goes on as a user would: a text or view id taps that view
 * (or what holds it, or its list row), menu item or dialog button; hold=text presses it long; id=text types into a field; back is the back key; wait=N waits N seconds.
 * Screens are paused, stopped, restarted and destroyed as Android does, shown in landscape where the
 * manifest asks for it; a link (an intent for another app) is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * The top is the screen in front. The launcher at the bottom is never popped, because the pop
     * loop stops when one screen is left.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /**
     * The last toast printed, so a toast that ShadowToast keeps reporting on later steps is
     * printed only once.
     */
    private String lastToast;

    @Test
    public void start() throws Exception {
        Host.setUp();
        Host.setUpWifi();
        Context app = RuntimeEnvironment.getApplication();
        // Every permission the manifest requests is granted up front, so no screen stops at a
        // permission prompt.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(info.requestedPermissions);
        // The saved list is stored as Gson JSON under this preferences file and key, and it holds
        // a single CameraData.
        app.getSharedPreferences("SelectCameraActivity", 0).edit().putString("SelectCameraActivity.CameraList",
                new Gson().toJson(Collections.singletonList(new CameraData("TC-0001", "ThermalCam")))).commit();
        screens.push(open(SelectCameraActivity.class, new Intent(app, SelectCameraActivity.class)));
        // The first screen is step 0, written to target/screen-0.png. Each tap then takes the next
        // number.
        show(0);
        int step = 0;
        // An unset property splits into one empty entry, and blank entries between commas are
        // skipped, so neither counts as a step.
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (!tap.trim().isEmpty()) {
                System.out.println("> " + tap.trim());
                tap(tap.trim());
                show(++step);
            }
        }
    }

    private void tap(String tap) throws Exception {
        ActivityController<? extends Activity> screen = screens.peek();
        Activity top = screen.get();
        View root = topWindow(top);
        String[] parts = tap.split("=", 2);
        // Searched for the whole tap string before its kind is known. Only the plain tap branch
        // uses the result.
        View target = find(root, tap);
        if (parts[0].equals("wait")) {
            // wait=3 gives 3000 ms. The limit handed to waitFor is one second longer, so the clock
            // check ends the wait rather than the limit.
            long wait = 1000L * Integer.parseInt(parts[1]);
            long end = System.currentTimeMillis() + wait;
            Host.waitFor("the time", wait + 1000, () -> System.currentTimeMillis() >= end);
        } else if (tap.equals("back")) {
            // Both key events are sent because an activity acts on the back key when it is
            // released, after it has seen the key pressed.
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else if (parts[0].equals("hold")) {
            // holder climbs to the nearest long-clickable view but stops at a list row. A row that
            // is not long-clickable itself gets the list's long-click listener, called directly
            // with its position and id.
            View view = holder(find(root, parts[1]), View::isLongClickable);
            if (!view.isLongClickable() && view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.getOnItemLongClickListener().onItemLongClick(list, view, position, list.getItemIdAtPosition(position));
            } else {
                long now = SystemClock.uptimeMillis();
                // A touch is started before the long click and cancelled after it, so the gesture
                // ends without an up event that could count as a click.
                view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
                view.performLongClick();
                view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, view.getWidth() / 2f, view.getHeight() / 2f, 0));
            }
        } else if (parts.length == 2) {
            ((EditText) find(root, parts[0])).setText(parts[1]);
        } else if (target != null) {
            // The same climb as for hold, but to a clickable view. A plain list row is clicked
            // through its AdapterView so the item click listener runs.
            View view = holder(target, View::isClickable);
            if (!view.isClickable() && view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
            } else {
                view.performClick();
            }
        } else {
            // Nothing on screen matched, so the text is tried as an options-menu title, and each
            // item with exactly that title is clicked.
            Menu menu = shadowOf(top).getOptionsMenu();
            for (int i = 0; i < menu.size(); i++) {
                if (tap.contentEquals(menu.getItem(i).getTitle())) {
                    shadowOf(top).clickMenuItem(menu.getItem(i).getItemId());
                }
            }
        }
        // Two seconds pass by the clock so queued work and timers can run; waitFor is given three
        // seconds for this.
        long end = System.currentTimeMillis() + 2000;
        Host.waitFor("the screen to settle", 3000, () -> System.currentTimeMillis() >= end);
        Intent next = shadowOf(top).getNextStartedActivity();
        // A started intent with no component is meant for another app and is only printed. One
        // with a component is opened on top.
        if (next != null && next.getComponent() == null) {
            System.out.println("Opens: " + next.getAction() + " " + next.getDataString());
        } else if (next != null) {
            // The order follows Android: the old screen is paused before the new one is created
            // and resumed, then stopped, and destroyed only if it finished while starting the
            // next.
            screen.pause();
            screens.push(open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next));
            screen.stop();
            if (top.isFinishing()) {
                screens.remove(screen);
                screen.destroy();
            }
        }
        // Finished screens are popped one at a time, each time bringing back the screen below, so
        // a chain that finishes together unwinds to the first live screen.
        while (screens.size() > 1 && screens.peek().get().isFinishing()) {
            ActivityController<? extends Activity> child = screens.pop();
            child.pause();
            try {
                // A RuntimeException here is taken to mean the screen was not started for a
                // result, so only its closing is printed.
                Host.returnResult(child.get(), screens.peek().get());
            } catch (RuntimeException notForResult) {
                System.out.println("(" + child.get().getClass().getSimpleName() + " closed)");
            }
            // The screen below gets its own orientation back before restart and resume. The
            // resized call lets its window follow the changed qualifiers.
            orient(screens.peek().get().getClass());
            View window = screens.peek().restart().resume().get().getWindow().getDecorView();
            ((ShadowViewRootImpl) Shadow.extract(window.getViewRootImpl())).callDispatchResized();
            child.stop().destroy();
        }
        // Runs what is queued on the main looper so that show sees the settled screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates, starts and resumes a screen, in the orientation its manifest entry asks for. */
    private static ActivityController<? extends Activity> open(Class<? extends Activity> type, Intent intent) throws Exception {
        // The orientation is set before the build so the screen is created in it.
        orient(type);
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static void orient(Class<? extends Activity> type) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ActivityInfo info = app.getPackageManager().getActivityInfo(new ComponentName(app, type), 0);
        // Only a landscape entry gives +land. Every other value, unspecified included, gives
        // +port.
        RuntimeEnvironment.setQualifiers(info.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? "+land" : "+port");
    }

    /** The view, or what holds it, that takes the press; a list row's child gives its row. */
    private static View holder(View view, Predicate<View> takes) {
        // Stops at the first view that takes the press, at a row whose parent is an AdapterView,
        // or at the top of the tree. The returned view may therefore not take the press itself.
        while (!takes.test(view) && !(view.getParent() instanceof AdapterView) && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The showing dialog's window, or else the activity's. */
    private static View topWindow(Activity top) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog counts only while it is showing; otherwise the activity's window is
        // used.
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : top.getWindow().getDecorView();
    }

    private View find(View view, String name) {
        // Searches depth-first, parent before children, and the first match wins. A view matches
        // by its resource entry name or by its whole text, and only while shown. Views without a
        // positive id can match by text only.
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : null;
        if (view.isShown() && (name.equals(id) || view instanceof TextView && name.contentEquals(((TextView) view).getText()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void show(int step) throws Exception {
        Activity top = screens.peek().get();
        View root = topWindow(top);
        List<String> texts = new ArrayList<>();
        texts(root, texts);
        System.out.println(top.getClass().getSimpleName() + (root == top.getWindow().getDecorView() ? "" : " (dialog)")
                + " \"" + top.getTitle() + "\": " + String.join(" | ", texts));
        // createBitmap rejects zero sizes, so a window that has not been laid out still gives a 1
        // by 1 picture.
        Bitmap picture = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // Files are named by step, so each run overwrites the files of the run before.
        String file = "target/screen-" + step + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file);
        String toast = ShadowToast.getTextOfLatestToast();
        // A toast equal to the last one printed is skipped, even if it was shown again.
        if (toast != null && !toast.equals(lastToast)) {
            System.out.println("Toast: " + toast);
            lastToast = toast;
        }
    }

    private void texts(View view, List<String> texts) {
        // Hidden subtrees and empty texts are left out. The rest is collected in tree order,
        // parent first.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
