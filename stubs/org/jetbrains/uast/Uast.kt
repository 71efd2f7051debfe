// Stand-in for the IDE platform.
package org.jetbrains.uast

import com.intellij.psi.*
import org.jetbrains.uast.visitor.AbstractUastVisitor

open class UElement(val sourcePsi: PsiElement?)

open class UExpression(sourcePsi: PsiElement?) : UElement(sourcePsi)

class UIdentifier(sourcePsi: PsiElement?) : UElement(sourcePsi)

class UCallExpression(private val call: PsiMethodCallExpression) : UExpression(call) {
  val methodName: String? get() = call.methodName
  val methodIdentifier: UIdentifier? get() = UIdentifier(call.children.first())

  fun resolve() = call.resolvedMethod
}

class UMethod(val javaPsi: PsiMethod) : UElement(javaPsi) {
  /**
   * Passes only call expressions and ignores the returned flag; platform UAST visits every element
   * and skips children when a visit returns true.
   */
  fun accept(visitor: AbstractUastVisitor) =
    javaPsi.walk().filterIsInstance<PsiMethodCallExpression>().forEach { visitor.visitCallExpression(UCallExpression(it)) }
}

fun PsiElement?.toUElement(): UElement? = when (this) {
  is PsiMethod -> UMethod(this)
  is PsiMethodCallExpression -> UCallExpression(this)
  is PsiLiteralExpression -> UExpression(this)
  else -> null
}

fun <T : UElement> PsiElement?.toUElement(cls: Class<out T>): T? = toUElement()?.takeIf(cls::isInstance)?.let(cls::cast)

fun UExpression.evaluateString() = (sourcePsi as? PsiLiteralExpression)?.value
