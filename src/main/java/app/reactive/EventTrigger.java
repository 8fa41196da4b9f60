package app.reactive;

public interface EventTrigger<O> extends EnablementTarget<O> {
    /**
     * Signals completion; values of type O are observed through observe.
     */
    void complete();
}
