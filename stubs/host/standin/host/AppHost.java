package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The start: plays the Android host and its user (no device can be had here). Run as
 * {@code mvn -q test -Dtest=AppHost -Dactivity=NAME [-Dreaders=...] [-Dfinger=a.png,...]
 * [-Dextras=k=v,...] [-Dclick=LABEL] [-Dseconds=N]}: attaches the readers, starts the activity
 * with the extras, taps the button or list item labelled LABEL, runs each activity started for a
 * result and hands its result back, prints every screen's texts and each result's extras, saves the
 * image shown under target/, and stops when the first activity has finished, two seconds after a
 * result was handed back to it with nothing more started, or after N seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private static final String[] PACKAGES = {
            "com.lanrifen.bitel.", "com.lanrifen.bitel.morpho.cbm.", "com.lanrifen.bitel.valdator.",
            "com.lanrifen.bitel.suprema.", "com.lanrifen.bitel.crossmatch."};

    /** A running screen and the request that started it. */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final ShadowActivity.IntentForResult request;
        String shown = "";

        Screen(ActivityController<? extends Activity> controller, ShadowActivity.IntentForResult request) {
            this.controller = controller;
            this.request = request;
        }

        Activity activity() {
            return controller.get();
        }
    }

    @Test
    public void run() throws Exception {
        Readers.attach(System.getProperty("readers", ""));
        String click = System.getProperty("click", "");
        long end = System.currentTimeMillis() + Long.getLong("seconds", 30) * 1000;

        Intent intent = new Intent(RuntimeEnvironment.getApplication(),
                activityClass(System.getProperty("activity", "BioClientMobile")));
        String extras = System.getProperty("extras", "");
        for (String pair : extras.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                intent.putExtra(pair.substring(0, eq).trim(), pair.substring(eq + 1));
            }
        }
        Deque<Screen> screens = new ArrayDeque<>();
        screens.push(start(intent, null));
        boolean clicked = click.isEmpty();
        boolean handedBack = false;
        long quietSince = System.currentTimeMillis();

        while (!screens.isEmpty() && System.currentTimeMillis() < end) {
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            looper.idleFor(Duration.ofMillis(20));
            Screen top = screens.peek();
            Activity activity = top.activity();
            printTexts(top);
            // Each task the app posted runs alone, so that every text it shows is printed.
            while (!looper.isIdle() && !activity.isFinishing()) {
                looper.runOneTask();
                printTexts(top);
            }
            if (!clicked && !activity.isFinishing()) {
                // The tap calls performClick on the first view whose text equals the label, even a
                // hidden or disabled one that a user on a device could not tap; a list item gets
                // performItemClick with a null view.
                clicked = click(activity.getWindow().getDecorView(), click);
                if (clicked) {
                    System.out.println("> tapped \"" + click + "\"");
                    continue;
                }
            }
            // Only activities started for a result are run; one started with plain startActivity
            // is never opened here, though Android would open it.
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            if (next != null) {
                // The screen underneath stays resumed while the new one runs, where Android would
                // pause it and, once it is covered, stop it.
                screens.push(start(next.intent, next));
                quietSince = System.currentTimeMillis();
                continue;
            }
            if (activity.isFinishing()) {
                screens.pop();
                finish(top, screens.peek());
                handedBack = !screens.isEmpty();
                quietSince = System.currentTimeMillis();
                continue;
            }
            if (handedBack && screens.size() == 1 && System.currentTimeMillis() - quietSince > 2000) {
                System.out.println("> stopped: the result was handed back and shown");
                saveImages(activity);
                return;
            }
            Thread.sleep(20);
        }
        if (!screens.isEmpty()) {
            System.out.println("> stopped after the time bound with " + screens.peek().activity().getLocalClassName() + " open");
            saveImages(screens.peek().activity());
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(String name) throws ClassNotFoundException {
        if (name.contains(".")) {
            return (Class<? extends Activity>) Class.forName(name);
        }
        for (String prefix : PACKAGES) {
            try {
                return (Class<? extends Activity>) Class.forName(prefix + name);
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        throw new ClassNotFoundException(name);
    }

    private static Screen start(Intent intent, ShadowActivity.IntentForResult request) throws Exception {
        // Only an intent that names its component class can be started, and a short name is looked
        // up only in PACKAGES; Android also resolves intents by action and data.
        Class<? extends Activity> type = activityClass(intent.getComponent().getClassName());
        System.out.println("> start " + type.getSimpleName() + extrasText(intent.getExtras()));
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        Screen screen = new Screen(controller, request);
        watchTexts(screen, controller.get().getWindow().getDecorView());
        controller.start().postCreate(null).resume().visible();
        return screen;
    }

    /** Prints the screen again whenever one of its texts changes, from whichever thread. */
    private static void watchTexts(Screen screen, View view) {
        if (view instanceof TextView) {
            ((TextView) view).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence text, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence text, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable text) {
                    printTexts(screen);
                }
            });
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                watchTexts(screen, group.getChildAt(i));
            }
        }
    }

    private static void finish(Screen screen, Screen parent) {
        Activity activity = screen.activity();
        ShadowActivity shadow = shadowOf(activity);
        Intent data = shadow.getResultIntent();
        String code = shadow.getResultCode() == Activity.RESULT_OK ? "RESULT_OK"
                : shadow.getResultCode() == Activity.RESULT_CANCELED ? "RESULT_CANCELED" : "" + shadow.getResultCode();
        System.out.println("> " + activity.getClass().getSimpleName() + " finished: " + code
                + extrasText(data == null ? null : data.getExtras()));
        saveImages(activity);
        if (parent != null && screen.request != null) {
            // The parent gets the result while the finished screen is still resumed, and that
            // screen is paused, stopped and destroyed only afterwards; on Android it is paused
            // before the result reaches the parent.
            shadowOf(parent.activity()).receiveResult(screen.request.intent, shadow.getResultCode(), data);
        }
        screen.controller.pause().stop().destroy();
    }

    private static String extrasText(Bundle extras) {
        if (extras == null || extras.isEmpty()) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        for (String key : new java.util.TreeSet<>(extras.keySet())) {
            Object value = extras.get(key);
            text.append("\n    ").append(key).append(" = ");
            if (value instanceof byte[]) {
                byte[] bytes = (byte[]) value;
                text.append("byte[").append(bytes.length).append("]");
                for (int i = 0; i < Math.min(8, bytes.length); i++) {
                    text.append(String.format(" %02x", bytes[i]));
                }
            } else {
                text.append(value);
            }
        }
        return text.toString();
    }

    private static synchronized void printTexts(Screen screen) {
        List<String> texts = new ArrayList<>();
        collectTexts(screen.activity().getWindow().getDecorView(), texts);
        String shown = String.join(" | ", texts);
        if (!shown.equals(screen.shown)) {
            screen.shown = shown;
            System.out.println("[" + screen.activity().getClass().getSimpleName() + "] " + shown);
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim().replace("\n", " / "));
            }
        } else if (view instanceof ListView) {
            ListAdapter adapter = ((ListView) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                texts.add("list: " + adapter.getItem(i));
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    private static boolean click(View view, String label) {
        if (view instanceof TextView && label.equals(String.valueOf(((TextView) view).getText()))) {
            return view.performClick();
        }
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            ListAdapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                if (label.equals(String.valueOf(adapter.getItem(i)))) {
                    return list.performItemClick(null, i, adapter.getItemId(i));
                }
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (click(group.getChildAt(i), label)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void saveImages(Activity activity) {
        List<ImageView> images = new ArrayList<>();
        collectImages(activity.getWindow().getDecorView(), images);
        for (ImageView image : images) {
            Drawable drawable = image.getDrawable();
            if (!(drawable instanceof BitmapDrawable) || image.getId() == View.NO_ID) {
                continue;
            }
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            File file = new File("target", activity.getClass().getSimpleName() + "-"
                    + activity.getResources().getResourceEntryName(image.getId()) + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                System.out.println("> saved " + bitmap.getWidth() + "x" + bitmap.getHeight() + " image to " + file);
            } catch (Exception e) {
                System.out.println("> could not save " + file + ": " + e);
            }
        }
    }

    private static void collectImages(View view, List<ImageView> images) {
        if (view instanceof ImageView) {
            images.add((ImageView) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectImages(group.getChildAt(i), images);
            }
        }
    }
}
