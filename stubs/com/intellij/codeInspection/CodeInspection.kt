// Stand-in for the IDE platform.
package com.intellij.codeInspection

import com.intellij.openapi.project.Project
import com.intellij.psi.*

abstract class LocalInspectionTool {
  abstract fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor
}

class ProblemsHolder(val file: PsiFile) {
  var resultsArray = ProblemDescriptor.EMPTY_ARRAY
    private set

  /**
   * Unlike the platform holder, no InspectionManager creates this descriptor and it records no
   * highlight type.
   */
  fun registerProblem(psiElement: PsiElement, descriptionTemplate: String, vararg fixes: LocalQuickFix) {
    resultsArray += ProblemDescriptor(psiElement, descriptionTemplate, fixes)
  }
}

class ProblemDescriptor(val psiElement: PsiElement, val descriptionTemplate: String, val fixes: Array<out LocalQuickFix>) {
  companion object {
    val EMPTY_ARRAY = emptyArray<ProblemDescriptor>()
  }
}

interface LocalQuickFix {
  fun getFamilyName(): String

  fun applyFix(project: Project, descriptor: ProblemDescriptor)
}
