package factory

public interface ObjectConstructor<T> {
    public fun construct(): T
}
