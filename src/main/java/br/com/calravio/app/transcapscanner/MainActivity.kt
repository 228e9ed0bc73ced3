/*
 * Shows a list of packing identifiers fetched from a remote API for unloading or loading,
 * depending on the checked radio option. It lets the user tap rows to select them and opens
 * ConferenciaActivity with the selected entries. Each network callback fills listaDescarga or
 * listaCarregamento. updateRecyclerView then copies whichever list matches the checked option into
 * the adapter. selectedIndexes holds positions into that displayed list and is cleared whenever
 * the list can change. A background thread polls the API's version call to update the connection
 * label and to warn when the reported version differs from appVersion.
 */
package br.com.calravio.app.transcapscanner

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import br.com.calravio.app.transcapscanner.model.retrofit.APIResponse
import br.com.calravio.app.transcapscanner.model.retrofit.RetrofitConfig
import com.google.gson.Gson
import kotlin.concurrent.thread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : AppCompatActivity() {
    /**
     * Written by the version-check callbacks: true after any HTTP response, including error status
     * codes, and false only when no response arrives.
     */
    private var isConnected = false

    private lateinit var rcv: RecyclerView
    private lateinit var rcvAdapter: MyViewAdapter
    private lateinit var rcvManager: RecyclerView.LayoutManager

    /**
     * Shown in tvAppVersion and compared as a plain string with the version the API reports.
     */
    private val appVersion = "2.2.1"
    /**
     * Cleared just before each request and refilled only inside the callback, so it stays empty
     * until the response arrives.
     */
    private val listaDescarga = ArrayList<String>()
    private val listaCarregamento = ArrayList<String>()

    /**
     * Positions into the list currently shown, kept in tap order. If the user taps row 2 and then
     * row 0, this holds [2, 0], and the screen that opens receives those two entries in that
     * order.
     */
    val selectedIndexes = ArrayList<Int>()
    private lateinit var connectionCheck: Thread

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Initial color of the connection status
        findViewById<TextView>(R.id.tvInternetStatus).setTextColor(
            ResourcesCompat.getColor(this.resources, R.color.blueDarken, null)
        )

        findViewById<TextView>(R.id.tvAppVersion).also {
            it.text = getString(R.string.app_version, appVersion)
        }

        // ****** SETUPS DE RECYCLER VIEW
        rcvManager = LinearLayoutManager(this)

        rcvAdapter = MyViewAdapter()
        rcv = findViewById<RecyclerView>(R.id.rcv).also {
            // The list's size changes with its contents, but the RecyclerView's own bounds do not
            // depend on them.
            it.setHasFixedSize(true)
            it.layoutManager = rcvManager
            it.adapter = rcvAdapter
        }

        // Inicia a thread de checagem de conexão com a internet
        connectionCheck = thread {
            // The first check runs at once, then one every 30 seconds, until onDestroy interrupts
            // it. enqueue() returns at once, so the sleep is the only pacing.
            try {
                while (true) {
                    checkInternetConnection()
                    Thread.sleep(30000)
                }
            } catch (e: InterruptedException) {
            }
        }

        // Define o comportamento do refresh da lista ao puxar a lista para baixo
        findViewById<SwipeRefreshLayout>(R.id.swipeContainer).setOnRefreshListener {
            // The selected positions belong to the list being replaced.
            selectedIndexes.clear()
            // A request is made only when one of the two options is checked, and only the list for
            // that option is refetched.
            if (findViewById<RadioGroup>(R.id.radioGroup).checkedRadioButtonId == R.id.rbUnload) {
                updateListaDescarga()
            } else if (findViewById<RadioGroup>(R.id.radioGroup).checkedRadioButtonId == R.id.rbLoad) {
                updateListaCarregamento()
            }
        }

        // Configure the refreshing colors
        findViewById<SwipeRefreshLayout>(R.id.swipeContainer).setColorSchemeResources(
            R.color.colorPrimary,
            R.color.colorPrimaryDark,
            R.color.colorAccent
        )


        // Switching options shows that option's list, so positions selected in the other are dropped
        findViewById<RadioGroup>(R.id.radioGroup).setOnCheckedChangeListener { _, _ ->
            selectedIndexes.clear()
            // Rebuilds the rows from the cached list for the newly checked option without a
            // network call, so it shows whatever was last fetched for that option, or nothing if
            // it was never fetched.
            updateRecyclerView()
        }

        // Define o comportamento do botão principal para mudar de tela
        findViewById<Button>(R.id.start).setOnClickListener {
            iniciarConferencia()
        }
    }

    override fun onDestroy() {
        // Interrupting wakes the sleep with InterruptedException and ends the loop. If the
        // interrupt lands while checkInternetConnection is running, the interrupt flag stays set
        // and the next sleep throws at once.
        connectionCheck.interrupt()
        super.onDestroy()
    }

    private fun iniciarConferencia() {
        // At least one row must be selected; otherwise only a toast is shown.
        if (selectedIndexes.size > 0) {
            val listaPackings = ArrayList<String>()
            // "entrada" for unloading and "saida" for loading; it is an empty string if neither
            // option is checked.
            val entradasaida =
                if (findViewById<RadioGroup>(R.id.radioGroup).checkedRadioButtonId == R.id.rbUnload) {
                    listaPackings.addAll(listaDescarga)

                    "entrada"
                } else if (findViewById<RadioGroup>(R.id.radioGroup).checkedRadioButtonId == R.id.rbLoad) {
                    listaPackings.addAll(listaCarregamento)

                    "saida"
                } else {
                    ""
                }

            val listaSelecionados = ArrayList<String>()
            for (i in selectedIndexes) {
                // Each stored position indexes the list for the checked option. That works because
                // selections are cleared on every refresh and option change.
                listaSelecionados.add(listaPackings[i])
            }

            val intent = Intent(this, ConferenciaActivity::class.java)
            intent.putExtra("conferencia", entradasaida)
            // The selection is passed as a JSON array string under the "packings" key, and the
            // direction goes under "conferencia".
            intent.putExtra("packings", Gson().toJson(listaSelecionados))
            startActivity(intent)

        } else {
            Toast.makeText(
                this,
                getString(R.string.select_atleastone),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun checkInternetConnection() {
        // Chamada da versão do app na API
        RetrofitConfig.scannerAPI().versao().enqueue(object : Callback<APIResponse> {

            // Runs when no response arrives at all, so while the device is offline this toast
            // repeats on every 30-second cycle.
            override fun onFailure(call: Call<APIResponse>, t: Throwable) {
                isConnected = false

                findViewById<TextView>(R.id.tvInternetStatus).also {
                    it.setTextColor(
                        ResourcesCompat.getColor(resources, R.color.redDarken, null)
                    )
                    it.text = getString(R.string.no_internet_connection)
                }

                Toast.makeText(
                    baseContext,
                    getString(R.string.no_internet_connection),
                    Toast.LENGTH_SHORT
                ).show()
            }

            override fun onResponse(call: Call<APIResponse>, response: Response<APIResponse>) {
                isConnected = true
                findViewById<TextView>(R.id.tvInternetStatus).also {
                    it.setTextColor(
                        ResourcesCompat.getColor(resources, R.color.greenDarken, null)
                    )
                    it.text = getString(R.string.connected)
                }

                // Only successful responses are checked for a version, although any response has
                // already marked the app as connected.
                if (response.isSuccessful) {
                    // Nova versão disponível
                    if (appVersion != response.body()!!.message) {
                        Toast.makeText(
                            baseContext,
                            getString(R.string.app_update_available),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        })
    }

    // ********** REQUISIÇÃO DE DESCARGA
    private fun updateListaDescarga() {
        // The adapter keeps showing the old rows until a callback calls updateRecyclerView, even
        // though the backing list is already empty.
        listaDescarga.clear()

        RetrofitConfig.scannerAPI().descarga().enqueue(object :
            Callback<Array<String>> {
            override fun onFailure(call: Call<Array<String>>, t: Throwable) {
                // Still rebuilds the rows so the refresh spinner stops; the list then shows empty
                // because it was cleared.
                updateRecyclerView()
            }

            override fun onResponse(
                call: Call<Array<String>>,
                response: Response<Array<String>>
            ) {
                if (response.isSuccessful) {
                    // A non-success status leaves the list empty, and the rows are still rebuilt
                    // below.
                    listaDescarga.addAll(response.body()!!)
                }

                updateRecyclerView()
            }

        })
    }

    // ********** REQUISIÇÃO DE CARREGAMENTO
    private fun updateListaCarregamento() {
        // Same flow as updateListaDescarga, but for the loading list.
        listaCarregamento.clear()

        RetrofitConfig.scannerAPI().carregamento().enqueue(object : Callback<Array<String>> {
            override fun onFailure(call: Call<Array<String>>, t: Throwable) {
                updateRecyclerView()
            }

            override fun onResponse(
                call: Call<Array<String>>,
                response: Response<Array<String>>
            ) {
                if (response.isSuccessful) {
                    listaCarregamento.addAll(response.body()!!)
                }

                updateRecyclerView()
            }

        })
    }

    private fun updateRecyclerView() {
        // The adapter holds its own copy, so it is emptied and refilled from the list that matches
        // the checked option. It stays empty if neither option is checked.
        rcvAdapter.clear()

        if (findViewById<RadioGroup>(R.id.radioGroup).checkedRadioButtonId == R.id.rbUnload) {
            rcvAdapter.addAll(listaDescarga.toTypedArray())
        } else if (findViewById<RadioGroup>(R.id.radioGroup).checkedRadioButtonId == R.id.rbLoad) {
            rcvAdapter.addAll(listaCarregamento.toTypedArray())
        }

        // Stop the refresh indicator
        findViewById<SwipeRefreshLayout>(R.id.swipeContainer).isRefreshing = false
    }

    /**
     * Declared inner so that binding can read the activity's selectedIndexes and resources.
     */
    inner class MyViewAdapter(private val list: ArrayList<String> = ArrayList()) :
        RecyclerView.Adapter<MyViewAdapter.MyViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_packinglist, parent, false)
            return MyViewHolder(view)
        }

        override fun getItemCount() = list.size

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            holder.itemView.findViewById<TextView>(R.id.tvPacking).also {
                it.text = list[position]
            }

            // Selected rows get a red background with white text, and the others get white with
            // black. Both branches set both colors because recycled views keep whatever a previous
            // bind left.
            if (selectedIndexes.contains(position)) {
                holder.itemView.also {
                    it.setBackgroundColor(
                        ResourcesCompat.getColor(resources, R.color.redDarken, null)
                    )
                }

                holder.itemView.findViewById<TextView>(R.id.tvPacking).also {
                    it.setTextColor(
                        ResourcesCompat.getColor(resources, android.R.color.white, null)
                    )
                }
            } else {
                holder.itemView.also {
                    it.setBackgroundColor(
                        ResourcesCompat.getColor(resources, android.R.color.white, null)
                    )
                }

                holder.itemView.findViewById<TextView>(R.id.tvPacking).also {
                    it.setTextColor(
                        ResourcesCompat.getColor(resources, android.R.color.black, null)
                    )
                }
            }

            // The listener captures the position from this bind. Each tap toggles that position in
            // selectedIndexes, and notifyDataSetChanged rebinds every row, refreshing both the
            // colors and the captured positions.
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (selectedIndexes.contains(position)) {
                        selectedIndexes.remove(position)
                    } else {
                        selectedIndexes.add(position)
                    }

                    notifyDataSetChanged()
                }
            })
        }

        /**
         * Notifies a full data change, so every visible row is rebound or removed.
         */
        fun clear() {
            list.clear()
            notifyDataSetChanged()
        }

        /**
         * Appends after any existing rows, which is why updateRecyclerView calls clear first.
         */
        fun addAll(list: Array<String>) {
            this.list.addAll(list)
            notifyDataSetChanged()
        }

        /**
         * Holds no view references, so onBindViewHolder looks up tvPacking with findViewById on
         * every bind.
         */
        inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {}
    }

}
