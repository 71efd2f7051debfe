/*
 * Flags `apiVersion(...)` calls on Spring test request builders in test sources when no
 * `@TestConfiguration` class in the same file sets `apiVersionInserter` on the matching client
 * builder. `buildVisitor` returns the empty visitor unless the file is test source, its module has
 * Spring MVC and the versioning model is available. The visitor resolves each `apiVersion` call to
 * its declaring class and looks that class up in `BUILDERS` to get a builder and customizer name.
 * It then collects test configurations implementing the customizer and scans their `customize`
 * bodies. When none sets an inserter, it registers a problem with a quick fix that adds a
 * header-based configuration.
 */
package com.intellij.spring.mvc.apiversioning.highlighting

import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtil
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiMember
import com.intellij.psi.PsiParameter
import com.intellij.psi.PsiType
import com.intellij.psi.PsiTypes
import com.intellij.psi.impl.light.LightMethodBuilder
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.searches.AnnotatedMembersSearch
import com.intellij.spring.mvc.SpringMvcBundle
import com.intellij.spring.mvc.SpringMvcLibraryUtil
import com.intellij.spring.mvc.apiversioning.SpringApiVersioningModel
import com.intellij.util.Processor
import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.uast.UCallExpression
import org.jetbrains.uast.UIdentifier
import org.jetbrains.uast.UMethod
import org.jetbrains.uast.toUElement
import org.jetbrains.uast.visitor.AbstractUastVisitor

/**
 * Checks integration tests for API Versioning configuration.
 *
 * **Checks:** the configuration of an API Versioning `ApiVersionInserter` in an integration test.
 */
@VisibleForTesting
class SpringApiVersioningTestConfigurationInspection : LocalInspectionTool() {
  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
    // look for common inner-most UAST expressions: `get("/foo").apiVersion(...)`
    val virtualFile = holder.file.virtualFile ?: return PsiElementVisitor.EMPTY_VISITOR
    // Main sources get the empty visitor, so only calls written in test code are ever reported.
    val isInTests = ProjectFileIndex.getInstance(holder.file.project).isInTestSourceContent(virtualFile)
    if (!isInTests) return PsiElementVisitor.EMPTY_VISITOR

    val module = ModuleUtil.findModuleForPsiElement(holder.file) ?: return PsiElementVisitor.EMPTY_VISITOR
    if (!SpringMvcLibraryUtil.hasSpringMvcLibrary(module)) return PsiElementVisitor.EMPTY_VISITOR

    val rootModel = SpringApiVersioningModel.getInstance(module.project)
    if (!rootModel.isAvailable(module)) return PsiElementVisitor.EMPTY_VISITOR

    return getVisitor(holder, module)
  }

  private fun getVisitor(holder: ProblemsHolder, module: Module): PsiElementVisitor {
    return object : PsiElementVisitor() {
      override fun visitElement(element: PsiElement) {
        ProgressManager.checkCanceled()
        // Every element is offered to the visitor; anything that does not convert to a call
        // expression returns here.
        val methodCall = element.toUElement(UCallExpression::class.java) ?: return
        if (methodCall.methodName != "apiVersion") return

        val sourceMethod = methodCall.resolve() ?: return
        val containingClass = sourceMethod.containingClass ?: return
        val requestClassName = containingClass.qualifiedName ?: return

        // The lookup needs an exact match on the declaring class: a call resolving into
        // `AbstractMockHttpServletRequestBuilder` yields `ConfigurableMockMvcBuilder` and
        // `MockMvcBuilderCustomizer`, while an `apiVersion` declared in any other class is
        // ignored.
        val (className, configName) = BUILDERS[requestClassName] ?: return

        // The search scope is the call's own file, so a configuration class placed in another file
        // does not count as configured.
        val testConfigs = getTestConfigurations(configName, module, GlobalSearchScope.fileScope(element.containingFile))
        val hasApiVersionInserter = testConfigs.any { testConfigClass ->
          hasApiVersionInserterConfigured(testConfigClass, className, configName, module)
        }
        if (!hasApiVersionInserter) {
          val methodName = (methodCall.methodIdentifier as UIdentifier).sourcePsi ?: return
          holder.registerProblem(methodName, SpringMvcBundle.message("mvc.inspection.test.api.version.inserter.not.configured"),
                                 ConfigureApiVersionInserterFix(configName, methodName))
        }
      }
    }
  }

  private fun getTestConfigurations(configurationBaseClass: String, module: Module, scope: GlobalSearchScope): Collection<PsiClass> {
    val project = module.project
    // If the annotation class is not on the module classpath, the list is empty and every matching
    // call is reported.
    val testConfigurationAnnoPsiClass = JavaPsiFacade.getInstance(project).findClass("org.springframework.boot.test.context.TestConfiguration", GlobalSearchScope.moduleWithLibrariesScope(module)) ?: return emptyList()

    val configurations: MutableList<PsiClass> = ArrayList()

    AnnotatedMembersSearch.search(testConfigurationAnnoPsiClass, scope)
      .forEach(Processor { psiMember: PsiMember ->
        if (psiMember is PsiClass) {
          // `supers` holds only direct supertypes, so a class reaching the customizer through an
          // intermediate type is not collected.
          if (psiMember.supers.any { psiClass -> psiClass.qualifiedName == configurationBaseClass }) {
            configurations.add(psiMember)
          }
        }
        // Returning true continues the search over all annotated members.
        true
      })

    return configurations
  }

  /**
   * Both candidate signatures are built from the module's classpath, and the lookup passes false
   * so that only a `customize` declared in the class itself is considered.
   */
  private fun hasApiVersionInserterConfigured(psiClass: PsiClass, builderFqn: String, customizerFqn: String, module: Module): Boolean {
    // The first `customize` method found, taking either the raw builder or the customizer's parameter, is inspected
    val methodSignatureProviders = listOf(
      { getRawParameterMethodSignature(builderFqn, psiClass.manager, module) },
      { getParameterizedParameterMethodSignature(customizerFqn, psiClass.manager, module) }
    )

    val uMethod = methodSignatureProviders.firstNotNullOfOrNull { methodSignatureProvider ->
      methodSignatureProvider()?.let { methodSignature ->
        psiClass.findMethodBySignature(methodSignature, false).toUElement(UMethod::class.java)
      }
    } ?: return false
    return hasApiVersionInserterConfigured(uMethod, builderFqn)
  }

  private fun getRawParameterMethodSignature(builderFqn: String, manager: PsiManager, module: Module): LightMethodBuilder {
    return getBaseMethodSignature(manager)
      .addParameter("builder", PsiType.getTypeByName(builderFqn, module.project, GlobalSearchScope.moduleWithLibrariesScope(module)))
  }

  private fun getParameterizedParameterMethodSignature(customizerFqn: String, manager: PsiManager, module: Module): LightMethodBuilder? {
    val customizerClass = JavaPsiFacade.getInstance(module.project).findClass(customizerFqn, GlobalSearchScope.moduleWithLibrariesScope(module)) ?: return null
    val customizerMethod = customizerClass.findMethodsByName("customize").firstOrNull() ?: return null
    val customizerParameter = customizerMethod.parameters.firstOrNull() as? PsiParameter ?: return null

    return getBaseMethodSignature(manager).addParameter(customizerParameter)
  }

  /**
   * Signature matching compares the name and parameter types; the public modifier and void return
   * only complete the light method.
   */
  private fun getBaseMethodSignature(manager: PsiManager) = LightMethodBuilder(manager, "customize")
    .setModifiers("public")
    .setMethodReturnType(PsiTypes.voidType())

  private fun hasApiVersionInserterConfigured(uMethod: UMethod, builderFqn: String): Boolean {
    var hasConfigured = false

    uMethod.accept(object : AbstractUastVisitor() {
      override fun visitCallExpression(node: UCallExpression): Boolean {
        // Any call in the method body counts, including one inside nested lambdas. It must resolve
        // to a method whose containing class is exactly the builder class.
        if (node.methodName == "apiVersionInserter" && node.resolve()?.containingClass?.qualifiedName == builderFqn) {
          hasConfigured = true
        }
        // Delegating to super keeps the traversal going into child expressions.
        return super.visitCallExpression(node)
      }
    })

    return hasConfigured
  }
}

