package dk.jalbetix.cs.sw808f17.ecorabbit;

import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.dataReceivers.IgnoringDataReceiver;

/** A receiver whose result is the value it is made with. */
class FixedReceiver<T> extends IgnoringDataReceiver<T> {
    private final T value;

    FixedReceiver(T value) {
        this.value = value;
    }

    @Override
    public T getResult() {
        return value;
    }

    @Override
    public void clear() {
    }
}
