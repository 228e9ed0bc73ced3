/*
 * Runs a box check (conferência) in one direction, "entrada" or "saida", over the volumes of
 * several packing lists fetched from the scanner API. onCreate chains one packinglist request per
 * packing, then merges earlier reads from the volumes.json cache. Scanned digits from key events,
 * or a code typed in a dialog, go to lerVolume, which stamps the box, records it in volumesLidos,
 * rewrites the cache and refreshes the counters. volumes holds every fetched box and shares its
 * Volume objects with the adapter list, so stamping a box changes its row. salvarConferencia needs
 * the vehicle or container code from the opening dialog and sends all reads as JSON.
 */
package br.com.calravio.app.transcapscanner

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.calravio.app.transcapscanner.model.Volume
import br.com.calravio.app.transcapscanner.model.retrofit.APIResponse
import br.com.calravio.app.transcapscanner.model.retrofit.RetrofitConfig

import com.google.gson.Gson

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Only volumes, volumesLidos, scannedDigits and codigo carry state between calls; the three qtd
 * counters are recomputed from the two lists on every updateView.
 */
class ConferenciaActivity : AppCompatActivity() {
    /**
     * Either "entrada" or "saida"; each when in this class ignores any other value, so then no
     * timestamp is set and no row shows as checked.
     */
    private lateinit var conferencia: String
    /**
     * Packing identifiers decoded from the JSON array in the "packings" extra; their order sets
     * the order of the fetch requests, and they are sent back as JSON on save.
     */
    private lateinit var packings: Array<String>
    private var qtdVolumes: Int = 0
    private var qtdVolumesLidos: Int = 0
    private var qtdVolumesRestantes: Int = 0
    private lateinit var rcvManager: RecyclerView.LayoutManager
    private lateinit var rcvAdapter: MyViewAdapter
    private lateinit var rcv: RecyclerView
    /**
     * Every box of all fetched packing lists, in request order; the adapter holds the same Volume
     * objects, so a stamp made here shows in the list.
     */
    val volumes: ArrayList<Volume> = ArrayList()
    /**
     * Boxes read in this session or restored from the cache; this list, not volumes, is what gets
     * cached and sent.
     */
    private val volumesLidos: ArrayList<Volume> = ArrayList()
    /**
     * Digits received since the last ENTER; keys other than digits and ENTER leave it unchanged.
     */
    private var scannedDigits: String = ""
    /**
     * Vehicle or container code from the opening dialog, uppercased; it stays blank until
     * confirmed, and a blank value makes salvarConferencia close without sending.
     */
    private var codigo: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conferencia)
        rcvManager = LinearLayoutManager(this)
        // The adapter must exist before the first request, because every packing list response
        // refills it.
        rcvAdapter = MyViewAdapter()
        rcv = findViewById<RecyclerView>(R.id.rcv).apply {
            this.setHasFixedSize(true)
            this.layoutManager = rcvManager
            this.adapter = rcvAdapter
        }
        conferencia = intent.extras?.get("conferencia") as String
        packings = Gson().fromJson(intent.extras?.get("packings") as String, Array<String>::class.java)
        // Starts the chained fetch and returns at once, so the code dialog below is shown while
        // the lists load.
        getVolumesRecursively()
        findViewById<Button>(R.id.btLerVolume).setOnClickListener { digitarVolume() }
        findViewById<Button>(R.id.btSalvarConferencia).setOnClickListener { salvarConferencia() }
        findViewById<Button>(R.id.btInformarAvaria).setOnClickListener { informarAvaria() }
        inserirCodigo()
    }

    override fun onResume() {
        // Rebuilds volumesLidos from the cache on every resume. volumes is still empty until the
        // first response arrives, so nothing matches then; the last step of getVolumesRecursively
        // reads the cache again once all lists are in.
        lerArquivoCache()
        super.onResume()
    }

    // The scanner types the code as digit key events and finishes it with ENTER
    @SuppressLint("SetTextI18n")
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_0 -> scannedDigits += "0"
            KeyEvent.KEYCODE_1 -> scannedDigits += "1"
            KeyEvent.KEYCODE_2 -> scannedDigits += "2"
            KeyEvent.KEYCODE_3 -> scannedDigits += "3"
            KeyEvent.KEYCODE_4 -> scannedDigits += "4"
            KeyEvent.KEYCODE_5 -> scannedDigits += "5"
            KeyEvent.KEYCODE_6 -> scannedDigits += "6"
            KeyEvent.KEYCODE_7 -> scannedDigits += "7"
            KeyEvent.KEYCODE_8 -> scannedDigits += "8"
            KeyEvent.KEYCODE_9 -> scannedDigits += "9"
            // Example: keys 1, 2, 3 then ENTER call lerVolume("123") and empty the buffer for the
            // next scan.
            KeyEvent.KEYCODE_ENTER -> {
                lerVolume(scannedDigits)
                scannedDigits = ""
            }

            else -> {}
        }
        // The event is always passed on to the default handling, so the digits are not consumed
        // here.
        return super.onKeyDown(keyCode, event)
    }

    @SuppressLint("InflateParams")
    private fun informarAvaria() {
        val v = layoutInflater.inflate(R.layout.dialog_avaria, findViewById<LinearLayout>(R.id.itemRoot))
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.informar_avaria))
            .setView(v)
            .setPositiveButton(getString(android.R.string.ok)) { _, _ ->
                val caixa = v.findViewById<EditText>(R.id.edCaixa).text.toString()
                val descricao = v.findViewById<EditText>(R.id.edDescricao).text.toString()
                val tipoIndex = v.findViewById<RadioGroup>(R.id.radioGroup).let { it.indexOfChild(it.findViewById<View>(it.checkedRadioButtonId)) }
                // The first and second options select the first two types. Any other option,
                // including none checked (index -1), sends "Outros".
                val tipo = when (tipoIndex) {
                    0 -> "Caixa Amassada ou Quebrada"
                    1 -> "Caixa Sem Identificação"
                    else -> "Outros"
                }
                // Finds the packing of the first volume whose box equals the typed code; an empty
                // result, from no match or an empty packing value, stops with a toast and nothing
                // is sent.
                var packing = ""
                for (volume in volumes) {
                    if (volume.box == caixa) {
                        packing = volume.packing
                        break
                    }
                }
                if (packing.isEmpty())
                    Toast.makeText(this, "Caixa incorreta ou inválida!", Toast.LENGTH_SHORT).show()
                else {
                    // Only the packing found above and the dialog values are sent; volumes and
                    // volumesLidos are not changed by this report.
                    RetrofitConfig.scannerAPI().informarAvaria(
                        packing,
                        caixa = caixa,
                        tipo = tipo,
                        descricao = descricao
                    ).enqueue(object : Callback<APIResponse> {
                        override fun onResponse(
                            call: Call<APIResponse>,
                            response: Response<APIResponse>
                        ) {
                            // A successful status with an empty body is reported to the user as a
                            // failure.
                            if (response.isSuccessful && response.body() != null) {
                                Toast.makeText(this@ConferenciaActivity, response.body()?.message, Toast.LENGTH_SHORT).show()
                            } else
                                Toast.makeText(
                                    this@ConferenciaActivity,
                                    "Não foi possível salvar as informações da avaria!",
                                    Toast.LENGTH_SHORT
                                ).show()

                        }

                        override fun onFailure(call: Call<APIResponse>, t: Throwable) {
                            Toast.makeText(
                                this@ConferenciaActivity,
                                "Não foi possível salvar as informações da avaria!",
                                Toast.LENGTH_LONG
                            ).show()
                        }

                    })
                }
            }
            .setNeutralButton(android.R.string.cancel) { _, _ ->

            }
            .show()
    }

    @SuppressLint("SetTextI18n")
    private fun lerVolume(codigoLido: String = "") {
        // The code is shown red first; it turns green if a volume has this box and blue if it was
        // already read, checked in that order so blue wins.
        findViewById<TextView>(R.id.tvCodigoLido).text = codigoLido
        findViewById<TextView>(R.id.tvCodigoLido).setTextColor(
            ResourcesCompat.getColor(
                resources,
                R.color.redDarken,
                null
            )
        )
        var found = false
        // Matching uses the box alone, so if two packings share a box code only the first one in
        // volumes is found.
        for (volume in volumes) {
            if (volume.box == codigoLido) {
                findViewById<TextView>(R.id.tvCodigoLido).setTextColor(
                    ResourcesCompat.getColor(
                        resources,
                        R.color.greenDarken,
                        null
                    )
                )
                found = true
                break
            }
        }
        // A repeated read returns here, and nothing is stamped, saved or counted again. Example:
        // scanning box 42 twice leaves one entry for it in volumesLidos and the label blue.
        for (volume in volumesLidos) {
            if (volume.box == codigoLido) {
                findViewById<TextView>(R.id.tvCodigoLido).setTextColor(
                    ResourcesCompat.getColor(
                        resources,
                        R.color.blueDarken,
                        null
                    )
                )
                return
            }
        }
        // An unknown code stops here after showing red.
        if (!found) return
        for (volume in volumes) {
            if (volume.box != codigoLido) continue
            // An existing timestamp, from the server or the cache, is kept, but the box is still
            // added to volumesLidos.
            when (conferencia) {
                "entrada" -> if (volume.entrada == null)
                    // Local device time in a fixed pattern; Locale.US keeps the digits and
                    // separators independent of the device language.
                    volume.entrada = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(System.currentTimeMillis()))

                "saida" -> if (volume.saida == null)
                    volume.saida = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(System.currentTimeMillis()))
            }
            volumesLidos.add(volume)
            break
        }
        // Saving before the refresh means a read survives the activity being killed right after
        // the scan.
        salvarArquivoCache()
        rcvAdapter.notifyDataSetChanged()
        updateView()
    }

    @SuppressLint("InflateParams")
    private fun digitarVolume() {
        val v = layoutInflater.inflate(R.layout.dialog_volume, findViewById<LinearLayout>(R.id.itemRoot))
        v.findViewById<TextView>(R.id.textView).text = getString(R.string.insert_volume)
        v.findViewById<EditText>(R.id.editText).hint = getString(R.string.insert_volume)
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.insert_volume_alt))
            .setView(v)
            .setPositiveButton(getString(android.R.string.ok)) { _, _ ->
                lerVolume(v.findViewById<EditText>(R.id.editText).text.toString())
            }.setNeutralButton(android.R.string.cancel) { _, _ ->

            }.show()
    }

    private fun salvarArquivoCache() {
        // One fixed file name serves every conferência, so cached reads are merged into whichever
        // check opens next wherever packing and box match.
        val file = File(filesDir, "volumes.json")
        if (file.exists()) file.delete()
        // The whole list is written each time, not just the new read.
        val json = Gson().toJson(volumesLidos)
        file.writeText(json)
    }

    private fun lerArquivoCache() {
        val file = File(filesDir, "volumes.json")
        // Clearing first makes the cache the only source of volumesLidos after this call.
        volumesLidos.clear()
        if (file.exists()) {
            val array = Gson().fromJson(file.readText(), Array<Volume>::class.java)
            Log.d("TSDebug", "Arquivo de cache: $array")
            // A cached entry is kept only if a fetched volume has the same packing and box, and
            // its timestamp fills that volume only when it has none. The cached copy, not the
            // fetched object, goes into volumesLidos.
            for (volumeFromCache in array) for (volume in volumes)
                if (volumeFromCache.packing == volume.packing && volumeFromCache.box == volume.box) {
                    when (conferencia) {
                        "entrada" -> if (volume.entrada == null) volume.entrada = volumeFromCache.entrada
                        "saida" -> if (volume.saida == null) volume.saida = volumeFromCache.saida
                    }
                    volumesLidos.add(volumeFromCache)
                }
        }
        Log.d("TSDebug", "Volumes lidos: $volumesLidos")
        rcvAdapter.notifyDataSetChanged()
        updateView()
    }

    private fun salvarConferencia() {
        // Without a code nothing is sent and the activity closes; the reads stay in the cache for
        // the next time.
        if (codigo.isNotBlank()) {
            Log.d("TSDebug", "Conferência: $conferencia")
            Log.d("TSDebug", "Código: $codigo")
            Log.d("TSDebug", "Packings JSON: ${Gson().toJson(packings)}")
            Log.d("TSDebug", "Volumes Lidos JSON: ${Gson().toJson(volumesLidos)}")
            // packings and volumesLidos travel as JSON strings, not as structured bodies.
            RetrofitConfig.scannerAPI().conferir(
                conferencia = conferencia,
                codigo = codigo,
                packings = Gson().toJson(packings),
                volumes = Gson().toJson(volumesLidos)
            ).enqueue(object : Callback<APIResponse> {
                override fun onFailure(call: Call<APIResponse>, t: Throwable) {
                    t.printStackTrace()
                    // A network failure keeps the activity and the cache open and shows the
                    // exception message.
                    mostrarMensagem(
                        getString(R.string.connection_failed),
                        getString(R.string.error_detail, t.message)
                    )
                }

                override fun onResponse(
                    call: Call<APIResponse>,
                    response: Response<APIResponse>
                ) {
                    if (response.isSuccessful) {
                        Toast.makeText(baseContext, response.body()!!.message, Toast.LENGTH_LONG)
                            .show()
                        // The activity closes only on a successful response, and the sent reads
                        // leave the cache. On an error it stays open with its reads intact.
                        File(filesDir, "volumes.json").delete()
                        finish()
                    } else {
                        // The error body goes only to the log; the user sees just the status code.
                        Log.e("ScannerDebug", response.errorBody()!!.string())
                        mostrarMensagem(
                            getString(R.string.response_failed),
                            getString(R.string.response_detail, response.code())
                        )
                    }
                }
            })
        } else {
            Toast.makeText(this, getString(R.string.no_code_inserted), Toast.LENGTH_LONG).show()
            finish()
        }
    }

    @SuppressLint("SetTextI18n", "InflateParams")
    private fun inserirCodigo() {
        val v = layoutInflater.inflate(R.layout.dialog_codigo, findViewById<LinearLayout>(R.id.itemRoot))
        v.findViewById<TextView>(R.id.textView).text = getString(R.string.insert_vehicle_or_container)
        v.findViewById<EditText>(R.id.editText).hint = getString(R.string.insert_vehicle_or_container)
        // Shown from onCreate: OK stores the text uppercased and Cancel closes the activity.
        // Confirming an empty field leaves codigo blank.
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.insert_code))
            .setView(v)
            .setPositiveButton(getString(android.R.string.ok)) { _, _ ->
                codigo =
                    v.findViewById<EditText>(R.id.editText).text.toString().uppercase(Locale.US)
            }
            .setNeutralButton(android.R.string.cancel) { _, _ ->
                Toast.makeText(this, getString(R.string.canceled_by_user), Toast.LENGTH_LONG).show()
                finish()
            }
            .show()
    }

    private fun mostrarMensagem(title: String, message: String) {
        // A plain titled dialog with no buttons, used for both network and status errors.
        val dialog = AlertDialog.Builder(this)
        dialog.setMessage(message)
        dialog.setTitle(title)
        dialog.create().show()
    }

    /**
     * Requests the packing lists one after another, index by index, so volumes keeps the order of
     * packings. Example: with two packings, the calls with index 0 and 1 each fetch and append,
     * and the call with index 2 reads the cache and ends. With no packings the cache is read at
     * once with volumes empty.
     */
    private fun getVolumesRecursively(index: Int = 0) {
        if (index == packings.size) {
            lerArquivoCache()
            return
        }
        RetrofitConfig.scannerAPI().packinglist(packing = packings[index]).enqueue(object :
            Callback<List<Volume>> {
            override fun onFailure(call: Call<List<Volume>>, t: Throwable) {
                // A network failure closes the activity, as an unsuccessful response does.
                Toast.makeText(baseContext, t.message, Toast.LENGTH_LONG).show()
                finish()
            }

            override fun onResponse(
                call: Call<List<Volume>>,
                response: Response<List<Volume>>
            ) {
                if (response.isSuccessful) {
                    // Appends this packing's boxes, then rebuilds the adapter from the whole
                    // volumes list, so the rows grow after each response.
                    volumes.addAll(response.body()!!)
                    rcvAdapter.clear()
                    rcvAdapter.addAll(volumes)
                    updateView()
                    getVolumesRecursively(index + 1)
                } else {
                    // An unsuccessful status stops the chain before the remaining packings and
                    // closes the activity.
                    Toast.makeText(baseContext, getString(R.string.response_detail, response.code()), Toast.LENGTH_LONG).show()
                    finish()
                }
            }
        })
    }

    @SuppressLint("SetTextI18n")
    private fun updateView() {
        // Completed is the size of volumesLidos when it has entries; otherwise it counts volumes
        // already stamped for this direction, such as stamps from the server. Example: 10 volumes
        // and 3 reads give total 10, completed 3, remaining 7.
        qtdVolumesLidos = 0
        qtdVolumes = volumes.size
        if (volumesLidos.size > 0) qtdVolumesLidos = volumesLidos.size
        else for (volume in volumes) {
            when (conferencia) {
                "entrada" -> if (volume.entrada != null) qtdVolumesLidos++
                "saida" -> if (volume.saida != null) qtdVolumesLidos++
            }
        }
        qtdVolumesRestantes = qtdVolumes - qtdVolumesLidos
        findViewById<TextView>(R.id.tvTotal).text = getString(R.string.total, qtdVolumes)
        findViewById<TextView>(R.id.tvCompleted).text =
            getString(R.string.completed, qtdVolumesLidos)
        findViewById<TextView>(R.id.tvRemaining).text =
            getString(R.string.remaining, qtdVolumesRestantes)
    }

    /**
     * The adapter keeps its own list, filled only through clear and addAll, which both redraw
     * every row.
     */
    inner class MyViewAdapter(private val list: ArrayList<Volume> = ArrayList()) :
        RecyclerView.Adapter<MyViewAdapter.MyViewHolder>() {

        inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_volume, parent, false)
            return MyViewHolder(view)
        }

        override fun getItemCount(): Int {
            return list.size
        }

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            holder.itemView.findViewById<TextView>(R.id.tvBox).text = list[position].box
            holder.itemView.findViewById<TextView>(R.id.tvPacking).text = list[position].packing
            // Every branch sets the background and all three text colors, because a recycled row
            // keeps the colors of the box it showed before. A row is green only when the timestamp
            // for the current direction is set.
            if (list[position].entrada != null && conferencia == "entrada") {
                holder.itemView.findViewById<TextView>(R.id.tvStatus).text = getString(R.string.checked)
                holder.itemView.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.greenDarken, null))
                holder.itemView.findViewById<TextView>(R.id.tvBox).setTextColor(ResourcesCompat.getColor(resources, android.R.color.white, null))
                holder.itemView.findViewById<TextView>(R.id.tvPacking).setTextColor(ResourcesCompat.getColor(resources, android.R.color.white, null))
                holder.itemView.findViewById<TextView>(R.id.tvStatus).setTextColor(ResourcesCompat.getColor(resources, android.R.color.white, null))
            } else if (list[position].saida != null && conferencia == "saida") {
                holder.itemView.findViewById<TextView>(R.id.tvStatus).text = getString(R.string.checked)
                holder.itemView.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.greenDarken, null))
                holder.itemView.findViewById<TextView>(R.id.tvBox).setTextColor(ResourcesCompat.getColor(resources, android.R.color.white, null))
                holder.itemView.findViewById<TextView>(R.id.tvPacking).setTextColor(ResourcesCompat.getColor(resources, android.R.color.white, null))
                holder.itemView.findViewById<TextView>(R.id.tvStatus).setTextColor(ResourcesCompat.getColor(resources, android.R.color.white, null))
            } else {
                holder.itemView.findViewById<TextView>(R.id.tvStatus).text = getString(R.string.not_checked)
                holder.itemView.setBackgroundColor(ResourcesCompat.getColor(resources, android.R.color.white, null))
                holder.itemView.findViewById<TextView>(R.id.tvBox).setTextColor(ResourcesCompat.getColor(resources, android.R.color.black, null))
                holder.itemView.findViewById<TextView>(R.id.tvPacking).setTextColor(ResourcesCompat.getColor(resources, android.R.color.black, null))
                holder.itemView.findViewById<TextView>(R.id.tvStatus).setTextColor(ResourcesCompat.getColor(resources, android.R.color.black, null))
            }
        }

        fun clear() {
            this.list.clear()
            notifyDataSetChanged()
        }

        fun addAll(list: List<Volume>) {
            this.list.addAll(list)
            notifyDataSetChanged()
        }

    }
}
