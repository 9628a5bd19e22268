/*
 * Checks ExecutorHolder's field updates on future and waiter nodes, directly for kind 1 and
 * through the delegate for kind 0, plus ThrowableMethods and PhoneFilter.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.executor.ExecutorHolder;
import app.future.ListenerNode;
import app.future.PendingResult;
import app.future.WaiterNode;
import app.reflect.ThrowableMethods;

import java.util.List;

import org.junit.Test;

import runtime.PhoneFilter;

public class RuntimeTest {
    @Test
    public void executorHolderUpdatesUnderItsLock() {
        ExecutorHolder holder = new ExecutorHolder(1);
        PendingResult future = new PendingResult();
        WaiterNode waiter = new WaiterNode();
        WaiterNode next = new WaiterNode();
        holder.putNext(waiter, next);
        holder.putThread(waiter, Thread.currentThread());
        assertSame(next, waiter.next);
        assertSame(Thread.currentThread(), waiter.thread);
        // The value swap succeeds only while the current value matches the expected null; the
        // second try finds "done" and fails.
        assertTrue(holder.compareAndSetValue(future, null, "done"));
        assertFalse(holder.compareAndSetValue(future, null, "again"));
        assertEquals("done", future.value);
        assertTrue(holder.compareAndSetWaiters(future, null, waiter));
        // Fails because waiters now holds waiter, not the expected next.
        assertFalse(holder.compareAndSetWaiters(future, next, null));
        assertSame(waiter, future.waiters);
        ListenerNode listener = new ListenerNode();
        // compareAndSetListener takes no expected value: it is expected to succeed from null and
        // fail once a listener is set.
        assertTrue(holder.compareAndSetListener(future, listener));
        assertFalse(holder.compareAndSetListener(future, new ListenerNode()));
        assertSame(listener, future.listeners);
    }

    @Test
    public void otherKindsDelegateToTheirHolder() {
        ExecutorHolder holder = new ExecutorHolder(0);
        ExecutorHolder delegate = (ExecutorHolder) holder.delegate;
        // With kind 0, updateFlag and updateState are expected to land on delegate and leave the
        // holder's own fields false.
        holder.updateFlag(true);
        holder.updateState(true);
        assertTrue(delegate.flag && delegate.state);
        assertFalse(holder.flag || holder.state);
        PendingResult future = new PendingResult();
        // Compare-and-set on the future still applies for kind 0.
        assertTrue(holder.compareAndSetValue(future, null, 1));
        assertEquals(1, future.value);
    }

    @Test
    public void throwableAddSuppressedIsFound() {
        assertEquals("addSuppressed", ThrowableMethods.addSuppressedMethod.getName());
        // Checks that the one parameter is Throwable, not just the name.
        assertEquals(List.of(Throwable.class), List.of(ThrowableMethods.addSuppressedMethod.getParameterTypes()));
    }

    @Test
    public void phoneFilterTakesWhatADialerTakes() {
        PhoneFilter filter = new PhoneFilter(1);
        // Spaces, '-', '.', parentheses and a leading + pass; a comma, semicolon, letters, '*',
        // '#', or a + after the start fail.
        for (String number : List.of("+33 6 12-34.56 (78)", "112", "0612345678")) assertTrue(number, filter.accepts(number));
        for (String number : List.of("", "12", "+", "06abc12345", "*123#", "0612,345", "0612;345", "06+12345")) {
            assertFalse(number, filter.accepts(number));
        }
    }
}
