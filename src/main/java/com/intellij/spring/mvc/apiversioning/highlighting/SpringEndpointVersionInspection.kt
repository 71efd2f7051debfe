/*
 * Reports request-mapping `version` attributes that are blank or, without a custom version parser,
 * not shaped like a semantic version. The base class converts each visited element to a method and
 * passes it to `checkMethodInternal`. That method reads the version from the method's
 * `RequestMapping` JAM element, evaluates it to a string and checks it against the module's API
 * versioning configuration.
 */
package com.intellij.spring.mvc.apiversioning.highlighting

import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.jam.JamService
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.spring.mvc.SpringMvcBundle
import com.intellij.spring.mvc.apiversioning.SpringApiVersioningModel
import com.intellij.spring.mvc.model.jam.RequestMapping
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.UMethod
import org.jetbrains.uast.evaluateString
import org.jetbrains.uast.toUElement

/**
 * Performs analysis on the `@GetMapping(version=...)` annotation.
 *
 * **Checks:** that an endpoint is using a valid version for the configured API Versioning scheme.
 */
class SpringEndpointVersionInspection : SpringApiVersioningMethodInspectionBase() {

  override fun checkMethodInternal(uMethod: UMethod, module: Module, problemsHolder: ProblemsHolder): Array<ProblemDescriptor> {
    val psiMethod = uMethod.javaPsi

    val requestMapping = JamService.getJamService(module.project).getJamElement(RequestMapping.METHOD_JAM_KEY, psiMethod)
    val versionAttribute = requestMapping?.identifyingAnnotation?.findDeclaredAttributeValue("version")
    // A version that does not evaluate to a constant string gives null and nothing is reported.
    val version = versionAttribute
                    .toUElement(UExpression::class.java)
                    ?.evaluateString() ?: return ProblemDescriptor.EMPTY_ARRAY

    // Modules without an API versioning configuration produce no problems.
    val apiVersioning = SpringApiVersioningModel.getInstance(module.project).getApiVersioningConfiguration(module) ?: return ProblemDescriptor.EMPTY_ARRAY

    val uVersionAttribute = versionAttribute.toUElement()?.sourcePsi ?: return ProblemDescriptor.EMPTY_ARRAY

    if (version.isBlank()) {
      problemsHolder.registerProblem(uVersionAttribute, SpringMvcBundle.message("mvc.api.empty.version"))
    }
    else if (apiVersioning.hasCustomVersionParser == false && !SEM_VER_PATTERN.matches(skipNonDigits(version))) {
      problemsHolder.registerProblem(uVersionAttribute, SpringMvcBundle.message("mvc.api.sem.ver.malformed"))
    }
    return problemsHolder.resultsArray
  }

  /**
   * Strips a leading prefix such as `v`, so `v2+` is checked as `2+`.
   */
  private fun skipNonDigits(version: String) = version.dropWhile { !it.isDigit() }
}

// A trailing `+` marks a baseline version.
private val SEM_VER_PATTERN = Regex("""\d+(\.\d+){0,2}\+?""")

abstract class SpringApiVersioningMethodInspectionBase : LocalInspectionTool() {
  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
    val module = ModuleUtil.findModuleForPsiElement(holder.file) ?: return PsiElementVisitor.EMPTY_VISITOR
    return object : PsiElementVisitor() {
      override fun visitElement(element: PsiElement) {
        // Elements that are not methods return without checking, so each method is checked once,
        // when its own element is visited.
        checkMethodInternal(element.toUElement(UMethod::class.java) ?: return, module, holder)
      }
    }
  }

  protected abstract fun checkMethodInternal(uMethod: UMethod, module: Module, problemsHolder: ProblemsHolder): Array<ProblemDescriptor>
}
