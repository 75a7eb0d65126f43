/*
 * ERROR toasts use the long duration, NORMAL toasts the short one.
 */
package enums

enum class ToastType { NORMAL, ERROR }
