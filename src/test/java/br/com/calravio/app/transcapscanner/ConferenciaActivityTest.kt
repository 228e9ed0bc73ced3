package br.com.calravio.app.transcapscanner

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.widget.Button
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.ApiServer.Avaria

@RunWith(RobolectricTestRunner::class)
class ConferenciaActivityTest {
    /**
     * ApiStandIn builds a new ApiServer for each test, and that server reloads
     * stubs/api-data.json, so reads saved or damage reported in one test never reach the next.
     */
    @get:Rule
    val api = ApiStandIn()

    /** Opens the screen as MainActivity does, answers the code dialog and waits for the volumes. */
    private fun open(conferencia: String, packings: String, codigo: String = "abc1234"): ConferenciaActivity {
        // setup() runs the screen up to resumed, so the code dialog is already the latest dialog
        // when answer looks for it.
        val activity = start(conferencia, packings)
        // The code is typed as given; the save test expects the server to receive "abc1234" as
        // "ABC1234".
        answer { it.findViewById<EditText>(R.id.editText)!!.setText(codigo) }
        waitUntil { activity.volumes.size == api.server.volumes.count { packings.contains(it.packing) } }
        return activity
    }

    private fun start(conferencia: String, packings: String) = Robolectric.buildActivity(
        ConferenciaActivity::class.java, Intent().putExtra("conferencia", conferencia).putExtra("packings", packings)
    ).setup().get()

    /** Fills the latest dialog and presses OK. */
    private fun answer(fill: (AlertDialog) -> Unit) {
        // The cast throws if the latest dialog is not an AlertDialog, so this must be called right
        // after the action that shows one.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        fill(dialog)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling runs the work the click posted to the main looper before the test goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun scan(activity: ConferenciaActivity, code: String) {
        // Each character becomes KEYCODE_0 plus its digit, and Enter is added at the end, so
        // "200102" becomes 2, 0, 0, 1, 0, 2, Enter; only digits map to the right keys.
        for (key in code.map { KeyEvent.KEYCODE_0 + (it - '0') } + KeyEvent.KEYCODE_ENTER) {
            // Both down and up are sent for every key, as a hardware scanner would send them.
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
        }
    }

