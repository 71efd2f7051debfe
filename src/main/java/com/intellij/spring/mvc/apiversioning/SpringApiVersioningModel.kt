/*
 * Answers whether a module uses Spring API versioning and how, through class lookups in the
 * module-with-libraries scope. isAvailable checks that ApiVersionConfigurer resolves, and
 * getApiVersioningConfiguration scans a configureApiVersioning method for a custom parser.
 * getInstance builds a new model on each call, since the model holds only the project.
 */
package com.intellij.spring.mvc.apiversioning

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiClass
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.searches.AnnotatedMembersSearch
import org.jetbrains.uast.UCallExpression
import org.jetbrains.uast.UMethod
import org.jetbrains.uast.toUElement
import org.jetbrains.uast.visitor.AbstractUastVisitor

class SpringApiVersioningModel(private val project: Project) {
  class ApiVersioningConfiguration(val hasCustomVersionParser: Boolean)

  fun isAvailable(module: Module) = findClass("org.springframework.web.servlet.config.annotation.ApiVersionConfigurer", module) != null

  /**
   * Gives null when Configuration does not resolve or no configuration class declares
   * configureApiVersioning, because a null method yields no UMethod.
   */
  fun getApiVersioningConfiguration(module: Module): ApiVersioningConfiguration? {
    val configuration = findClass("org.springframework.context.annotation.Configuration", module) ?: return null
    // Takes the first @Configuration class, in search order, that declares configureApiVersioning;
    // annotated methods and fields are skipped.
    val configureMethod = AnnotatedMembersSearch.search(configuration, GlobalSearchScope.moduleWithLibrariesScope(module)).findAll()
      .filterIsInstance<PsiClass>().firstNotNullOfOrNull { it.findMethodsByName("configureApiVersioning").firstOrNull() }
    var hasCustomVersionParser = false
    (configureMethod.toUElement(UMethod::class.java) ?: return null).accept(object : AbstractUastVisitor() {
      override fun visitCallExpression(node: UCallExpression): Boolean {
        // Matched by name only: any call named setVersionParser in the method, on whatever
        // receiver, sets the flag, and once set it stays true.
        hasCustomVersionParser = hasCustomVersionParser || node.methodName == "setVersionParser"
        return super.visitCallExpression(node)
      }
    })
    return ApiVersioningConfiguration(hasCustomVersionParser)
  }

  private fun findClass(qualifiedName: String, module: Module) =
    JavaPsiFacade.getInstance(project).findClass(qualifiedName, GlobalSearchScope.moduleWithLibrariesScope(module))

  companion object {
    fun getInstance(project: Project) = SpringApiVersioningModel(project)
  }
}
