package ranges

public typealias IntRange = kotlin.ranges.IntRange

public typealias IntProgression = kotlin.ranges.IntProgression
