package callbacks

/** The callback names the code uses, each one of Kotlin's own function types. */
typealias ActionSource<R> = () -> R
typealias Callback1<P, R> = (P) -> R
typealias BinaryAction<P1, P2, R> = (P1, P2) -> R
typealias TripleConsumer<P1, P2, P3> = (P1, P2, P3) -> Unit
typealias QuintFunction<P1, P2, P3, P4, P5, R> = (P1, P2, P3, P4, P5) -> R
typealias LayerRectListener<P1, P2, P3, P4, R> = (P1, P2, P3, P4) -> R
