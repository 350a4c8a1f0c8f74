/*
 * Operations and stories: an Operation is one named step run against a receiver; a Story runs
 * steps in order (operations, waits, sub-stories, retried and repeated blocks) and stops at the
 * first failure. Steps share an OperationsContext, where a repeated block finds its current item.
 */
package com.veltanix.sdk.product.operations

import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration
import kotlinx.coroutines.delay

/**
 * Typed key of a value held in an [OperationsContext].
 */
class ContextKey<T>(val name: String)

/**
 * Values shared by the steps of one execution.
 */
class OperationsContext {
    private val data = mutableMapOf<ContextKey<*>, Any?>()

    /** The value stored under [key], or null. */
    @Suppress("UNCHECKED_CAST")
    fun <T> getData(key: ContextKey<T>): T? = data[key] as T?

    /** Stores [value] under [key]. */
    fun <T> setData(key: ContextKey<T>, value: T) {
        data[key] = value
    }
}

/**
 * A named step that produces a [Result] for a receiver of type [R].
 */
class Operation<in R, out T>(
    val name: String,
    private val block: suspend (R, OperationsContext) -> Result<T>,
) {
    /** Runs the step; a thrown error comes back as a failure. */
    suspend fun execute(receiver: R, context: OperationsContext): Result<T> =
        try {
            block(receiver, context)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
}

private typealias Step<R> = suspend (R, OperationsContext) -> Result<*>

/**
 * Steps run in order; the first failure, returned or thrown, ends the story and is returned
 * unchanged.
 */
class Story<in R, out T> internal constructor(
    val name: String,
    private val steps: List<Step<R>>,
) {
    /** Runs every step in order against [receiver]. */
    suspend fun execute(receiver: R, context: OperationsContext): Result<Unit> = runSteps(steps, receiver, context)
}

private suspend fun <R> runSteps(steps: List<Step<R>>, receiver: R, context: OperationsContext): Result<Unit> {
    for (step in steps) {
        val result = try {
            step(receiver, context)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure<Unit>(e)
        }
        result.exceptionOrNull()?.let { return Result.failure(it) }
    }
    return Result.success(Unit)
}

/**
 * Builds a [Story] named [name] from the steps [block] adds.
 */
fun <R, T> storyBuilder(name: String, block: StoryBuilder<R, T>.() -> Unit): Story<R, T> =
    Story(name, StoryBuilder<R, T>().apply(block).steps)

/**
 * Collects the steps of a story in the order they are added.
 */
class StoryBuilder<R, T> internal constructor() {
    internal val steps = mutableListOf<Step<R>>()

    /** Adds a step running [block]; [name] only names it for the reader and is not kept. */
    fun operation(name: String, block: suspend (R, OperationsContext) -> Result<*>) {
        steps += block
    }

    /** Adds a pause of [duration]. */
    fun wait(duration: Duration, name: String) {
        steps += { _, _ -> Result.success(delay(duration)) }
    }

    /** Adds [story], run with the same receiver and context. */
    fun story(story: Story<R, *>) {
        steps += { receiver, context -> story.execute(receiver, context) }
    }

    /**
     * Adds the steps [block] builds, run again after [onRetry] while [shouldRetry] accepts the
     * failure and attempts are left: [maxAttempts] 2 gives one retry.
     */
    fun withRetry(
        name: String,
        shouldRetry: (Throwable) -> Boolean,
        onRetry: suspend (R) -> Unit,
        maxAttempts: Int,
        block: StoryBuilder<R, T>.() -> Unit,
    ) {
        val inner = StoryBuilder<R, T>().apply(block).steps
        steps += { receiver, context ->
            var attempt = 1
            var result = runSteps(inner, receiver, context)
            while (result.isFailure && attempt < maxAttempts && shouldRetry(result.exceptionOrNull()!!)) {
                onRetry(receiver)
                attempt++
                result = runSteps(inner, receiver, context)
            }
            result
        }
    }

    /**
     * Adds the steps [block] builds, run once per item of [items] with the item in the context
     * under the key [block] is given.
     */
    fun <E> withRepeat(items: Iterable<E>, name: String, block: StoryBuilder<R, T>.(ContextKey<E>) -> Unit) {
        val key = ContextKey<E>(name)
        val inner = StoryBuilder<R, T>().apply { block(key) }.steps
        steps += { receiver, context ->
            var result = Result.success(Unit)
            for (item in items) {
                context.setData(key, item)
                result = runSteps(inner, receiver, context)
                if (result.isFailure) break
            }
            result
        }
    }
}
