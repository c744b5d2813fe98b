/*
 * The stages of the phone connection that the home status pill shows.
 */
package z0

/**
 * ARMED, WAITING_FOR_PHONE, SEARCHING and USB_ATTACHED wait for the phone; CONNECTED does not.
 */
enum class ConnectionStage { ARMED, WAITING_FOR_PHONE, SEARCHING, USB_ATTACHED, CONNECTED }
