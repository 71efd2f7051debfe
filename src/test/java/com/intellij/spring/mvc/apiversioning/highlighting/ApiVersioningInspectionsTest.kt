/*
 * Compares the plugin's problems on the example project as element text plus description; JUnit
 * Jupiter gives each test a new instance, so tree edits do not leak between tests.
 */
package com.intellij.spring.mvc.apiversioning.highlighting

import com.intellij.psi.*
import example.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class ApiVersioningInspectionsTest {
  private val project = exampleProject()
  /**
   * The class ApiTest, in the third file created.
   */
  private val testClass = project.files[2].children[0]

  private fun problems() = inspect(project).map { "${it.psiElement.text} ${it.descriptionTemplate}" }

  @Test
  fun reportsVersionsAndApiVersionWithoutInserter() {
    val malformed = "Malformed semantic API version"
    // Api.java's problems come before the test file's; "1", "1.2", "v1.2.3" and "1.2+" pass.
    assertEquals(listOf("\"\" Empty API version", "\"1.x\" $malformed", "\"1.2.3.4\" $malformed",
                        "apiVersion ApiVersionInserter is not configured"), problems())
  }

  @Test
  fun customParserAllowsAnyVersionAndNoConfigurationChecksNone() {
    val config = project.files[1].children[0]
    // children[1] is configureApiVersioning, after the annotation; a setVersionParser call there
    // cuts the count from four to two.
    config.children[1].add(PsiMethodCallExpression("setVersionParser", null))
    assertEquals(2, problems().size)
    // Without configureApiVersioning the model finds no configuration, and one problem remains.
    config.children.removeAt(1)
    assertEquals(1, problems().size)
  }

  @Test
  fun fixAddsTestConfiguration() {
    val problem = inspect(project).last()
    problem.fixes.single().applyFix(project, problem)
    assertTrue("customize(${SPRING}test.web.servlet.setup.ConfigurableMockMvcBuilder<?> builder)" in testClass.children.last().text)
  }

  @Test
  fun productionSourceOrConfiguredInserterIsNotChecked() {
    val testFile = project.files[2].virtualFile!!
    // As production source, the file loses its ApiVersionInserter report.
    testFile.isInTestSources = false
    assertEquals(3, problems().size)
    testFile.isInTestSources = true
    val builder = "${SPRING}test.web.servlet.setup.ConfigurableMockMvcBuilder"
    val inserter = PsiMethod("apiVersionInserter").also { PsiClass(builder, it) }
    // A @TestConfiguration class extending MockMvcBuilderCustomizer, the jar's last class, whose
    // customize calls apiVersionInserter, counts as configuring the inserter.
    testClass.add(PsiClass("Config", PsiAnnotation("${SPRING}boot.test.context.TestConfiguration"),
      PsiMethod("customize", PsiParameter("b", PsiType("$builder<?>")), PsiMethodCallExpression("apiVersionInserter", inserter)),
      supers = listOf(project.files[0].children.last() as PsiClass)))
    assertEquals(3, problems().size)
  }
}
