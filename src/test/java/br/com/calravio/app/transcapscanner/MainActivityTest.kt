package br.com.calravio.app.transcapscanner

import android.graphics.drawable.ColorDrawable
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val api = ApiStandIn()

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * A null theme is passed so the colour resolves from resources alone, to be compared with the
     * int the views hold.
     */
    private fun color(activity: MainActivity, id: Int) = activity.resources.getColor(id, null)

    /** Checks the option and pulls the list down, as the user's gesture ends, until it stops refreshing. */
    private fun pull(activity: MainActivity, option: Int): List<String> {
        activity.findViewById<RadioButton>(option).performClick()
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
        // The gesture's listener is called directly, so the spinner is turned on by hand as a real
        // pull would; the wait below only ends when the app turns it off.
        swipe.isRefreshing = true
        // mListener is the private field in which SwipeRefreshLayout keeps the listener the app
        // set.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(swipe, "mListener").onRefresh()
        waitUntil { !swipe.isRefreshing }
        waitUntil { !rcv(activity).isLayoutRequested }
        // Only rows that are laid out are read, which here is the whole list.
        return (0 until rcv(activity).childCount).map {
            rcv(activity).getChildAt(it).findViewById<TextView>(R.id.tvPacking).text.toString()
        }
    }

    private fun rcv(activity: MainActivity) = activity.findViewById<RecyclerView>(R.id.rcv)

    private fun background(activity: MainActivity, row: Int) =
        (rcv(activity).getChildAt(row).background as ColorDrawable).color

    @Test
    fun showsTheVersionConnectsAndTellsOfAnUpdate() {
        // The version is set before start so the check on start already sees 2.3.0, newer than the
        // app's 2.2.1.
        api.server.versao = "2.3.0"
        val activity = start()
        val status = activity.findViewById<TextView>(R.id.tvInternetStatus)
        waitUntil { status.text == activity.getString(R.string.connected) }
        assertEquals(color(activity, R.color.greenDarken), status.currentTextColor)
        assertTrue(activity.findViewById<TextView>(R.id.tvAppVersion).text.contains("2.2.1"))
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.app_update_available)))
    }

    @Test
    fun aServerOutOfReachShowsNoConnectionAndStopsTheRefresh() {
        api.server.stop()
        val activity = start()
        val status = activity.findViewById<TextView>(R.id.tvInternetStatus)
        waitUntil { status.text == activity.getString(R.string.no_internet_connection) }
        assertEquals(color(activity, R.color.redDarken), status.currentTextColor)
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.no_internet_connection)))
        // The empty list also shows that a failed load still stops the refresh, or pull would time
        // out.
        assertEquals(emptyList<String>(), pull(activity, R.id.rbUnload))
    }

    @Test
    fun pullingDownListsThePackingsOfTheCheckedOption() {
        val activity = start()
        assertEquals(listOf("PL1001", "PL1002"), pull(activity, R.id.rbUnload))
        assertEquals(listOf("PL2001", "PL2002"), pull(activity, R.id.rbLoad))
    }

    @Test
    fun tappingARowSelectsItAndTappingAgainClearsIt() {
        val activity = start()
        pull(activity, R.id.rbUnload)
        rcv(activity).getChildAt(1).performClick()
        // The tap rebinds the rows; the colours are read only after the new layout.
        waitUntil { !rcv(activity).isLayoutRequested }
        assertEquals(color(activity, R.color.redDarken), background(activity, 1))
        assertEquals(color(activity, android.R.color.white), background(activity, 0))
        rcv(activity).getChildAt(1).performClick()
        waitUntil { !rcv(activity).isLayoutRequested }
        assertEquals(color(activity, android.R.color.white), background(activity, 1))
    }

    @Test
    fun startOpensTheCheckWithTheSelectedPackingsInTapOrder() {
        val activity = start()
        pull(activity, R.id.rbLoad)
        rcv(activity).getChildAt(1).performClick()
        rcv(activity).getChildAt(0).performClick()
        activity.findViewById<Button>(R.id.start).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ConferenciaActivity::class.java.name, intent.component!!.className)
        assertEquals("saida", intent.getStringExtra("conferencia"))
        // Row 1 was tapped before row 0, so PL2002 comes first.
        assertEquals(listOf("PL2002", "PL2001"), Gson().fromJson(intent.getStringExtra("packings"), Array<String>::class.java).toList())
    }

    @Test
    fun aNewListDropsTheSelection() {
        val activity = start()
        pull(activity, R.id.rbUnload)
        rcv(activity).getChildAt(1).performClick()
        // Any non-null entrada takes PL1002 off the unload list, so the next pull shows only
        // PL1001 and the earlier selection is gone.
        api.server.volumes.filter { it.packing == "PL1002" }.forEach { it.entrada = "2026-12-18 08:00:00" }
        assertEquals(listOf("PL1001"), pull(activity, R.id.rbUnload))
        activity.findViewById<Button>(R.id.start).performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
        rcv(activity).getChildAt(0).performClick()
        // The option is changed without a new pull, and start still opens nothing.
        activity.findViewById<RadioButton>(R.id.rbLoad).performClick()
        activity.findViewById<Button>(R.id.start).performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun closingTheScreenEndsItsConnectionCheck() {
        // Threads alive before the screen starts are left out, so only a thread the screen started
        // can match.
        val before = Thread.getAllStackTraces().keys
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        lateinit var check: Thread
        waitUntil {
            (Thread.getAllStackTraces().keys - before).find { thread ->
                thread.stackTrace.any { it.className.startsWith(MainActivity::class.java.name) }
            }?.also { check = it } != null
        }
        screen.destroy()
        // join waits at most 10 seconds, and a thread still alive after that fails the test.
        check.join(10_000)
        assertFalse(check.isAlive)
    }

    @Test
    fun startWithNothingSelectedOnlyAsks() {
        val activity = start()
        activity.findViewById<Button>(R.id.start).performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.select_atleastone)))
    }
}
