// Stand-in for the IDE platform: the caller builds the tree and resolves each call.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.GlobalSearchScope

open class PsiElement(val text: String, vararg elements: PsiElement) {
  var parent: PsiElement? = null
  val children = mutableListOf<PsiElement>()
  open val containingFile: PsiFile get() = parent!!.containingFile
  open val project get() = containingFile.project
  val manager get() = PsiManager()

  init {
    elements.forEach { add(it) }
  }

  fun add(element: PsiElement) = element.also { it.parent = this; children += it }

  /**
   * Always calls visitElement; the platform dispatches to the type's own method, such as
   * visitMethod under a JavaElementVisitor.
   */
  fun accept(visitor: PsiElementVisitor) = visitor.visitElement(this)

  fun walk(): Sequence<PsiElement> = sequenceOf(this) + children.asSequence().flatMap { it.walk() }
}

class PsiFile(override val project: Project, val virtualFile: VirtualFile?, vararg elements: PsiElement) :
  PsiElement(virtualFile?.path.orEmpty(), *elements) {
  override val containingFile get() = this

  init {
    project.files += this
  }
}

class PsiManager

open class PsiElementVisitor {
  open fun visitElement(element: PsiElement) {}

  companion object {
    val EMPTY_VISITOR = PsiElementVisitor()
  }
}

open class PsiMember(text: String, vararg elements: PsiElement) : PsiElement(text, *elements) {
  val annotations get() = children.filterIsInstance<PsiAnnotation>()
}

class PsiClass(val qualifiedName: String?, vararg elements: PsiElement, val supers: List<PsiClass> = listOf(),
               text: String = qualifiedName.orEmpty()) : PsiMember(text, *elements) {
  fun findMethodsByName(name: String) = children.filterIsInstance<PsiMethod>().filter { it.name == name }

  /**
   * checkBases is ignored and only this class is searched; the platform also searches supertypes
   * when it is true.
   */
  fun findMethodBySignature(pattern: PsiMethod, checkBases: Boolean) = findMethodsByName(pattern.name)
    .firstOrNull { method -> method.parameters.map { it.type.canonicalText } == pattern.parameters.map { it.type.canonicalText } }
}

open class PsiMethod(val name: String, vararg elements: PsiElement) : PsiMember(name, *elements) {
  val parameters get() = children.filterIsInstance<PsiParameter>()
  val containingClass get() = parent as? PsiClass
}

class PsiParameter(val name: String, val type: PsiType) : PsiElement(name)

class PsiType(val canonicalText: String) {
  companion object {
    fun getTypeByName(qualifiedName: String, project: Project, scope: GlobalSearchScope) = PsiType(qualifiedName)
  }
}

object PsiTypes {
  fun voidType() = PsiType("void")
}

class PsiAnnotation(val qualifiedName: String, private vararg val attributes: Pair<String, PsiElement>) :
  PsiElement("@$qualifiedName", *attributes.map { it.second }.toTypedArray()) {
  fun findDeclaredAttributeValue(name: String) = attributes.toMap()[name]
}

class PsiLiteralExpression(val value: String) : PsiElement("\"$value\"")

class PsiMethodCallExpression(val methodName: String, val resolvedMethod: PsiMethod?, vararg arguments: PsiElement) :
  PsiElement(methodName, PsiElement(methodName), *arguments)

object JavaPsiFacade {
  val elementFactory = PsiElementFactory

  fun getInstance(project: Project) = this

  fun findClass(qualifiedName: String, scope: GlobalSearchScope) =
    scope.files.flatMap { it.walk() }.filterIsInstance<PsiClass>().firstOrNull { it.qualifiedName == qualifiedName }
}

object PsiElementFactory {
  /**
   * The text is never parsed, so the class has no members; the platform parses it into a class
   * body.
   */
  fun createClassFromText(text: String, context: PsiElement?) = PsiClass(null, text = text)
}
