// Stand-in for the IDE platform.
package org.jetbrains.uast.visitor

import org.jetbrains.uast.UCallExpression

abstract class AbstractUastVisitor {
  open fun visitCallExpression(node: UCallExpression) = false
}
