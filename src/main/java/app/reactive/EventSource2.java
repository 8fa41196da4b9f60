package app.reactive;

public interface EventSource2<T1, T2> extends BinaryFlowSource<T1, T2> {
    /**
     * Pushes a pair of values to the actions registered through observe.
     */
    void emit(T1 t1, T2 t2);
}
