package result

public class Result {
    /**
     * The outcome of a call that threw [exception].
     */
    public class Failure(@JvmField public val exception: Throwable)
}
