package br.com.calravio.app.transcapscanner.model.retrofit

import com.google.gson.GsonBuilder
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitConfig {

	/**
	 * Retrofit requires this base URL to end with "/" for relative endpoint paths. The system
	 * property transcapscanner.baseUrl points it at another server, such as the stand-in in stubs/.
	 */
	private val url = System.getProperty("transcapscanner.baseUrl", "http://192.168.0.2/api/v2/transcapscanner/")
	
	/**
	 * Built once when the object is first used, and shared by every scannerAPI() call.
	 */
	private val retrofit = Retrofit.Builder()
							  		      .baseUrl(url)
							  		      .addConverterFactory(GsonConverterFactory.create(GsonBuilder().create()))
							  		      .build()

	fun scannerAPI() : ScannerAPI {
		
		return retrofit.create(ScannerAPI::class.java)
	}
}
