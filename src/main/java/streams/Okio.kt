package streams

public typealias Buffer = okio.Buffer

public typealias Timeout = okio.Timeout
