/*
 * Tests the update check against a local HTTP server, and each test sets the reply body before the
 * check runs. Before each test the update.url property is pointed at this server, so the view
 * model fetches from it. Tests either launch the whole activity or call the check directly on a
 * new view model.
 */
package com.example.meterchecker

import android.content.Context
import android.net.ConnectivityManager
import com.example.meterchecker.compose.viewmodels.UltraSimpleUpdateViewModel
import com.example.meterchecker.compose.viewmodels.UpdateState
import com.example.meterchecker.compose.viewmodels.checkForUpdates
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    /**
     * Port 0 lets the system pick a free loopback port, which start reads back from
     * server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Each test writes this before its check, and the handler sends it in reply to every request.
     */
    private var body = ""

    private fun json(versionCode: Int, downloadUrl: String = "http://x/app.apk") =
        """{"versionCode": $versionCode, "versionName": "5.6", "downloadUrl": "$downloadUrl"}"""

    private fun check(): UpdateState = UltraSimpleUpdateViewModel().run {
        runBlocking { checkForUpdates(context) }
        updateState.value
    }

    @Before
    fun start() {
        server.createContext("/") { exchange ->
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        System.setProperty("update.url", "http://127.0.0.1:${server.address.port}/upgrade.json")
    }

    @After
    fun stop() = server.stop(0)

    @Test
    fun newerVersionShowsUpdate() {
        body = json(41)
        val activity = launchAndWait()
        val info = activity.viewModel.updateState.value.updateInfo!!
        assertEquals("5.6" to "http://x/app.apk", info.versionName to info.downloadUrl)
        assertTrue(screenText(activity).contains("5.6"))
    }

    @Test
    fun equalVersionIsUpToDateAndSaved() {
        // A server version code of 40 is expected to count as up to date, with updateInfo left
        // null and 40 stored under last_server_version_code.
        body = json(40)
        val state = check()
        assertTrue(state.isUpToDate && !state.isUpdateAvailable)
        assertNull(state.updateInfo)
        assertEquals(40, context.getSharedPreferences("update_prefs", 0).getInt("last_server_version_code", 0))
    }

    @Test
    fun errorsAreReported() {
        body = json(41, downloadUrl = "")
        assertTrue(check().errorMessage!!.contains("JSON"))

        // With no active network, the check is expected to report the no-connection message and
        // not to mark the app as up to date.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val state = check()
        assertEquals("Ошибка: Нет интернет-соединения", state.errorMessage)
        assertTrue(!state.isUpToDate)
    }
}
