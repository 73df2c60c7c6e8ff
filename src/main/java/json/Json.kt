package json

public typealias JsonReader = com.squareup.moshi.JsonReader

public typealias JsonDataException = com.squareup.moshi.JsonDataException
