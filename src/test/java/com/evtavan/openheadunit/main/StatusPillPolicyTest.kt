/*
 * Unit tests of StatusPillPolicy.INSTANCE. withheld picks one reason from four flags in a fixed
 * order, and shown hides the stage when a reason exists. title picks CUSTOM, STEP or STARTING, and
 * isWaiting marks the stages that wait for the phone.
 */
package com.evtavan.openheadunit.main

import com.evtavan.openheadunit.main.StatusPillPolicy.Title
import com.evtavan.openheadunit.main.StatusPillPolicy.Withheld
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import z0.ConnectionStage

class StatusPillPolicyTest {

    private val policy = StatusPillPolicy.INSTANCE

    @Test
    fun pillShowsTheStageUnlessWithheld() {
        // With every flag false, nothing is withheld, so shown passes the stage through.
        val reason = policy.withheld(ConnectionStage.SEARCHING, false, false, false, false)
        assertNull(reason)
        assertEquals(ConnectionStage.SEARCHING, policy.shown(ConnectionStage.SEARCHING, reason))
        assertNull(policy.shown(ConnectionStage.SEARCHING, policy.withheld(ConnectionStage.SEARCHING, false, true, false, false)))
        assertEquals(Title.STEP, policy.title(ConnectionStage.SEARCHING, false, false))
    }

    @Test
    fun withheldTakesReasonsInFixedPriority() {
        // The first flag beats all the others. With it false, the third wins even over the second
        // and fourth, then the fourth wins, and the second alone gives OVERLAY.
        assertEquals(Withheld.SESSION_LIVE, policy.withheld(ConnectionStage.ARMED, true, true, true, true))
        assertEquals(Withheld.PHONE_LEFT, policy.withheld(ConnectionStage.ARMED, false, true, true, true))
        assertEquals(Withheld.HOME_TELLS_IT, policy.withheld(ConnectionStage.ARMED, false, true, false, true))
        assertEquals(Withheld.OVERLAY, policy.withheld(ConnectionStage.ARMED, false, true, false, false))
        // A null stage yields no reason whatever the flags, and shown maps it to null.
        assertNull(policy.withheld(null, true, true, true, true))
        assertNull(policy.shown(null, null))
    }

    @Test
    fun titleIsCustomThenStepWhileWaitingThenStarting() {
        // CONNECTED with both flags true gives CUSTOM. A waiting stage with the first flag false
        // gives STEP, and SEARCHING with only the first flag true gives STARTING.
        assertEquals(Title.CUSTOM, policy.title(ConnectionStage.CONNECTED, true, true))
        assertEquals(Title.STEP, policy.title(ConnectionStage.USB_ATTACHED, false, false))
        assertEquals(Title.STARTING, policy.title(ConnectionStage.SEARCHING, true, false))
        assertEquals(Title.STARTING, policy.title(ConnectionStage.CONNECTED, false, false))
    }

    @Test
    fun onlyTheFourWaitingStagesWait() {
        // values() is in declaration order, so the filtered list keeps the enum's order.
        val waiting = ConnectionStage.values().filter { policy.isWaiting(it) }
        assertEquals(listOf(ConnectionStage.ARMED, ConnectionStage.WAITING_FOR_PHONE, ConnectionStage.SEARCHING, ConnectionStage.USB_ATTACHED), waiting)
    }
}
