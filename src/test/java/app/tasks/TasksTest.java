/*
 * Drives the task primitives in this package with the DIRECT executor, so every callback runs
 * inline and each assertion can read its effects right after the call that triggers it. The tests
 * cover the order in which listeners fire and the rule that the first outcome of a completion
 * source wins. They also cover continuations that map, fail or chain into another task, how
 * ArrayUtils.binarySearch reports a miss, and how ReplyNotifyTask compares the calling uid with
 * the app's own.
 */
package app.tasks;

import static app.tasks.TaskExecutors.DIRECT;
import static org.junit.Assert.*;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import org.robolectric.RuntimeEnvironment;
import app.arrays.ArrayUtils;
import app.webview.ReplyNotifyTask;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class TasksTest {
    /**
     * Shared sink for every listener that listen() attaches. Results, tasks and exceptions land
     * here in delivery order, and that order is what the list comparisons check.
     */
    private final List<Object> seen = new ArrayList<>();

    /**
     * Attaches a success, a complete and a failure listener, in that order. As the expected lists
     * show, a success listener records the result, a complete listener records the task itself and
     * a failure listener records the exception; a listener that does not match the outcome adds
     * nothing.
     */
    private void listen(TaskImpl task) {
        task.addCallback(new ListenerDispatcher(DIRECT, (OnSuccessListener) seen::add));
        task.addCallback(new ListenerDispatcher(DIRECT, (OnCompleteListener) seen::add));
        task.addCallback(new ListenerDispatcher(DIRECT, (OnFailureListener) seen::add));
    }

    @Test
    public void completionRunsListenersAddedBeforeAndAfter() {
        TaskCompletionSource source = new TaskCompletionSource();
        listen(source.task);
        source.trySetResult("v");
        // Listeners added after completion fire at once on DIRECT, so this second listen adds "v"
        // and the task again, giving four entries.
        listen(source.task);
        assertEquals(List.of("v", source.task, "v", source.task), seen);

        seen.clear();
        TaskCompletionSource failing = new TaskCompletionSource();
        Exception error = new Exception("e");
        listen(failing.task);
        assertTrue(failing.trySetException(error));
        // Only the first outcome sticks: the late exception returns false and the later result
        // changes nothing, so seen holds just the task and the first error.
        assertFalse(failing.trySetException(new Exception("late")));
        failing.trySetResult("late");
        assertEquals(List.of(failing.task, error), seen);
        assertSame(error, failing.task.getException());
        assertNull(failing.task.getResult());
    }

    @Test
    public void continuationsMapFailAndChain() {
        TaskImpl source = new TaskImpl(), mapped = new TaskImpl(), failed = new TaskImpl();
        // The continuation reads the source's result, so setting 21 completes mapped with 42.
        source.addCallback(new ContinuationDispatcher(DIRECT, t -> (Integer) t.getResult() * 2, mapped, 0));
        // A continuation that throws completes its target task with that exception instead of a
        // result.
        source.addCallback(new ContinuationDispatcher(DIRECT, t -> { throw new IOException("io"); }, failed, 0));
        source.setResult(21);
        assertEquals(42, mapped.getResult());
        assertEquals("io", failed.getException().getMessage());

        TaskImpl inner = new TaskImpl(), chained = new TaskImpl(), start = new TaskImpl();
        // The success function returns another task, so chained completes only when inner does;
        // start finishing on its own leaves chained open.
        start.addCallback(new ListenerDispatcher(DIRECT, r -> inner, chained));
        start.setResult(1);
        assertFalse(chained.completed);
        inner.setResult("done");
        assertEquals("done", chained.getResult());

        Exception error = new Exception("e");
        TaskImpl failing = new TaskImpl(), failedChain = new TaskImpl();
        // When the source fails or is canceled, the chained task takes the very same exception
        // object or becomes canceled, without waiting on inner.
        failing.addCallback(new ListenerDispatcher(DIRECT, r -> inner, failedChain));
        failing.setException(error);
        assertSame(error, failedChain.getException());
        TaskImpl canceling = new TaskImpl(), canceledChain = new TaskImpl();
        canceling.addCallback(new ListenerDispatcher(DIRECT, r -> inner, canceledChain));
        canceling.setCanceled();
        assertTrue(canceledChain.canceled);
    }

    @Test
    public void binarySearchFindsOrEncodesInsertionPoint() {
        int[] values = {1, 3, 7, 9};
        // The second argument limits the search to that many leading elements. With 4, 7 is found
        // at index 2, and 5 misses with insertion point 2, returned as ~2. With 3, only 1, 3 and 7
        // are searched, so 9 misses with insertion point 3, returned as ~3.
        assertEquals(2, ArrayUtils.binarySearch(values, 4, 7));
        assertEquals(~2, ArrayUtils.binarySearch(values, 4, 5));
        assertEquals(~3, ArrayUtils.binarySearch(values, 3, 9));
    }

    @Test
    public void replyNotifyTaskRecordsOnlyForOwnUid() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        SharedPreferences prefs = context.getSharedPreferences("com.google.firebase.messaging", 0);
        int uid = context.getApplicationInfo().uid;
        // A caller one uid above the app's own still gets its source completed, but no flag is
        // written and no notification delegate is set.
        ShadowBinder.setCallingUid(uid + 1);
        TaskCompletionSource other = new TaskCompletionSource();
        new ReplyNotifyTask(context, true, other).run();
        assertTrue(other.task.completed);
        assertFalse(prefs.contains("proxy_notification_initialized"));
        assertNull(manager.getNotificationDelegate());

        // With the app's own uid, the task writes the flag to that preferences file and sets the
        // expected package as the notification delegate.
        ShadowBinder.setCallingUid(uid);
        TaskCompletionSource own = new TaskCompletionSource();
        new ReplyNotifyTask(context, true, own).run();
        assertTrue(own.task.completed);
        assertTrue(prefs.getBoolean("proxy_notification_initialized", false));
        assertEquals("com.google.android.gms", manager.getNotificationDelegate());
    }
}
