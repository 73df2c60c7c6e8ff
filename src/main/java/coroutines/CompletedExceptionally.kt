package coroutines

/**
 * The final state of a job that ended with [cause].
 */
public open class CompletedExceptionally(@JvmField public val cause: Throwable)
