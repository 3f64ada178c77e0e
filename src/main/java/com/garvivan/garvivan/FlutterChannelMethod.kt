/*
 * Channel method and stream identifiers that the Dart side must match exactly.
 */
package com.garvivan.garvivan

const val GET_OAID_CHANNEL = "garvivan_get_oaid"
const val VERITY_BY_CAPTCHA = "verity_by_captcha"
