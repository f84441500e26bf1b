/*
 * The app's start command on this machine (not a test: its name does not end in "Test", so normal
 * test runs skip it). Robolectric is the host: this starts the app's launcher, MainActivity, and,
 * given -Dapp.user and -Dapp.password, types the server address and credentials into its sign-in
 * form, taps "登录" and allows the permissions the app asks for, as a user would; the app does the
 * rest against the server at -Dapp.server (e.g. the stand-in server, stubs/server). It prints the text of each screen it reaches and saves
 * it as a PNG under target/ (Robolectric's native graphics; for SDK 35 the native runtime comes from
 * the android-all jar, for Linux x86_64 and Arm alike). Run:
 *   mvn -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false \
 *       -Dapp.server=http://127.0.0.1:8080 -Dapp.user=alice -Dapp.password=secret
 */
package com.telnovex.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telnovex.sync.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppLauncher {
    @Test
    public void start() throws Exception {
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        String user = System.getProperty("app.user", "");
        if (!user.isEmpty()) {
            View root = screen.getWindow().getDecorView();
            type(root, "服务地址", System.getProperty("app.server", ""));
            type(root, "用户名", user);
            type(root, "密码", System.getProperty("app.password", ""));
            show(screen, "form");
            find(root, Button.class, "登录").performClick();
            Activity signingIn = screen;
            for (Object answered = null; ; ) {
                idleUntil(() -> signingIn.isFinishing() || find(root, TextView.class, "正在登录…") == null
                        || shadowOf(signingIn).getLastRequestedPermission() != null, 15_000);
                ShadowActivity.PermissionsRequest request = shadowOf(signingIn).getLastRequestedPermission();
                if (request == null || request == answered || signingIn.isFinishing()) break;
                // The user taps "allow" in the system's permission dialog.
                answered = request;
                shadowOf(signingIn.getApplication()).grantPermissions(request.requestedPermissions);
                int[] granted = new int[request.requestedPermissions.length];
                signingIn.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            }
        }
        if (screen.isFinishing()) {
            Intent next = shadowOf(screen).getNextStartedActivity();
            screen = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
            idleUntil(() -> false, 3_000); // let the page load
        }
        show(screen, screen.isFinishing() ? "finished" : "screen");
    }

    /** Prints the screen's text and saves its pixels as target/app-<name>.png. */
    private static void show(Activity screen, String name) throws Exception {
        View root = screen.getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        collect(root, text);
        String target = screen.getIntent().getStringExtra("target");
        System.out.println("== " + screen.getClass().getSimpleName() + (target == null ? "" : " " + target) + " ==" + text);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/app-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof WebView) {
            text.append("\n[网页] ").append(shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof EditText) {
            EditText input = (EditText) view;
            boolean secret = (input.getInputType() & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD;
            text.append("\n[").append(input.getHint()).append("] ").append(secret && input.length() > 0 ? "••••" : input.getText());
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            text.append("\n").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
        }
    }

    /** The input below the label, as a user finds it. */
    private static void type(View root, String label, String value) {
        ViewGroup box = (ViewGroup) find(root, TextView.class, label).getParent();
        ((EditText) box.getChildAt(1)).setText(value);
    }

    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && !(view instanceof EditText) && text.contentEquals(((TextView) view).getText())) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs the main looper (the app's callbacks) until done or the time is up. */
    private static void idleUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
