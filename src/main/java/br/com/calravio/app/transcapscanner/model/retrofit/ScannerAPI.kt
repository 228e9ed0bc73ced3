/*
 * Declares the HTTP endpoints, relative to the base URL set in RetrofitConfig, which builds the
 * implementation; each method returns a Retrofit Call that runs only when executed or enqueued.
 * Lookups use GET, while conferir and informarAvaria post form-encoded fields.
 */
package br.com.calravio.app.transcapscanner.model.retrofit

import br.com.calravio.app.transcapscanner.model.Volume
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ScannerAPI {

    @GET("packinglist/carregamento")
    fun carregamento(): Call<Array<String>>

    @GET("packinglist/descarga")
    fun descarga(): Call<Array<String>>

    /**
     * The packing argument becomes the packing query parameter, and the reply is decoded into a
     * list of Volume.
     */
    @GET("packinglist")
    fun packinglist(@Query("packing") packing: String): Call<List<Volume>>

    @GET("versao")
    fun versao(): Call<APIResponse>

    @FormUrlEncoded
    @POST("conferir")
    fun conferir(@Field("conferencia") conferencia: String,
                 @Field("codigo") codigo: String,
                 @Field("packings") packings: String,
                 @Field("volumes") volumes: String): Call<APIResponse>

    @FormUrlEncoded
    @POST("informar-avaria")
    fun informarAvaria(@Field("ovm") ovm: String,
                       @Field("caixa") caixa: String,
                       @Field("tipo") tipo: String,
                       @Field("descricao") descricao: String): Call<APIResponse>

}
