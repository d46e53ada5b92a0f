/*
 * Registers this device as a terminal with a backend API, or skips registration when the backend
 * already knows it. onCreate calls isRegister, which looks the device up by an identifier. A match
 * stores the terminal's ids in Shared and opens WaitingActivity. No match runs callNewUser, which
 * shows the form and fills its spinners from async Retrofit calls. The save button then chains
 * three calls, saveTerminal, asociarTerminalCanal and getTerminalContent, each started only by the
 * previous one's success. Each step shares state with the next through this activity's fields: the
 * selected ids, the fetched lists and the FCM token.
 */
package com.galtarex.video.clarooh.activity

import android.Manifest
import android.app.ProgressDialog
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.galtarex.video.clarooh.BuildConfig
import com.galtarex.video.clarooh.R
import com.galtarex.video.clarooh.models.Brand
import com.galtarex.video.clarooh.models.Channel
import com.galtarex.video.clarooh.models.ChannelTerminal
import com.galtarex.video.clarooh.models.City
import com.galtarex.video.clarooh.models.Content
import com.galtarex.video.clarooh.models.ContentList
import com.galtarex.video.clarooh.models.Model
import com.galtarex.video.clarooh.models.Store
import com.galtarex.video.clarooh.models.Terminal
import com.galtarex.video.clarooh.utilities.DemoDeviceAdmin
import com.galtarex.video.clarooh.utilities.Shared
import com.galtarex.video.clarooh.utilities.Utilities

import io.sentry.Sentry

import java.util.ArrayList
import java.util.UUID

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Most API calls go through Utilities(this).apiInstance() and run asynchronously, so every field
 * below is filled later by a callback. Callers must not assume a list is loaded when a method
 * returns.
 */
class RegisterActivity : AppCompatActivity() {
    /**
     * Each list holds the body of the last HTTP 200 response for its spinner. The spinner's
     * adapter is built from the same list in the same order, so a spinner position indexes the
     * list directly.
     */
    private var cities: List<City>? = null
    private var channels: List<Channel>? = null
    private var contents: List<Content>? = null
    private var brands: List<Brand>? = null
    private lateinit var citySpinner: Spinner
    private var serialNumber: String? = null
    private lateinit var serial: EditText
    private lateinit var ll_block: LinearLayout
    private lateinit var ll_content: LinearLayout
    private lateinit var etPass: EditText
    private lateinit var brandSpinner: Spinner
    private lateinit var channelSpinner: Spinner
    private lateinit var buttonSave: Button
    private lateinit var mac: EditText
    private lateinit var table: EditText
    private lateinit var position: EditText
    private lateinit var message: EditText
    private lateinit var loading: ProgressBar
    /**
     * These stay 0 until the matching spinner reports a selection, and saveTerminal and
     * asociarTerminalCanal send whatever value they hold at that moment.
     */
    private var storeId: Int = 0
    private var modelId: Int = 0
    private var channelId: Int = 0
    private lateinit var devicePolicyManager: DevicePolicyManager
    private lateinit var demoDeviceAdmin: ComponentName
    /**
     * Names and ids are built together from each response, so index i in a names list and the
     * matching ids list refer to the same item.
     */
    private var namesCities = ArrayList<String>()
    var namesStores = ArrayList<String>()
    private var namesBrands = ArrayList<String>()
    var namesModels = ArrayList<String>()
    private var namesChannels = ArrayList<String>()

    private var idCities = ArrayList<Int>()
    var idStores = ArrayList<Int>()
    private var idBrands = ArrayList<Int>()
    var idModels = ArrayList<Int>()
    private var idChannels = ArrayList<Int>()

    var stores: List<Store>? = null
    var models: List<Model>? = null

    lateinit var modelSpinner: Spinner
    lateinit var storeSpinner: Spinner

    /**
     * Request code passed to requestPermissions by askPermission.
     */
    val REQUEST_CODE = 17
    private val RESULT_ACTION_USAGE_ACCESS_SETTINGS = 1
    /**
     * Empty until the FCM token callback fires. saveTerminal sends its current value, which may
     * still be empty if the user saves first.
     */
    private var token=""



