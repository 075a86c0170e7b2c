package cn.jallavio.lib.rxandroid;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * Process-wide event bus. ofType matches by instance check, so a listener also receives subclasses
 * of its event class.
 */
public class RxBus {

    private static RxBus instance;

    public static RxBus getInstance() {
        if (null != instance) {
            return instance;
        }
        synchronized (RxBus.class) {
            if (null == instance) {
                instance = new RxBus();
            }
        }
        return instance;
    }

    /**
     * A PublishSubject keeps no history, so events posted before register are never delivered.
     * Serialized, as post may be called from any thread.
     */
    private final Subject<Object> bus = PublishSubject.create().toSerialized();

    public interface Listener<T> {
        void onEvent(T evt);
    }

    private RxBus() {

    }

    public <T> Disposable register(Class<T> evtCls, Listener<T> listener) {
        // Listeners run on an io thread rather than the poster's thread; work on views must switch
        // to the main thread. Keep the returned Disposable to unregister.
        return bus.ofType(evtCls).observeOn(Schedulers.io())
                .subscribe(new Consumer<T>() {
                    @Override
                    public void accept(T t) throws Exception {
                        // A listener that throws would end its subscription; it keeps receiving.
                        try {
                            listener.onEvent(t);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
    }

    public void unregister(Disposable disposable) {
        disposable.dispose();
    }

    /**
     * RxJava 2 does not accept null items, so evt must not be null.
     */
    public void post(Object evt) {
        bus.onNext(evt);
    }

}
