/*
 * Names success and failure response codes; fromInt throws NoSuchElementException for any other
 * value.
 */
package io.github.caldeza

enum class ApiResponseCode(val code: Int) {
    SUCCESS(5000),
    FAILED(5001);

    companion object {
        fun fromInt(value: Int) = ApiResponseCode.values().first { it.code == value }
    }
}
