// Stand-in for the IDE platform.
package com.intellij.psi.impl.light

import com.intellij.psi.*

class LightMethodBuilder(manager: PsiManager, name: String) : PsiMethod(name) {
  // Drops the modifiers, as setMethodReturnType drops the type; the platform builder stores both.
  fun setModifiers(vararg modifiers: String) = this

  fun setMethodReturnType(type: PsiType) = this

  fun addParameter(name: String, type: PsiType) = apply { add(PsiParameter(name, type)) }

  fun addParameter(parameter: PsiParameter) = addParameter(parameter.name, parameter.type)
}
