/*
 * The outcome an ad loading screen returns in its result extra.
 */
package enums

enum class AdLoadResult { SUCCESS, FAILURE, TIMEOUT, CANCELLED }
