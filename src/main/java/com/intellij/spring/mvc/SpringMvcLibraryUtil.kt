/*
 * Treats Spring MVC as present when DispatcherServlet resolves in the module's sources and
 * libraries.
 */
package com.intellij.spring.mvc

import com.intellij.openapi.module.Module
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.search.GlobalSearchScope

object SpringMvcLibraryUtil {
  fun hasSpringMvcLibrary(module: Module) = JavaPsiFacade.getInstance(module.project)
    .findClass("org.springframework.web.servlet.DispatcherServlet", GlobalSearchScope.moduleWithLibrariesScope(module)) != null
}
