/*
 * Tests RxBus delivery by event class, unregistering, and delivery under a throwing listener with
 * concurrent posts, then the result and error that SimpleObserver records. RxBus is a shared
 * instance, so each test unregisters what it registered.
 */
package cn.jallavio.lib.rxandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RxTest {

    static class Evt {
    }

    static class SubEvt extends Evt {
    }

    @Test
    public void busDeliversByClass() throws Exception {
        RxBus bus = RxBus.getInstance();
        List<Object> got = new CopyOnWriteArrayList<>();
        // Three deliveries are expected: evt, subEvt and the string; the Integer 42 matches
        // neither registration.
        CountDownLatch latch = new CountDownLatch(3);
        Disposable evts = bus.register(Evt.class, evt -> {
            got.add(evt);
            latch.countDown();
        });
        Disposable strings = bus.register(String.class, evt -> latch.countDown());
        Evt evt = new Evt();
        SubEvt subEvt = new SubEvt();
        bus.post(evt);
        bus.post(42);
        bus.post(subEvt);
        bus.post("text");
        latch.await(5, TimeUnit.SECONDS);
        // A subclass instance reaches the Evt registration, and events arrive in posting order.
        assertEquals(List.of(evt, subEvt), got);

        bus.unregister(evts);
        bus.unregister(strings);
        bus.post(new Evt());
        // No event should arrive, so there is nothing to await; a short sleep gives a wrong
        // delivery time to show up.
        Thread.sleep(200);
        assertEquals(2, got.size());
    }

    @Test
    public void busSurvivesThrowingListenerAndConcurrentPosts() throws Exception {
        RxBus bus = RxBus.getInstance();
        // Four threads post 10000 integers each, 40000 in all, and every one must reach the
        // listener.
        CountDownLatch latch = new CountDownLatch(40000);
        Disposable ints = bus.register(Integer.class, evt -> {
            latch.countDown();
            // Each thread posts 0 once, so the listener throws four times and later events must
            // still arrive.
            if (evt == 0) {
                throw new IllegalStateException("listener");
            }
        });
        ExecutorService pool = Executors.newFixedThreadPool(4);
        // Releases all four threads at once so their posts overlap.
        CountDownLatch start = new CountDownLatch(1);
        for (int t = 0; t < 4; t++) {
            pool.execute(() -> {
                try {
                    start.await();
                } catch (InterruptedException ex) {
                    return;
                }
                for (int i = 0; i < 10000; i++) {
                    bus.post(i);
                }
            });
        }
        start.countDown();
        assertTrue(latch.await(10, TimeUnit.SECONDS));
        pool.shutdown();
        bus.unregister(ints);
    }

    /**
     * Records the flag SimpleObserver passes to onResult at the end.
     */
    static class Recorder<T> extends SimpleObserver<T> {
        Boolean success;

        @Override
        protected void onResult(boolean isSuccess) {
            success = isSuccess;
        }
    }

    @Test
    public void observerKeepsLastValue() {
        Recorder<Integer> done = new Recorder<>();
        // A successful stream keeps its last item and leaves the error message empty.
        Observable.just(1, 2, 3).subscribe(done);
        assertEquals(Boolean.TRUE, done.success);
        assertEquals(Integer.valueOf(3), done.getResult());
        assertEquals("", done.getErrMsg());

        Recorder<Integer> failed = new Recorder<>();
        // After an error, the last item before it stays, and the message and throwable are kept.
        Observable.just(1).concatWith(Observable.error(new IllegalStateException("broken"))).subscribe(failed);
        assertEquals(Boolean.FALSE, failed.success);
        assertEquals(Integer.valueOf(1), failed.getResult());
        assertEquals("broken", failed.getErrMsg());
        assertEquals(IllegalStateException.class, failed.getThrowable().getClass());
    }
}
