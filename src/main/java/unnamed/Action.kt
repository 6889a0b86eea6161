package unnamed

/**
 * Marker for everything the Model's reducers accept through dispatch.
 */
interface Action
