/*
 * Declares the HTTP endpoints of the terminal management API as Retrofit methods. Each returns an
 * unexecuted Call that the caller must enqueue or execute, as WaitingActivity does with
 * getTerminalData. Relative paths resolve against the Retrofit instance's base URL. Some paths
 * have a trailing slash and some do not, and they are sent exactly as written.
 */
package com.galtarex.video.clarooh.api

import com.galtarex.video.clarooh.models.Brand
import com.galtarex.video.clarooh.models.Channel
import com.galtarex.video.clarooh.models.ChannelTerminal
import com.galtarex.video.clarooh.models.City
import com.galtarex.video.clarooh.models.Content
import com.galtarex.video.clarooh.models.FirebaseTokenTerminal
import com.galtarex.video.clarooh.models.LogSession
import com.galtarex.video.clarooh.models.Model
import com.galtarex.video.clarooh.models.Monitoring
import com.galtarex.video.clarooh.models.Store
import com.galtarex.video.clarooh.models.Terminal
import com.galtarex.video.clarooh.models.TerminalToken

import java.util.ArrayList

import okhttp3.MultipartBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

interface ClaroManagementApiClient {

    @POST("terminals/")
    fun saveTerminal(
        @Body terminal: Terminal
    ) : Call<Terminal>

    @POST("logs/")
    fun saveSession(
        @Body  logs: ArrayList<LogSession>
    ) : Call<List<LogSession>>

    @POST("monitoring/")
    fun sendMonitoring(
        @Body monitoring: Monitoring
    ) : Call<List<Content>>

    @POST("terminals_channel/")
    fun saveChannelTerminal(
        @Body  channelTerminal: ChannelTerminal
    ) : Call<ChannelTerminal>

    @Multipart
    @POST("terminals/{id}/screenshot/")
    fun uploadScreenShot(
        @Part file: MultipartBody.Part,
        @Path("id") idTerminal: Int)
            : Call<ResponseBody>

    /**
     * Sends a partial update of the terminal. Unlike the other terminal calls, it takes the id as
     * a String.
     */
    @PATCH("terminals/{id}/")
    fun sendFirebaseTokenUpdate(
        @Path("id") idTerminal: String,
        @Body terminal : TerminalToken)
            : Call<Terminal>

    @POST("token/")
    fun sendTokenFirebase(
        @Body tokenTerminal: FirebaseTokenTerminal
    ) : Call<Monitoring>

    /**
     * With no trailing slash, getTerminalData(5) requests "terminals/5".
     */
    @GET("terminals/{id}")
    fun getTerminalData(
        @Path("id") idTerminal: Int)
            : Call<Terminal>

    @GET ("contents/")
    fun getContents(
        @Query("terminal") terminal:Int
    ) : Call<List<Content>>

    @GET()
    fun downloadContent(
        @Url contentUrl: String
    ):Call<ResponseBody>

    @GET("contents/{id}/prices")
    fun getPrice(
        @Path("id") idContent: Int
    ):Call<Content>

    /**
     * The terminal is passed as the query parameter "id", not as a path segment.
     */
    @GET("stores/get_by_terminal/")
    fun getStore(
        @Query("id") idTerminal: Int
    ): Call<Store>

    @GET("stores")
    fun getStores(
        @Query("city") city: Int
    ): Call<List<Store>>

    /**
     * The country filter is fixed in the path, so every call sends country=1.
     */
    @GET("cities?country=1")
    fun getCities():
            Call<List<City>>


    @GET ("channels")
    fun getChannels(): Call<List<Channel>>

    @GET ("terminals/")
    /**
     * Looks terminals up by MAC address and returns a list, so the caller has to handle zero or
     * several matches.
     */
    fun getDataFromMac (@Query ("mac") mac :  String): Call<ArrayList<Terminal>>

    @GET ("brands")
    fun getBrands(): Call<List<Brand>>

    @GET ("models")
    /**
     * Filters models by the brand id sent as the "brand" query parameter.
     */
    fun getModels(@Query ("brand")brand: Int) : Call<List<Model>>


}
