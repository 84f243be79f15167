/*
 * Names integer API error codes; fromInt returns the matching entry and throws
 * NoSuchElementException when no code matches.
 */
package io.github.caldeza

enum class ApiErrorCode(val code: Int) {
    NOT_DEFINED(-1),
    CANCEL(7001),
    AUTHENTICATION_AGENT_ERROR(7002),
    INTERNAL_ERROR(7003);

    companion object {
        fun fromInt(value: Int) = ApiErrorCode.values().first { it.code == value }
    }
}
