package com.evtavan.openheadunit.main

import com.evtavan.openheadunit.main.StatusPillPolicy.Title
import com.evtavan.openheadunit.main.StatusPillPolicy.Withheld
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import z0.m0_2

class StatusPillPolicyTest {

    private val policy = StatusPillPolicy.INSTANCE

    @Test
    fun pillShowsTheStageUnlessWithheld() {
        val reason = policy.withheld(m0_2.SEARCHING, false, false, false, false)
        assertNull(reason)
        assertEquals(m0_2.SEARCHING, policy.shown(m0_2.SEARCHING, reason))
        assertNull(policy.shown(m0_2.SEARCHING, policy.withheld(m0_2.SEARCHING, false, true, false, false)))
        assertEquals(Title.STEP, policy.title(m0_2.SEARCHING, false, false))
    }

    @Test
    fun withheldTakesReasonsInFixedPriority() {
        assertEquals(Withheld.SESSION_LIVE, policy.withheld(m0_2.ARMED, true, true, true, true))
        assertEquals(Withheld.PHONE_LEFT, policy.withheld(m0_2.ARMED, false, true, true, true))
        assertEquals(Withheld.HOME_TELLS_IT, policy.withheld(m0_2.ARMED, false, true, false, true))
        assertEquals(Withheld.OVERLAY, policy.withheld(m0_2.ARMED, false, true, false, false))
        assertNull(policy.withheld(null, true, true, true, true))
        assertNull(policy.shown(null, null))
    }

    @Test
    fun titleIsCustomThenStepWhileWaitingThenStarting() {
        assertEquals(Title.CUSTOM, policy.title(m0_2.CONNECTED, true, true))
        assertEquals(Title.STEP, policy.title(m0_2.USB_ATTACHED, false, false))
        assertEquals(Title.STARTING, policy.title(m0_2.SEARCHING, true, false))
        assertEquals(Title.STARTING, policy.title(m0_2.CONNECTED, false, false))
    }

    @Test
    fun onlyTheFourWaitingStagesWait() {
        val waiting = m0_2.values().filter { policy.isWaiting(it) }
        assertEquals(listOf(m0_2.ARMED, m0_2.WAITING_FOR_PHONE, m0_2.SEARCHING, m0_2.USB_ATTACHED), waiting)
    }
}
