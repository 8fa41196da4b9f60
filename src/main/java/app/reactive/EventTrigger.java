package app.reactive;

public interface EventTrigger<O> extends EnablementTarget<O> {
    /**
     * Asks for the event; its values of type O are observed through observe.
     */
    void request();

    default void trigger() { request(); }

    default void show() { request(); }

    default void fire() { request(); }

    default void invoke() { request(); }
}
