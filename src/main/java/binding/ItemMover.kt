package binding

import app.reactive.BinaryFlowSource

/** The from/to moves of a reorderable list, as the list's drag callback emits them. */
typealias ItemMover<From, To> = BinaryFlowSource<From, To>
