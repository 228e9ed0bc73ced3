/*
 * Status and message pair that ScannerAPI calls decode from server replies.
 */
package br.com.calravio.app.transcapscanner.model.retrofit

data class APIResponse(val status: String,
					   val message: String)
