/*
 * Holds one state value behind a dispatch chain that is composed once, at construction, so the
 * middleware list is fixed for the store's life.
 */
package io.healthy.urine.model

import unnamed.Action

typealias Middleware = (next: (Action) -> Unit) -> (Action) -> Unit

/**
 * A Redux-like store: each dispatched action passes the middlewares, then the reducer replaces the
 * state, then every subscriber is told. A null initial state is built by the reducer from null.
 */
open class Store<S>(
    private val reducer: (S?, Action) -> S,
    initialState: S?,
    middlewares: Array<Middleware> = emptyArray()
) {
    interface Subscriber {
        fun storeDidUpdate()
    }

    private object Init : Action

    var state: S = initialState ?: reducer(null, Init)
        private set

    private val subscribers = mutableListOf<Subscriber>()

    /**
     * foldRight wraps from the last middleware inwards, so the first array entry sees each action
     * first; for example, [a, b] gives a(b(core)).
     */
    private val chain: (Action) -> Unit = middlewares.foldRight({ action: Action ->
        state = reducer(state, action)
        // Notifying a copy of the list lets a subscriber subscribe or unsubscribe while it is
        // being told, without disturbing the loop.
        subscribers.toList().forEach { it.storeDidUpdate() }
    }) { middleware, next -> middleware(next) }

    fun dispatch(action: Action) = chain(action)

    fun subscribe(subscriber: Subscriber) {
        if (subscriber !in subscribers) subscribers += subscriber
    }

    fun unsubscribe(subscriber: Subscriber) {
        subscribers -= subscriber
    }
}