    private fun text(activity: ConferenciaActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * The expected text comes from the app's own format strings, so only the numbers are checked;
     * remaining is total minus completed, so (5, 1) expects 4.
     */
    private fun assertCounts(activity: ConferenciaActivity, total: Int, completed: Int) {
        assertEquals(activity.getString(R.string.total, total), text(activity, R.id.tvTotal))
        assertEquals(activity.getString(R.string.completed, completed), text(activity, R.id.tvCompleted))
        assertEquals(activity.getString(R.string.remaining, total - completed), text(activity, R.id.tvRemaining))
    }

    private fun assertRead(activity: ConferenciaActivity, code: String, color: Int) {
        assertEquals(code, text(activity, R.id.tvCodigoLido))
        assertEquals(activity.resources.getColor(color, null), activity.findViewById<TextView>(R.id.tvCodigoLido).currentTextColor)
    }

    /**
     * first throws if the screen holds no volume with that box.
     */
    private fun volume(activity: ConferenciaActivity, box: String) = activity.volumes.first { it.box == box }

    @Test
    fun loadsTheVolumesOfEveryPackingWithTheirCounts() {
        val activity = open("entrada", """["PL1001","PL1002"]""")
        assertEquals(listOf("100101", "100102", "100103", "100201", "100202"), activity.volumes.map { it.box })
        // One volume already counts as completed before any scan.
        assertCounts(activity, 5, 1)
    }

    @Test
    fun aServerOutOfReachClosesTheScreen() {
        // The server is stopped before the screen starts, so the load fails and the screen closes
        // with a toast even though the code dialog is never answered.
        api.server.stop()
        val activity = start("entrada", """["PL1001"]""")
        waitUntil { activity.isFinishing }
        assertNotNull(ShadowToast.getLatestToast())
    }

    @Test
    fun cancellingTheCodeClosesTheScreen() {
        val activity = start("entrada", """["PL1001"]""")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.canceled_by_user)))
    }

    @Test
    fun theScannerReadsAKnownBoxOnceAndMarksAnUnknownOne() {
        val activity = open("saida", """["PL2001"]""")
        scan(activity, "200102")
        assertRead(activity, "200102", R.color.greenDarken)
        assertNotNull(volume(activity, "200102").saida)
        assertCounts(activity, 2, 1)
        // 999 is not a box of PL2001, so the read is shown in red and no volume changes.
        scan(activity, "999")
        assertRead(activity, "999", R.color.redDarken)
        // The saida time of the first read is kept so the test can show that a second read of the
        // same box leaves it alone, shown in blue.
        val saida = volume(activity, "200102").saida
        scan(activity, "200102")
        assertRead(activity, "200102", R.color.blueDarken)
        assertEquals(saida, volume(activity, "200102").saida)
        assertCounts(activity, 2, 1)
    }

    @Test
    fun aVolumeIsReadByHand() {
        val activity = open("entrada", """["PL1001"]""")
        activity.findViewById<Button>(R.id.btLerVolume).performClick()
        answer { it.findViewById<EditText>(R.id.editText)!!.setText("100103") }
        assertRead(activity, "100103", R.color.greenDarken)
        assertNotNull(volume(activity, "100103").entrada)
        assertCounts(activity, 3, 1)
    }

    @Test
    fun theReadsComeBackWhenTheScreenIsOpenedAgain() {
        val first = open("entrada", """["PL1001"]""")
        scan(first, "100101")
        // Nothing is saved to the server here, so the read that comes back must have been kept by
        // the app; the save test shows volumes.json in filesDir is removed once a save succeeds.
        first.finish()
        val again = open("entrada", """["PL1001"]""")
        assertEquals(volume(first, "100101").entrada, volume(again, "100101").entrada)
        assertCounts(again, 3, 1)
    }

    @Test
    fun savingSendsTheReadsUnderTheCodeAndCloses() {
        val activity = open("entrada", """["PL1001"]""")
        scan(activity, "100102")
        activity.findViewById<Button>(R.id.btSalvarConferencia).performClick()
        waitUntil { activity.isFinishing }
        val saved = api.server.volumes.first { it.box == "100102" }
        assertEquals(volume(activity, "100102").entrada, saved.entrada)
        assertEquals("ABC1234", saved.codigoEntrada)
        assertNull(api.server.volumes.first { it.box == "100101" }.entrada)
        assertTrue(ShadowToast.showedToast("1 volume(s) salvo(s) na conferência de entrada de ABC1234"))
        assertFalse(File(activity.filesDir, "volumes.json").exists())
    }

    @Test
    fun anErrorAnswerKeepsTheReadsAndNoCodeCloses() {
        val activity = open("", """["PL1001"]""")
        scan(activity, "100101")
        activity.findViewById<Button>(R.id.btSalvarConferencia).performClick()
        waitUntil { ShadowDialog.getLatestDialog().isShowing }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(activity.getString(R.string.response_detail, 400), dialog.findViewById<TextView>(android.R.id.message).text.toString())
        assertFalse(activity.isFinishing)
        assertCounts(activity, 3, 1)

        // With an empty code, the click alone closes the screen, so no answer from the server is
        // awaited.
        val noCode = open("entrada", """["PL1001"]""", codigo = "")
        noCode.findViewById<Button>(R.id.btSalvarConferencia).performClick()
        assertTrue(noCode.isFinishing)
        assertTrue(ShadowToast.showedToast(noCode.getString(R.string.no_code_inserted)))
    }

    @Test
    fun damageIsReportedWithTheBoxsPackingAndType() {
        val activity = open("entrada", """["PL1001","PL1002"]""")
        activity.findViewById<Button>(R.id.btInformarAvaria).performClick()
        answer {
            it.findViewById<EditText>(R.id.edCaixa)!!.setText("100202")
            it.findViewById<RadioGroup>(R.id.radioGroup)!!.getChildAt(1).performClick()
            it.findViewById<EditText>(R.id.edDescricao)!!.setText("Etiqueta rasgada")
        }
        waitUntil { api.server.avarias.isNotEmpty() }
        // Only the box is typed, and the packing PL1002 sent as ovm is found by the app from the
        // loaded volumes.
        assertEquals(listOf(Avaria("PL1002", "100202", "Caixa Sem Identificação", "Etiqueta rasgada")), api.server.avarias)

        activity.findViewById<Button>(R.id.btInformarAvaria).performClick()
        // A box outside the loaded volumes is refused with a toast.
        answer { it.findViewById<EditText>(R.id.edCaixa)!!.setText("999") }
        assertTrue(ShadowToast.showedToast("Caixa incorreta ou inválida!"))
    }
}
