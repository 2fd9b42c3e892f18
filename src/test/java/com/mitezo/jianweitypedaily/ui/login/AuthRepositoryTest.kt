/*
 * Checks that AuthRepository talks to the local AuthStubServer over HTTP and turns its replies
 * into Result values. Each test starts the server first and stops it afterwards. A success yields
 * the login data, and a failing server code becomes an ApiException that carries that code and the
 * server's message.
 */
package com.mitezo.jianweitypedaily.ui.login

import authserver.AuthStubServer
import com.mitezo.jianweitypedaily.net.api.ApiException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** AuthRepository against the sign-in stand-in, on the port that api_base_url names. */
@RunWith(RobolectricTestRunner::class)
class AuthRepositoryTest {
    /**
     * JUnit builds a new test instance for each test, so every test gets its own server and an
     * empty code map.
     */
    private val server = AuthStubServer(18080)

    @Before fun start() = server.start()

    @After fun stop() = server.stop()

    @Test
    fun sendCodeThenLoginWithTheIssuedCode() = runBlocking {
        val repo = AuthRepository()
        assertTrue(repo.sendCode("13800000000").isSuccess)
        // The code is read straight from the server's map, which keeps it until a login succeeds
        // with it; `!!` fails the test if sendCode issued nothing.
        val data = repo.login("13800000000", server.issuedCode("13800000000")!!).getOrThrow()
        assertEquals("13800000000", data.phone)
        assertTrue(data.token.isNotEmpty())
    }

    @Test
    fun serverRejectionsBecomeApiExceptionsWithItsMessage() = runBlocking {
        val repo = AuthRepository()
        // A code is issued first, so the 401 below comes from a mismatch and not from a missing
        // code.
        repo.sendCode("13800000001")
        val wrong = repo.login("13800000001", "bad").exceptionOrNull() as ApiException
        assertEquals(401, wrong.code)
        assertEquals("验证码错误", wrong.message)
        // An empty phone is rejected by the server with code 400 before any code is issued.
        val empty = repo.sendCode("").exceptionOrNull() as ApiException
        assertEquals("手机号不能为空", empty.message)
    }

    @Test
    fun unreachableServerGivesAFriendlyMessage() = runBlocking {
        // With the server stopped nothing listens on the port, so the request fails before any
        // reply.
        server.stop()
        val failure = AuthRepository().sendCode("13800000002").exceptionOrNull() as ApiException
        // -1 and this message come from the repository itself, since no server reply exists.
        assertEquals(-1, failure.code)
        assertEquals("网络连接失败", failure.message)
    }
}
