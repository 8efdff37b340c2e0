package bridge

/** A stream of values that Go pulls one at a time: each next hands Go the next value. */
interface OnDemand<T> {
    fun next()
}
