/*
 * Tests that MainActivity's start-up wires the engine view, splash, battery receiver and platform
 * SDK together. The other tests check the static helpers ToastUtil, ResourceUtils, ListUtils and
 * StatCounter on their own, with no activity running.
 */
package com.obsalio.x3dgame.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Toast;

import app.util.ListUtils;
import com.cmic.sso.sdk.counter.StatCounter;
import com.sky.mbdzz.R;
import com.telvotec.x3dgame.lib.PlatformHelper;
import com.telvotec.x3dgame.lib.ResourceUtils;
import com.telvotec.x3dgame.lib.ToastUtil;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void mainActivityStartsTheGame() {
        MainActivity activity = GameTestSupport.start().get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        // The engine view must be the content's first child. getError must no longer report the
        // SDK as uninitialised, which shows PlatformHelper was set up during start.
        assertSame(activity.getUnityPlayer(), content.getChildAt(0));
        assertNotNull(activity.getUnityPlayer().findViewById(R.id.splash_image));
        assertTrue(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)));
        assertEquals("1.0.0", activity.CallPlatformFunc("getPackageName", "", ""));
        assertNotEquals("[FATAL ERROR] Platform SDK is not inited yet.", PlatformHelper.getError(""));
    }

    @Test
    public void toastUtilReusesOneToastWhereLastAsked() throws Exception {
        // The cached toast is a static field, so it is cleared by reflection and the test starts
        // with no toast.
        Field toast = ToastUtil.class.getDeclaredField("toast");
        toast.setAccessible(true);
        toast.set(null, null);
        Context context = RuntimeEnvironment.getApplication();

        // With no cached toast and no context, nothing is made and null comes back.
        assertNull(ToastUtil.makeText(null, "none", Toast.LENGTH_SHORT));
        Toast first = ToastUtil.makeTextCenter(context, "centre", Toast.LENGTH_SHORT);
        // Every later call returns the one first toast. A null context returns it unchanged, which
        // is why the text stays "plain". Gravity is set by makeTextTop and left as TOP by plain
        // makeText, while the duration follows the last call that had a context.
        assertSame(first, ToastUtil.makeTextTop(context, "top", Toast.LENGTH_LONG));
        assertSame(first, ToastUtil.makeText(context, "plain", Toast.LENGTH_LONG));
        assertSame(first, ToastUtil.makeText(null, "ignored", Toast.LENGTH_LONG));
        assertEquals(Gravity.TOP, first.getGravity());
        assertEquals(Toast.LENGTH_LONG, first.getDuration());
        first.show();
        assertEquals("plain", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resourceUtilsFindsIdsByName() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(R.string.app_name, ResourceUtils.getStringId(context, "app_name"));
        assertEquals(R.layout.layout_splash, ResourceUtils.getLayoutId(context, "layout_splash"));
        // An unknown name answers 0 instead of throwing.
        assertEquals(0, ResourceUtils.getDrawableId(context, "no_such_drawable"));
    }

    @Test
    public void listUtilsCountsNullAsEmpty() {
        assertTrue(ListUtils.isEmpty(null));
        assertTrue(ListUtils.isEmpty(Collections.emptyList()));
        assertFalse(ListUtils.isEmpty(Arrays.asList("one")));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void statCounterCountsAndStampsTheTime() throws Exception {
        // The counters live in a static map that is read by reflection. The "2" below assumes
        // "launch" starts absent.
        Field field = StatCounter.class.getDeclaredField("counts");
        field.setAccessible(true);
        Map<String, String> counts = (Map<String, String>) field.get(null);

        StatCounter.increment("launch");
        StatCounter.increment("launch");
        // Counts are stored as decimal strings. Each increment also writes the current time under
        // the key plus "Time" in yyyy-MM-dd HH:mm:ss form.
        assertEquals("2", counts.get("launch"));
        assertTrue(counts.get("launchTime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        // When an increment meets a value that is not a number, it leaves the value as it is and
        // writes no time entry.
        StatCounter.put("broken", "not a number");
        StatCounter.increment("broken");
        assertEquals("not a number", counts.get("broken"));
        assertNull(counts.get("brokenTime"));
    }
}
