/*
 * Turns an RxJava Observer into a single callback: onNext keeps only the latest item, and onResult
 * fires with false after an error or true after completion. The getters are read from that
 * callback.
 */
package cn.jallavio.lib.rxandroid;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public abstract class SimpleObserver<T> implements Observer<T> {

    private T result;
    private Throwable err;

    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onNext(T t) {
        result = t;
    }

    @Override
    public void onError(Throwable e) {
        err = e;
        onResult(false);
    }

    @Override
    public void onComplete() {
        onResult(true);
    }

    public T getResult() {
        return result;
    }

    public Throwable getThrowable() {
        return err;
    }

    public String getErrMsg() {
        // Returns an empty string, not null, when no error occurred.
        return null != err ? err.getMessage() : "";
    }

    protected abstract void onResult(boolean isSuccess);

}
