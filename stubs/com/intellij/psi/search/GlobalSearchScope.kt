// Stand-in for the IDE platform.
package com.intellij.psi.search

import com.intellij.openapi.module.Module
import com.intellij.psi.PsiFile

class GlobalSearchScope(val files: List<PsiFile>) {
  companion object {
    fun fileScope(file: PsiFile) = GlobalSearchScope(listOf(file))

    /**
     * Covers all project files, not only the module's content and libraries as in the platform.
     */
    fun moduleWithLibrariesScope(module: Module) = GlobalSearchScope(module.project.files)
  }
}
