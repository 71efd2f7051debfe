/*
 * METHOD_JAM_KEY wraps the first Request-, Get-, Post-, Put-, Delete- or PatchMapping annotation
 * on a method; other elements and unannotated methods give null.
 */
package com.intellij.spring.mvc.model.jam

import com.intellij.jam.JamKey
import com.intellij.psi.PsiAnnotation
import com.intellij.psi.PsiMethod

class RequestMapping(val identifyingAnnotation: PsiAnnotation) {
  companion object {
    private val MAPPING_ANNOTATIONS = listOf("Request", "Get", "Post", "Put", "Delete", "Patch")
      .map { "org.springframework.web.bind.annotation.${it}Mapping" }

    val METHOD_JAM_KEY = JamKey { psi ->
      (psi as? PsiMethod)?.annotations?.firstOrNull { it.qualifiedName in MAPPING_ANNOTATIONS }?.let(::RequestMapping)
    }
  }
}
