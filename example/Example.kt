// The host's part: runs the inspections of plugin.xml over a small project and applies their fixes.
package example

import com.intellij.codeInspection.*
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.*

const val SPRING = "org.springframework."

/**
 * Creates three files: a library jar, production Api.java and test ApiTest.java. Each PsiFile adds
 * itself to project.files, so this order fixes the indexes 0, 1 and 2 that the tests use.
 */
fun exampleProject() = Project().apply {
  // One method object is both declared in the jar's request builder and the resolved target of the
  // test's call.
  val apiVersion = PsiMethod("apiVersion")
  val libraryClasses = listOf("web.servlet.DispatcherServlet", "web.servlet.config.annotation.ApiVersionConfigurer",
    "context.annotation.Configuration", "boot.test.context.TestConfiguration").map { PsiClass(SPRING + it) }
  PsiFile(this, VirtualFile("spring.jar"), *libraryClasses.toTypedArray(),
    PsiClass("${SPRING}test.web.servlet.request.AbstractMockHttpServletRequestBuilder", apiVersion),
    PsiClass("${SPRING}boot.webmvc.test.autoconfigure.MockMvcBuilderCustomizer",
      PsiMethod("customize", PsiParameter("builder", PsiType("${SPRING}test.web.servlet.setup.ConfigurableMockMvcBuilder<?>")))))
  val endpoints = listOf("1", "1.2", "v1.2.3", "1.2+", "", "1.x", "1.2.3.4")
    .map { PsiMethod("get", PsiAnnotation("${SPRING}web.bind.annotation.GetMapping", "version" to PsiLiteralExpression(it))) }
  PsiFile(this, VirtualFile("src/main/java/Api.java"),
    PsiClass("ApiConfig", PsiAnnotation("${SPRING}context.annotation.Configuration"), PsiMethod("configureApiVersioning")),
    PsiClass("ApiController", *endpoints.toTypedArray()))
  PsiFile(this, VirtualFile("src/test/java/ApiTest.java", true),
    PsiClass("ApiTest", PsiMethod("test", PsiMethodCallExpression("apiVersion", apiVersion))))
}

/**
 * Problems come grouped by file, then by tool order in plugin.xml, then by pre-order walk. Each
 * implementationClass must be a LocalInspectionTool with a no-argument constructor, or the cast or
 * newInstance throws.
 */
fun inspect(project: Project): List<ProblemDescriptor> {
  val plugin = ProblemsHolder::class.java.getResource("/META-INF/plugin.xml")!!.readText()
  val tools = Regex("implementationClass=\"(.+?)\"").findAll(plugin).map { Class.forName(it.groupValues[1]) }
  return project.files.flatMap { file ->
    tools.flatMap { tool ->
      ProblemsHolder(file).apply {
        val visitor = (tool.getDeclaredConstructor().newInstance() as LocalInspectionTool).buildVisitor(this, false)
        file.walk().forEach { it.accept(visitor) }
      }.resultsArray.asSequence()
    }
  }
}

fun main() {
  val project = exampleProject()
  for (problem in inspect(project)) {
    val file = problem.psiElement.containingFile
    println("${file.text}: ${problem.psiElement.text}: ${problem.descriptionTemplate}")
    // All problems were found before any fix runs, so a fix does not trigger a new inspection.
    for (fix in problem.fixes) {
      fix.applyFix(project, problem)
      println("${fix.getFamilyName()}, the class added:\n${file.walk().last().text}")
    }
  }
}
