// Stand-in for the IDE platform.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

class Module(val project: Project)

object ModuleUtil {
  /**
   * Every element maps to the project's one module, while the platform finds the module from the
   * element's containing file.
   */
  fun findModuleForPsiElement(element: PsiElement): Module? = element.project.module
}
