/*
 * Reads texts from one bundle, loaded once; an unknown key throws MissingResourceException.
 */
package com.intellij.spring.mvc

import java.util.ResourceBundle

object SpringMvcBundle {
  private val bundle = ResourceBundle.getBundle("messages.SpringMvcBundle")

  fun message(key: String): String = bundle.getString(key)
}
