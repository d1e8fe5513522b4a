package io.selrator.testing

import io.selrator.core.SelraTor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BackendReachTest : SdkTest() {
    @Test
    fun logInAndCustomerInfoReachTheBackend() {
        val login = await { SelraTor.logIn("alice") }.getOrThrow()
        assertTrue(login.isNewUser)
        assertFalse(login.customerInfo.hasEntitlement("pro"))

        state.recordPurchase("alice", "pro_annual")
        val info = await { SelraTor.getCustomerInfo(forceRefresh = true) }.getOrThrow()
        assertTrue(info.hasEntitlement("pro"))
        assertEquals(listOf("pro_annual"), info.activeSubscriptions)
    }
}
