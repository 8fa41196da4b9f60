package app.reactive;

public interface Launcher<I, O> extends EnablementTarget<O> {
    /**
     * Takes an input of type I; outputs are observed through observe.
     */
    void accept(I i);
}
