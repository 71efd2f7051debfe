// Stand-in for the IDE platform.
package com.intellij.openapi.project

import com.intellij.openapi.module.Module
import com.intellij.psi.PsiFile

class Project {
  val files = mutableListOf<PsiFile>()
  val module = Module(this)
}