/**
 * Maps each request-spec class to a pair of builder class and Spring Boot customizer interface;
 * the pair is destructured as `(className, configName)`.
 */
private val BUILDERS = mapOf(
  "org.springframework.test.web.servlet.request.AbstractMockHttpServletRequestBuilder" to
    ("org.springframework.test.web.servlet.setup.ConfigurableMockMvcBuilder" to
      "org.springframework.boot.webmvc.test.autoconfigure.MockMvcBuilderCustomizer"),
  "org.springframework.test.web.reactive.server.WebTestClient.RequestHeadersSpec" to
    ("org.springframework.test.web.reactive.server.WebTestClient.Builder" to
      "org.springframework.boot.webtestclient.autoconfigure.WebTestClientBuilderCustomizer"),
  "org.springframework.test.web.servlet.client.RestTestClient.RequestHeadersSpec" to
    ("org.springframework.test.web.servlet.client.RestTestClient.Builder" to
      "org.springframework.boot.resttestclient.autoconfigure.RestTestClientBuilderCustomizer"),
)

class ConfigureApiVersionInserterFix(private val configName: String, private val element: PsiElement) : LocalQuickFix {
  override fun getFamilyName() = SpringMvcBundle.message("mvc.inspection.test.api.version.inserter.configure.fix")

  override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
    val scope = GlobalSearchScope.moduleWithLibrariesScope(ModuleUtil.findModuleForPsiElement(element) ?: return)
    val facade = JavaPsiFacade.getInstance(project)
    val customizer = facade.findClass(configName, scope) ?: return
    // The builder parameter type is taken from the customizer's first `customize` parameter, so
    // the generated override matches the interface's declared parameter.
    val builderType = customizer.findMethodsByName("customize").firstOrNull()?.parameters?.firstOrNull()?.type ?: return
    // `lastOrNull` over the parent chain picks the outermost class, so the configuration lands in
    // the top-level test class even when the call sits in a nested class.
    val testClass = generateSequence(element) { it.parent }.filterIsInstance<PsiClass>().lastOrNull() ?: return
    // The class name comes from the customizer's simple name, e.g. `MockMvcBuilderCustomizer`
    // becomes `MockMvcBuilderCustomizerConfiguration`; the inserter sends the version in an
    // `API-Version` header.
    testClass.add(facade.elementFactory.createClassFromText("""
      @org.springframework.boot.test.context.TestConfiguration
      static class ${configName.substringAfterLast('.')}Configuration implements $configName {
        @Override
        public void customize(${builderType.canonicalText} builder) {
          builder.apiVersionInserter(org.springframework.web.client.ApiVersionInserter.useHeader("API-Version"));
        }
      }""".trimIndent(), testClass))
  }
}
