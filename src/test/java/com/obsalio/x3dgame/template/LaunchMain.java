/*
 * Drives the game activity interactively from standard input inside a single JUnit test, so the
 * Robolectric runner provides the Android environment. run starts the activity and loops over
 * input lines: TOKEN splits each line into words, perform resolves and runs the command, and
 * settle drains the main looper and background tasks. printNew then prints only what arrived since
 * the previous line, because the counters seen, told and toasts are kept across iterations.
 * perform picks a public method by reflection through find and converts each word to its parameter
 * type with convert.
 */
package com.obsalio.x3dgame.template;

import android.app.Dialog;
import android.os.AsyncTask;
import android.view.KeyEvent;

import com.telvotec.x3dgame.X3DGameActivity;
import com.telvotec.x3dgame.lib.PlatformHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs MainActivity under Robolectric as the host does, then plays the Unity scripts'
 * part from standard input, one call a line: a public method of the activity or a public static
 * method of PlatformHelper with its arguments ("quoted" for spaces), or click TEXT, back, idle.
 * After each line it prints what the engine and the channel were told, the dialog and a new toast.
 *   mvn -q test-compile exec:java
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchMain {
    /**
     * Group 1 captures the inside of a double-quoted run and group 2 any run of non-spaces, so for
     * say "a b" c the words are say, a b and c; quotes cannot be escaped.
     */
    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    @Test
    public void run() throws Exception {
        MainActivity activity = GameTestSupport.start().get();
        // seen, told and toasts count the engine messages, channel messages and toasts already
        // printed, so each round reports only new ones.
        int seen = 0;
        int told = 0;
        int toasts = 0;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        // Starting with idle runs one round before any input is read, which prints what start-up
        // produced.
        String line = "idle";
        do {
            List<String> words = new ArrayList<>();
            Matcher m = TOKEN.matcher(line);
            while (m.find()) {
                words.add(m.group(1) != null ? m.group(1) : m.group(2));
            }
            // A blank line gives no words, and continue in a do-while jumps to the condition, so
            // the next line is read and nothing is printed.
            if (words.isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            try {
                perform(activity, words.get(0), words.subList(1, words.size()));
            } catch (Exception e) {
                // invoke wraps exceptions thrown by the called method, so the cause is printed
                // when there is one; the loop then goes on with the next line.
                System.out.println("error: " + (e.getCause() != null ? e.getCause() : e));
            }
            // Settling first lets posted runnables and background fetches produce their messages
            // within this same round.
            settle();
            seen = printNew("unity: ", GameTestSupport.unityMessages(), seen);
            told = printNew("channel: ", GameTestSupport.channelMessages(), told);
            Dialog dialog = GameTestSupport.showingDialog();
            if (dialog != null) {
                System.out.println("dialog: " + GameTestSupport.texts(dialog.getWindow().getDecorView()));
            }
            // Only the latest toast text is printed, so if several toasts appear in one round the
            // earlier ones show up only in the count.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
        } while ((line = in.readLine()) != null);
    }

    /** Prints the messages after the first seen ones, each behind label; returns how many there are. */
    private static int printNew(String label, List<String> messages, int seen) {
        // The lists are expected only to grow; if one were shorter than seen, subList would throw.
        for (String message : messages.subList(seen, messages.size())) {
            System.out.println(label + message);
        }
        return messages.size();
    }

    /** Runs the main looper until the background tasks (such as the privacy texts' fetches) are done. */
    private static void settle() throws InterruptedException {
        // The cast gives access to getActiveCount, which is not on the Executor interface.
        ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        GameTestSupport.idle();
        // Polls every 50 ms while any pool thread is busy, with no upper bound; the final idle
        // runs whatever the last task posted back.
        while (background.getActiveCount() > 0) {
            Thread.sleep(50);
            GameTestSupport.idle();
        }
        GameTestSupport.idle();
    }

    private static void perform(MainActivity activity, String name, List<String> args) throws Exception {
        // The dialog is looked up before the command runs, so back goes to the dialog that was
        // showing when the line was entered.
        Dialog dialog = GameTestSupport.showingDialog();
        if (name.equals("click")) {
            // All remaining words are joined with single spaces, so click OK now looks for the
            // text "OK now".
            System.out.println(GameTestSupport.clickInDialog(String.join(" ", args)) ? "clicked" : "no such view");
        } else if (name.equals("back")) {
            for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                KeyEvent event = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
                if (dialog != null) {
                    dialog.dispatchKeyEvent(event);
                } else {
                    activity.dispatchKeyEvent(event);
                }
            }
        } else if (!name.equals("idle")) {
            // the game's own methods first, then PlatformHelper's, Android's last
            Method method = find(activity.getClass().getMethods(), name, args.size(),
                    m -> X3DGameActivity.class.isAssignableFrom(m.getDeclaringClass()));
            // The first pass accepts only methods declared in X3DGameActivity or a subclass, so an
            // inherited Android method cannot shadow a PlatformHelper one; the second pass accepts
            // only static PlatformHelper methods.
            if (method == null) {
                method = find(PlatformHelper.class.getMethods(), name, args.size(), m -> Modifier.isStatic(m.getModifiers()));
            }
            if (method == null) {
                method = find(activity.getClass().getMethods(), name, args.size(), m -> true);
            }
            if (method == null) {
                System.out.println("no public method " + name + " with " + args.size() + " arguments");
                return;
            }
            // Methods are matched by name and argument count only, and the first one in getMethods
            // order wins, so among overloads with the same count the choice is not defined.
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                values[i] = convert(args.get(i), types[i]);
            }
            // Static methods get a null receiver; instance methods run on the started activity.
            Object result = method.invoke(Modifier.isStatic(method.getModifiers()) ? null : activity, values);
            if (method.getReturnType() != void.class) {
                // Byte arrays are printed element by element, since their own toString shows only
                // type and hash.
                System.out.println("= " + (result instanceof byte[] ? Arrays.toString((byte[]) result) : result));
            }
        }
    }

    private static Method find(Method[] methods, String name, int count, Predicate<Method> which) {
        for (Method method : methods) {
            if (method.getName().equals(name) && method.getParameterCount() == count && which.test(method)) {
                return method;
            }
        }
        return null;
    }

    /**
     * Only the five primitive types are parsed: "7" gives 7 for an int, and "yes" gives false
     * because parseBoolean accepts only "true" in any case. Any other type, boxed ones included,
     * receives the word as a String, and a malformed number throws NumberFormatException, which
     * the run loop prints.
     */
    private static Object convert(String value, Class<?> type) {
        if (type == int.class) {
            return Integer.parseInt(value);
        } else if (type == long.class) {
            return Long.parseLong(value);
        } else if (type == float.class) {
            return Float.parseFloat(value);
        } else if (type == double.class) {
            return Double.parseDouble(value);
        } else if (type == boolean.class) {
            return Boolean.parseBoolean(value);
        }
        return value;
    }

    public static void main(String[] args) {
        // Running through JUnitCore rather than calling run directly lets the Robolectric runner
        // set up the Android environment first.
        Result result = JUnitCore.runClasses(LaunchMain.class);
        result.getFailures().forEach(f -> System.out.println("FAILURE: " + f.getTrace()));
        // Robolectric leaves non-daemon threads running; exec:java would wait for them forever.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
