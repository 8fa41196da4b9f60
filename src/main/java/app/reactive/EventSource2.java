package app.reactive;

public interface EventSource2<T1, T2> extends BinaryFlowSource<T1, T2> {
    /**
     * Pushes a pair of values; collectPairs registers actions that take such pairs.
     */
    void dispatch(T1 t1, T2 t2);
}
