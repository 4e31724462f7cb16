package com.telvirix.thermalcameramanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

/**
 * The app's start on this host: the launcher, SelectCameraActivity, with one saved camera (the
 * camera stand-in's). Each screen's texts (and a new toast) are printed and its picture written to
 * target/. The
 * property taps, a comma-separated list, goes on as a user would: a text or view id taps that view
 * (or what holds it, or its list row), menu item or dialog button; id=text types into a field; back is the back key; wait=N waits N seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private final Deque<Activity> screens = new ArrayDeque<>();
    private String lastToast;

    @Test
    public void start() throws Exception {
        Host.setUp();
        Host.setUpWifi();
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(info.requestedPermissions);
        app.getSharedPreferences("SelectCameraActivity", 0).edit().putString("SelectCameraActivity.CameraList",
                new Gson().toJson(Collections.singletonList(new CameraData("TC-0001", "ThermalCam")))).commit();
        screens.push(Robolectric.buildActivity(SelectCameraActivity.class).setup().get());
        show(0);
        int step = 0;
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (!tap.trim().isEmpty()) {
                System.out.println("> " + tap.trim());
                tap(tap.trim());
                show(++step);
            }
        }
    }

    private void tap(String tap) throws Exception {
        Activity top = screens.peek();
        View root = topWindow(top);
        String[] parts = tap.split("=", 2);
        View target = find(root, tap);
        if (parts[0].equals("wait")) {
            long wait = 1000L * Integer.parseInt(parts[1]);
            long end = System.currentTimeMillis() + wait;
            Host.waitFor("the time", wait + 1000, () -> System.currentTimeMillis() >= end);
        } else if (tap.equals("back")) {
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else if (parts.length == 2) {
            ((EditText) find(root, parts[0])).setText(parts[1]);
        } else if (target != null) {
            View view = target;
            while (!view.isClickable() && !(view.getParent() instanceof AdapterView) && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            if (!view.isClickable() && view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
            } else {
                view.performClick();
            }
        } else {
            Menu menu = shadowOf(top).getOptionsMenu();
            for (int i = 0; i < menu.size(); i++) {
                if (tap.contentEquals(menu.getItem(i).getTitle())) {
                    shadowOf(top).clickMenuItem(menu.getItem(i).getItemId());
                }
            }
        }
        long end = System.currentTimeMillis() + 2000;
        Host.waitFor("the screen to settle", 3000, () -> System.currentTimeMillis() >= end);
        Intent next = shadowOf(top).getNextStartedActivity();
        if (next != null) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screens.push(Robolectric.buildActivity(type, next).setup().get());
        }
        while (screens.size() > 1 && screens.peek().isFinishing()) {
            Activity child = screens.pop();
            try {
                Host.returnResult(child, screens.peek());
            } catch (RuntimeException notForResult) {
                System.out.println("(" + child.getClass().getSimpleName() + " closed)");
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The showing dialog's window, or else the activity's. */
    private static View topWindow(Activity top) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : top.getWindow().getDecorView();
    }

    private View find(View view, String name) {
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
        Activity top = screens.peek();
        View root = topWindow(top);
        List<String> texts = new ArrayList<>();
        texts(root, texts);
        System.out.println(top.getClass().getSimpleName() + (root == top.getWindow().getDecorView() ? "" : " (dialog)")
                + " \"" + top.getTitle() + "\": " + String.join(" | ", texts));
        Bitmap picture = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        String file = "target/screen-" + step + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file);
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            System.out.println("Toast: " + toast);
            lastToast = toast;
        }
    }

    private void texts(View view, List<String> texts) {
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
