// Stand-in for the IDE platform.
package com.intellij.util

fun interface Processor<T> {
  fun process(t: T): Boolean
}

class Query<T>(private val results: List<T>) {
  fun forEach(processor: Processor<in T>) = results.all(processor::process)

  fun findAll() = results
}
