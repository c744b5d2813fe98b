/*
 * The audio focus modes that the onboarding audio step offers as cards.
 */
package s1

class j3_2 {
    /** Always take audio focus, never take it, or take it when the unit asks. */
    enum class a_2 { ALWAYS, NEVER, AUTO }
}
