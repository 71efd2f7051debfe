// Stand-in for the IDE platform.
package com.intellij.jam

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

class JamKey<T>(val create: (PsiElement) -> T?)

object JamService {
  /**
   * Ignores the project; the platform keeps one JamService per project.
   */
  fun getJamService(project: Project) = this

  fun <T> getJamElement(key: JamKey<T>, psi: PsiElement) = key.create(psi)
}
