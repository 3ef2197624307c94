package jp.co.torlano.rqframework.purchase;

import androidx.annotation.NonNull;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;

/**
 * A MediatorLiveData that hands each value set or posted to its observers once: an observer added
 * later does not get the last value again.
 */
public class SingleMediatorLiveEvent<T> extends MediatorLiveData<T> {
    private boolean isDispatching = false;

    @Override
    public void observeForever(@NonNull Observer<? super T> observer) {
        // LiveData also hands a new observer the current value, outside setValue. The flag is
        // false then, so that replay is dropped.
        super.observeForever(value -> {
            if (isDispatching) {
                observer.onChanged(value);
            }
        });
    }

    @Override
    public void setValue(T value) {
        // LiveData's setValue runs on the main thread, so the flag is set and read on one thread.
        isDispatching = true;
        super.setValue(value);
        isDispatching = false;
    }
}
