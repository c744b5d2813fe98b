/*
 * The audio focus modes that the onboarding audio step offers as cards.
 */
package s1

object AudioFocus {
    /** Always take audio focus, never take it, or take it when the unit asks. */
    enum class Mode { ALWAYS, NEVER, AUTO }
}
