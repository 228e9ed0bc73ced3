/*
 * One packing-list volume; only entrada and saida may change or be null.
 */
package br.com.calravio.app.transcapscanner.model

data class Volume(val packing: String,
				  val box: String,
				  val importado: String,
				  var entrada: String?,
				  var saida: String?)