    /**
     * The layout is not set here. It is only set in callNewUser, after the lookup in isRegister
     * finds no terminal, so until then only the loading dialog shows.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isRegister()


    }

    /**
     * Registration path, called from isRegister's callbacks. It builds the form, starts the city,
     * brand and channel loads, and begins fetching the FCM token.
     */
    fun callNewUser(){

        // Must run before inicialzarObjetos, because every findViewById there reads from this
        // layout. The spinner fields must also be assigned before the populate callbacks set their
        // adapters.
        setContentView(R.layout.activity_register)

        inicialzarObjetos()
        populateCities()
        populateBrands()
        getChannels()
        Sentry.captureMessage("DebugNew Register()")

        devicePolicyManager = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        demoDeviceAdmin= ComponentName(this,DemoDeviceAdmin::class.java)
        Utilities(this).permisionMiui()

        // On success the token is kept both in the field, for saveTerminal, and in Shared. On
        // failure the field stays empty and only a log line is written.
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener(OnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.e("TAG", "Fetching FCM registration token failed", task.exception)
                    return@OnCompleteListener
                }

                // Get new FCM registration token
                token = task.result
                Shared.setTokenFcm(this,token)

                Log.e("TAG", token)
            })
    }

    /**
     * Same token fetch as in callNewUser. saveTerminal calls it again after an unsuccessful save
     * while the token is still empty.
     */
    private fun getTokenFirebase(){

        FirebaseMessaging.getInstance().token
            .addOnCompleteListener(OnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.e("TAG", "Fetching FCM registration token failed", task.exception)
                    return@OnCompleteListener
                }

                // Get new FCM registration token
                token = task.result
                Shared.setTokenFcm(this,token)

                Log.e("TAG", token)
            })
    }



    /**
     * Binds the views, fills the MAC and serial fields, and wires the listeners that connect the
     * spinners to each other and the button to saveTerminal.
     */
    private fun inicialzarObjetos() {

        mac = findViewById(R.id.mac)
        serial = findViewById(R.id.serial)
        table = findViewById(R.id.table)
        position = findViewById(R.id.position)
        message = findViewById(R.id.message)
        citySpinner = findViewById(R.id.citySpinner)
        storeSpinner = findViewById(R.id.storeSpinner)
        brandSpinner = findViewById(R.id.brandSpinner)
        modelSpinner = findViewById(R.id.modelSpinner)
        channelSpinner = findViewById(R.id.channelSpinner)
        buttonSave = findViewById(R.id.buttonSave)
        loading = findViewById(R.id.loading)
        ll_block = findViewById(R.id.ll_block)
        ll_content = findViewById(R.id.ll_content)
        etPass = findViewById(R.id.etPass)



        // When the helper returns this fixed MAC value, the field shows getIdAndroid instead. This
        // uses the same rule as isRegister, so the value shown matches the one used for the
        // lookup, unless getIdAndroid took its random branch.
        if (Utilities(this@RegisterActivity).getMacAddress() == "02:00:00:00:00:00") {
            this@RegisterActivity.mac.setText(getIdAndroid())
        } else {
            this@RegisterActivity.mac.setText(Utilities(this@RegisterActivity).getMacAddress())
        }
        serialNumber = Utilities(this@RegisterActivity).getSerialNumber()

        // On Q and later this branch only requests READ_PHONE_STATE and leaves the serial field as
        // the layout has it. Only the else branch writes serialNumber into the field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this@RegisterActivity.askPermission()
        } else {


            // Inside this else branch the SDK is below Q, so Build.SERIAL is only tried on O up to
            // Q. A SecurityException is reported to Sentry and the "unknown" value is kept.
            if (this.serialNumber == "unknown") {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        this.serialNumber = Build.SERIAL
                    }
                } catch (se: SecurityException) {
                    Sentry.captureException(se)
                    Sentry.captureMessage("inicialzarObjetos" + se)
                    se.printStackTrace()
                }

            }
            this@RegisterActivity.serial.setText(this.serialNumber)
        }

        // The form stays hidden behind ll_block until the typed text, parsed as an Int, equals
        // BuildConfig.PASS_BLOCK. Unlocking is one-way: later edits do not hide the form again.
        etPass.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable) {
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.length > 0) {
                    // toIntOrNull gives null for text that is not an integer, for example "12a",
                    // so such input is compared as null.
                    if (BuildConfig.PASS_BLOCK == s.toString().toIntOrNull()){
                        ll_block.visibility= View.GONE
                        ll_content.visibility= View.VISIBLE
                    }
                }
            }
        })


        // Choosing a city reloads the store list. Setting a non-empty adapter normally makes the
        // spinner report its first item, so each city load also starts a store load for the first
        // city.
        citySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            // position indexes idCities because both come from the same cities response. With
            // cities [A id 4, B id 9], picking position 1 calls populateStores(9).
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {

                populateStores(idCities[position])
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }

        }

        brandSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            // Choosing a brand reloads the model list through populatemodels. This is skipped
            // while brands is still null.
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                if (brands != null) {

                    // The brand list and idBrands are built together, so position indexes both.
                    if (brands!![position] != null) {

                        populatemodels(idBrands[position])
                    }

                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }

        }


        // The store, model and channel listeners only copy the chosen id into a field. Each relies
        // on its list and adapter coming from the same response, so position points to the same
        // item in both.
        storeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                storeId = stores!![position].id
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }

        modelSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                modelId = models!![position].id
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }

        channelSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                channelId = channels!![position].id
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }

        // Only checks that table and position are non-empty. Either one empty shows the same
        // missing-fields toast and nothing is sent.
        buttonSave.setOnClickListener {
            val tableLength = table.text.toString().length

            val positionLength = position.text.toString().length

            if (tableLength != 0) {
                if (positionLength != 0) {
                    saveTerminal()
                } else {
                    Toast.makeText(this@RegisterActivity, getString(R.string.mensajeFaltanCampos), Toast.LENGTH_LONG).show()
                }
            } else {
                Toast.makeText(this@RegisterActivity, getString(R.string.mensajeFaltanCampos), Toast.LENGTH_LONG).show()
            }
        }

    }

    /**
     * On HTTP 200 it rebuilds the name and id lists and replaces the city adapter. Any other code
     * leaves the spinner as it was, and a network failure is only printed.
     */
    private fun populateCities() {
        Utilities(this@RegisterActivity).apiInstance().getCities().enqueue(object : Callback<List<City>> {
            override fun onResponse(call: Call<List<City>>, response: Response<List<City>>) {

                if (response.code() == 200) {
                    cities = response.body()
                    namesCities = ArrayList()
                    idCities = ArrayList()
                    // Example: the body [A id 4, B id 9] gives namesCities ["A", "B"] and idCities
                    // [4, 9].
                    for (city in cities!!) {
                        namesCities.add(city.name)
                        idCities.add(city.id)
                    }

                    val dataAdapter = ArrayAdapter(this@RegisterActivity, android.R.layout.simple_spinner_item, namesCities)
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    citySpinner.adapter = dataAdapter
                }
            }

            override fun onFailure(call: Call<List<City>>, t: Throwable) {
                println("no data: " + t.message)
            }
        })

    }

    /**
     * Same pattern as populateCities, for brands. A new adapter here starts the model load through
     * the brand listener.
     */
    private fun populateBrands() {

        Utilities(this@RegisterActivity).apiInstance().getBrands().enqueue(object : Callback<List<Brand>> {
            override fun onResponse(call: Call<List<Brand>>, response: Response<List<Brand>>) {

                if (response.code() == 200) {
                    brands = response.body()
                    namesBrands = ArrayList()
                    idBrands = ArrayList()
                    for (brand in brands!!) {
                        namesBrands.add(brand.name)
                        idBrands.add(brand.id)
                    }

                    val dataAdapter = ArrayAdapter(this@RegisterActivity, android.R.layout.simple_spinner_item, namesBrands)
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    brandSpinner.adapter = dataAdapter
                }
            }

            override fun onFailure(call: Call<List<Brand>>, t: Throwable) {
                println("no data: " + t.message)
            }
        })

    }

    /**
     * Shows a modal, non-cancelable dialog that both callbacks dismiss. On a non-200 response the
     * old models list and adapter remain, so modelId may still refer to the previous brand's
     * model.
     */
    private fun populatemodels(brand: Int) {
        val pd = ProgressDialog(this@RegisterActivity)
        pd.isIndeterminate = true
        pd.setMessage("Cargando..")
        pd.setCancelable(false)
        pd.show()
        Utilities(this@RegisterActivity).apiInstance().getModels(brand).enqueue(object : Callback<List<Model>> {
            override fun onResponse(call: Call<List<Model>>, response: Response<List<Model>>) {

                pd.dismiss()
                if (response.code() == 200) {
                    models = response.body()
                    namesModels = ArrayList()
                    idModels = ArrayList()
                    for (model in models!!) {
                        namesModels.add(model.name)
                        idModels.add(model.id)
                    }

                    val dataAdapter = ArrayAdapter(this@RegisterActivity, android.R.layout.simple_spinner_item, namesModels)
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    modelSpinner.adapter = dataAdapter
                }
            }

            override fun onFailure(call: Call<List<Model>>, t: Throwable) {
                pd.dismiss()
            }
        })

    }

    /**
     * First of the three chained save calls. The progress bar and touch block set here are cleared
     * by whichever later step fails, and success ends with the activity finishing.
     */
    private fun saveTerminal() {

        progressBarVisible()

        val terminal = Terminal()
        terminal.store = storeId
        terminal.model = modelId
        terminal.mac = mac.text.toString()
        terminal.token = token
        terminal.series = serial.text.toString()
        terminal.message = message.text.toString()
        // toInt needs integer text in table and position. Their values go to the server as
        // numbers.
        terminal.table = table.text.toString().toInt()
        terminal.position = position.text.toString().toInt()

        Utilities(this@RegisterActivity).apiInstance().saveTerminal(terminal).enqueue(object : Callback<Terminal> {
            override fun onResponse(call: Call<Terminal>, response: Response<Terminal>) {

                // On success the server's copy, not the local Terminal, supplies the ids kept in
                // Shared, and its id is then passed to the channel link.
                if (response.isSuccessful) {
                    val terminalSaved = response.body()!!
                    Shared.setTerminalId(this@RegisterActivity, terminalSaved.id)
                    Shared.setPosition(this@RegisterActivity, terminalSaved.position)
                    Shared.setStoreId(this@RegisterActivity, terminalSaved.store)
                    Shared.setTableId(this@RegisterActivity, terminalSaved.table)
                    Utilities(this@RegisterActivity).addSentryIdStore()

                    asociarTerminalCanal(terminalSaved.id)
                } else {
                    progressBarGone()
                    Toast.makeText(this@RegisterActivity, R.string.register_terminal_fail, Toast.LENGTH_LONG).show()
                    // If the save failed while no FCM token had arrived yet, the token fetch runs
                    // again, so a later press of the button can send a token.
                    if (token.length==0) {
                        Toast.makeText(this@RegisterActivity, "token firebase error", Toast.LENGTH_LONG).show()
                        getTokenFirebase()
                    }

                }
            }

            override fun onFailure(call: Call<Terminal>, t: Throwable) {
                progressBarGone()
                Toast.makeText(this@RegisterActivity, R.string.register_terminal_fail, Toast.LENGTH_SHORT).show()
            }
        })


    }

    /**
     * Second step: links the new terminal to channelId, which is 0 if no channel was chosen. Only
     * a successful link moves on to loading content.
     */
    private fun asociarTerminalCanal(idTerminal: Int) {
        val terminal = ChannelTerminal()
        terminal.channel = channelId
        terminal.terminal = idTerminal

        Utilities(this@RegisterActivity).apiInstance().saveChannelTerminal(terminal).enqueue(object : Callback<ChannelTerminal> {
            override fun onResponse(call: Call<ChannelTerminal>, response: Response<ChannelTerminal>) {

                if (response.isSuccessful) {
                    getTerminalContent(idTerminal)
                } else {
                    progressBarGone()
                    Toast.makeText(this@RegisterActivity, R.string.terminal_canal_fail, Toast.LENGTH_LONG).show()
                }
            }

            override fun onFailure(call: Call<ChannelTerminal>, t: Throwable) {
                progressBarGone()
                Toast.makeText(this@RegisterActivity, R.string.terminal_canal_fail, Toast.LENGTH_LONG).show()
            }
        })

    }

    /**
     * Final step: fetches the terminal's content list, stores it as JSON in Shared, and hands
     * control to WaitingActivity. Any non-200 code or failure clears the progress bar so the user
     * can retry.
     */
    private fun getTerminalContent(terminal: Int) {

        Utilities(this@RegisterActivity).apiInstance().getContents(terminal).enqueue(object : Callback<List<Content>> {
            override fun onResponse(call: Call<List<Content>>, response: Response<List<Content>>) {

                if (response.code() == 200) {
                    contents = response.body()

                    // The list is wrapped in ContentList before serializing, so the stored JSON is
                    // that wrapper object, not a bare array.
                    val contentList = ContentList(contents)
                    val gson = Gson()
                    val json = gson.toJson(contentList)
                    Shared.setContentJson(this@RegisterActivity, json)

                    // Both flags are reset to false before WaitingActivity starts. The lookup path
                    // in isRegister resets them the same way.
                    Shared.setDownloadComplete(this@RegisterActivity, false)
                    Shared.setWaiting(this@RegisterActivity, false)

                    val i = Intent(this@RegisterActivity, WaitingActivity::class.java)
                    // CLEAR_TASK together with NEW_TASK removes this activity's task, so Back does
                    // not return to the form. finish() ends this instance as well.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(i)

                    finish()
                } else {
                    progressBarGone()
                    Toast.makeText(this@RegisterActivity, R.string.multimedia_api_fail, Toast.LENGTH_LONG).show()
                }
            }

            override fun onFailure(call: Call<List<Content>>, t: Throwable) {
                progressBarGone()
                Toast.makeText(this@RegisterActivity, R.string.multimedia_api_fail, Toast.LENGTH_SHORT).show()
            }
        })

    }


    /**
     * Same dialog and response handling as populatemodels. On a non-200 response the previous
     * stores remain, and storeId may still belong to another city.
     */
    private fun populateStores(city: Int) {

        val pd = ProgressDialog(this@RegisterActivity)
        pd.isIndeterminate = true
        pd.setMessage("Cargando..")
        pd.setCancelable(false)
        pd.show()
        Utilities(this@RegisterActivity).apiInstance().getStores(city).enqueue(object : Callback<List<Store>> {
            override fun onResponse(call: Call<List<Store>>, response: Response<List<Store>>) {
                pd.dismiss()
                if (response.code() == 200) {
                    stores = response.body()
                    namesStores = ArrayList()
                    idStores = ArrayList()
                    for (store in stores!!) {
                        namesStores.add(store.name)
                        idStores.add(store.id)
                    }

                    val dataAdapter = ArrayAdapter(this@RegisterActivity, android.R.layout.simple_spinner_item, namesStores)
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    storeSpinner.adapter = dataAdapter
                }
            }

            override fun onFailure(call: Call<List<Store>>, t: Throwable) {
                pd.dismiss()
            }
        })
    }

    /**
     * Unlike the other loaders, a failed channel request shows a toast. A non-200 response leaves
     * the spinner without a new adapter.
     */
    private fun getChannels() {

        Utilities(this@RegisterActivity).apiInstance().getChannels().enqueue(object : Callback<List<Channel>> {
            override fun onResponse(call: Call<List<Channel>>, response: Response<List<Channel>>) {

                if (response.code() == 200) {
                    channels = response.body()
                    namesChannels = ArrayList()
                    idChannels = ArrayList()
                    for (channel in channels!!) {
                        namesChannels.add(channel.name)
                        idChannels.add(channel.id)
                    }

                    val dataAdapter = ArrayAdapter(this@RegisterActivity, android.R.layout.simple_spinner_item, namesChannels)
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    channelSpinner.adapter = dataAdapter
                }
            }

            override fun onFailure(call: Call<List<Channel>>, t: Throwable) {
                Toast.makeText(this@RegisterActivity, R.string.chanels_fail, Toast.LENGTH_LONG).show()
            }
        })

    }

    /**
     * Tints the spinner with colorPrimary and shows it.
     */
    private fun progressBarVisible() {
        loading.indeterminateDrawable.setColorFilter(resources.getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN)
        // Blocks touches while the request runs. progressBarGone clears the same flag, so the two
        // calls must stay paired.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        loading.visibility = View.VISIBLE
    }

    /**
     * Undoes progressBarVisible, and is called on every failure branch of the save chain.
     */
    private fun progressBarGone() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        loading.visibility = View.GONE
    }

    /**
     * The result is not read in this code, so the serial field is not filled on this path here.
     */
    private fun askPermission() {
        val ss = arrayOf(Manifest.permission.READ_PHONE_STATE)
        ActivityCompat.requestPermissions(this, ss, REQUEST_CODE)
    }

    /**
     * Opens the system overlay permission screen for this package, on M and later and only when it
     * is not yet granted.
     */
    fun addOverlay() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                val intent = Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri
                        .parse("package:$packageName")
                )
                startActivityForResult(intent, 1231)
            }
        }

    }

    /**
     * Entry point from onCreate. It picks the device identifier and asks the backend for terminals
     * registered under it. A non-empty list resumes as that terminal; an empty list or an
     * unsuccessful response falls through to callNewUser.
     */
    fun isRegister() {
        val pd = ProgressDialog(this@RegisterActivity)
        pd.isIndeterminate = true
        pd.setMessage("Cargando..")
        pd.setCancelable(false)
        pd.show()
        // Same rule as inicialzarObjetos: getIdAndroid is the default, replaced by the helper's
        // MAC unless the helper returns the fixed value checked here.
        var macData = getIdAndroid()
        val macutility = Utilities(this).getMacAddress();
        if(macutility != "02:00:00:00:00:00"){
            macData = macutility;
        }
        Utilities(this@RegisterActivity).apiInstance().getDataFromMac(macData).enqueue(object : Callback<ArrayList<Terminal>> {

            override fun onResponse(
                call: Call<ArrayList<Terminal>>,
                response: Response<ArrayList<Terminal>>
            ) {
                pd.dismiss()
                if (response.isSuccessful) {

                    // Only the first terminal in the list is used, even if several match. Its id,
                    // position, store and table go to Shared, just as saveTerminal stores a newly
                    // saved terminal.
                    val list = response.body()!!
                    if (list.size > 0) {
                        //terminal registrado
                        Toast.makeText(
                            this@RegisterActivity,
                            "terminal encontrado ${list[0].id}",
                            Toast.LENGTH_LONG
                        ).show()

                        Shared.setTerminalId(this@RegisterActivity, list[0].id)
                        Shared.setPosition(this@RegisterActivity, list[0].position)
                        Shared.setStoreId(this@RegisterActivity, list[0].store)
                        Shared.setTableId(this@RegisterActivity, list[0].table)
                        Utilities(this@RegisterActivity).addSentryIdStore()
                        Shared.setDownloadComplete(this@RegisterActivity, false)
                        Shared.setWaiting(this@RegisterActivity, false)

                        val i = Intent(this@RegisterActivity, WaitingActivity::class.java)
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(i)

                        finish()
                    } else {
                        //registrar
                        callNewUser()
                    }
                } else {
                    //registrar
                    callNewUser()
                }


            }

            // A network failure keeps the dialog open and retries the whole lookup after 5000 ms.
            // The 1000 ms tick does nothing, so the retry repeats every 5 seconds until a response
            // arrives.
            override fun onFailure(call: Call<ArrayList<Terminal>>, t: Throwable) {
                Toast.makeText(
                    this@RegisterActivity,
                    "Verifica tu conexion a internet",
                    Toast.LENGTH_SHORT
                ).show()
                // retry the lookup after 5 seconds
                object : CountDownTimer(5000, 1000) {

                    override fun onTick(millisUntilFinished: Long) {
                    }

                    override fun onFinish() {
                        // Stops the retry once the activity has been destroyed, so no dialog is
                        // shown for a dead activity.
                        if (isDestroyed) return
                        // The old dialog is dismissed before isRegister shows a new one, so
                        // dialogs do not pile up across retries.
                        pd.dismiss()
                        isRegister()
                    }
                }.start()
            }

        })

    }

    /**
     * Returns the ANDROID_ID with "1" appended, so "abc" becomes "abc1". For the one value checked
     * below, it returns a random UUID instead, which gives a different string on each call.
     */
    fun getIdAndroid(): String {
        var androidId = Settings.Secure.getString(applicationContext.contentResolver, Settings.Secure.ANDROID_ID)
        if (androidId != "9774d56d682e549c") {
            androidId = androidId+"1";
        } else {
            androidId = UUID.randomUUID().toString();
        }

        return androidId;

    }
}
