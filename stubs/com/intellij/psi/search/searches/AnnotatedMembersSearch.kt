// Stand-in for the IDE platform.
package com.intellij.psi.search.searches

import com.intellij.psi.*
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.Query

object AnnotatedMembersSearch {
  /**
   * Matches are collected eagerly here, unlike the platform's lazy Query.
   */
  fun search(annotationClass: PsiClass, scope: GlobalSearchScope) = Query(scope.files.flatMap { it.walk() }
    .filterIsInstance<PsiMember>().filter { member -> member.annotations.any { it.qualifiedName == annotationClass.qualifiedName } })
}
