package com.zalvelio.forbittrex.modules.common.domain.model

/**
 * Result of a network call: the parsed value, or the error that stopped it.
 */
sealed class Resource<out T> {
    data class Success<out T>(val value: T) : Resource<T>()
    data class Failure(val genericError: GenericError) : Resource<Nothing>()
}
